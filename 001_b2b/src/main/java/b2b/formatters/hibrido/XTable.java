/*
 * Loads one table definition, chosen by id, from the protocol XML and exposes its fields by bit
 * number. The constructor runs getTable, which reads the table name and separator and turns each
 * field element into an XField. Those XFields go into a list whose slot 0 is left empty, so bit n
 * maps to list index n. The per-bit getters delegate to that XField: getSize and getIndicator also
 * convert its text to an int, and getFieldId goes the other way, from name to bit. Optional remap
 * value lists are attached to the XField only when both are present.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.util.ArrayList;

public class XTable implements IBase
{
private Element root = null;

/**
 * Holds one XField per bit in document order; index 0 holds null.
 */
private ArrayList arrayfields = null;

private String tableName = null;

public String getTableName() { return tableName; }

private String fSeparator = null;

public String getSeparator() { return fSeparator; }

public XTable(Element root, String tableId) throws Exception
{
  final String METODO = "Constructor";
  this.root = root;
  getTable(tableId);
}

public String getName(int bit)
{
 final String METODO = "getName";
 return ((XField)arrayfields.get(bit)).getName();
}

public int getSize(int bit)
{
 final String METODO = "getSize";
 int size=0;
 // Any failure yields 0 instead of an exception: a missing or non-numeric max size, or a bit
 // outside the list.
 try
 {
  size = Integer.parseInt(((XField)arrayfields.get(bit)).getMaxSize());
 }
 catch (Exception e) { size=0; }
 return size;
}

public int getIndicator(int bit)
{
 final String METODO = "getIndicator";
 int size=0;
 // Follows the same rule as getSize: an unparsable indicator or a bad bit gives 0.
 try
 {
  size = Integer.parseInt(((XField)arrayfields.get(bit)).getIndicator());
 }
 catch (Exception e) { size=0; }
 return size;
}


public String getIndicatorAttr(int bit)
{
 final String METODO = "getIndicatorAttr";
 return ((XField)arrayfields.get(bit)).getIndicatorAttr();
}

public String getAttr(int bit)
{
 final String METODO = "getAttr";
 return ((XField)arrayfields.get(bit)).getAttribute();
}

public String getBitmap(int bit)
{
 final String METODO = "getBitmap";
 return ((XField)arrayfields.get(bit)).getBitmap();
}

public String getTableId(int bit)
{
 final String METODO = "getTableId";
 return ((XField)arrayfields.get(bit)).getTableId();
}


public String getTableType(int bit)
{
 final String METODO = "getTableType";
 return ((XField)arrayfields.get(bit)).getTableType();
}

public String getFieldType(int bit)
{
 final String METODO = "getFieldType";
 return ((XField)arrayfields.get(bit)).getFieldType();
}

public String getEncodeName(int bit)
{
 final String METODO = "getEncodeName";
 return ((XField)arrayfields.get(bit)).getEncodeName();
}

public String getDecodeName(int bit)
{
 final String METODO = "getDecodeName";
 return ((XField)arrayfields.get(bit)).getDecodeName();
}

public ArrayList getDominio(int bit)
{
 final String METODO = "getDominio";
 return ((XField)arrayfields.get(bit)).getDominio();
}

public ArrayList getRango(int bit)
{
 final String METODO = "getRango";
 return ((XField)arrayfields.get(bit)).getRango();
}


public String encodeMap(int bit, String value)
{
 final String METODO = "encodeMap";
 return ((XField)arrayfields.get(bit)).encodeMap(value);
}


public String decodeMap(int bit, String value)
{
 final String METODO = "decodeMap";
 return ((XField)arrayfields.get(bit)).decodeMap(value);
}

public boolean doRemap(int bit)
{
 final String METODO = "doRemap";
 return ((XField)arrayfields.get(bit)).doRemap();
}

public Integer getFieldId(String name)
{
 final String METODO = "getFieldId";
 // Starts at 1 to skip the empty slot 0. Returns the first bit whose name matches, or null when
 // none does.
 for (int i=1; i< arrayfields.size();i++) 
 {
   if (name.equals(getName(i))) return new Integer(i);
 }
 return null;
}


private void getTable(String tableId) throws B2BException
{
  final String METODO = "getTable";
  Elements tablas = root.getElements(new XPath("/protocol/tables/table[@id='"+tableId+"']"));
  // Table ids must be unique, so a second match is treated as a configuration error.
  if (tablas.size() > 1)
    throw new B2BException(new NonUniqueElement("XML error, m\u00e1s de un Tabla con tableId: "+tableId));

  Element tabla = tablas.next();
  // Having no table with this id is also fatal.
  if (tabla == null) throw new B2BException("XML error: Estructura incorrecta en la Tabla con tableId: "+tableId);
  Log.log("tabla con id: "+ tableId+ "\n"+tabla, this, METODO, 2, 8);

  tableName = tabla.getTextString("table-name");
  fSeparator = tabla.getTextString("hexField-separator");
  Log.log("tabla con id: "+ tableId+ " field separator: "+fSeparator, this, METODO, 2, 2);

  Elements fields = tabla.getElements(new XPath("./fields/field"));
  Log.log("numero de fields: "+fields.size(), this, METODO, 2, 2);
  arrayfields = new ArrayList();
  ArrayList alDominio = new ArrayList();
  ArrayList alRango = new ArrayList();

  //La posición 0 queda vacía para que los campos se indexen desde el bit 1
  arrayfields.add(null);
  Element field=null;
  while(fields.hasMoreElements()) 
  {
   field = fields.next();
   Log.log("table/fields/field: \n "+field, this, METODO, 2, 8);

   XField xField = new XField
     (
       field.getTextString("field-name"),
       field.getTextString("field-desc"),
       field.getTextString("field-attribute"),
       field.getTextString("field-maxsize"),
       field.getTextString("field-indicator"),
       field.getTextString("indicator-attribute"),
       field.getTextString("table-id"),
       field.getTextString("table-bitmap"),
       field.getTextString("table-type"),
       field.getTextString("field-type"),
       field.getTextString("encode-name"),
       field.getTextString("decode-name")
     );

   //Revisamos si hay remap
   Elements values = field.getElements(new XPath("./field-remap/dominio/value"));
   // A field with no dominio values gets no remap at all, and its rango is not read.
   if (values != null && values.size() != 0)
   {
     // Each remapped field gets new lists, so no field shares or appends to another field's
     // values.
     alDominio = new ArrayList();
     alRango = new ArrayList();
     //Obtenemos los valores en el dominio
     Element value = null;
     while(values.hasMoreElements())
     {
        value = values.next();
        Log.log("Valor para el arreglo Dominio: " + value.getTextString(), this, METODO, 2, 2);
        alDominio.add(value.getTextString());
     }
     //Obtenemos los valores en el rango
     values = field.getElements(new XPath("./field-remap/rango/value"));
     // Dominio and rango are attached together, and only when rango also has values; a dominio
     // without a rango is read and then not attached.
     if (values != null && values.size() != 0)
     {
        value = null;
        while(values.hasMoreElements())
        { 
          value = values.next();
          Log.log("Valor para el arreglo Rango: " + value.getTextString(), this, METODO, 2, 2);
          alRango.add(value.getTextString());
        }
        // se agrega remap a xField 
        xField.setDominio(alDominio);
        xField.setRango(alRango);
     }
   }

   // Appended after index 0 in the order the field elements appear, so the nth field element
   // becomes bit n.
   arrayfields.add(xField);     
  }
}
}
