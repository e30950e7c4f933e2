package ve.com.megasoft.bean.transaccion;

import java.io.File;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar una transaccion
 * de Pago por otros medios
 * 
 */
public class PagoOtrosMedios extends Financiera {
	/**
	 * Referencia del pago
	 */
	protected String reference = "";
	/**
	 * Tipo pago por otros medios
	 */
	protected String type = "";
	/**
	 * Informacion del medio de pago
	 */
	protected String respOtrosMedios[];
	/**
	 * Descripcion del medio de pago
	 */
	protected String descripcionMedio;
	/**
	 * Indica que el pago es un reenvio
	 */
	private boolean reenvio = false;
	/**
	 * Codigo de excepcion generado si la validacion del pago falla
	 */
	private String error = "GA";
	
	/**
	 * Constructor que crea una transaccion de Pago por otros medios
	 * 
	 * @param vtId
	 *            Terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion
	 * @param amount
	 *            Monto de la transaccion
	 * @param cedula
	 *            CI/RIF asociada a la transaccion
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param parametrosAdicionales
	 *            Informacion del medio de pago
	 * @throws VPosException
	 */
	public PagoOtrosMedios(String vtId, int numseq, String amount,
			String cedula, Sistema sistConfiguracion,
			String parametrosAdicionales[]) throws VPosException {
		super(vtId, numseq, amount, cedula, sistConfiguracion);
		mode = "99";
		procCompleto = false;
		registrarNoRev = true;
		this.numSeq = numseq;
		// An empty cedula becomes "0", so the CID field and the pending-payment line always carry
		// a value instead of an empty column.
		this.cedula = (cedula.equals("")) ? "0" : cedula;
		// parametrosAdicionales needs at least two entries: [0] is the reference and [1] is the
		// payment type. An empty reference also becomes "0".
		this.reference = parametrosAdicionales[0];
		this.reference = (reference.equals("")) ? "0" : reference;
		this.type = parametrosAdicionales[1];
	}
	
	/**
	 * Metodo que obtiene el numero secuencial y realiza la configuracion
	 * necesaria para construir el mensaje ISO
	 * 
	 * @throws VPosException
	 */
	public void preEnvio() throws VPosException {
		// Validation runs before any sequence is taken, so a rejected payment consumes no sequence
		// number. The code thrown is "DJ" for an unknown payment type and "GA" otherwise.
		if (!validar()) {
			throw new VPosException(error);
		}		
		mensajeReg = new Mensaje("", "");
		mensajeReg.setTranscode(transCode);
		try {
			// A nonzero numseq marks a resend of an earlier payment, which keeps its sequence
			// number. Zero requests a new one.
			if (numSeq != 0) {
				reenvio = true;				
			} else {
				numSeq = obtenerSecuencia(vtId, 0);				
			}
			iso = mensajeIso.getIsoCmd();
			iso = mensajeIso.agregarInfoTranscode(transCode, iso,
					"Pago otros medios detalle", sistConfiguracion.getRutaConf(),
					Sistema.getVersionApp());
			iso.addField("SeqNum", numSeq);
			iso.addField("vtid", vtId);
			// The field is tipoTxn followed by "6000"; for example, "20" gives "206000".
			iso.addField("Ib003", tipoTxn + "6000");
			iso.addField("CID", cedula);
			iso.addField("b004", amount);
			iso.addField("Ref", reference);
			iso.addField("MedioPago", type);
			mensajeIso.setIsoCmd(iso);
			reqMessage = mensajeIso.getRequest();
			reversarPrevia();
		} catch (VPosException e) {
			// Any preparation failure except "EB" queues the payment as pending before the code is
			// rethrown.
			if (!e.getMessage().equals("EB")) {
				registrarPagoPendiente();
			}
			throw new VPosException(e.getMessage());
		}
	}
	
	/**
	 * Metodo que valida la configuracion del medio
	 * 
	 * @return True si la configuracion es correcta, false en otro caso 
	 * @throws VPosException
	 */
	protected boolean validar() throws VPosException {
		if (!super.validar()) {
			return false;
		}
		descripcionMedio = sistConfiguracion.getOtrosMedios(type);
		if (descripcionMedio.equals("")) {
			error = "DJ"; // medio de pago no encontrado
			return false;
		}
		return true;
	}
	
	/**
	 * Metodo que procesa la respuesta del servidor
	 * 
	 * @throws VPosException
	 */
	protected void postEnvio() throws VPosException {
		VPos.logVPos.logMessage("postEnvio: Entrada", getClass().toString(),
				"postEnvio", 1);
		// With no response, a resend fails with "VA" so it is not queued a second time. A first
		// attempt is queued and the method returns normally.
		if (respMessage == null) {
			tracker.trackerFin(transCode, "VA", "0", vtId);
			if (reenvio) {
				throw new VPosException("VA");
			}
			registrarPagoPendiente();
		} else {			
			mensajeIso.setCardName(descripcionMedio);
			respCode = mensajeIso.getRespCode();
			tracker.trackerFin(transCode, respCode, "0", vtId);
			descripcionRespuesta = obtenerDescripcion(respCode, mensajeIso
					.getAcquirer(), "");
			if (evaluarRespuestaTransaccion(respCode, mensajeIso.getSecuencia())) {				
				authName = mensajeIso.getAcquirer();
				mensajeReg.setTipo(tipo);
				// "X5" counts as approval only on a resend; "00" counts on any attempt.
				if (respCode.equals("00") || (respCode.equals("X5") && reenvio)) {
					transaccionAprobada = true;
					authId = mensajeIso.getAuthid();
					lote = mensajeIso.getBatchNum();
					registrarMontoTxn();					
				}
			} else {
				// A rejection throws the response code on a resend and queues the payment on a
				// first attempt.
				if (reenvio) {
					throw new VPosException(respCode);
				}
				registrarPagoPendiente();
			}
		}
		VPos.logVPos.logMessage("postEnvio: Salida", getClass().toString(),
				"postEnvio", 1);
	}
	
	/**
	 * Metodo que registra el pago en el archivo de pagos pendientes
	 * @throws VPosException 
	 */
	private void registrarPagoPendiente() throws VPosException {
		// The file is archivosControl/pagos_<vtId>.txt under the configured path, inside a vtId
		// folder when isActivada() is true. For vtId "T1" that gives
		// T1/archivosControl/pagos_T1.txt.
		String file = sistConfiguracion.getPath();
		if (sistConfiguracion.isActivada()) {
			file += vtId + File.separator;
		}
		file += "archivosControl" + File.separator + "pagos_" + vtId + ".txt";
		// The fields are space-separated in this order and the whole line is passed through
		// Util.encode before it is written.
		String pago = transCode + " " + vtId + " " + numSeq + " " + amount
				+ " " + cedula + " " + reference + " " + type;
		pago = Util.encode(pago);
		Util.writeFile(file, true, pago + Util.NEWLINE, "");
	}
}
