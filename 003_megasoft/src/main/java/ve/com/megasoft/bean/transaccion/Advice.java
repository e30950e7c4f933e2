/*
 * Sends a positive or negative advice for a card transaction and keeps a pending-advice record
 * until the host confirms it. preEnvio validates the amount and ID number, takes a new sequence
 * number and builds the ISO request from the card data in banda. It then stores the same field
 * values, plus a positive flag, through sistConfiguracion.setPendingAdvice for this terminal.
 * postEnvio clears that record when the evaluated reply code is "00". Any other evaluated code, or
 * any exception, ends in VPosException "EK", and a missing reply leaves the record in place.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.Serializable;
import java.util.Hashtable;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class Advice extends Consulta implements Serializable {
	private static final long serialVersionUID = -816009803621768796L;

	protected String authId;
	
	protected String track2;
	
	protected Banda banda;
	
	protected String b039;
	
	protected String b038;
	
	protected String mode;

	/**
	 * Selects between the two transaction codes in the constructor and is saved as "1" or "0" in
	 * the pending record.
	 */
	protected boolean positive;
	
	/**
	 * Sent as SeqNumX and also kept in the pending record.
	 */
	protected int numSeqX;

	public Advice(String vtId, int numseq, String amount, String cedula, Banda banda, Sistema sistConfiguracion, String mode, boolean isPositive, String b039, String b038, String numeroSeqEMV, int numseqx) throws VPosException {
		super(vtId, cedula, "", "", banda, sistConfiguracion );
		if(isPositive) {
			this.transCode = 516;
			this.tipoTxn = "16";
		} else {
			this.transCode	= 517;
			this.tipoTxn = "17";
		}
		this.positive = isPositive;
		this.descTxn = "Advice";
		this.track2 = banda.getTrack2();
		// With tipoCuenta empty, Ib003 falls back to account type "3": for a positive advice that
		// is "16" + "3" + "000" = "163000".
		this.tipoCuenta = "";
		this.amount = amount;
		this.numSeq = numseq;
		this.cedula = cedula;
		this.banda = banda;
		this.mode = mode;
		this.b039 = b039;
		this.b038 = b038;
		this.numeroSecuenciaEMV = numeroSeqEMV;
		this.numSeqX = numseqx;
	}
	
	protected void preEnvio() throws VPosException {
		// Collects the same values as the ISO fields, under the same names, for the pending-advice
		// record saved at the end of preEnvio.
		Hashtable fields = new Hashtable();
		if (!this.validar())
			throw new VPosException("GA");
		this.preProceso();
		// Overwrites the numseq that was passed to the constructor.
		this.numSeq = this.obtenerSecuencia(this.vtId, 0);
		this.mensajeReg = new Mensaje();
		this.mensajeReg.setPan(this.banda.getPan());
		this.mensajeReg.setNombre(this.banda.getNombre());
		this.mensajeReg.setFechaVenc(this.banda.getFechaVenc());
		this.mensajeReg.setTipoTarjeta(Character.toString(this.banda
				.getTipoTarjeta()));
		this.mensajeReg.setCuentaSinEnm(Util.encode(this.banda.getPan()));
		this.iso = mensajeIso.getIsoCmd();
		this.iso = mensajeIso.agregarInfoTranscode(this.transCode, this.iso,
				this.descTxn, this.sistConfiguracion.getRutaConf(), Sistema
						.getVersionApp());
		this.iso.addField("SeqNum", this.numSeq);
		this.iso.addField("SeqNumX", this.numSeqX);
		fields.put("SeqNumX", this.numSeqX +"");
		this.iso.addField("vtid", vtId);
		fields.put("vtid", vtId);
		this.iso.addField("Ib003", tipoTxn + (tipoCuenta.equals("")?"3":tipoCuenta) + "000");
		fields.put("Ib003", tipoTxn + (tipoCuenta.equals("")?"3":tipoCuenta) + "000");
		this.iso.addField("b039", this.b039);
		fields.put("b039", this.b039);
		this.iso.addField("b038", this.b038);
		fields.put("b038", this.b038);
		this.iso.addField("Ib022", this.mode);
		fields.put("Ib022", this.mode);
		this.iso.addField("CID", cedula);
		fields.put("CID", cedula);
		this.iso.addField("b004", amount);
		fields.put("b004", amount);
		this.iso.addField("b055", this.banda.getField55().getString());
		fields.put("b055", this.banda.getField55().getString());
		this.iso.addField("b023", this.numeroSecuenciaEMV);
		fields.put("b023", this.numeroSecuenciaEMV);
		this.iso.addField("b035", this.track2);
		fields.put("b035", this.track2);
		fields.put("positive", this.positive?"1":"0");
		this.mensajeIso.setIsoCmd(this.iso);
		this.reqMessage = this.mensajeIso.getRequest();
		// The pending record is stored after the request is built and before postEnvio runs, so an
		// advice that gets no reply stays recorded for this vtId.
		this.crearMarcaAdvice(fields);
	}
	
	protected void postEnvio() throws VPosException {
		VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass()
				.toString(), "postEnvio", 1);
		try {
			super.postEnvio();
			if (this.respMessage != null) {
				// The record is only acted on when evaluarRespuestaTransaccion accepts the reply.
				// If the evaluation is rejected, the record is neither cleared nor is an exception
				// thrown.
				if (this.evaluarRespuestaTransaccion(this.respCode,
						this.mensajeIso.getSecuencia())) {
					if (this.respCode.equals("00")) {
						this.eliminarMarcaAdvice();
					} else {
						throw new VPosException("EK");
					}
				}
			}
		} catch (Exception e) {

			throw new VPosException("EK");
		}
		VPos.logVPos.logMessage("postEnvio: Salida", this.getClass().toString(),
				"postEnvio", 1);
	}
	
	private void crearMarcaAdvice(Hashtable fields) throws VPosException {
		VPos.logVPos.logMessage("crearMarcaAdvice: Entrada", this.getClass()
				.toString(), "crearMarcaAdvice", 1);
		this.sistConfiguracion.setPendingAdvice(fields, this.vtId);
		VPos.logVPos.logMessage("crearMarcaAdvice: Salida", this.getClass().toString(),
				"crearMarcaAdvice", 1);
	}
	
	private void eliminarMarcaAdvice() throws VPosException {
		VPos.logVPos.logMessage("eliminarMarcaAdvice: Entrada", this.getClass()
				.toString(), "eliminarMarcaAdvice", 1);
		// Clears the general marker first, then clears the stored advice fields by passing null.
		eliminarMarca();
		this.sistConfiguracion.setPendingAdvice(null, this.vtId);
		VPos.logVPos.logMessage("eliminarMarcaAdvice: Salida", this.getClass().toString(),
				"eliminarMarcaAdvice", 1);
	}
	
	protected boolean validar() throws VPosException {
		boolean retorno = true;
		// Thousands and decimal separators are removed in place, so "1.234,50" becomes "123450",
		// the value later sent in b004.
		this.amount = Util.replace(this.amount, ".", "");
		this.amount = Util.replace(this.amount, ",", "");
		try {
			Double.parseDouble(this.amount);
		} catch (NumberFormatException e) {
			retorno = false;
		}

		// The ID number must have 1 to 13 characters and parse as a number. Every check runs, and
		// any failure makes the result false.
		if (this.cedula.length() < 1 || this.cedula.length() > 13) {
			retorno = false;
		} else {
			try {
				Double.parseDouble(this.cedula);
			} catch (NumberFormatException e) {
				retorno = false;
			}
		}

		return retorno;
	}
	
	
}
