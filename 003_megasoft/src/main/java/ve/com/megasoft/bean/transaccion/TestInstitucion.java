/*
 * Sends a test transaction (code 103, type "97") for one terminal and records its outcome.
 * preEnvio first reverses any pending earlier transaction. It then takes a sequence number and
 * builds the ISO request, carrying the payment value as AuthName. postEnvio reads the response
 * code, closes the tracker entry and prints an error voucher for a rejected reply.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class TestInstitucion extends Pseudo{
	protected String payment;
	
	public TestInstitucion(String vtId, Sistema sistConfiguracion, String payment)
			throws VPosException {
		super(vtId, sistConfiguracion);
		transCode = 103;
		tipoTxn = "97";
		this.payment = payment;
	}
	@Override
	protected void preEnvio() throws VPosException {
		reversarPrevia();
        numSeq = obtenerSecuencia(vtId, 0);

        iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Test Acquirer", sistConfiguracion.getRutaConf(), Sistema.getVersionApp());

        iso.addField("SeqNum",  numSeq);
        iso.addField("vtid", vtId);
        // Type "97" followed by four zeros gives field 3 the value "970000".
        iso.addField("Ib003" ,   tipoTxn +"0000" );

        
        iso.addField("AuthName", payment);
        

        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();		
	}

	@Override
	protected void postEnvio() throws VPosException {
		VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass().toString(), "postEnvio", 1);

	        // With no response, the tracker is closed with "VA" and that same code is thrown, so
	        // nothing below runs.
	        if (respMessage == null){
	            tracker.trackerFin(transCode, "VA", "0", vtId);
	            throw new VPosException("VA");
	        }

	        respCode = mensajeIso.getRespCode();
	        
	        // The tracker and the voucher are only touched when evaluarRespuestaTransaccion
	        // accepts the response code and sequence.
	        if (evaluarRespuestaTransaccion(respCode, mensajeIso.getSecuencia())) {
	            tracker.trackerFin(transCode, respCode, "0", vtId);
	            
	            if (!respCode.equals("00")) {
	               voucherError(1, true);
	            }
	        }
	        
	        VPos.logVPos.logMessage("postEnvio: Salida", this.getClass().toString(), "postEnvio", 1);
	}	

}
