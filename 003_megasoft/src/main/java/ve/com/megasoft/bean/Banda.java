/*
 * Holds one card's data for a transaction, built from manual entry, from raw track 1 and track 2
 * strings, or from a masked PAN with its encrypted form; two constructors carry only a message.
 * Card-data constructors derive the PAN and expiry where present and call clasificarTarjeta, which
 * matches the first six PAN digits against Sistema.getBines to choose the card type and the swipe
 * PIN flag. A bin outside every range advances and tracks the Sistema sequence number instead.
 * Chip data lives in field55, which createField55 or createEmptyField55 must build before the
 * element accessors or getFinishEMV are used.
 */
package ve.com.megasoft.bean;

import b2b.util.BcdLib;

import emv.asn.ber.BerTlv;
import emv.asn.ber.BerTlvChain;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.StringTokenizer;

import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class Banda implements Serializable {
	
	private static final long serialVersionUID = -2737350190865153284L;
	private String track1 = "0";
	private String track2;
	private String nombre = "";
	private String pan;
	private String fechaVenc = "";
	private char tipoTarjeta;
	private String mensaje = null;	
	private Sistema sistema;
	private String vtId = "";
	/**
	 * Default "0" is the one value the swipe-PIN check in clasificarTarjeta skips, so a
	 * manual-entry card gets pinblockSwipe only from its bin entry.
	 */
	private String serviceCode = "0";
	private String panEncriptado = "";
	private boolean emvRead = false;		
	private boolean fallback = false;		
	private BerTlvChain field55 ;			
	private boolean pinblockEMV;			
	private boolean pinblockSwipe = false;		
	private boolean emvFinish;				
	private String emptyField55 = null;		
	/**
	 * First two characters of the string Util.toBitString returns for tag 9F27; it stays empty
	 * until createField55 finds that tag, so isARQC, isTC and isAAC all return false before then.
	 */
	private String typeTransaction="";
	private String messajeTransaction="";
	private boolean typeAdvice;
	private boolean alterSwipeChip;
	private String authID;
	
	
	/**
	 * Compared with typeTransaction by isARQC, isTC and isAAC.
	 */
	private static final String ARQC = "10";
	private static final String TC = "01";
	private static final String AAC = "00";
	
	/**
	 * Manual-entry constructor; each validation failure throws VPosException "GA", and the year is
	 * parsed only to prove it is numeric.
	 */
	public Banda(String pan, String mes, String anno, String cliente, Sistema sistema, String vtId) throws VPosException {		
		int lMes;
		NumberFormat dosDigitos = new DecimalFormat("00");
		
		this.sistema = sistema;
		this.pan = pan;
		this.track1 = "0";
		this.vtId = vtId;
		this.emvRead = false;
		
		// Validar mes y anno de la fecha de vencimiento:
		try{
			Integer.parseInt(anno);
			lMes = Integer.parseInt(mes);
		}catch(NumberFormatException ex){			
			throw new VPosException("GA");
		}
		if (anno.length() < 2 || lMes <1 || lMes > 12)
			throw new VPosException("GA");	
		if (cliente.equals(""))
			throw new VPosException("GA");
		if (pan.length() < 14)
			throw new VPosException("GA");
			
		// The expiry is the last two year digits followed by the zero-padded month: anno "2027"
		// and mes "3" give "2703".
		fechaVenc = new StringBuilder(String.valueOf(anno.substring(anno.length()-2)))
						.append(dosDigitos.format(lMes)).toString();
		// PAN and expiry are joined with '_', so this track2 contains no '='.
		this.track2 = pan + "_" + fechaVenc;
		this.nombre = cliente;
		this.tipoTarjeta = clasificarTarjeta();
	}
	
	public Banda(String mensaje) {
		this.mensaje = mensaje;
	}
	
	public Banda(String mensaje, boolean alterSwipeChip) {
		this.mensaje = mensaje;
		this.alterSwipeChip = alterSwipeChip;
	}
	
	public Banda(String track1, String track2, Sistema sistema, String vtId, String serviceCode, boolean esTransaccionEMV) throws VPosException {
		int i;
		int separa;
		
		this.track1 = track1;
		this.track2 = track2;
		this.sistema = sistema;
		this.vtId = vtId;
		this.serviceCode = serviceCode;
		this.emvRead = esTransaccionEMV;
				
		
		// Needs a '^' after position 0 and another at least two characters later; the text between
		// them, with '_' turned into spaces, becomes the name, so "B123^ABC_DEF^27" gives "ABC
		// DEF".
		if ( ((i = track1.indexOf('^')) > 0) && ((track1.indexOf('^', i+2)) > 0) ) {
			String aux = track1.substring(i+1);
			this.nombre = aux.substring(0, aux.indexOf('^'));			
			this.nombre = this.nombre.replace('_',' ');
		}
		
		if ((separa = track2.indexOf('=')) >= 0) {
			this.pan = track2.substring(0,separa);
			if (this.pan.length() < 14)
				throw new VPosException("GA");
			// Takes the four characters after '=': "4540123456789012=2703101" gives pan
			// "4540123456789012" and fechaVenc "2703"; without '=' pan and tipoTarjeta stay unset.
			this.fechaVenc = track2.substring(separa+1,separa+5);
			try {
				this.tipoTarjeta = clasificarTarjeta();
			}
			catch(VPosException bex) {
				throw new VPosException(bex.getMessage()) ;	// Tarjeta invalida.
			}
		}
	}	

	public Banda(String track1, String track2, Sistema sistema, String vtId, String panEnmascarado
			, String serviceCode, String panEncriptado, int resp) throws VPosException {
		
		this.sistema = sistema;
		this.vtId = vtId;
		this.pan = panEnmascarado;
		this.track1 = track1;
		this.track2 = track2;
		this.serviceCode = serviceCode;
		this.tipoTarjeta = clasificarTarjeta();
		this.panEncriptado = panEncriptado;
		this.emvRead = resp == 2;
	}
	
	/**
	 * Returns the configured card type and sets pinblockSwipe along the way; '0' means no range
	 * matched, after the sequence number has been advanced and tracked.
	 */
	private char clasificarTarjeta() throws VPosException {				
		
		int bin = Integer.parseInt(this.pan.substring(0,6));
		int minBin = 0, maxBin = 0;
								
		// PANs not starting with "37" or "34" and not chip-read get pinblockSwipe when the service
		// code is not "0" and ends in 0, 6 or 7; a matching bin entry can still override it.
		if(!pan.startsWith("37") && !pan.startsWith("34") ){
			if( !this.emvRead ){
		        if( (!serviceCode.equals("0")) && (serviceCode.endsWith("0") || serviceCode.endsWith("6") || serviceCode.endsWith("7")))
		               this.pinblockSwipe = true;
			}
		}
		
		for (Iterator bines = this.sistema.getBines().iterator(); bines.hasNext(); )
		{
			// Each entry reads "min,max,type,pin"; a non-numeric bound throws "JA", and the type
			// token is read before the range test, so every entry needs at least three tokens.
			StringTokenizer rango = new StringTokenizer((String) bines.next(), ",");
			try {
				minBin = Integer.parseInt(rango.nextToken());
				maxBin = Integer.parseInt(rango.nextToken());
			}
			catch (NumberFormatException ex) {
				throw new VPosException("JA");
			}
			
			char tipoTarjeta = rango.nextToken().charAt(0);
			
			if (bin >= minBin && bin <= maxBin) {
				
				// The pin token is read only for the matching entry: 0 clears and 1 sets
				// pinblockSwipe, any other number keeps the earlier value.
				int pinBlock = Integer.parseInt(rango.nextToken());
				
				if(pinBlock == 0)
				       this.pinblockSwipe = false;
				else if(pinBlock == 1)
				       this.pinblockSwipe = true;
				
				// For PANs starting with '4', service codes override the configured type: entry
				// "454000,454999,C,1" with code "121" ends as 'V' with pinblockSwipe false, with
				// code "126" as 'T' with it true.
				if(pan.charAt(0) == '4'){
		               if(serviceCode.equals("121") || serviceCode.equals("221") || serviceCode.equals("621")){
		                     tipoTarjeta = 'V';
		                     this.pinblockSwipe = false;
		               }else if(serviceCode.equals("120") || serviceCode.equals("126") 
		                     || serviceCode.equals("220") || serviceCode.equals("226") 
		                     || serviceCode.equals("620") || serviceCode.equals("626")){
		            	   tipoTarjeta = 'T';
		                     this.pinblockSwipe = true;
		               }
				}
				return tipoTarjeta;
			}	       
		}
		
		try{
			this.timeTrackerTarjeta();
			return '0'; // Bin no registrado.
		}catch(VPosException ex){
			throw new VPosException(ex.getMessage());
		}
	}

	/**
	 * Advances the sequence number, per terminal id when Sistema is activated and global
	 * otherwise, then records a start and an end event with code "VI" and the PAN.
	 */
	private void timeTrackerTarjeta() throws VPosException{
		int seq = 0;
		if (this.sistema.isActivada())
			seq = this.sistema.getSeqnum(this.vtId);
		else
			seq = this.sistema.getSeqnum();
			
		if(seq == 0)
			throw new VPosException("EB");
			
		// Wraps to 1 at the limit: with limit 999999, 999999 becomes 1 and 41 becomes 42.
		seq = (seq == this.sistema.getLimite()) ? 1 : (seq +1);
			
		if (this.sistema.isActivada())
			this.sistema.setSeqnum(seq, this.vtId);
		else
			this.sistema.setSeqnum(seq);
			
		TimeTracker tracker = new TimeTracker(this.sistema);
		this.vtId = this.vtId.equals("") ? this.sistema.getVtId() : this.vtId;
		tracker.trackerInicio(this.vtId, seq);
		tracker.trackerFin(0, "VI", this.pan, this.vtId);
	}
	
	public String getFechaVenc() {
		return fechaVenc;
	}

	public String getNombre() {
		return nombre;
	}

	public String getPan() {
		return pan;
	}

	public char getTipoTarjeta() {
		return tipoTarjeta;
	}

	public String getTrack1() {
		return track1;
	}

	public String getTrack2() {
		return track2;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getPanEncriptado() {
		return this.panEncriptado;
	}

	public boolean isEmvRead() {
		return emvRead;
	}

	public void setEmvRead(boolean emvRead) {
		this.emvRead = emvRead;
	}

	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}
	
	public BerTlvChain getField55(){
		return this.field55;
	}
	
	/**
	 * Exceptions are only printed, which can leave field55 null for later accessors.
	 */
	public void createEmptyField55(boolean fallback) {
		try {			
			this.field55 = BerTlvChain.emptyField55();			
			this.emptyField55 = field55.getFinishField55();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the chip data into field55, derives the cryptogram type from tag 9F27 and may
	 * override tipoTarjeta from tag 4F; an exception is printed and fields set so far are kept.
	 */
	public void createField55(String cadena2, boolean hibrido) {
		String value;
		try {			
			this.field55 = new BerTlvChain();
			if( hibrido ){
				cadena2 = this.field55.parserStream( cadena2);
			}
			this.field55.createChain(cadena2);
			if( this.field55.get("9F27") != null ){
				value = Util.toBitString( this.getElementValue("9F27") );
				// Characters 0 and 1 become typeTransaction and everything from index 5
				// messajeTransaction; a string starting "10" makes isARQC true and typeAdvice
				// true.
				this.typeTransaction = value.substring(0, 2);
				this.messajeTransaction = value.substring(5,value.length());				
				if( this.isARQC() || this.isTC() ){
					this.typeAdvice = true;
				}else if( isAAC() ){
					this.typeAdvice = false;
				}				
			}
			if( this.field55.get("4F") != null ){
				value  = this.getElementValue("4F");
				// The first ten hex characters must match either prefix, then characters 10 to 13
				// pick the type: "1010" gives 'C', "3060" 'D', "2010" 'V' or 'T' by service code.
				if(value.substring(0, 10).equalsIgnoreCase("A000000003")
						|| value.substring(0, 10).equalsIgnoreCase("A000000004")){
					if(value.substring(10, 14).equalsIgnoreCase("1010")) {
						this.tipoTarjeta = 'C';
					}else if(value.substring(10, 14).equalsIgnoreCase("3060")){
						this.tipoTarjeta = 'D';
					}else if(value.substring(10, 14).equalsIgnoreCase("2010")){
		               if(this.serviceCode.equals("121") || this.serviceCode.equals("221") || this.serviceCode.equals("621")){
		                     this.tipoTarjeta = 'V';
		               }else if(this.serviceCode.equals("120") || this.serviceCode.equals("126") 
		                     || this.serviceCode.equals("220") || this.serviceCode.equals("226") 
		                     || this.serviceCode.equals("620") || this.serviceCode.equals("626"))
		                      this.tipoTarjeta = 'T';
		            }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Regresa el valor de un elemento del Field55 en formato hexadecimal.
	 * @param nameTag - (ej. "5A","9F26").
	 * @return El valor del elemento.
	 */
	public String getElementValue(String nameTag){
		return this.field55.getTlv(nameTag).getString();
	}
	
	/**
	 * Agrega un nuevo elemento al Field55.
	 * @param nameTag - (ej. "5A", "9F02").
	 * @param value - Valor del elemento.
	 */
	public void setElementValue(String nameTag, String value){
		// The length byte is half the hex length, in two hex digits: a 12-character value gives
		// "06", so "9F02" becomes "9F0206" plus the value; values over 255 bytes do not fit.
		String aux = Integer.toHexString(value.length()/2);
		if(aux.length() < 2)
			aux = "0"+aux;
		
		byte[] buf = BcdLib.hexStr_bytes(
					new StringBuilder(String.valueOf(nameTag)).
					append(aux).append(value).toString());
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		BerTlv tag = new BerTlv(bais);
		this.field55.addTlv(tag);
	}
	
	/**
	 * Dado un nameTag, devuelve un elemento obtenido del Field55.
	 * @param nameTag - Nombre del tag (ej."9F10", "5A")
	 * @return El elemento asociado al nameTag.
	 */
	public BerTlv getElement(String nameTag){
		return this.field55.getTlv(nameTag);
	}
	
	public String getField55ToString(){
		return this.field55.toString();
	}
	
	public String getElementToString(String nameTag){
		return this.field55.getTlv(nameTag).toString();
	}
	
	public boolean isPinblockEMV() {
		return pinblockEMV;
	}

	public void setPinblockEMV(boolean pinblockEMV) {
		this.pinblockEMV = pinblockEMV;
	}

	public boolean isEmvFinish() {
		return emvFinish;
	}

	public void setEmvFinish(boolean emvFinish) {
		this.emvFinish = emvFinish;
	}

	public boolean isPinblockSwipe() {
		return pinblockSwipe;
	}

	public void setPinblockSwipe(boolean pinblockSwipe) {
		this.pinblockSwipe = pinblockSwipe;
	}
	
	public boolean isARQC(){
		return this.typeTransaction.equals(ARQC);
	}
	
	public boolean isAAC(){
		return this.typeTransaction.equals(AAC);
	}
	
	public boolean isTC(){
		return this.typeTransaction.equals(TC);
	}
	
	/**
	 * True when code "00" meets typeAdvice true or any other code meets typeAdvice false: "05"
	 * after an AAC gives true, "00" after an AAC false.
	 */
	public boolean isPositiveAdvice(String respCode){
		if( respCode.equals("00") && typeAdvice ){			
			return true;
		}else if( !respCode.equals("00") && !typeAdvice ){			
			return true;
		}else{
			return false;
		}
	}
	
	public String getFinishEMV() {
		if( this.emptyField55 != null ){
			return this.emptyField55;
		}else{
			return this.field55.getFinishField55();
		}		
	}
	
	/**
	 * True only for a fallback whose service code starts with '2' or '6'.
	 */
	public boolean isEMVCard(){
		if( this.fallback && ( this.serviceCode.startsWith("2") || this.serviceCode.startsWith("6") ) )
			return true;
		
		return false;
	}

	public void setAuthID(String authID) {
		this.authID = authID;
	}

	public String getAuthID() {
		return this.authID;
	}

	public boolean isAlterSwipeChip() {
		return this.alterSwipeChip;
	}

	public void setAlterSwipeChip(boolean alterSwipeChip) {
		this.alterSwipeChip = alterSwipeChip;
	}
	
}
