package ve.com.megasoft.vpos.basico;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Cajero;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.AcquirerTest;
import ve.com.megasoft.bean.transaccion.Anulacion;
import ve.com.megasoft.bean.transaccion.CProvimillas;
import ve.com.megasoft.bean.transaccion.CPuntosVerdes;
import ve.com.megasoft.bean.transaccion.CestaTicket;
import ve.com.megasoft.bean.transaccion.Cheque;
import ve.com.megasoft.bean.transaccion.ChequeBanesco;
import ve.com.megasoft.bean.transaccion.Completitud;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoJuntos;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoPuntosVerdes;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoJuntos;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoPuntosVerdes;
import ve.com.megasoft.bean.transaccion.Credito;
import ve.com.megasoft.bean.transaccion.CreditoBODescuentos;
import ve.com.megasoft.bean.transaccion.CreditoJuntos;
import ve.com.megasoft.bean.transaccion.DProvimillas;
import ve.com.megasoft.bean.transaccion.DPuntosVerdes;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.bean.transaccion.DebitoBODescuentos;
import ve.com.megasoft.bean.transaccion.DebitoJuntos;
import ve.com.megasoft.bean.transaccion.Preautorizacion;
import ve.com.megasoft.bean.transaccion.Settlement;
import ve.com.megasoft.bean.transaccion.Sodexho;
import ve.com.megasoft.bean.transaccion.Transaccion;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.comm.serial.Verifone;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.log.Logging;
import ve.com.megasoft.util.Util;

/**
 * Clase principal que contiene los datos mas importantes de las transacciones,
 * así como sus métodos principales, en los cuales se incluyen todas las
 * operaciones a las que puede acceder una integración para controlar las
 * operaciones realizadas a través de la librería.
 */
public class VPos {

	// Version de la Libreria
	private final static String version = "1.0.7";

	/**
	 * Dato sobre el cual esta definido el logging para realizar los respectivos
	 * inicios y cierres escribiendo los logs en los archivos correspondientes.
	 * 
	 * @see Logging
	 */
	public static Logging logVPos = null;

	/**
	 * Contiene la información extraida del archivo de configuración. Esta
	 * información es usada por el applet de VPos para su correcta operación.
	 * 
	 * @see Sistema
	 */
	private Sistema sistConfiguracion;

	/**
	 * Dato propio de la correcta operación interna de la librería conteniendo la
	 * tarjeta con todos los datos obtenidos por el Pinpad Serial
	 */
	private Banda banda = null;

	/**
	 * Dato propio de la correcta operación interna de la libreria conteniendo el
	 * pinpad de la comunicación serial con el punto de venta
	 */
	private Pinpad tarjeta = null;

	/**
	 * Dato propio de la correcta operación interna de la librería,
	 * referenciando la transacción que realizara las operaciones con el servidor
	 * de autorizaciones.
	 * 
	 * @see Transaccion
	 */
	private Transaccion trans = null;

	/**
	 * Dato propio de la correcta operación interna de la librería, identificando
	 * el tipo de transacción.
	 */
	private boolean isCierre = false;

	/**
	 * Datos del cajero
	 */
	private Cajero cajero = new Cajero();
	/**
	 * Dato opcional para el ingreso de los últimos 4 digitos de la tarjeta de
	 * crédito o débito, para su posterior comparación con el ingresado en el
	 * Pinpad serial.
	 */
	private String digitosChequeo = "";
	/**
	 * Dato referente al nombre del cliente obtenido por el Pinpad Serial
	 */
	private String nombreCliente = "";
	/**
	 * Dato referente al número de la tarjeta de crédito obtenido por el Pinpad
	 * Serial o el que se pase en la llamada de datosManuales
	 */
	private String numeroTarjeta = "";

	/**
	 * Dato propio de operación interna de la librería, tipo de tarjeta
	 * digitada. Sus valores son: 'C' para crédito y 'D' para débito.
	 * 
	 * @see Banda
	 */
	private char tipoTarjeta = ' ';

	/**
	 * Dato referente a la fecha de vencimiento de la tarjeta de crédito
	 * obtenido por el Pinpad Serial o el que se pase en la llamada de
	 * datosManuales
	 */
	private String fechaVencimiento = "";

	/**
	 * Dato referente a los errores que se pueden generar a lo largo de toda la
	 * operación de la libreria y que serán almacenados.
	 */
	private String mensajeError = "";

	/**
	 * Dato referente al nombre del archivo del cierre realizado.
	 */
	private String archivoCierre = "";

	/**
	 * Dato referente al código de respuesta de la transacción realizada,
	 * proveniente del servidor de autorizaciones.
	 */
	private String codRespuesta = "";

	/**
	 * Dato referente al número de autorización otorgado por el servidor de
	 * autorizaciones para la última transacción realizada.
	 */
	private String numeroAutorizacion = "";

	/**
	 * Dato referente al nombre del autorizador de la última transacción.
	 */
	private String nombreAutorizador = "";

	/**
	 * Dato con el nombre del voucher en donde se almacenan cada una de las
	 * transacciones efectuadas.
	 */
	private String nombreVoucher = "";

	/**
	 * Dato referente al número secuencial de la última transacción realizada.
	 */
	private int numSeq;

	/**
	 * Dato referente al mensaje de respuesta de la última transacción realizada.
	 * debe ser mostrado en el POS cuando se termine la operación.
	 */
	private String mensajeRespuesta;

	/**
	 * Contiene el nombre del archivo de última prueba de autorizadores.
	 */
	private String archivoTest = "";

	/**
	 * Contiene en extraPlan el porcentaje de participación de la aliada en el
	 * total a pagar en el caso de las transacciones de PROVIMILLAS.
	 */
	private transient int porcentajeProvimillas = -1;

	/**
	 * Contiene un bandera si el cliente desea realizar el pago por la misma
	 * tarjeta.
	 */
	private transient boolean pagarMismaTarjeta = false;

	/**
	 * En este vector se estaran almacenando los parámetros recibidos por la
	 * aplicación que ejecuta Vpos.
	 */
	private String[] parametrosAdicionales;

	/**
	 * Constructor genérico encargado de iniciar todas las variables y la
	 * configuración del Applet a partir del archivo de configuración
	 * 
	 * @param rutaConf
	 *            Path del archivo de configuración
	 * @throws VPosException
	 *             Cuando se produce un problema al cargar el archivo de
	 *             configuración
	 */
	public VPos(String rutaConf) throws VPosException {
		sistConfiguracion = new Sistema(rutaConf);
		// logVPos is static, so each new VPos replaces the logger shared by all instances. The
		// configuration must load first because the logger is built from it.
		logVPos = new Logging(sistConfiguracion.getNivel(), sistConfiguracion.getLog(), 0, sistConfiguracion.getPath());
		logVPos.logMessage("VPOS Configurado", this.getClass().toString(), "VPos", 1);
	}

	/**
	 * Genera el voucher de precierre, simple o compuesto según la
	 * configuración, y deja el nombre del archivo generado disponible mediante
	 * getArchivoCierre.
	 * 
	 * @param vtId
	 *            ID de Transmisión de Venezuela Pos
	 * @throws VPosException
	 *             Contendrá el mensaje de error de que ocurra en la Librería
	 * @see Settlement
	 */
	public void voucherPrecierre(String vtId) throws VPosException {
		try {
			logVPos.logMessage("voucherPrecierre: Entrada", this.getClass().toString(), "voucherPrecierre", 1);
			inicializarAtributos();
			vtId = obtenerVtId(vtId);
			Transaccion precierre = new Settlement(vtId, sistConfiguracion, true);
			// An archivo setting of 0 selects the simple voucher, and any other value selects the
			// compound one.
			if (sistConfiguracion.getArchivo() == 0) {
				((Settlement) precierre).imprimirCierreSimple();
			} else {
				((Settlement) precierre).imprimirCierreCompuesto();
			}
			archivoCierre = ((Settlement) precierre).getArchivoCierre();
		} catch (VPosException vposEx) {
			logVPos.logMessage("Excepcion VPos " + vposEx.getMessage(), this.getClass().toString(), "voucherPrecierre", 3);
			// Errors are rethrown as "VPOS_ERROR_<code>: <text>", with the text looked up from the
			// configuration.
			throw new VPosException("VPOS_ERROR_" + vposEx.getMessage() + ": " + sistConfiguracion.getTextError(vposEx.getMessage()));
		}
		logVPos.logMessage("voucherPrecierre: Salida", this.getClass().toString(), "voucherPrecierre", 1);
	}

	/**
	 * Método sobrecargado. Encargado de concentrar todo el manejo interno de
	 * cada una de las distintas transacciones realizadas por la librería,
	 * retornando los datos más relevantes e importantes mediante métodos get.
	 * Esta hecho para responder a llamadas desde el Applet de VPos o en forma
	 * Standalone para operaciones de Transacciones Bancarias. <u><b>Operaciones
	 * de Cierre no aplica lo enviado en los parámetros.</b></u>
	 * 
	 * @param cedula
	 *            Número de la Cedula del Cliente
	 * @param monto
	 *            Monto de la transacción
	 * @param tipoCuenta
	 *            Tipo de cuenta de la Transacción
	 * @param codSeguridad
	 *            Codigo de Seguridad de la Tarjeta
	 * @param ctasEspeciales
	 *            Si la transacción viene de Puntos Verdes, Provimillas u otras
	 *            Cuentas especiales se indica cual
	 * @param vtId
	 *            Identificador de Transmisión de Venezuela Pos
	 * @param authId
	 *            ID de Autorización
	 * @param plan
	 *            número de plan (numero de cuotas) en ventas a crédito
	 * @param parametrosAdicionales
	 *            En este vector se estaran almacenando los parámetros recibidos
	 *            por la aplicación que ejecuta Vpos
	 * 
	 * @throws VPosException
	 *             Contendrá el mensaje de error de que ocurra en la Librería
	 */
	public void datosExternos(String cedula, String monto, String tipoCuenta, String codSeguridad, String ctasEspeciales, String nroCheque, String nroCuenta,
			String nroTransaccion, String vtId, String authId, String plan, String[] parametrosAdicionales) throws VPosException {

		// This value is cleared after every transaction, so it must be passed again on each call.
		// Of the classes built here, only ChequeBanesco receives it.
		this.parametrosAdicionales = parametrosAdicionales;
		datosExternos(cedula, monto, tipoCuenta, codSeguridad, ctasEspeciales, nroCheque, nroCuenta, nroTransaccion, vtId, authId, plan);
	}

	/**
	 * Método sobrecargado. Encargado de concentrar todo el manejo interno de
	 * cada una de las distintas transacciones realizadas por la librería,
	 * retornando los datos más relevantes e importantes mediante métodos get.
	 * Esta hecho para responder a llamadas desde el Applet de VPos o en forma
	 * Standalone para operaciones de Transacciones Bancarias. <u><b>Operaciones
	 * de Cierre no aplica lo enviado en los parámetros.</b></u>
	 * 
	 * @param cedula
	 *            Número de la Cedula del Cliente
	 * @param monto
	 *            Monto de la transacción
	 * @param tipoCuenta
	 *            Tipo de cuenta de la Transacción
	 * @param codSeguridad
	 *            Codigo de Seguridad de la Tarjeta
	 * @param ctasEspeciales
	 *            Si la transacción viene de Puntos Verdes, Provimillas u otras
	 *            Cuentas especiales se indica cual
	 * @param vtId
	 *            Identificador de Transmisión de Venezuela Pos
	 * @param authId
	 *            ID de Autorización
	 * @param plan
	 *            número de plan (numero de cuotas) en ventas a crédito
	 * @throws VPosException
	 *             Contendrá el mensaje de error de que ocurra en la Librería
	 */
	public void datosExternos(String cedula, String monto, String tipoCuenta, String codSeguridad, String ctasEspeciales, String nroCheque, String nroCuenta,
			String nroTransaccion, String vtId, String authId, String plan) throws VPosException {

		logVPos.logMessage("datosExternos: Entrada", this.getClass().toString(), "datosExternos", 1);
		// The security code is never written to the log. The only trace of it is an extra dot when
		// it is longer than 3 characters.
		logVPos.logMessage("datosExternos: Parámetros Recibidos Cédula=" + cedula + " Monto=" + monto + " TipoCuenta=" + tipoCuenta + " CVV2=..."
				+ (codSeguridad.length() > 3 ? "." : "") + " CuentasEspeciales=" + ctasEspeciales + " Nro Cheque="
				+ nroCheque + " Nro Cuenta=" + nroCuenta + " Nro Transacción=" + nroTransaccion + " VTID=" + vtId + " --> Fin Parámetros", this.getClass().toString(),
				"datosExternos", 2);

		try {
			inicializarAtributos();
			vtId = obtenerVtId(vtId);
			definirModoPago(cedula, monto, tipoCuenta, codSeguridad, ctasEspeciales, nroCheque, nroCuenta, nroTransaccion, vtId, authId, plan);
			trans.procesar();

			// The results are copied out before the finally clears trans. After that they are
			// reachable only through the getters.
			codRespuesta = trans.getRespCode();
			nombreVoucher = trans.getFileVoucher();
			numSeq = trans.getNumSeq();
			mensajeRespuesta = trans.getDescripcionRespuesta();
			// A settlement reports its file name, and every other transaction reports the
			// authorizer and authorization number.
			if (isCierre) {
				archivoCierre = ((Settlement) trans).getArchivoCierre();
			} else {
				nombreAutorizador = trans.getAuthName();
				numeroAutorizacion = trans.getAuthId();
			}
		} catch (VPosException vposEx) {
			logVPos.logMessage("Excepcion VPos. Error " + vposEx.getMessage(), this.getClass().toString(), "datosExternos", 3);
			try {
				// trans is still null if the failure happened before definirModoPago built it. In
				// that case no error voucher is written.
				if (trans != null) {
					trans.voucherError(0, false);
				}
			} catch (VPosException vposEx2) {
				logVPos.logMessage("Excepcion al escribir voucher de error " + vposEx2.getMessage(), this.getClass().toString(), "datosExternos", 3);
				// If writing the error voucher fails, the original error code is still the one
				// reported.
				throw new VPosException("VPOS_ERROR_" + vposEx.getMessage() + ": " + sistConfiguracion.getTextError(vposEx.getMessage()));
			} finally {
				// The instance is reset on every exit path, both here and in the outer finally.
				// Resetting only assigns fields, so running it twice has no further effect.
				inicializarInstancia();
				logVPos.logMessage("Instancia inicializada", this.getClass().toString(), "datosExternos", 3);
			}
			throw new VPosException("VPOS_ERROR_" + vposEx.getMessage() + ": " + sistConfiguracion.getTextError(vposEx.getMessage()));
		} finally {
			inicializarInstancia();
		}

		logVPos.logMessage("Finalización exitosa - Respuesta: " + mensajeRespuesta + "(" + codRespuesta + ")" + " Voucher: " + nombreVoucher + " Autorizador: "
				+ nombreAutorizador + " Autorizacion: " + numeroAutorizacion, this.getClass().toString(), "datosExternos", 3);
		logVPos.logMessage("datosExternos: Salida", this.getClass().toString(), "datosExternos", 1);
	}

	/**
	 * Encargado de seleccionar el modo de pago, de acuerdo a los datos
	 * obtenidos en la libreria, ya sea a través de la banda del Pinpad Serial
	 * o por datos manuales, definiendo la clase correspondiente para operar la
	 * transacción que se esta solicitando.
	 */
	private void definirModoPago(String cedula, String monto, String tipoCuenta, String codSeguridad, String ctasEspeciales, String nroCheque, String nroCuenta,
			String nroTransaccion, String vtId, String authId, String plan) throws VPosException {
		logVPos.logMessage("definirModoPago: Entrada", this.getClass().toString(), "definirModoPago", 1);
		int seqNum;
		try {
			seqNum = Integer.parseInt(nroTransaccion);
		} catch (NumberFormatException nfEx) {
			// A missing or non-numeric transaction number counts as 0. That makes the call a new
			// sale, or a settlement in the manual branch, rather than a void.
			seqNum = 0;
		}
		// tarjeta is set only by lecturaBanda and is cleared after every transaction, so one card
		// read serves exactly one call. Without a prior read, the call takes the manual branch.
		if (tarjeta != null) { // Proviene de un pago por Banda Magnetica
			// A read that came back with an error message still leaves banda set, so it has to be
			// rejected here.
			if (banda == null || banda.getMensaje() != null) {
				logVPos.logMessage("Error en banda magnetica (BM)", this.getClass().toString(), "definirModoPago", 3);
				throw new VPosException("BM");
			}
			if (seqNum != 0) {
				if (seqNum < 0) {
					throw new VPosException("GA");
				}
				trans = new Anulacion(vtId, seqNum, monto, (cedula.equals("") ? "0" : cedula), codSeguridad, banda, sistConfiguracion, digitosChequeo, tarjeta, "0");
			} else {
				if (sistConfiguracion.isUltDigito()) { // Verificar los
					// Ultimos Digitos
					String pan = banda.getPan();
					// digitosChequeo starts empty and is cleared after every transaction. With
					// this check enabled, setDigitosChequeo must be called before each sale. Voids
					// do not go through this check.
					if (!digitosChequeo.equals(pan.substring(pan.length() - 4))) {
						logVPos.logMessage("Error en dígitos de chequeo (MI)", this.getClass().toString(), "definirModoPago", 3);
						throw new VPosException("MI");
					}
				}
				int ctasEsp = 0;
				try {
					ctasEsp = Integer.parseInt(ctasEspeciales);
				} catch (NumberFormatException nfEx) {
					logVPos.logMessage("Error en cuentas espciales (DD)", this.getClass().toString(), "definirModoPago", 3);
					throw new VPosException("VPOS_ERROR_DD: " + sistConfiguracion.getTextError("DD"));
				}
				switch (banda.getTipoTarjeta()) {
				case 'C': // Credito
				case 'P': // Credito PRIME
					switch (ctasEsp) {
					// The card-read builds pass "0" as the last argument, while the datosManuales
					// builds pass "2".
					case 182: // CompletitudLider
						trans = new Completitud(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, plan, "0");
						break;
					case 0: // Aplicar Credito
						trans = new Credito(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, plan, "0");
						break;
					case 135: // Realizar Preautorizacion
						trans = new Preautorizacion(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, plan, "0");
						break;
					case 1: // PROVIMILLAS
						trans = new CProvimillas(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, "0", tarjeta, porcentajeProvimillas,
								pagarMismaTarjeta);
						break;
					case 2: // Puntos Verdes
						trans = new CPuntosVerdes(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, "0", tarjeta);
						break;
					case 6: // Juntos
						// Codes 6 and 7 build the same class and differ only in the "1" or "2"
						// argument. Both also carry the cashier's cedula.
						trans = new CreditoJuntos(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, "0", cajero.getCedula(), "1",
								tarjeta);
						break;
					case 7: // Juntos Otros
						trans = new CreditoJuntos(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, "0", cajero.getCedula(), "2",
								tarjeta);
						break;
					case 3: // Consulta Puntos Verdes
						trans = new ConsultaCreditoPuntosVerdes(vtId, cedula, codSeguridad, tipoCuenta, banda, sistConfiguracion, tarjeta);
						break;
					case 4: // BOEticket
						trans = new CreditoBODescuentos(vtId, seqNum, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, "0", tarjeta);
						break;
					case 8: // Juntos Consultas
						trans = new ConsultaCreditoJuntos(vtId, cedula, codSeguridad, tipoCuenta, banda, sistConfiguracion, cajero.getCedula(), tarjeta);
						break;
					default:
						logVPos.logMessage("Error DC", this.getClass().toString(), "definirModoPago", 3);
						throw new VPosException("DC");
					}
					break;
				case 'M': // Tarjeta Cesta Ticket
					// Cesta Ticket cards accept only account type "0" and Sodexho cards only "99".
					// Any other value is rejected with DE.
					if (!tipoCuenta.equals("0")) {
						throw new VPosException("DE");
					}
					trans = new CestaTicket(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta);
					break;
				case 'S':
					if (!tipoCuenta.equals("99")) {
						throw new VPosException("DE");
					}
					trans = new Sodexho(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta);
					break;
				case 'D': // Debito
					switch (ctasEsp) {
					case 0:
						trans = new Debito(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta);
						break;
					case 1: // PROVIMILLAS
						trans = new DProvimillas(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta, porcentajeProvimillas,
								pagarMismaTarjeta);
						break;
					case 2: // Puntos Verdes
						trans = new DPuntosVerdes(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta);
						break;
					case 3:
						trans = new ConsultaDebitoPuntosVerdes(vtId, cedula, codSeguridad, tipoCuenta, banda, sistConfiguracion, tarjeta);
						break;
					case 4: // BOEticket
						trans = new DebitoBODescuentos(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta);
						break;
					case 6: // Juntos Débito
						trans = new DebitoJuntos(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta, cajero.getCedula(), "1");
						break;
					case 7: // Juntos Otros
						trans = new DebitoJuntos(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion, tarjeta, cajero.getCedula(), "2");
						break;
					case 8: // Juntos Consultas
						trans = new ConsultaDebitoJuntos(vtId, cedula, codSeguridad, tipoCuenta, banda, sistConfiguracion, tarjeta, cajero.getCedula());
						break;
					default:
						logVPos.logMessage("Error DC", this.getClass().toString(), "definirModoPago", 3);
						throw new VPosException("DC");
					}
					break;
				default:
					logVPos.logMessage("Error DG", this.getClass().toString(), "definirModoPago", 3);
					throw new VPosException("DG");
				}
			}
		} else { // No proviene de un evento de PinPad Serial: Transacciones
				 // Manuales
			if (!nroCheque.equals("")) { // No puede ser anulacion
				if (nroCuenta.startsWith("0134")) {
					trans = new ChequeBanesco(vtId, seqNum, monto, cedula, nroCuenta, nroCheque, sistConfiguracion, parametrosAdicionales);
				} else {
					trans = new Cheque(vtId, seqNum, monto, cedula, nroCuenta, nroCheque, sistConfiguracion);
				}
			} else {
				if (seqNum != 0) { // Anulacion a traves de Transacciones Manuales
					if (seqNum < 0) {
						throw new VPosException("GA");
					}
					// A manual void carries no card data: banda and tarjeta are cleared, and the
					// security code is fixed at "000".
					banda = null;
					tarjeta = null;
					trans = new Anulacion(vtId, seqNum, monto, (cedula.equals("") ? "0" : cedula), "000", banda, sistConfiguracion, "", tarjeta, "0");
				} else {
					// A settlement is recognized only when every field except monto is empty. Any
					// other combination without a check number or sequence number is rejected with
					// GA.
					if (cedula.equals("") && tipoCuenta.equals("") && codSeguridad.equals("") && ctasEspeciales.equals("") && nroCuenta.equals("") && seqNum == 0
							&& authId.equals("")) {
						trans = new Settlement(vtId, sistConfiguracion, false);
						isCierre = true;
					} else {
						throw new VPosException("GA");
					}
				}
			}
		}
		logVPos.logMessage("definirModoPago: Salida", this.getClass().toString(), "definirModoPago", 1);
	}

	/**
	 * Método encargado de activar la lectura de banda magnética, tarjeta de
	 * crédito o débito, proveniente del Pinpad Serial. Solicita al Pinpad o a la
	 * caja una lectura, devolviendo como respuesta todos los datos pertinentes a
	 * la tarjeta a través de esta clase.
	 * 
	 * @param vtId
	 *            ID de Transmisión de Venezuela Pos
	 * @throws SerialConnectionException
	 *             Contendrá el mensaje de error debido a alguna falla de
	 *             conexión con el Pinpad Serial
	 * @throws VPosException
	 *             Contendrá el mensaje de error de que ocurra en la Librería
	 */
	public void lecturaBanda(String vtId) throws SerialConnectionException, VPosException { // Con
		// este
		// metodo
		// se
		// esta
		// esperando
		// la
		// tarjeta.
		logVPos.logMessage("lecturaBanda: Entrada", this.getClass().toString(), "lecturaBanda", 1);
		inicializarAtributos();
		// Only pinpad type 1 is supported; any other configured type fails with NK.
		switch (sistConfiguracion.getTipo()) {
		case 1: // Pinpad Verifone
			tarjeta = new Verifone(sistConfiguracion, vtId);
			try {
				banda = tarjeta.obtenerTrack();

				// A failed read does not throw: the message is stored for getMensajeError and
				// banda is kept. A following datosExternos call then fails with BM.
				if (banda.getMensaje() == null) {
					nombreCliente = banda.getNombre();
					numeroTarjeta = banda.getPan();
					tipoTarjeta = banda.getTipoTarjeta();
					fechaVencimiento = banda.getFechaVenc();
				} else {
					mensajeError = banda.getMensaje();
					logVPos.logMessage("Error en lectura de banda: " + mensajeError, this.getClass().toString(), "lecturaBanda", 3);
				}
			} catch (SerialConnectionException sEx) {
				logVPos.logMessage("Excepcion Serial. Error BH", this.getClass().toString(), "lecturaBanda", 3);
				throw new SerialConnectionException("VPOS_ERROR_BH: " + sistConfiguracion.getTextError("BH"));
			} catch (VPosException peEx) {
				logVPos.logMessage("Excepcion VPos. Error " + peEx.getMessage(), this.getClass().toString(), "lecturaBanda", 3);
				throw new VPosException("VPOS_ERROR_" + peEx.getMessage() + ": " + sistConfiguracion.getTextError(peEx.getMessage()));
			}
			break;
		default:
			logVPos.logMessage("Pinpad no definido. Excepcion NK", this.getClass().toString(), "lecturaBanda", 3);
			throw new VPosException("VPOS_ERROR_NK: " + sistConfiguracion.getTextError("NK"));
		}
		logVPos.logMessage("lecturaBanda: Salida", this.getClass().toString(), "lecturaBanda", 1);
	}

	/**
	 * Método encargado de evaluar la comunicación de la Caja con todos los
	 * autorizadores que se tengan definidos en el archivo de configuración
	 * 
	 * @param vtId
	 *            ID de Transmisión de Venezuela Pos
	 * @throws VPosException
	 *             Contendrá el mensaje de error de que ocurra en la Librería
	 */
	public void TestPayments(String vtId) throws VPosException {
		Vector<String> acquirer = new Vector<String>();
		inicializarAtributos();
		try {
			vtId = obtenerVtId(vtId);
		} catch (VPosException vPosEx) {
			throw new VPosException("VPOS_ERROR_" + vPosEx.getMessage() + ": " + sistConfiguracion.getTextError(vPosEx.getMessage()));
		}
		// All acquirer tests write to this one file. Its name is kept even if a test fails.
		archivoTest = fileTest(vtId);
		acquirer = sistConfiguracion.getPayments();

		Iterator<String> iter = acquirer.iterator();
		while (iter.hasNext()) {
			String payment = (String) iter.next();
			// Each configured entry is read as "name=..." and only the text before '=' is passed
			// to the test.
			payment = payment.substring(0, payment.indexOf('='));
			Transaccion test = new AcquirerTest(vtId, sistConfiguracion, payment, archivoTest);
			try {
				test.procesar();
			} catch (VPosException vPosEx) {
				// The first failing acquirer stops the loop, so the remaining ones are not tested.
				// PB is thrown without the "VPOS_ERROR_" prefix used elsewhere.
				throw new VPosException("PB");
			}
		}
	}

	/**
	 * Método encargado de recibir todos los datos manuales de la transacción a
	 * realizar para posteriormente enviarlos al Servidor de Autorizaciones.
	 * Existen transacciones que requieren determinados campos, en caso de que no
	 * sea pasado un campo requerido dependiendo de la operación a definir se
	 * devolverá el error apropiado.
	 * 
	 * @param cedula
	 *            Número de la Cedula del Cliente
	 * @param monto
	 *            Monto de la transacción
	 * @param codSeguridad
	 *            Codigo de Seguridad de la Tarjeta
	 * @param cliente
	 *            Nombre del Cliente
	 * @param nroTarjeta
	 *            Número de la Tarjeta de Crédito
	 * @param expdate
	 *            Fecha de Vencimiento de la Tarjeta
	 * @param vtId
	 *            ID de Transmisión de Venezuela Pos
	 * @param authId
	 *            ID de Autorización
	 * @param codTransaccion
	 *            Código para la operación a realizar
	 * @param nroTransaccion
	 *            Número de Secuencia de la Transacción a anular o completar
	 * @param plan
	 *            Plan a operar con número de cuotas
	 * @throws VPosException
	 *             Contendrá el mensaje de error de que ocurra en la Librería
	 */
	public void datosManuales(String cedula, String monto, String codSeguridad, String cliente, String nroTarjeta, String expdate, String vtId, String authId,
			String codTransaccion, String nroTransaccion, String plan) throws VPosException {
		logVPos.logMessage("datosManuales: Entrada", this.getClass().toString(), "datosManuales", 1);
		logVPos.logMessage("datosManuales: Parámetros Recibidos Cédula=" + cedula + " Monto=" + monto + " CVV2=" + " Cliente=" + cliente + " Tarjeta=" + " Expdate="
				+ " VTID=" + vtId + " Cod. Transacción=" + codTransaccion + " Plan=" + plan + " Nro. Transacción=" + nroTransaccion + " --> Fin Parámetros",
				this.getClass().toString(), "datosManuales", 2);

		try {
			inicializarAtributos();
			vtId = obtenerVtId(vtId);
			int tipo;
			try {
				tipo = Integer.parseInt(codTransaccion);
			} catch (NumberFormatException nfEx) {
				throw new VPosException("DE");
			}

			// Cierre (115) y Anulacion (161) no requieren datos de la tarjeta
			if (tipo != 115 && tipo != 161) {
				// expdate must have exactly 4 characters. It is split into its first two and last
				// two characters.
				if (expdate.length() != 4) {
					throw new VPosException("GA");
				}
				banda = new Banda(nroTarjeta, expdate.substring(0, 2), expdate.substring(2), cliente, sistConfiguracion, vtId);
				// Only credit cards ('C' or 'P') can be entered manually. The type is checked
				// before the length, so a short number of another type fails with DD rather than
				// GA.
				if (banda.getTipoTarjeta() != 'C' && banda.getTipoTarjeta() != 'P') {
					throw new VPosException("DD");
				}
				if (nroTarjeta.length() < 15) {
					throw new VPosException("GA");
				}
			}
			switch (tipo) {
			case 161: // Anulacion
				int seqNum;
				try {
					seqNum = Integer.parseInt(nroTransaccion);
					if (seqNum < 0) {
						throw new VPosException("GA");
					}
				} catch (NumberFormatException nfEx) {
					throw new VPosException("GA");
				}
				if (codSeguridad.equals("")) {
					codSeguridad = "000";
				}
				// A manual void still requires a card number, even though no banda is built for
				// it.
				if (nroTarjeta.equals("")) {
					throw new VPosException("GA");
				}
				trans = new Anulacion(vtId, seqNum, monto, (cedula.equals("") ? "0" : cedula), codSeguridad, banda, sistConfiguracion, digitosChequeo, tarjeta, "2");
				break;
			case 141: // Credito
				trans = new Credito(vtId, 0, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, plan, "2");
				break;
			case 135: // Preautorizacion
				trans = new Preautorizacion(vtId, 0, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, plan, "2");
				break;
			case 115: // Cierre
				trans = new Settlement(vtId, sistConfiguracion, false);
				break;
			case 182: // Completitud
				trans = new Completitud(vtId, 0, monto, codSeguridad, cedula, authId, banda, sistConfiguracion, plan, "2");
				break;
			default:
				throw new VPosException("DE");
			}
			trans.procesar();

			codRespuesta = trans.getRespCode();
			nombreVoucher = trans.getFileVoucher();
			numSeq = trans.getNumSeq();
			mensajeRespuesta = trans.getDescripcionRespuesta();
			nombreAutorizador = trans.getAuthName();
			numeroAutorizacion = trans.getAuthId();
		} catch (VPosException vposEx) {
			try {
				if (trans != null) {
					trans.voucherError(0, false);
				}
				// This rethrow is caught by the catch below, so every failure leaves this method
				// wrapped as "VPOS_ERROR_<code>: <text>". If writing the error voucher fails, that
				// failure's code is reported instead of the original one.
				throw new VPosException(vposEx.getMessage());
			} catch (VPosException vposEx2) {
				throw new VPosException("VPOS_ERROR_" + vposEx2.getMessage() + ": " + sistConfiguracion.getTextError(vposEx2.getMessage()));
			}
		} finally {
			inicializarInstancia();
		}
		logVPos.logMessage("datosManuales: Salida", this.getClass().toString(), "datosManuales", 1);

	}

	private String obtenerVtId(String vtId) throws VPosException {
		String retorno = null;

		// With activation on, the caller must supply the vtId. Otherwise the caller must pass an
		// empty string and the configured vtId is used, which must itself be non-empty.
		if (sistConfiguracion.isActivada()) {
			if (vtId.equals("")) {
				throw new VPosException("DA");
			}
			retorno = vtId;
		} else {
			if (!vtId.equals("")) {
				throw new VPosException("DB");
			}
			retorno = sistConfiguracion.getVtId();
			if (retorno.equals("")) {
				throw new VPosException("EA");
			}
		}
		return retorno;
	}

	/**
	 * This clears per-transaction state after each operation, so the next call cannot reuse a card
	 * read, check digits or extra parameters. cajero is not cleared and persists across
	 * transactions.
	 */
	private void inicializarInstancia() {
		banda = null;
		tarjeta = null;
		trans = null;
		isCierre = false;
		digitosChequeo = "";
		parametrosAdicionales = null;
	}

	/**
	 * This clears every value exposed by the getters at the start of each operation, so a failed
	 * call never shows results from the previous one. It leaves banda and tarjeta alone, so a card
	 * read made before datosExternos survives.
	 */
	private void inicializarAtributos() {
		fechaVencimiento = "";
		mensajeError = "";
		nombreCliente = "";
		numeroTarjeta = "";
		tipoTarjeta = ' ';
		archivoCierre = "";
		codRespuesta = "";
		nombreAutorizador = "";
		numeroAutorizacion = "";
		nombreVoucher = "";
		numSeq = 0;
		mensajeRespuesta = "";
		archivoTest = "";
	}

	private String fileTest(String vtId) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String fecha = sdf.format(new Date());
		String file = "";
		String fileBase = sistConfiguracion.getPath();
		// With activation on, each vtId gets its own subdirectory under the configured path.
		if (sistConfiguracion.isActivada()) {
			fileBase += vtId + File.separator;
		}
		fileBase += "Test_Caja_" + vtId + "_";
		file = fileBase + fecha + ".txt";
		int i = 0;
		// A name is never reused. The first file is "Test_Caja_<vtId>_<yyyyMMdd>.txt", and later
		// ones on the same day append 1, 2, … directly after the date, as in "<yyyyMMdd>1.txt".
		while (Util.existeArchivo(file)) {
			i++;
			file = fileBase + fecha + i + ".txt";
		}
		return file;
	}

	public Sistema getSistConfiguracion() {
		return sistConfiguracion;
	}

	public String getFechaVencimiento() {
		return fechaVencimiento;
	}

	public String getMensajeError() {
		return mensajeError;
	}

	public String getNombreCliente() {
		return nombreCliente;
	}

	public String getNumeroTarjeta() {
		int maximo = 10;
		// The digits shown are the kept prefix plus the last 4 (6+4 = 10, or 8+4 = 12 for type
		// 'P'). Any digit beyond that count is replaced by an asterisk.
		int cantDigitosInicio = 6;
		if (tipoTarjeta == 'P') {
			cantDigitosInicio = 8;
			maximo = 12;
		}
		if (!numeroTarjeta.equals("")) {
			int len;
			if (numeroTarjeta.length() > maximo) {
				len = numeroTarjeta.length() - maximo;
			} else {
				len = 0;
				maximo = numeroTarjeta.length();
			}
			char[] complemento = new char[len];
			java.util.Arrays.fill(complemento, '*');
			// Example: a 16-digit number of a type other than 'P' keeps 6 digits, adds 16-10 = 6
			// asterisks, then digits 12 to 15, giving 6+6+4 characters. With 'P' it keeps 8, adds
			// 4 asterisks and the last 4. A number no longer than the limit gets no asterisks and
			// is returned whole. The masked text replaces the stored number, so later calls return
			// it masked.
			numeroTarjeta = numeroTarjeta.substring(0, cantDigitosInicio) + new String(complemento) + numeroTarjeta.substring(len + cantDigitosInicio, len + maximo);
		}
		try {
			logVPos.logMessage("Tarjeta: " + numeroTarjeta, this.getClass().toString(), "getNumeroTarjeta", 2);
		} catch (VPosException vpEx) {
		}
		return numeroTarjeta;
	}

	public char getTipoTarjeta() {
		return tipoTarjeta;
	}

	public String getArchivoCierre() {
		return archivoCierre;
	}

	public String getCodRespuesta() {
		return codRespuesta;
	}

	public String getNombreAutorizador() {
		return nombreAutorizador;
	}

	public String getNumeroAutorizacion() {
		return numeroAutorizacion;
	}

	public String getNombreVoucher() {
		return nombreVoucher;
	}

	public int getNumSeq() {
		return numSeq;
	}

	public String getMensajeRespuesta() {
		return mensajeRespuesta;
	}

	public Cajero getCajero() {
		return cajero;
	}

	public void setCajero(Cajero cajero) {
		this.cajero = cajero;
	}

	public String getArchivoTest() {
		return archivoTest;
	}

	public void setDigitosChequeo(String digitosChequeo) {
		this.digitosChequeo = digitosChequeo;
	}

	public static String getVersion() {
		return version;
	}

}
