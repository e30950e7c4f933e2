/*
 * Holds one EMV public key's modulus, RID, index, exponent, hash, length and expiry date, built
 * either by slicing one packed string or from separate values. The modulus can be extended later
 * with addModule, and getters convert the hex index to decimal and the expiry to ddMMyy.
 */
package ve.com.megasoft.llavesemv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ve.com.megasoft.error.VPosException;

public class LlavePublicaEMV {
	public static final SimpleDateFormat FORMATO_FECHA_DDMMYY = new SimpleDateFormat("ddMMyy");
	public static final SimpleDateFormat FORMATO_FECHA_YYYYMMDD= new SimpleDateFormat("yyyyMMdd");
	
	private String rid;
	private String indice;
	private Date fechaDeExpiracion;
	private String exponente;
	private String modulo;
	private String hash;
	private String length;
	
	/**
	 * Constructor basado en los datos del campo 56
	 * @param campo56
	 */
	public LlavePublicaEMV(String campo56){
		// The first three characters give the modulus size in bytes, read as decimal, at two
		// characters per byte; "128" makes the modulus span characters 3 to 259, then the RID is
		// 259-269, the index 269-271, the exponent 271-273 and the hash 273-313, and the rest is
		// the yyyyMMdd date.
		String campoDeLongitud=campo56.substring(0, 3);
		int indice=3;
		int finIndice=indice+(Integer.parseInt(campoDeLongitud,10)*2);
		modulo=campo56.substring(indice,finIndice);
		indice=finIndice;
		finIndice+=10;
		this.rid=campo56.substring(indice,finIndice);
		indice=finIndice;
		finIndice+=2;
		this.indice=campo56.substring(indice,finIndice);
		indice=finIndice;
		finIndice+=2;
		this.exponente=campo56.substring(indice,finIndice);
		indice=finIndice;
		finIndice+=40;//20bytes
		this.hash=campo56.substring(indice,finIndice);
		indice=finIndice;
		campoDeLongitud=campo56.substring(indice);
		try {
			fechaDeExpiracion=FORMATO_FECHA_YYYYMMDD.parse(campoDeLongitud);
		} catch (ParseException e) {
			// A bad date is only printed, leaving the expiry null; this constructor never sets
			// length.
			e.printStackTrace();
		}
	}

	public LlavePublicaEMV(String keyValueEMV,String keyExpDate,
			String keyIndex,String keyExponent,String keyRid,String keyLength,String hash) throws VPosException {
		this.modulo=keyValueEMV;
		try {
			this.fechaDeExpiracion = FORMATO_FECHA_DDMMYY.parse(keyExpDate);
		} catch (ParseException e) {
			e.printStackTrace();
			// Unlike the packed-string constructor, an unparseable ddMMyy expiry aborts
			// construction here.
			throw new VPosException("AR");
		}
		this.indice=keyIndex;
		this.exponente=keyExponent;
		this.rid=keyRid;
		this.length=keyLength;
		this.hash=hash;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getIndice() {
		return indice;
	}

	public void setIndice(String indice) {
		this.indice = indice;
	}

	public Date getFechaDeExpiracion() {
		return fechaDeExpiracion;
	}

	public void setFechaDeExpiracion(Date fechaDeExpiracion) {
		this.fechaDeExpiracion = fechaDeExpiracion;
	}

	public String getExponente() {
		return exponente;
	}

	public void setExponente(String exponente) {
		this.exponente = exponente;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public String getIndiceDecimal(){
		// The index is read as hex, so "0A" returns "10".
		int indiceDecimal=Integer.parseInt(this.indice,16);
		return Integer.toString(indiceDecimal,10);
	}

	public String getFechaDeExpiracionddMMyy(){
		return FORMATO_FECHA_DDMMYY.format(this.fechaDeExpiracion);
	}
	
	/**
	 * Agrega una parte al final del modulo
	 * @param newModule
	 */
	public void addModule(String newModule){
		String modulo=this.modulo;
		// Appends rather than replaces, so parts must arrive in order.
		this.modulo = modulo + newModule;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

}
