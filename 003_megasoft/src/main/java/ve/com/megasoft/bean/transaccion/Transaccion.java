/*
 * Base class that runs a card transaction against a configured host over ISO 8583 messages and
 * then produces, stores and reports its receipt. procesar fixes the order: first any pending
 * advice stored for the register is sent, then the subclass hooks preEnvio, enviar, postEnvioEMV
 * and postEnvio run, then the EMV key-load flag is checked, and finally the socket is closed.
 * Sistema holds the shared per-register state: sequence counters, the pending-advice table and the
 * reversal mark written by crearMarca and read by enviarReverso and reversarPrevia. Receipts are
 * built into reciboComercio and reciboCliente, either from host text, manually or through a
 * VoucherRechazo class, and guardarVoucher writes them to files under the configured path.
 */
package ve.com.megasoft.bean.transaccion;

import b2b.platform.base.IsoCmdTransport;

import emv.asn.ber.BerTlvChain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Iso8583;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.TimeTracker;
import ve.com.megasoft.bean.transaccion.voucher.VariablesVoucher;
import ve.com.megasoft.bean.transaccion.voucher.VoucherRechazo;
import ve.com.megasoft.bean.transaccion.voucher.VoucherRechazoEMV;
import ve.com.megasoft.comm.net.MerchantSocket;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.llavesemv.ManejadorDeLlavesEMV;
import ve.com.megasoft.util.Util;

/**
 * Modela una transacción generica
 *
 */
public abstract class Transaccion {

	/** diretorio donde se guardan los voucher */
	public static final String VOUCHER_ROOT = "vouchers";
	/** directorio donde se guardan los archivos de control */
	public static final String CONTROL_FILE_ROOT = "archivosControl";
	/** directoria donde se guardan los archivos descargados de cierre */
	public static final String CLOSING_ROOT = "cierres";
	/** directoria donde se guardan los archivos descargados de precierre */
	public static final String PRE_CLOSING_ROOT = "precierres";

	protected static final int TAGS = 32;
	/** número de campos usados para la transmicion */
	protected static final int ITEMS = 15;

	/**
	 * Set to "AK" by evaluarTxnOriginal when reading or truncating the control file throws.
	 */
	protected String codigoExcepcion;
	protected int transCode; // codigo transaccion
	protected String vtId; // caja
	protected int numSeq; // secueancia de caja
	protected String authName;
	protected Sistema sistConfiguracion; // información de configuración
	protected String[] parametrosAdicionales;

	protected String descTxn = "";
	protected byte[] reqMessage; // trama en si
	protected byte[] respMessage = null;
	protected Mensaje mensajeReg = null;

	protected String descripcionRespuesta = "";
	protected String amount = "";
	protected String respCode = "";
	protected String authId = "";
	protected String lote = "";
	protected String terminal = "";
	protected String tipoTarjeta = "";
	protected String referencia = "";
	protected String fechaMs = "";
	protected String horaMs = "";
	protected String afiliacion = "";
	protected String voucher = "";
	protected boolean copiaVoucher = false;
	protected String respCodeAvance = "";
	protected MerchantSocket socket = null; /* Socket del bean */
	protected String fileVoucher = "";
	protected String reciboComercio = "";
	protected String reciboCliente = "";
	protected VariablesVoucher varFieldsCliente = null;
	protected VariablesVoucher varFieldsComercio = null;
	protected boolean voucherCopiaConsulta = true;
	protected boolean transaccionAprobada = false;

	protected TimeTracker tracker;
	protected String seqOrig = "";
	/**
	 * Transaction code read from the reversal mark by enviarReverso; evaluarTxnOriginal compares
	 * it with tag 1 of the last control-file record.
	 */
	private int codeReverso = 0;
	protected String[] respuestaError;

	protected Iso8583 mensajeIso;
	protected IsoCmdTransport iso;

	protected String pcode;
	/** tipo mensaje */
	protected String msgtype;
	/** código de transacción */
	protected String tipoTxn;

	/**
	 * Control file opened by evaluarTxnOriginal; it is closed there only when nivel is true.
	 */
	RandomAccessFile archivoRegistroTxns = null;
	/**
	 * Last line read from the control file. Because it is a field, an empty file leaves the value
	 * from a previous call in place.
	 */
	String prevStr = "";
	
	/** Variable para guardar y pasar el numero de secuencia entre el servidor de autorizacion*/
	protected transient String numeroSecuenciaEMV = "";
	
	/** Variable que indica que el voucher guardado es de tipo Adicional(Para EMV)*/
	protected transient boolean aditionalVoucher = false;
	
	/** El campo 55 de la transaccion*/
	protected transient BerTlvChain campo55;
	
	/**
	 * 
	 * @param vtId
	 *            caja
	 * @param numseq
	 * @param sistConfiguracion
	 *            información de configuración
	 * @throws VPosException
	 *             excepciones
	 */
	public Transaccion(String vtId, int numseq, Sistema sistConfiguracion)
			throws VPosException {
		// The default authorizer name is "0" until setAuthName changes it.
		authName = "0";
		this.vtId = vtId;
		this.numSeq = numseq;
		this.sistConfiguracion = sistConfiguracion;
		// Each transaction builds its own MerchantSocket from the Sistema settings; procesar
		// closes it in its finally block.
		this.socket = new MerchantSocket(sistConfiguracion.getHost(),
				sistConfiguracion.getPort(),
				sistConfiguracion.getConnectTimeout(),
				sistConfiguracion.isSSL(), sistConfiguracion.getKeyStoreFile(),
				sistConfiguracion.getKeyStorePassword());
		this.tracker = new TimeTracker(sistConfiguracion);
		// The ISO message layout is loaded from iso.xml under the configuration path; the advice
		// and reversal messages load their own copies in the same way.
		this.mensajeIso = new Iso8583(sistConfiguracion.getRutaConf()
				+ "iso.xml");
		// These three header fields are set here for the main message; sendPendingAdvice and
		// enviarReverso set them again on their own Iso8583 instances.
		this.mensajeIso.getIsoCmd().addField("TPDU", sistConfiguracion.getTPDU());
		this.mensajeIso.getIsoCmd().addField("Dest Add", sistConfiguracion.getDestino());
		this.mensajeIso.getIsoCmd().addField("Org Add", sistConfiguracion.getOrigen());
		// The client copy's text is "Copia del Cliente", which completarRecibo substitutes for
		// @C[25]; the merchant copy's text is empty.
		varFieldsCliente = new VariablesVoucher("Copia del Cliente");
		varFieldsComercio = new VariablesVoucher("");

		// respuestaError has 15 slots, matching the loop bound in inicializarRespError.
		respuestaError = new String[15];
		inicializarRespError();
	}

	/**
	 * Procesar llama a cada unomo de los metodos necesarios para lcabo de la
	 * transmicion
	 * 
	 * @throws VPosException
	 *             excepciones
	 */
	public void procesar() throws VPosException {
		// The order matters: a pending advice must be cleared before a new request goes out, and
		// postEnvioEMV runs before postEnvio so that EMV data is in place first.
		try {
			sendPendingAdvice();
			preEnvio();
			enviar();
			postEnvioEMV();
			postEnvio();
			marcarCargaDeLlavesPublicasEMVSiVinoForcedLogon();
		} catch (VPosException e) {
			// The exception is rethrown with only its message, so callers receive the error code
			// without the original stack.
			e.printStackTrace();
			throw new VPosException(e.getMessage());
		} finally {
			try {
				// Runs whether the steps succeed or fail; a SocketException on close is reported
				// as "HA".
				socket.closeSocket();
			} catch (SocketException e1) {
				throw new VPosException("HA");
			}
		}
	}

	/**
	 * genera la secuencia para la transacción
	 * 
	 * @return
	 * @throws VPosException
	 */
	protected int obtenerSecuencia(String caja, int tipo)
			throws VPosException {
		VPos.logVPos.logMessage("obtenerSecuencia: Entrada", this.getClass()
				.toString(), "obtenerSecuencia", 1);
		// Takes the sequence from the per-register counter when the configuration is activada,
		// otherwise from the single global counter.
		int seq = 0;
		if (sistConfiguracion.isActivada()) {
			seq = sistConfiguracion.getSeqnum(caja);
		} else {
			seq = sistConfiguracion.getSeqnum();
		}
		// Zero is treated as an unavailable sequence and gives "EB". A value equal to the limit
		// wraps to 1, so with a limit of 9999 the number used is 1 and 2 is stored as the next
		// one.
		if (seq == 0) {
			throw new VPosException("EB");
		} else if (seq == sistConfiguracion.getLimite()) {
			seq = 1;
		}
		
		if (sistConfiguracion.isActivada()) {
			sistConfiguracion.setSeqnum(seq + 1, caja);
		} else {
			sistConfiguracion.setSeqnum(seq + 1);
			// In global mode the tracker is keyed by this transaction's register rather than the
			// caja argument.
			caja = vtId;
		}
		// With tipo 1, which the advice and reversal senders pass, the next value is also recorded
		// through setSeqNumber for this register.
		if (tipo == 1)
			sistConfiguracion.setSeqNumber(seq + 1,vtId);
		tracker.trackerInicio(caja, seq);
		VPos.logVPos.logMessage("obtenerSecuencia: Salida", this.getClass()
				.toString(), "obtenerSecuencia", 1);
		return seq;
	}

	/**
	 * Envía el advice pendiente de la caja, si existe
	 * 
	 * @throws VPosException
	 */
	private void sendPendingAdvice() throws VPosException {
		VPos.logVPos.logMessage("sendPendingAdvice: Entrada", this.getClass()
				.toString(), "sendPendingAdvice", 1);
		// Uses a separate Iso8583 instance so the main transaction message is left unchanged.
		Iso8583 mensajeAdvice = new Iso8583(sistConfiguracion.getRutaConf()
				+ "iso.xml");
		// A null table means there is no pending advice for this register and nothing is sent.
		Hashtable advice = sistConfiguracion.getPendingAdvice(vtId);
		if (advice != null) {
			try {
				IsoCmdTransport isoAdvice = mensajeAdvice.getIsoCmd();

				// The stored "positive" flag chooses the transaction code: "1" gives 516 and any
				// other value gives 517.
				isoAdvice = mensajeAdvice.agregarInfoTranscode(
					((advice.get("positive").equals("1")) ? 516 : 517)
					, isoAdvice, "Advice"
					, sistConfiguracion.getRutaConf()
					, Sistema.getVersionApp());
				isoAdvice.addField("TPDU", sistConfiguracion.getTPDU());
				isoAdvice.addField("Dest Add", sistConfiguracion.getDestino());
				isoAdvice.addField("Org Add", sistConfiguracion.getOrigen());
				// The advice takes a new sequence number; the original one travels in SeqNumX from
				// the stored table.
				isoAdvice.addField("SeqNum", obtenerSecuencia(vtId, 1));
				isoAdvice.addField("SeqNumX", advice.get("SeqNumX").toString());
				isoAdvice.addField("vtid", advice.get("vtid").toString());
				isoAdvice.addField("Ib003", advice.get("Ib003").toString());
				isoAdvice.addField("b039", advice.get("b039").toString());
				isoAdvice.addField("b038", advice.get("b038").toString());
				isoAdvice.addField("Ib022", advice.get("Ib022").toString());
				isoAdvice.addField("CID", advice.get("CID").toString());
				isoAdvice.addField("b004", advice.get("b004").toString());
				isoAdvice.addField("b055", advice.get("b055").toString());
				isoAdvice.addField("b023", advice.get("b023").toString());
				isoAdvice.addField("b035", advice.get("b035").toString());
				
				mensajeAdvice.setIsoCmd(isoAdvice);
				// The advice goes over the same socket that the main transaction uses afterwards.
				byte[] response = socket.enviarMensaje(mensajeAdvice
						.getRequest());
				if (response == null) {
					throw new VPosException("EL");
				}
				mensajeAdvice.getResponse(response);
				// Only "00" clears both the reversal mark and the stored advice. Any other code
				// throws "EL", which the VPosException catch below turns into "VR".
				if (mensajeAdvice.getRespCode().equals("00")) {
					eliminarMarca();
					sistConfiguracion.setPendingAdvice(null,vtId);
				} else
					throw new VPosException("EL");
			} catch (SocketException e) {
				// A socket failure is logged to the tracker under code 111 with "VS" and rethrown
				// as a VPosException.
				tracker.trackerFin(111, "VS", "0", vtId);

				throw new VPosException("VS");
			} catch (VPosException e) {
				tracker.trackerFin(111, "VR", "0",
						vtId);

				throw new VPosException("VR");
			} catch (Exception e) {
				e.printStackTrace();
				throw new VPosException(e);
			}
		}
		VPos.logVPos.logMessage("sendPendingAdvice: Salida", this.getClass()
				.toString(), "sendPendingAdvice", 1);
	}

	protected boolean enviarReverso() throws VPosException, SocketException {
		VPos.logVPos.logMessage("enviarReverso: Entrada", this.getClass()
				.toString(), "enviarReverso", 1);
		Iso8583 mensajeReverso = new Iso8583(sistConfiguracion.getRutaConf()
				+ "iso.xml");
		byte[] respReverso = null;
		// The original sequence and transaction code come from the mark that crearMarca left for
		// this register.
		seqOrig = sistConfiguracion.getSeqnumberoriginal(vtId);
		codeReverso = sistConfiguracion.getCodigo(vtId);
		int secuencia = 0;
		try {
			// Any failure to get a sequence is reported as "EB", whatever the underlying code was.
			secuencia = obtenerSecuencia(vtId, 1);
		} catch (VPosException e) {
			throw new VPosException("EB");
		}
		try {
			IsoCmdTransport isoReverso = mensajeReverso.getIsoCmd();

			isoReverso = mensajeReverso.agregarInfoTranscode(111, isoReverso, "Reverso"
				, sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
			isoReverso.addField("TPDU", sistConfiguracion.getTPDU());
			isoReverso.addField("Dest Add", sistConfiguracion.getDestino());
			isoReverso.addField("Org Add", sistConfiguracion.getOrigen());
			// The processing code is fixed for every reversal.
			isoReverso.addField("Ib003", "040000");
			isoReverso.addField("SeqNum", secuencia);
			// SeqNumX carries the sequence of the transaction being reversed, while SeqNum is the
			// new one.
			isoReverso.addField("SeqNumX", seqOrig);
			isoReverso.addField("VTID", vtId);

			mensajeReverso.setIsoCmd(isoReverso);
			byte[] reqReverso = mensajeReverso.getRequest();
			respReverso = socket.enviarMensaje(reqReverso);
			// A null response or a non-approved code gives false, not an exception. The caller
			// decides how to fail.
			if (respReverso == null) {
				return false;
			}
			mensajeReverso.getResponse(respReverso);
			if (evaluarRespuestaReverso(mensajeReverso.getRespCode()) != null) {
				return false;
			}
		} catch (SocketException e) {
			tracker.trackerFin(111, "VS", "0", vtId);

			// Socket failures are rethrown as SocketException "VS" so that reversarPrevia can tell
			// them apart.
			throw new SocketException("VS");
		} catch (VPosException e) {
			tracker.trackerFin(111, "VR", "0", vtId);
			throw new VPosException("VR");
		} catch (Exception e) {
			// Any other exception is rethrown as a VPosException with no code.
			throw new VPosException();
		}
		VPos.logVPos.logMessage("enviarReverso: Salida", this.getClass()
				.toString(), "enviarReverso", 1);
		return true;
	}

	/**
	 * Returns null only for "00", "VA" for a null code and "VR" for any other code. Each outcome
	 * is logged to the tracker under 111.
	 */
	private String evaluarRespuestaReverso(String codigo)
			throws VPosException {
		if (codigo == null) {
			// A missing code also produces and saves a rejection voucher for the timeout.
			voucherError(0, false);
			tracker.trackerFin(111, "VA", "0", vtId);
			VPos.logVPos.logMessage("evaluarRespuestaReverso: Timeout(VA)", this.getClass()
					.toString(), "evaluarRespuestaReverso", 3);
			return "VA";
		}
		if (codigo.equals("00")) {
			// An approved reversal clears the mark so that it is not sent again.
			eliminarMarca();
			tracker.trackerFin(111, codigo, "0", vtId);
			VPos.logVPos.logMessage("evaluarRespuestaReverso: Aprobada", this
					.getClass().toString(), "evaluarRespuestaReverso", 3);
			return null;
		}
		tracker.trackerFin(111, codigo, "0", vtId);
		VPos.logVPos.logMessage("evaluarRespuestaReverso: Rechazada", this
				.getClass().toString(), "evaluarRespuestaReverso", 3);
		return "VR";
	}

	/**
	 * Records this transaction as needing reversal until eliminarMarca clears it; reversarPrevia
	 * checks it through getCodigo.
	 */
	protected void crearMarca() throws VPosException {
		VPos.logVPos.logMessage("crearMarca: Entrada", this.getClass().toString(),
				"crearMarca", 1);
		sistConfiguracion.setCodigo(transCode,vtId);
		sistConfiguracion.setSeqNumber(numSeq,vtId);
		String orig = sistConfiguracion.getSeqnumberoriginal(vtId);
		// The original sequence is kept from the first mark. A second mark while one is pending
		// updates the code and sequence but not the original.
		if (orig.equals("") || orig.equals("0"))
			sistConfiguracion.setSeqnumberoriginal(numSeq,vtId);
		VPos.logVPos.logMessage("crearMarca: Salida", this.getClass().toString(),
				"crearMarca", 1);
	}

	/**
	 * Resets the code to 0, which reversarPrevia reads as no pending reversal, and empties both
	 * stored sequences.
	 */
	protected void eliminarMarca() throws VPosException {
		VPos.logVPos.logMessage("eliminarMarca: Entrada", this.getClass()
				.toString(), "eliminarMarca", 1);
		sistConfiguracion.setCodigo(0,vtId);
		sistConfiguracion.setSeqNumber("",vtId);
		sistConfiguracion.setSeqnumberoriginal("",vtId);
		VPos.logVPos.logMessage("eliminarMarca: Salida", this.getClass()
				.toString(), "eliminarMarca", 1);
	}

	protected void reversarPrevia() throws VPosException {
		VPos.logVPos.logMessage("reversarPrevia: Entrada", this.getClass()
				.toString(), "reversarPrevia", 1);
		// Acts only when a mark is present, meaning a nonzero code.
		if (sistConfiguracion.getCodigo(vtId) != 0) {
			try {
				if (enviarReverso()) {
					VPos.logVPos.logMessage(
							"Eliminando transacción registrada", this
									.getClass().toString(), "reversarPrevia", 3);
					// After a successful reversal, the matching last record is removed from the
					// register's control file.
					evaluarTxnOriginal(true);
				} else
					throw new VPosException("VR");
			} catch (SocketException e) {
				throw new VPosException(e.getMessage());
			} catch (VPosException e) {
				throw new VPosException(e.getMessage());
			}
			VPos.logVPos.logMessage("reversarPrevia: Salida", this.getClass()
					.toString(), "reversarPrevia", 1);
		}
	}

	protected boolean evaluarRespuestaTransaccion(String codigo,
			String secuencia) throws VPosException {
		// Returns false for these four codes whatever the sequence.
		if (codigo.equals("XA")
				|| codigo.equals("XC")
				|| codigo.equals("CA") || codigo.equals("VX")) {
			return false;
		}
		// "XG" counts as valid only when the returned sequence equals this transaction's. For
		// example, secuencia "12" with numSeq 12 gives true. A non-numeric secuencia makes
		// parseInt throw.
		if (codigo.equals("XG")
				&& (Integer.parseInt(secuencia) != this.numSeq)) {
			return false;
		}
		return true;
	}

	protected void voucher() throws VPosException {
		// Transaction code 181 produces no voucher here.
		if (this.transCode != 181) {
			try {
				String contenido = "";
				// Host text is used only when it contains both <P1> and </P1>. The content is
				// taken from <P1> to the end, and the tags are stripped later by voucherRecibido.
				int index = voucher.indexOf("<P1>");
				if (index >= 0 && voucher.indexOf("</P1>") > 0) {
					contenido = voucher.substring(index);
				}
				if (contenido.equals("")) {
					voucherManual();
				} else {
					voucherRecibido(contenido);
				}
				// This path always saves with detalle true, so the client copy file may be
				// written.
				guardarVoucher(true);
			} catch (VPosException e) {
				throw new VPosException(e.getMessage());
			}
		}
	}

	protected void voucherManual() throws VPosException {
		// The date and time are printed from mensajeReg.getFecha(), but only when the ISO response
		// carried a date or time.
		SimpleDateFormat fecha = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss");
		VPos.logVPos.logMessage("voucherManual: Entrada", this.getClass()
				.toString(), "voucherManual", 1);
		reciboComercio = "";
		reciboComercio += "   ULTIMA TRANS APROBADA" + Util.NEWLINE;
		reciboComercio += "NO SE IMPRIMIO VOUCHER ORIG" + Util.NEWLINE
				+ Util.NEWLINE;
		reciboComercio += sistConfiguracion.getEncabezado1() + Util.NEWLINE;
		reciboComercio += mensajeIso.getCardName() + Util.NEWLINE;
		reciboComercio += "FECHA    : "
				+ ((mensajeIso.getFecha().equals("")) ? "" : fecha
						.format(mensajeReg.getFecha())) + " "
				+ ((mensajeIso.getHora().equals("")) ? "" : hora
						.format(mensajeReg.getFecha())) + Util.NEWLINE;
		reciboComercio += "LOCALIDAD: " + sistConfiguracion.getLocalidad()
				+ Util.NEWLINE;
		// The RIF comes from the per-register setting when the configuration is activada.
		reciboComercio += "RIF      : "
				+ ((sistConfiguracion.isActivada()) ? sistConfiguracion
						.getRif(vtId) : sistConfiguracion.getRif())
				+ Util.NEWLINE;
		reciboComercio += "CAJA     : " + vtId + Util.NEWLINE;
		reciboComercio += "SECUENCIA: " + numSeq + Util.NEWLINE;
		// The PAN stored in mensajeReg is decoded with Util.decode, the counterpart of the
		// Util.encode used in obtenerPan.
		reciboComercio += "TARJETA  : " + Util.decode(mensajeReg.getPan())
				+ Util.NEWLINE;
		reciboComercio += "NRO. REF : " + mensajeIso.getReferencia()
				+ Util.NEWLINE;
		reciboComercio += "APROBACION: " + mensajeIso.getAuthid() + Util.NEWLINE
				+ Util.NEWLINE;
		reciboComercio += "MONTO    : "
				+ sistConfiguracion.getFormatoMonto().format(
						new Double(mensajeReg.getMonto())) + Util.NEWLINE
				+ Util.NEWLINE;
		reciboComercio += "<CC>      COPIA CLIENTE </CC>" + Util.NEWLINE
				+ Util.NEWLINE;
		reciboComercio += "NO SE ENCONTRO VOUCHER ASIGNADO" + Util.NEWLINE
				+ "PARA ESTA TRANSACCION, FAVOR" + Util.NEWLINE
				+ "REPORTAR AL 0000.555.00.00" + Util.NEWLINE + Util.NEWLINE
				+ Util.NEWLINE;
		// Both copies start from the same text, and eliminarTags is applied with the tag pair
		// swapped so each copy is filtered differently.
		reciboCliente = reciboComercio;
		reciboComercio = Util.eliminarTags(reciboComercio, "OC", "CC");
		reciboCliente = Util.eliminarTags(reciboCliente, "CC", "OC");
		VPos.logVPos.logMessage("voucherManual: Salida", this.getClass()
				.toString(), "voucherManual", 1);
	}

	protected void voucherRecibido(String contenido) throws VPosException {
		try {
			VPos.logVPos.logMessage("voucherRecibido: Entrada", this.getClass()
					.toString(), "voucherRecibido", 1);
			// Host markup is normalised: "|" becomes a space, double quotes become "_" and <LF>
			// becomes a line break.
			reciboComercio = Util.replace(contenido, "|", " ");
			reciboComercio = reciboComercio.replace('"', '_');
			reciboComercio = Util.replace(reciboComercio, "<LF>",
					Util.NEWLINE);
			
			reciboComercio = Util.replace(reciboComercio, "<P1>", "");
			reciboComercio = Util.replace(reciboComercio, "</P1>", "");
			// When EMV field 55 is present, the @C[01] marker is filled with the value of tag
			// 9F26. The tag must be present in the chain.
			if ( campo55 != null )
				reciboComercio= Util.replace(reciboComercio, "@C[01]",campo55.getTlv("9F26").getString());
			reciboCliente = reciboComercio;
			reciboComercio = Util.eliminarTags(reciboComercio, "OC", "CC");
			reciboCliente = Util.eliminarTags(reciboCliente, "CC", "OC");
			// Only the client copy also goes through the "UT" tag removal.
			reciboCliente = Util.eliminarTags(reciboCliente, "", "UT");
			VPos.logVPos.logMessage("voucherRecibido: Salida", this.getClass()
					.toString(), "voucherRecibido", 1);
		} catch (NumberFormatException e) {
			// A NumberFormatException raised while building the receipt is reported as a
			// VPosException with an empty code.
			throw new VPosException("");
		} catch (VPosException e) {
			throw new VPosException(e.getMessage());
		}
	}

	/**
	 * Modifica la parte final del vouche adicionando marcadores de varibles
	 * 
	 * @param recibo
	 * @param var
	 * @param flag
	 * @return
	 */
	protected String completarRecibo(String recibo, VariablesVoucher var,
			int flag) {
		// With flag 1, a receipt where @C[25] is missing or sits at index 0 gets a copy marker. It
		// replaces @literalCopia when the acquirer's literal position is 1, and is otherwise
		// appended at the end with blank lines. With flag 0 only the final substitution runs.
		if (flag == 1 && (recibo.indexOf("@C[25]") <= 0 ? true : false)) {
			if (sistConfiguracion.getPosLiteralCopia(mensajeIso.getAcquirer()) == 1) {
				var.setTextoCopia("          COPIA-CLIENTE");
				recibo = Util.replace(recibo, "@literalCopia", "@C[25]"
						+ Util.NEWLINE);
			} else {
				recibo += Util.NEWLINE + "     @C[25]" + Util.NEWLINE
						+ Util.NEWLINE;
			}
		}
		// Every @C[25] is replaced by the copy text, which is empty for the merchant copy.
		recibo = Util.replace(recibo, "@C[25]", var.getTextoCopia());
		return recibo;
	}

	/**
	 * Mediante este metodo se construye un voucher a partir de las excepciones
	 * 
	 * @param detalle
	 *            detalle del error
	 * @param opcion
	 *            indica si el voucher se genera para cocnsultar ultima
	 *            transacción
	 * @throws VPosException
	 */
	public void voucherError(int detalle, boolean opcion) throws VPosException {
		VPos.logVPos.logMessage("voucherError: Entrada", this.getClass()
				.toString(), "voucherError", 1);
		VoucherRechazo negada = null;
		String voucherRechazo = voucher;
		// If the host sent a <P1>...</P1> receipt, it is used through voucher(), which saves with
		// detalle true regardless of opcion.
		if (voucherRechazo.indexOf("<P1>") >= 0
				&& voucherRechazo.indexOf("</P1>") > 0) {
			voucher();
		} else {
			Class clase = null;
			try {
				// The default rejection receipt class is loaded by name. A load failure gives "OC"
				// and an instantiation failure gives "OA".
				clase = Class.forName("ve.com.megasoft.bean.transaccion.voucher.VoucherRechazoDefault");
				negada = (VoucherRechazo) clase.newInstance();
				
				// Fills in the terminal id from this register when the response left it empty, so
				// the rejection receipt shows it.
				if ( "".equals(mensajeIso.getVtid() ) && !"".equals(vtId) )
					mensajeIso.setVtid(vtId);
				
				reciboComercio = negada.construir(detalle, mensajeIso,
						sistConfiguracion, mensajeReg);
				descripcionRespuesta = negada.getTextoRespuesta();
			} catch (InstantiationException e) {
				throw new VPosException("OA");
			} catch (IllegalAccessException e) {
				throw new VPosException("OA");
			} catch (ClassNotFoundException e) {
				throw new VPosException("OC");
			}
			// The client copy is the merchant text plus an @C[25] line that completarRecibo (flag
			// 0) replaces with "Copia del Cliente". Leftover @literalCopia markers are removed.
			reciboCliente = reciboComercio + Util.NEWLINE
					+ " @C[25]" + Util.NEWLINE;
			reciboCliente = completarRecibo(reciboCliente, varFieldsCliente, 0);
			reciboCliente = Util.replace(reciboCliente, "@literalCopia", "");
			guardarVoucher(opcion);
		}
		VPos.logVPos.logMessage("voucherError: Salida", this.getClass()
				.toString(), "voucherError", 1);
	}

	protected void guardarVoucher(boolean detalle) throws VPosException {
		BufferedWriter out1 = null;
		BufferedWriter out2 = null;
		BufferedWriter out3 = null;
		BufferedWriter outUltTxnProc = null;
		VPos.logVPos.logMessage("guardarVoucher: Entrada", this.getClass()
				.toString(), "guardarVoucher", 1);
		// A printerfiscal setting of 1 runs both receipts through Util.printFiscal before anything
		// is written.
		if (sistConfiguracion.getPrinterfiscal() == 1) {
			reciboComercio = Util.printFiscal(reciboComercio);
			reciboCliente = Util.printFiscal(reciboCliente);
		}
		fileVoucher = nombreVoucher();
		try {
			// The merchant copy is written to the voucher file and also to ultTxnProc.txt, which
			// is overwritten on every call. In both, @ultimo is removed and the "UT" tags are
			// filtered out.
			out1 = new BufferedWriter(new FileWriter(fileVoucher + ".txt", false));
			outUltTxnProc = new BufferedWriter( new FileWriter(sistConfiguracion.getPath() + "ultTxnProc.txt", false));
			String voucherAuxiliar=Util.replace(reciboComercio, "@ultimo", "");
			voucherAuxiliar=Util.eliminarTags(voucherAuxiliar, "", "UT");
			out1.write(voucherAuxiliar);
			outUltTxnProc.write(voucherAuxiliar);
			if (transaccionAprobada) {
				if (Util.existeArchivo(sistConfiguracion.getPath() + "vpos.txt")) {
					Util.copiarArchivo(sistConfiguracion.getPath() + "vpos.txt", sistConfiguracion.getPath() + CONTROL_FILE_ROOT + File.separator + "prev.txt");
				}
				out2 = new BufferedWriter(new FileWriter(sistConfiguracion.getPath() + "vpos.txt", false));
				reciboComercio = Util.replace(reciboComercio, "@ultimo", Util.NEWLINE + "             ULTIMA" + Util.NEWLINE + "      TRANSACCION APROBADA" + Util.NEWLINE);
				voucherAuxiliar=Util.eliminarTags(reciboComercio, "UT", "");
				out2.write(voucherAuxiliar);
			}
			// A separate client copy ("<name>a.txt") is written only when detalle is true, two
			// copies are configured, voucherCopiaConsulta is set and the response code is "00".
			// copiaVoucher records that it was written.
			if (detalle && (sistConfiguracion.getCopias() == 2) && voucherCopiaConsulta) {
				if (this.respCode.equals("00")) {
					out3 = new BufferedWriter(new FileWriter(fileVoucher + "a.txt", false));
					out3.write(Util.replace(reciboCliente, "@ultimo", ""));
					this.copiaVoucher = true;
				}
			}
		} catch (IOException e) {
			// Any write failure becomes "OH". Errors while closing the writers are only printed.
			throw new VPosException("OH");
		} finally {
			try {
				if (out1 != null) {
					out1.close();
				}
				if (out2 != null) {
					out2.close();
				}
				if (out3 != null) {
					out3.close();
				}
				if( outUltTxnProc != null )
					outUltTxnProc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		VPos.logVPos.logMessage("guardarVoucher: Salida", this.getClass()
				.toString(), "guardarVoucher", 1);
	}

	/**
	 * Builds the path without an extension: the configured path, then the register directory when
	 * activada, then vouchers and the name. For example, with an empty voucher name, id 3, numSeq
	 * 45 and register "01", it gives path + "01" + separator + "vouchers" + separator + "345".
	 */
	protected String nombreVoucher() {
		StringBuffer file = new StringBuffer(sistConfiguracion.getPath());
		String nombre = sistConfiguracion.getVoucher();
		if (sistConfiguracion.isActivada())
			file.append(vtId + File.separator);
		if (nombre.equals(""))
			nombre = String.valueOf(sistConfiguracion.getId()) + numSeq;
		file.append(VOUCHER_ROOT);
		file.append(File.separator);
		file.append(nombre);
		return file.toString();
	}
	
	
	/**
	 * Revisa si existe la transacción original mediante su código de secuencia
	 * 
	 * @param nivel
	 * @return
	 */
	protected boolean evaluarTxnOriginal(boolean nivel) {
		// The control file is <vtId>.txt under archivosControl, placed inside the register's
		// directory when the configuration is activada.
		String file = sistConfiguracion.getPath();
		String actStr;
		try {
			if (sistConfiguracion.isActivada())
				file += vtId + File.separator;
			file += CONTROL_FILE_ROOT + File.separator + vtId + ".txt";
			archivoRegistroTxns = new RandomAccessFile(file, "rw");

			// obtiene el ultimo registro del archivo (Reversada)
			while ((actStr = archivoRegistroTxns.readLine()) != null)
				prevStr = actStr;
			// The last record must exist and tag 8 must match the stored original sequence. When
			// nivel is true, tag 1 must also match the reversed transaction code. Otherwise the
			// method returns false.
			if (prevStr.equals("")
					|| (nivel && !Util.tagMessage(prevStr, "1").equals(
							String.valueOf(codeReverso)))
					|| !Util.tagMessage(prevStr, "8").equals(seqOrig))
				return false;
			else {
				// Truncates the last record by its length plus two bytes for its line terminator,
				// which removes the reversed transaction.
				if (nivel) {
					// elimina la última línea(reversada) del archivo de
					// transacciones procesadas
					archivoRegistroTxns.setLength(archivoRegistroTxns.length()
							- prevStr.length() - 2);
				}
			}
		} catch (Exception e) {
			// A failure to read or truncate records "AK" but still returns true.
			codigoExcepcion = "AK";
			return true;
		} finally {
			try {
				if (nivel) {
					if (archivoRegistroTxns != null)
						archivoRegistroTxns.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Keeps the first six and last four digits and masks the rest. For a 16-digit PAN, len is 6
	 * and the result is 6 digits, 6 asterisks and 4 digits. For 8 digits, len is 0 and the PAN
	 * stays whole. For 5 or fewer digits, it is only encoded.
	 */
	protected String obtenerPan(String origPan) {
		String pan = "";
		int maximo = 10;
		int len;
		pan = origPan;
		if (pan.length() > maximo) {
			len = pan.length() - maximo;
		} else {
			len = 0;
			maximo = pan.length();
		}
		char[] complemento = new char[len];
		Arrays.fill(complemento, '*');
		if (pan.length() > 5) {
			pan = Util.encode(pan.substring(0, 6) + new String(complemento) + pan.substring(len + 6, len + maximo));
		} else {
			pan = Util.encode(pan);
		}
		return pan;
	}

	protected String obtenerDescripcion(String codigo, String payment, String respuesta) {
		String descripcion = "";
		// For this one payment value the host's text is shown directly, with underscores turned
		// into spaces.
		if (payment.equals("P-ProviMillas")) {
			descripcion = Util.replace(respuesta, "_", " ");
		} else if (payment.equals("0") || (descripcion = sistConfiguracion.getCodRetorno(payment, codigo)).equals(""))
			descripcion = sistConfiguracion.getCodRetorno("codretorno", codigo);
		return descripcion;
	}

	protected void inicializarRespError() {
		// All 15 entries are cleared, and slot 1 always holds the register id.
		for (int i = 0; i < 15; i++)
			respuestaError[i] = "";
		respuestaError[1] = vtId;
	}

	/**
	 * Indica si una respuesta amerita un advice
	 * @param codigo respuesta a revisar
	 * @return true si amerita advice
	 */
	protected boolean generateAdvice(String codigo) {
		// Returns false for the listed codes and for any "X" code except XA and XC. So "XA" and
		// "00" give true, while "XG" and "VA" give false. A null code throws.
		return (!("VL".equals(codigo)
				|| "VA".equals(codigo)
				|| "VR".equals(codigo)
				|| "VS".equals(codigo)
				|| "EC".equals(codigo)
				|| "EE".equals(codigo)
				|| "AF".equals(codigo)
				|| "VZ".equals(codigo)
				|| "FF".equals(codigo)
				|| (codigo.startsWith("X") && (!codigo.equals("XA") && !codigo.equals("XC")))
		));
	}

	/**
	 * Indica si una respuesta es un timeout
	 * @param codigo respuesta a revisar
	 * @return true si es timeoutt
	 */
	protected boolean isTimeOut(String codigo) {
		// Not the exact inverse of generateAdvice: "VZ" is not a timeout here, while XA and XC
		// are.
		return ("VL".equals(codigo)
				|| "VA".equals(codigo)
				|| "VR".equals(codigo)
				|| "VS".equals(codigo)
				|| "EC".equals(codigo)
				|| "EE".equals(codigo)
				|| "AF".equals(codigo)
				|| "FF".equals(codigo)
				|| "XA".equals(codigo)
				|| "XC".equals(codigo)
		);
	}
	
	/**
	 * Indica si una respuesta es un error del merchant
	 * @param codigo respuesta a revisar
	 * @return true si el código empieza por X
	 */
	protected boolean isMerchantError(String codigo) {
		// Any code starting with "X", including XA and XC. A null code throws.
		return codigo.startsWith("X");
	}

	/**
	 * Subclass hook that sends the request; procesar calls it after preEnvio.
	 */
	protected abstract void enviar() throws VPosException;

	protected abstract void preEnvio() throws VPosException;

	protected abstract void postEnvio() throws VPosException;
	
	/**
	 * Empty by default; procesar calls it before postEnvio for EMV-specific handling.
	 */
	public void postEnvioEMV() throws VPosException{};

	/**
	 * Not called by procesar.
	 */
	protected abstract void preProceso() throws VPosException;

	/* Getters and Setters */
	public String getRespCode() {
		return respCode;
	}

	public String getFileVoucher() {
		// The ".txt" extension is appended only once guardarVoucher has set a file name; before
		// that the result is "".
		return fileVoucher
				+ ((fileVoucher.equals("")) ? "" : ".txt");
	}

	public int getNumSeq() {
		return numSeq;
	}

	public String getDescripcionRespuesta() {
		return descripcionRespuesta;
	}

	public String getAuthId() {
		return authId;
	}

	public String getAuthName() {
		return authName;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public void setAuthName(String authName) {
		this.authName = authName;
	}

	public String getFechaMs() {
		return fechaMs;
	}

	public String getHoraMs() {
		return horaMs;
	}

	public String getLote() {
		return lote;
	}

	public String getReferencia() {
		return referencia;
	}

	public String getTerminal() {
		return terminal;
	}

	public String getTipoTarjeta() {
		return tipoTarjeta;
	}

	public String getAfiliacion() {
		return afiliacion;
	}

	public String getReciboComercio() {
		// Reading the receipt also rewrites the field, turning any remaining @ultimo into a space.
		reciboComercio = Util.replace(reciboComercio, "@ultimo", " ");
		return reciboComercio;
	}

	public boolean isCopiaVoucher() {
		return copiaVoucher;
	}

	public String getAmount() {
		return this.amount;
	}

	public int getTransCode() {
		return transCode;
	}

	public String getRespCodeAvance() {
		return respCodeAvance;
	}
	
	/**
	 * Works like voucherError, but builds the rejection receipt with VoucherRechazoEMV using the
	 * card data and the given code. It does not fill in the terminal id.
	 */
	public void voucherErrorEMV(int detalle, boolean opcion,Banda banda, String Codigo) throws VPosException {
		VPos.logVPos.logMessage("voucherErrorEMV: Entrada", this.getClass()
				.toString(), "voucherErrorEMV", 1);
		VoucherRechazoEMV negada = null;
		String voucherRechazo = voucher;
		if (voucherRechazo.indexOf("<P1>") >= 0
				&& voucherRechazo.indexOf("</P1>") > 0) {
			voucher();
		} else {
			Class clase = null;
			try {
				clase = Class.forName("ve.com.megasoft.bean.transaccion.voucher.VoucherRechazoEMV");
				negada = (VoucherRechazoEMV) clase.newInstance();
				reciboComercio = negada.construir(detalle, mensajeIso,
						sistConfiguracion, mensajeReg, banda,Codigo);
				descripcionRespuesta = negada.getTextoRespuesta();
			} catch (InstantiationException e) {
				throw new VPosException("OA");
			} catch (IllegalAccessException e) {
				throw new VPosException("OA");
			} catch (ClassNotFoundException e) {
				throw new VPosException("OC");
			}
			reciboCliente = reciboComercio + Util.NEWLINE
					+ " @C[25]" + Util.NEWLINE;
			reciboCliente = completarRecibo(reciboCliente, varFieldsCliente, 0);
			reciboCliente = Util.replace(reciboCliente, "@literalCopia", "");
			guardarVoucher(opcion);
		}
		VPos.logVPos.logMessage("voucherError: Salida", this.getClass()
				.toString(), "voucherError", 1);
	}
	
	/**
	 * Por como funciona el ISO, si es una transacción EMV tiene un campo 55, 
	 * pero si la respuesta es un 65 (Forced Logon), tiene un TAG, y es el que 
	 * necesito para saber que tengo que cargar las llaves públicas.
	 */
	protected final void marcarCargaDeLlavesPublicasEMVSiVinoForcedLogon() {
		// Forced-logon value 2 in the response sets the global mark so the EMV public keys are
		// loaded.
		if ( this.mensajeIso.getIsoCmd().getInt("forcedlogon") == 2 ) {
			ManejadorDeLlavesEMV.ponerMarcaDeCargarLlaves();
		}
	}
}
