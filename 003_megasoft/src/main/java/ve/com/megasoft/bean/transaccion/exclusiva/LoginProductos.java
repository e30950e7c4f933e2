/*
 * Runs a logon exchange that, when approved, loads a list of products into the shared
 * configuration. preEnvio first reverses any pending earlier transaction and takes a fresh
 * sequence number, then builds the request. postEnvio reads the reply and records the outcome with
 * the tracker. Only on response code "00" does it split the returned list into code and
 * description lists stored in sistConfiguracion. A missing or unverified reply ends in
 * VPosException "VA".
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import java.util.StringTokenizer;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Pseudo;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class LoginProductos extends Pseudo {

	/**
	 * Crea Objeto de Mensaje
	 * @param vtId Identificador de VTID
	 */
	public LoginProductos(String vtId, Sistema sistConfiguracion) throws VPosException {
		super(vtId, sistConfiguracion);
		transCode = 316;
		tipoTxn = "95";
		
		authName="P-Ticket";
		
	}
	
	@Override
	protected void preEnvio() throws VPosException {
		// regresara una excepcion si fallo la reversa si no la habia cancelado 
		try{
			// reversando previa
			this.reversarPrevia();
			// obteniendo secuencia de la configuracion
			this.numSeq = obtenerSecuencia(vtId, 0);
		}
		catch(VPosException vex){
			// Rethrown as a new VPosException with only the message, so a failed reversal or
			// sequence lookup stops the send before any request is built.
			throw new VPosException(vex.getMessage());
		}
		try{
			iso = mensajeIso.getIsoCmd();
			// The transcode-enriched command replaces iso, and the fields below are added to it;
			// setIsoCmd must run before getRequest so the request carries them.
			iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Logon", sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
			iso.addField("SeqNum", numSeq);
			iso.addField("vtid", vtId);
			// Transaction type plus four zeros, here "95" + "0000" = "950000".
			iso.addField("Ib003", tipoTxn + "0000");
			
			iso.addField("authname", authName);
			
			mensajeIso.setIsoCmd(iso);
			this.reqMessage = mensajeIso.getRequest();
		}
		catch(VPosException vex){
			throw new VPosException(vex.getMessage());
		}	
	}
	
	@Override
	protected void postEnvio() throws VPosException {
		VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass().toString(), "postEnvio", 1);
		// Sin respuesta del host
		if (this.respMessage == null) {
			// Error en la respuesta del host
			this.respuestaError[3] = "VA";
			this.tracker.trackerFin(this.transCode, "VA", "0", this.vtId);			
			throw new VPosException("VA");				
		}
		this.respCode = mensajeIso.getRespCode();
		this.descripcionRespuesta = obtenerDescripcion(this.respCode, mensajeIso.getAcquirer(), "");
		
		this.respCode = mensajeIso.getRespCode();
		
		// Verificacion
		if (evaluarRespuestaTransaccion(this.respCode, mensajeIso.getSecuencia())){
			 
			this.tracker.trackerFin(this.transCode, this.respCode, "0", this.vtId);
			
			 if (this.respCode.equals("00")){
				 String codigoLealtad = "";
				 String descripcionLealtad = "";
				 
				 	// The list has the form code;description,code;description, with underscores
				 	// standing for spaces, and each token must contain ';'. For example,
				 	// "10;Uno_A,20;Dos" yields codes "10,20" and descriptions "Uno A,Dos". An
				 	// empty list stores two empty strings, which clears earlier values.
				 	if (!mensajeIso.getProductosCards().equals("")){
				 
				 		StringTokenizer productos = new StringTokenizer(mensajeIso.getProductosCards(), ",");
				 
				 		while(productos.hasMoreTokens()){
				 			String codigoDescripcion = productos.nextToken();
				 			// Verificando texto de un solo campo
				 			codigoDescripcion = Util.replace(codigoDescripcion, "_", " ");
				 			int position = codigoDescripcion.indexOf(';');
				 			
				 			if (!codigoLealtad.equals(""))
				 				codigoLealtad += ",";
				 			
				 			codigoLealtad += codigoDescripcion.substring(0, position);
				 			
				 			if (!descripcionLealtad.equals(""))
				 				descripcionLealtad += ",";
				 			
				 			descripcionLealtad += codigoDescripcion.substring(position+1);
				 		}
					}
				 
				 	// Seteando datos de lealtad en la clase de configuracion
				 	sistConfiguracion.setCodigoLealtad(codigoLealtad);
				 	sistConfiguracion.setDescripcionLealtad(descripcionLealtad);
			}
		}
		else{
			// Indicando que no se pudo verificar	
			this.tracker.trackerFin(this.transCode, "VA", "0", this.vtId);
			throw new VPosException("VA");				
		}
		VPos.logVPos.logMessage("postEnvio: Salida", this.getClass().toString(), "postEnvio", 1);
	}
	
}
