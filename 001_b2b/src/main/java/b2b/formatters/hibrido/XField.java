/*
 * Holds one field definition's settings as strings fixed at construction, plus an optional value
 * translation between two lists paired by index. Getters return the stored values, but a missing
 * indicator attribute, table type, field type or encode/decode name is replaced by a default.
 */
package b2b.formatters.hibrido;

import b2b.util.log.Log;

import java.util.ArrayList;

public class XField implements IBase {
	private String name, desc, attribute, indicatorAttr, tableId, maxsize, indicator, bitmap, tableType, fieldType, encodeName, decodeName;
	// Para mapear Entrada/salida

	private ArrayList alDominio = null;
	public void setDominio(ArrayList alDominio){ this.alDominio = alDominio; }
	public ArrayList getDominio() { return alDominio; }

	private ArrayList alRango = null;
	public void setRango(ArrayList alRango){ this.alRango = alRango; }
	public ArrayList getRango() { return alRango; }

	/**
	 * True only when both lists are set; the map methods use them without a null check.
	 */
	public boolean doRemap(){
		return (alDominio != null && alRango != null)?true:false;
	}

	/**
	 * Finds the value in the domain list and returns the range entry at the same index. With
	 * domain [A,B] and range [1,2], B gives 2 and C comes back unchanged; duplicates resolve to
	 * the first match.
	 */
	public String encodeMap(String value){
		final String METODO = "encodeMap";
		int indice = alDominio.indexOf(value);
		if(indice == -1){
			Log.log(new StringBuffer("No encontró el valor en el Arreglo, asi que devuelve el valor de entrada: ").append(value).toString(), this, METODO, FORMATTER, DEBUG);
			return value;
		}
		else{
			return (String)alRango.get(indice);
		}

	}

	/**
	 * Reverse of encodeMap: with the same lists, 2 gives B.
	 */
	public String decodeMap(String value){
		final String METODO = "decodeMap";
		int indice = alRango.indexOf(value);
		if(indice == -1){
			Log.log(new StringBuffer("No encontró el valor en el Arreglo, asi que devuelve el valor de entrada: ").append(value).toString(), this, METODO, FORMATTER, DEBUG);
			return value;
		} else{
			return (String)alDominio.get(indice);
		}
	}
	public XField(String name, String desc, String attribute, String maxsize,
	  String indicator, String indicatorAttr, String tableId, String bitmap, String tableType, String fieldType, String encodeName, String decodeName) {
		this.name = name;
		this.desc = desc;
		this.attribute = attribute;
		this.maxsize = maxsize;
		this.indicator = indicator;
		this.indicatorAttr = indicatorAttr;
		this.tableId = tableId;
		this.bitmap = bitmap;
		this.tableType = tableType;
		this.fieldType = fieldType;
		this.encodeName = encodeName;
		this.decodeName = decodeName;
	}
	public String getName() {
		return name;
	}
	public String getDesc() {
		return desc;
	}
	public String getAttribute() {
		return attribute;
	}
	public String getMaxSize() {
		return maxsize;
	}
	public String getIndicator() {
		return indicator;
	}
	/**
	 * Falls back to the main attribute when no separate indicator attribute was given.
	 */
	public String getIndicatorAttr() {
		if (indicatorAttr == null)
			return attribute;
		else
			return indicatorAttr;
	}
	public String getTableId() {
		return tableId;
	}
	public String getBitmap() {
		return bitmap;
	}
	public String getTableType() {
		if(tableType == null)
			return "static";
		else
			return tableType;
	}
	public String getFieldType() {
		if(fieldType == null)
			return "static";
		else
			return fieldType;
	}
	/**
	 * An absent name is reported as the string 0, as in getDecodeName.
	 */
	public String getEncodeName() {
		if(encodeName == null)
			return "0";
		else
			return encodeName;
	}
	public String getDecodeName() {
		if(decodeName == null)
			return "0";
		else
			return decodeName;
	}
}
