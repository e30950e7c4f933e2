/*
 * Sends a test transaction for one payment entry and appends its outcome to a text log. preEnvio
 * settles any pending reversal, takes the next sequence number and builds the ISO request with the
 * payment name in AuthName. postEnvio then reads respMessage and the response code to write one
 * result line, preceded by a header block only when the log file does not exist yet.
 */
package ve.com.megasoft.bean.transaccion;

import java.text.SimpleDateFormat;
import java.util.Date;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class AcquirerTest extends Pseudo {

	protected String payment;
	protected String file;
	
	public AcquirerTest(String vtId, Sistema sistConfiguracion, String payment, String file) throws VPosException {
		super(vtId, sistConfiguracion);
		// Fixed code and type for this test, so Ib003 becomes "99" + "0000" = "990000".
		this.transCode = 103;
		this.tipoTxn = "99";
		this.payment = payment;
		this.file = file;
	}
	
	protected void preEnvio() throws VPosException {
		try {
			reversarPrevia();
			numSeq = obtenerSecuencia(vtId, 0);
		} catch (VPosException e) {
			// The failure is rethrown as a new VPosException that carries only the original
			// message.
			throw new VPosException(e.getMessage());
		}
		iso = mensajeIso.getIsoCmd();
		iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Test Acquirer", sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
		iso.addField("Ib003", tipoTxn + "0000");
		iso.addField("SeqNum", numSeq);
		iso.addField("vtid", this.vtId);
		iso.addField("AuthName", this.payment);
		mensajeIso.setIsoCmd(iso);
		reqMessage = mensajeIso.getRequest();
	}
	
	protected void postEnvio() throws VPosException {
		String registro = "";
		SimpleDateFormat inicio = new SimpleDateFormat("HH:mm:ss");
		// The header with location, heading, terminal id and date is written only when the file
		// does not exist yet; later runs only append result lines.
		if(!Util.existeArchivo(this.file)) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
			registro += sistConfiguracion.getLocalidad() + Util.NEWLINE;
			registro += sistConfiguracion.getEncabezado1() + Util.NEWLINE + Util.NEWLINE ;
			registro += "VTID: " + sistConfiguracion.getId() + Util.NEWLINE + Util.NEWLINE ;
			registro += "FECHA: " + sdf.format(new Date()) + Util.NEWLINE + Util.NEWLINE ;
			registro += "          " + "TEST PAYMENTS" + Util.NEWLINE;
			registro += "================================" + Util.NEWLINE;
		}
		registro += sistConfiguracion.getPayment(this.payment) + Util.NEWLINE;
		// The time is taken when the result is written, after the exchange, not when the request
		// was built.
		registro += "Ini:  " + inicio.format(new Date());
		// A null respMessage means no reply. Otherwise "00" prints OK, and any other response code
		// is printed as it is.
		if(respMessage == null)
			registro += "  No Responde";
		else
			registro += mensajeIso.getRespCode().equals("00")?"  OK": "  " + mensajeIso.getRespCode();
		registro += Util.NEWLINE + Util.NEWLINE;
		Util.writeFile(this.file, true, registro, "");
	}

}
