/*
 * Loads the terminal's configuration from 2vposconf.ini, vposconf.ini and vposerror.ini under a
 * configuration root, plus pinpad INI files whose folders are named in vposconf.ini, into one
 * object that the rest of the point-of-sale code queries. The constructor reads each setting once
 * and checks the serial parity, data-bit and currency-separator values. It prepares per-terminal
 * folders, registers per-terminal INI files in a VposMap, and then adds native-library folders to
 * the JVM search path. The INI handles and the EMV and message-box flags are static, so the first
 * instance decides which files every later instance reads and writes. Most getters return values
 * cached at construction, some re-read an INI file on each call, and most setters write their key
 * and flush at once.
 */
package ve.com.megasoft.bean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.DesEncrypter;
import ve.com.megasoft.util.IniFile;
import ve.com.megasoft.util.Util;

/**
 * Static fields, which include every INI handle and the EMV and MESSAGE_BOX flags, are not part of
 * an instance's serialized form.
 */
public class Sistema implements Serializable {

	public final String CERO = "0";
	/**
	 * CVV2 given when the card has none: Credito lets it through its 3-digit minimum, as Consulta
	 * and Debito do with "0".
	 */
	public final String NULL = "0";
	/**
	 * Prefixed directly to file names, as in rutaConf + "vposconf.ini", so it must end with a path
	 * separator for the files to sit inside that folder.
	 */
	private String rutaConf;
	
	private static final long serialVersionUID = 3228106201302653232L;
	
	/**
	 * getVersionApp returns one of these two strings depending on the static EMV flag, and
	 * setVersionApp overwrites the active one for the whole JVM.
	 */
	private static String versionAppISO = "JARI.3.1.2";
	private static String versionAppISOEMV = "JARE.3.1.2";
	
	/**
	 * Opened by the first constructor that finds the handle null and then reused by every later
	 * instance, even one built with a different rutaConf.
	 */
	private static IniFile vpos2Conf;
	private static IniFile vposConf;
	private static IniFile vposError;
	/**
	 * Opened only by a constructor that reads logon 1; getMkey, getWkey, setMkey, setWkey and
	 * iniConfLogon all dereference it.
	 */
	private static IniFile winpos;
	private static IniFile confPinpadIngenico;
	private static IniFile confPinpadVerifone;

	/**
	 * Read from the time section of 2vposconf.ini, 0 when the key is missing.
	 */
	private int sockettimeout;
	private int connectTimeout;
	private int receiveTimeout;

	private int time;

	private int minpin;
	private int maxpin;
	private String workingKey;
	private int pinpadidx;
	private String procMessage;
	private String mensaje1;
	private String mensaje2;
	private String authName;
	
	private int logon;
	private String mkey;
	private String wkey;

	private String payment;

	private String acqcode;

	/**
	 * Replaced in the constructor by the raw entries of the tipo section of 2vposconf.ini.
	 */
	private Vector bines = new Vector();

	private String host;
	private int port;

	private String path;
	private String pathtimer;

	private String puerto;
	private int velocidad;
	private int tipo;
	/**
	 * Limited to 'E', 'O' or 'N' by the constructor, which throws otherwise.
	 */
	private char paridad;
	/**
	 * Limited to 5 through 8 by the constructor.
	 */
	private int bitsDatos;
	private boolean firma;
	private boolean datosSensibles;
	private boolean imprime;
	private int maxLineasImpresion;
	private int maxLineasVoucher;
	private boolean solicitarTeclaCopia;
	private String textoTeclaCopia;
	private int timeoutTextoCopia;
	private boolean eliminarArchivoFirma;
	private int retardoLectura;
	private int retardoEspera;
	
	private String miles;
	private String decimales;
	/**
	 * formatoMonto is this same object cast to DecimalFormat, so the pattern applied to one also
	 * changes the other.
	 */
	private NumberFormat formato;
	private DecimalFormat formatoMonto;
	private Locale loc;
	/**
	 * "########0.00" when no thousands separator is configured, otherwise "###,###,##0.00".
	 */
	private String mascara;

	/**
	 * True only when multiempresa/activada is exactly "si"; in that mode terminal ids come from
	 * termCod and vtId stays unset.
	 */
	private boolean activada;
	private String termCod;
	private String descripcion;

	private String vtId;

	private int limite;
	/**
	 * seqnumcaja, seqnumber, codigo and seqnumberoriginal hold whatever the last per-terminal
	 * getter or setter read or wrote, not a value loaded at construction.
	 */
	private int seqnum;
	private int seqnumcaja;
	private int seqnumber;
	private int codigo;
	private String seqnumberoriginal;
	private boolean reversoManual;

	private String encabezado1;
	private String encabezado2;
	private String encabezado3;
	private String encabezado4;
	private String encabezado5;
	private String encabezado6;
	private String encabezado7;
	private String encabezado8;
	private String encabezado9;
	private String encabezado10;
	private String encabezado11;
	private String pie1;
	private String pie2;
	private String pie3;
	private String pie4;
	private String pie5;
	private String pie6;
	private String localidad;
	private String tienda;
	private String rif;
	private int copias;

	private int monto;
	
	/**
	 * Holds the last per-terminal total read by getMonto(String).
	 */
	private int montoVtId;

	private int detalle;
	private int enc1;
	private int enc2;

	private int log;
	private int nivel;

	private int archivo;
	private boolean espacio;
	private boolean totalCero;
	private boolean resumenBanco;
	private boolean totalMarca;
	private boolean consolidado;

	private boolean imprimeLealtadDebito;
	private boolean imprimeLealtadCredito;

	private boolean reporteDetalladoMesero;
	private boolean resumen;
	private boolean literalEncabezado;
	private boolean detallePorLote;
	private boolean cierrePorLote;

	private int printerfiscal;

	private String voucher;
	private String id;
	private String textError;
	private String codRetorno;
	
	private Vector payments = new Vector();
	private int numPayments;

	private int posLiteralCopia;

	private String rotativo;
	private String trimestral;
	private String fijo;
	private String mesesGracia;
	private boolean ultDigito;

	private String voucherRechazo;

	private boolean datosAdicionales;

	private int versionpresto;

	private String mensajeConfirmar;
	private String mensajeNuevaClave;
	private String mensajeEspera;

	private boolean printBanco;

	/**
	 * Per-terminal INI files looked up by upper-cased terminal id; every per-terminal getter and
	 * setter below throws VPosException "AA" when the id is not a key of its map.
	 */
	private VposMap vmap;

	private int tiempoInicio;
	private int tiempoFin;
	private int modoDespliegue;
	private int modoAlmacenamiento;
	private int resolucion;
	private int formatoImagen;
	private int memoriaFlash;
	private String archivoImagen;
	
	private int inicioEjeX;
	private int inicioEjeY;
	private int finEjeX;
	private int finEjeY;
	
	private int limpiarPantalla;

	private String otrosMedios;

	private Vector tiposOtrosMedios = new Vector();

	private String codigoLealtad;
	private String descripcionLealtad;

	private boolean pagosOtrosMedios;

	private String alerta;

	private boolean persistentSettlement;

	private boolean cedula;
	private boolean referencia;

	private boolean referenciaDetalle;

	private String puertoLectorCheque;
	private int velocidadLectorCheque;
	private int tipoLectorCheque;
	private char paridadLectorCheque;
	private int bitsDatosLectorCheque;
	private boolean lectorCheque;

	private String codigoAdquiriente;

	private DatosTeclado tecladoVirtual;
	/**
	 * Kept only in memory; nothing in this class reads it from or writes it to a file.
	 */
	private int timeoutDatos = 0;
	
	private boolean timerTracker;
	
	private int reintentos;

	/**
	 * Static, so the constructor of each new instance resets it for all instances from
	 * vposconf.ini.
	 */
	private static boolean EMV;
	
	private static boolean MESSAGE_BOX;

	private String tpdu;
	private String origen;
	private String destino;

	private String keyStoreFile;
	private String keyStorePassword;
	private boolean SSL;

	private String pinpadName;
	
	private String soLibraries;
	private static Vector loadedLibraries=new Vector();
	
	
	/**
	 * The order of steps matters: vposConf must be open before the pinpad INI paths are read, path
	 * must be set before any folder is evaluated, and vmap must exist before terminals are
	 * registered. The first problem found ends construction with a VPosException.
	 */
	public Sistema(String rutaConf) throws VPosException
	{
		this.rutaConf = rutaConf;
		if (vpos2Conf == null){
			vpos2Conf = new IniFile(this.rutaConf + "2vposconf.ini");
		}
		if (vposConf == null){
			vposConf = new IniFile(this.rutaConf + "vposconf.ini");
		}
		if (vposError == null){
			vposError = new IniFile(this.rutaConf + "vposerror.ini");
		}
		if (confPinpadIngenico == null){
    		// The pinpad folder comes from vposconf.ini; with an empty value the file name becomes
    		// File.separator + "ingenico.ini".
    		String rutaDeIngenico = vposConf.getString("path", "pathingenico", "");
    		confPinpadIngenico =new IniFile(rutaDeIngenico+File.separator+"ingenico.ini"); 
    	}
		if (confPinpadVerifone == null){
    		String rutaDeVerifone = vposConf.getString("path", "pathverifone", "");
    		confPinpadVerifone =new IniFile(rutaDeVerifone+File.separator+"verifone.ini"); 
    	}
		
		// Starts with every flag false and no data; setDatosTeclado replaces it.
		tecladoVirtual = new DatosTeclado(false, false, false, null);

		sockettimeout = vpos2Conf.getInt("time", "sockettimeout", 0);
		connectTimeout = vpos2Conf.getInt("time", "ConnectTimeout", 0);
		receiveTimeout = vpos2Conf.getInt("time", "ReceiveTimeout", 0);
		
		time = vpos2Conf.getInt("monitor", "Time", 0);

		minpin = vpos2Conf.getInt("pinblock","minpin", 0);
		maxpin = vpos2Conf.getInt("pinblock","maxpin", 0);
		// Double quotes become spaces before the trim, so the INI value "\"INSERTE\"" yields
		// INSERTE, and a quote inside the text leaves a space in its place.
		mensaje1 = (vpos2Conf.getString("pinblock","mensaje1", "")).replace('"',' ').trim();
		mensaje2 = (vpos2Conf.getString("pinblock","mensaje2", "")).replace('"',' ').trim();
		procMessage = (vpos2Conf.getString("pinblock", "procmessage", "")).replace('"',' ').trim();
		workingKey = vpos2Conf.getString("pinblock", "WorkingKey", "");
		pinpadidx = vpos2Conf.getInt("pinblock", "pinpadidx", 0);
		authName = vpos2Conf.getString("pinblock", "authname", "");
		mensajeConfirmar = (vpos2Conf.getString("pinblock", "mensajeConfirmar", "")).replace('"',' ').trim();
		mensajeNuevaClave = (vpos2Conf.getString("pinblock", "mensajeNuevaClave", "")).replace('"',' ').trim();
		mensajeEspera = (vpos2Conf.getString("pinblock", "mensajeEspera", "")).replace('"',' ').trim();

		logon = vposConf.getInt("logon", "logon", 0);
		// winpos.ini is only needed when logon is 1; for any other value winpos may stay null.
		if (logon == 1) {

			try {
				if (winpos == null){
					winpos = new IniFile(this.rutaConf + "winpos.ini");
				}
			}catch(VPosException e) {
				// winpos.ini could not be opened: create it empty and open it again
				BufferedWriter out = null;

				try {
					// FileWriter with append false creates the file, or empties it if it exists,
					// so the IniFile opened next starts with no keys.
					out = new BufferedWriter(new FileWriter(this.rutaConf + "winpos.ini", false));
					winpos = new IniFile(this.rutaConf + "winpos.ini");
				}catch(IOException ie) {
					// A failure to write the empty file becomes "VL"; a failure while closing it
					// becomes "AF", raised from the finally block.
					throw new VPosException("VL");
				}finally {
					try {
						if (out != null){
							out.close();
						}
					}catch(IOException ie) {
						throw new VPosException("AF");
					}
				}
			}
		}

		log = vpos2Conf.getInt("debug", "log", 0);
		nivel = vpos2Conf.getInt("debug", "nivel", 0);

		host = vposConf.getString("server", "Host", "");
		port = vposConf.getInt("server", "port", 0);

		path = vposConf.getString("path", "path", "");
		// An empty data path stops construction with "LA" before any folder or terminal is
		// processed.
		if("".equals(path)) {
			throw new VPosException("LA");
		}

		Util.evaluarPath(path);
		pathtimer = vposConf.getString("path", "pathtimer", "");
		Util.evaluarPath(pathtimer);
		// DesEncrypter.clave is a static field, so each construction replaces the key used by
		// every DesEncrypter caller with the value in control/clave.
		DesEncrypter.clave = vposConf.getString("control", "clave", "");

		puerto = vposConf.getString("pinpad", "puerto", "COM1");
		velocidad = vposConf.getInt("pinpad", "velocidad", 1200);
		tipo = vposConf.getInt("pinpad", "tipo", 1);
		// These pinpad flags are on only for exactly 1; eliminarArchivoFirma defaults to 1 and so
		// is on when the key is absent.
		firma = (vposConf.getInt("pinpad","firma", 0) == 1);
		imprime = (vposConf.getInt("pinpad","imprime", 0) == 1);
		datosSensibles = (vposConf.getInt("pinpad","datosSensibles", 0) == 1);
		eliminarArchivoFirma = (vposConf.getInt("pinpad","eliminarArchivoFirma", 1) == 1);
		
		String aux = vposConf.getString("pinpad","paridad", "E");
		// The value is upper-cased before the check, so "e" is accepted as 'E', while "EVEN" fails
		// the length test and raises "BC".
		paridad = aux.toUpperCase().charAt(0);
		
		if (aux.length()> 1 || !(paridad == 'E' || paridad == 'O' || paridad == 'N'))
			throw new VPosException("BC");

		bitsDatos = vposConf.getInt("pinpad", "bitsDatos", 7);
		if (bitsDatos < 5 || bitsDatos > 8)
			throw new VPosException("B7");

		// A value that is not an integer falls back to 50 instead of failing construction; the
		// same holds for maxLineasVoucher with 1.
		aux = vposConf.getString("pinpad", "maxLineasImpresion", "50");
		try {
			maxLineasImpresion = Integer.parseInt(aux);
		}catch(NumberFormatException e) {
			maxLineasImpresion = 50;
		}

		aux = vposConf.getString("pinpad", "maxLineasVoucher", "1");
		try {
			maxLineasVoucher = Integer.parseInt(aux);
		}catch(NumberFormatException e) {
			maxLineasVoucher = 1;
		}

		// A value that is not an integer counts as 1, so "si" turns the copy-key prompt on, while
		// "0" or "2" leave it off.
		aux = vposConf.getString("pinpad", "solicitarTeclaCopia", "0");
		int valorTecla;
		try {
			valorTecla = Integer.parseInt(aux);
		}catch(NumberFormatException e) {
			valorTecla = 1;
		}
		solicitarTeclaCopia = valorTecla == 1;

		// A null or empty text becomes a single space, and text longer than 16 characters is cut
		// to its first 16; setTextoTeclaCopia applies the same rules.
		textoTeclaCopia = vposConf.getString("pinpad", "textoTeclaCopia", " ");
		if (textoTeclaCopia == null) {
			textoTeclaCopia = " ";
		}

		if ("".equals(textoTeclaCopia)) {
			textoTeclaCopia = " ";
		}

		if (textoTeclaCopia.length() > 16) {
			textoTeclaCopia = textoTeclaCopia.substring(0, 16);
		}

		timeoutTextoCopia = vposConf.getInt("pinpad", "timeoutTextoCopia", 60);
		retardoLectura = vposConf.getInt("pinpad", "retardoLectura", 1);
		retardoEspera = vposConf.getInt("pinpad", "retardoEspera", 100);
		pinpadName = vposConf.getString("pinpad", "pinpadName", " ** ACMEPAY **");
		
		// The check reader follows the pinpad rules: the parity must be one letter from E, O or N
		// ("BC" otherwise), and the data bits must be 5 to 8 ("B7" otherwise).
		puertoLectorCheque = vposConf.getString("checkread", "puerto", "COM1");
		velocidadLectorCheque = vposConf.getInt("checkread", "velocidad", 9600);
		tipoLectorCheque = vposConf.getInt("checkread", "tipo", 1);

		aux = vposConf.getString("checkread", "paridad", "E");
		paridadLectorCheque = aux.toUpperCase().charAt(0);

		if (aux.length() > 1 || !(paridadLectorCheque == 'E' || paridadLectorCheque == 'O' || paridadLectorCheque == 'N'))
			throw new VPosException("BC");

		bitsDatosLectorCheque = vposConf.getInt("checkread", "bitsDatos", 7);
		if (bitsDatosLectorCheque < 5 || bitsDatosLectorCheque > 8)
			throw new VPosException("B7");

		lectorCheque = (vposConf.getInt("lectorcheque","lectorcheque", 0) == 1);

		// The separators may not both be "." or both be ",", which raises "FC". The locale follows
		// only miles: "," selects en_US, anything else de_DE. For 1234567.5, miles "." gives
		// 1.234.567,50, miles "," gives 1,234,567.50, and an empty miles gives the ungrouped mask
		// under de_DE, 1234567,50. decimales plays no other part in formatting.
		miles = vposConf.getString("moneda", "miles", "");
		decimales = vposConf.getString("moneda", "decimales", "");
		if (
				(".".equals(miles) && ".".equals(decimales)) ||
				(",".equals(miles) && ",".equals(decimales))
		)
			throw new VPosException("FC");
		mascara = "".equals(miles) ? "########0.00": "###,###,##0.00";
		loc = ",".equals(miles) ? new Locale("en", "US") : new Locale("de", "DE");
		formato = NumberFormat.getNumberInstance(loc);
		formatoMonto = (DecimalFormat)formato;
		formatoMonto.applyPattern(mascara);

		// Built before the branch below so that every terminal id can be registered in it.
		vmap = new VposMap(this.rutaConf);

		termCod = vposConf.getString("multiempresa", "codigo", "");
		descripcion = vposConf.getString("multiempresa", "descripcion", "");

		if (vposConf.getString("multiempresa", "activada", "").equals("si")) {
			activada = true;

			// termCod is a comma-separated list of terminal ids. Each id is appended to path and
			// pathtimer without a separator, so with path "C:/vpos/" and id "T1" the folders
			// evaluated are C:/vpos/T1, C:/vpos/T1/cierres and so on.
			StringTokenizer terminalId = new StringTokenizer(termCod,",");

			while (terminalId.hasMoreTokens()) {
				String tmp = terminalId.nextToken();
				Util.evaluarPath(path + tmp);
				Util.evaluarPath(pathtimer + tmp);
				Util.evaluarPath(path + tmp + "/FirmasDigitales");
				Util.evaluarPath(path + tmp + "/cierres");
				Util.evaluarPath(path + tmp + "/precierres");
				Util.evaluarPath(path + tmp + "/vouchers");
				Util.evaluarPath(path + tmp + "/archivosControl");
				Util.evaluarPath(path + tmp + "/reportesMesero");
				Util.evaluarPath(path + tmp + "/logs");
				vmap.setConfMap(tmp);
			}
		}else {
			activada = false;

			vtId = vposConf.getString("vtid", "vtid", "");

			// The first run for a terminal, recognized by the missing seqnumberoriginal key, seeds
			// codigo, seqnumber, seqnumberoriginal and pendingAdvice empty and flushes, so later
			// reads find the keys present.
			if (!vposConf.existKey(vtId, "seqnumberoriginal")) {
				vposConf.setString(vtId, "codigo", "");
				vposConf.setString(vtId, "seqnumber", "");
				vposConf.setString(vtId, "seqnumberoriginal", "");
				vposConf.setString(vtId, "pendingAdvice", "");
				vposConf.flush();
			}

			// Here the folder names are joined with a leading "/", unlike the multi-terminal
			// branch, which appends the id directly to path.
			Util.evaluarPath(path + "/FirmasDigitales");
			Util.evaluarPath(path + "/cierres");
			Util.evaluarPath(path + "/precierres");
			Util.evaluarPath(path + "/vouchers");
			Util.evaluarPath(path + "/archivosControl");
			Util.evaluarPath(path + "/reportesMesero");
			Util.evaluarPath(path + "/logs");
			// Receives vposConf itself, the same file whose vtId section was seeded above.
			vmap.setConfMap(vtId, vposConf);
		}

		// The sequence limit defaults to 99999999 and the starting sequence to 1 when the SeqNum
		// keys are missing.
		limite = vposConf.getInt("SeqNum", "limite", 99999999);
		seqnum = vposConf.getInt("SeqNum", "seqnum", 1);

		tienda = vposConf.getString("voucher", "tienda", "");
		localidad = vposConf.getString("voucher", "localidad", "");
		rif = vposConf.getString("voucher", "rif", "");
		copias = vposConf.getInt("voucher", "copias", 1);
		// Header and footer lines get the same quote-to-space and trim treatment as the pinpad
		// messages; the second trim has no further effect.
		encabezado1 = (vposConf.getString("voucher", "encabezado", "")).replace('"',' ').trim();
		encabezado2 = (vposConf.getString("voucher", "LineaEncabezado2", "")).replace('"',' ').trim();
		encabezado3 = (vposConf.getString("voucher", "LineaEncabezado3", "")).replace('"',' ').trim().trim();
		encabezado4 = (vposConf.getString("voucher", "LineaEncabezado4", "")).replace('"',' ').trim().trim();
		encabezado5 = (vposConf.getString("voucher", "LineaEncabezado5", "")).replace('"',' ').trim().trim();
		encabezado6 = (vposConf.getString("voucher", "LineaEncabezado6", "")).replace('"',' ').trim().trim();
		encabezado7 = (vposConf.getString("voucher", "LineaEncabezado7", "")).replace('"',' ').trim().trim();
		encabezado8 = (vposConf.getString("voucher", "LineaEncabezado8", "")).replace('"',' ').trim().trim();
		encabezado9 = (vposConf.getString("voucher", "LineaEncabezado9", "")).replace('"',' ').trim().trim();
		encabezado10 = (vposConf.getString("voucher", "LineaEncabezado10", "")).replace('"',' ').trim().trim();
		encabezado11 = (vposConf.getString("voucher", "LineaEncabezado11", "")).replace('"',' ').trim().trim();
		pie1 = (vposConf.getString("voucher", "LineaPie1", "")).replace('"',' ').trim().trim();
		pie2 = (vposConf.getString("voucher", "LineaPie2", "")).replace('"',' ').trim().trim();
		pie3 = (vposConf.getString("voucher", "LineaPie3", "")).replace('"',' ').trim().trim();
		pie4 = (vposConf.getString("voucher", "LineaPie4", "")).replace('"',' ').trim().trim();
		pie5 = (vposConf.getString("voucher", "LineaPie5", "")).replace('"',' ').trim().trim();
		pie6 = (vposConf.getString("voucher", "LineaPie6", "")).replace('"',' ').trim().trim();

		monto = vposConf.getInt("totalcierre", "monto", 0);

		detalle = vposConf.getInt("cierrevoucher", "detalle", 0);
		enc1 = vposConf.getInt("cierrevoucher", "encabezado1", 0);
		enc2 = vposConf.getInt("cierrevoucher", "encabezado2", 0);

		archivo = vposConf.getInt("cierrevoucher", "archivo", 1);
		// These closing-voucher flags are on for any nonzero value, unlike the pinpad flags, which
		// need exactly 1.
		espacio = vposConf.getInt("cierrevoucher", "saltolinea", 1) != 0;
		totalCero = vposConf.getInt("cierrevoucher", "transaccionigualcero", 1) != 0;
		resumenBanco = vposConf.getInt("cierrevoucher", "imprimetotalesbanco", 1) != 0;
		totalMarca = vposConf.getInt("cierrevoucher", "totalMarca", 0) != 0;
		consolidado = vposConf.getInt("cierrevoucher", "consolidado", 1) != 0;

		imprimeLealtadDebito = vposConf.getInt("cierrevoucher", "imprimeLealtadDebito", 0) != 0;
		imprimeLealtadCredito = vposConf.getInt("cierrevoucher", "imprimeLealtadCredito", 0) != 0;

		reporteDetalladoMesero = vposConf.getInt("cierrevoucher", "reporteDetalladoMesero", 0) != 0;

		resumen = vposConf.getInt("cierrevoucher", "resumen", 0) != 0;
		literalEncabezado = vposConf.getInt("cierrevoucher", "literalEncabezado", 0) != 0;

		detallePorLote = vposConf.getInt("cierrevoucher", "detallePorLote", 0) != 0;
		cierrePorLote = vposConf.getInt("cierrevoucher", "cierrePorLote", 1) != 0;

		printerfiscal = vposConf.getInt("printerfiscal", "printerfiscal", 0);

		voucher = vposConf.getString("nombrevoucher", "voucher", "");

		id = vposConf.getString("vtid", "id", "");

		// Each call to getSection builds these vectors, and getBines, getPayments and
		// getTiposOtrosMedios hand out the stored vector itself.
		bines = vpos2Conf.getSection("tipo");

		payments = vpos2Conf.getSection("payments");

		rotativo = vposConf.getString("plan", "rotativo", "");
		trimestral = vposConf.getString("plan", "trimestre", "");
		fijo = vposConf.getString("plan", "fijo", "");
		mesesGracia = vposConf.getString("plan", "mesesGracia", "");

		ultDigito = vposConf.getInt("ultdigito", "ultdigito", 0) != 0;

		datosAdicionales = vposConf.getInt("Anulacion", "datosAdicionales", 0)!=0;

		reversoManual = vposConf.getInt("reverso", "manual", 0)!=0;

		versionpresto = vposConf.getInt("versionpresto", "versionpresto", 3);

		tiempoInicio = vposConf.getInt("firmaS03", "tiempoInicio", 0);
		tiempoFin = vposConf.getInt("firmaS03", "tiempoFin", 0);

		modoDespliegue = vposConf.getInt("firmaS03", "modoDespliegue", 1);

		modoAlmacenamiento = vposConf.getInt("firmaS03", "modoAlmacenamiento", 1);
		resolucion = vposConf.getInt("firmaS03", "resolucion", 999);
		formatoImagen = vposConf.getInt("firmaS03", "formato", 0);
		memoriaFlash = vposConf.getInt("firmaS03", "memoriaFlash", 0);
		archivoImagen = vposConf.getString("firmaS03", "archivo", "firma");
		
		inicioEjeX = vposConf.getInt("firmaS04","inicioEjeX",0);
		inicioEjeY = vposConf.getInt("firmaS04","inicioEjeY",0);
		finEjeX = vposConf.getInt("firmaS04","finEjeX", 0);
		finEjeY = vposConf.getInt("firmaS04","finEjeY",0);
		limpiarPantalla = vposConf.getInt("firmaS04","limpiarPantalla",0);

		tiposOtrosMedios = vpos2Conf.getSection("PagosOtrosMedios");
		codigoLealtad = vpos2Conf.getString("lealtadMerchant", "codigo", "");
		descripcionLealtad = vpos2Conf.getString("lealtadMerchant", "descripcion", "");

		pagosOtrosMedios = vposConf.getInt("cierre", "pagosOtrosMedios", 0) != 0;

		alerta = vposConf.getString("cierre", "alerta", "");

		persistentSettlement = vposConf.getInt("cierre", "persistentSettlement", 0) != 0;

		cedula = vposConf.getInt("otrosMediosGeneral", "cedula", 0) != 0;
		referencia = vposConf.getInt("otrosMediosGeneral", "referencia", 0) != 0;

		referenciaDetalle = vposConf.getInt("otrosMediosDetalle", "referencia", 0) != 0;

		timerTracker = vposConf.getInt("timerTracker", "onMode", 0) != 0;

		reintentos = vposConf.getInt("reintentos", "cantidad", 1);

		// The static flags are overwritten on every construction, so the latest instance's
		// vposconf.ini decides them for all instances.
		EMV = vposConf.getInt("EMV", "active", 0)==1;
		
		MESSAGE_BOX=vposConf.getInt("MESSAGEBOX", "active", 0)==1;

		// TPDU defaults apply when the keys are missing; setTpdu, setOrigen and setDestino change
		// them only in memory.
		tpdu = vposConf.getString("TPDU", "tmessage", "60");
		origen = vposConf.getString("TPDU", "origen", "0000");
		destino = vposConf.getString("TPDU", "destino", "0182");
		keyStoreFile = vposConf.getString("KEYSTORE", "file", "");
		keyStorePassword = vposConf.getString("KEYSTORE", "password", "");
		SSL = vposConf.getInt("KEYSTORE", "active", 0)==1;
		
		// Library folders are added last, after every setting has loaded and been checked.
		soLibraries = vposConf.getString("libraries", "root", "");
		loadLibraries();
	}

	/**
	 * soLibraries is a comma-separated list of file paths written with backslashes; the folder of
	 * each entry, up to and including its last backslash, is added to the native search path. An
	 * entry without a backslash yields the empty string.
	 */
	private void loadLibraries()
	{
		try{
			String tempRoot = new String();
			String absolutePath = new String();

			StringTokenizer printerLibraries = new StringTokenizer(soLibraries,",");

			while (printerLibraries.hasMoreTokens())
			{
				tempRoot=printerLibraries.nextToken();

				// A ".\" entry is resolved against the working directory, taken from the absolute
				// path of a File named VposRoot.tmp. With a working directory of C:\app and entry
				// .\lib\printer.dll, the cut at the last backslash gives C:\app, the entry minus
				// its dot gives C:\app\lib\printer.dll, and the folder cut gives C:\app\lib\, then
				// C:/app/lib/.
				if (tempRoot.startsWith(".\\"))
				{
					// relative entry: resolve it against the current working directory
					File aux = new File("VposRoot.tmp");

					absolutePath=aux.getAbsolutePath().substring(0,aux.getAbsolutePath().lastIndexOf("\\"));

					absolutePath+=tempRoot.substring(1);

					absolutePath=absolutePath.substring(0,absolutePath.lastIndexOf("\\")+1);

					absolutePath=absolutePath.replace( '\\','/');

					addLibraryToPath(absolutePath);
					aux.delete();
				 }
				 else
				 {
					 // An absolute entry keeps its backslashes, so C:\libs\x.dll adds C:\libs\.
					 absolutePath=tempRoot.substring(0,tempRoot.lastIndexOf("\\")+1);
					 addLibraryToPath(absolutePath);
				 }
			 }
		}catch(Throwable e){
			e.printStackTrace();
		}
	 }



	/**
	 * Static and shared by the whole JVM. usr_paths is the private static array of
	 * java.library.path directories that ClassLoader caches on first use, so changing only the
	 * system property would not affect later System.loadLibrary calls.
	 */
	public static void addLibraryToPath(String root) throws IOException
	{

		try{
			// adds the directory to the class loader's native library search paths
			Field field = ClassLoader.class.getDeclaredField("usr_paths");
			field.setAccessible(true);
			// get(null) works because usr_paths is static.
			String []paths = (String[])field.get(null);

			// An exact string match means the folder is already registered, so nothing changes;
			// C:/app/lib/ and C:\app\lib\ count as different.
			for(int i=0; i < paths.length; i++)
			{
				if(root.equals(paths[i])){
					return;
				}
			}

			// The array is replaced by a copy one element longer with the new folder last, so it
			// is searched after the existing ones.
			String[] tmp = new String[paths.length+1];
			System.arraycopy(paths,0,tmp,0,paths.length);
			tmp[paths.length] = root;
			field.set(null,tmp);
			// The property is also extended with the platform path separator so that code reading
			// java.library.path sees the same list.
			System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + root);
		}catch(IllegalAccessException e){
			throw new IOException("Failed to get permissions to set library path");
		}catch(NoSuchFieldException e){
			throw new IOException("Failed to get field handle to set library path");
		}
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	public int getSockettimeout() {
		return sockettimeout;
	}

	public int getTime(){
		return time;
	}

	public int getMaxpin(){
		return maxpin;
	}

	public int getMinpin(){
		return minpin;
	}

	public String getHost(){
		return host;
	}

	public int getPort(){
		return port;
	}

	public String getPath(){
		return path;
	}

	public String getPathtimer(){
		return pathtimer;
	}

	public char getParidad(){
		return paridad;
	}

	public int getBitsDatos(){
		return bitsDatos;
	}

	public String getPuerto(){
		return puerto;
	}

	public int getTipo(){
		return tipo;
	}

	public int getVelocidad(){
		return velocidad;
	}

	public String getDecimales(){
		return decimales;
	}

	public String getMiles(){
		return miles;
	}

	public boolean isActivada(){
		return activada;
	}

	public String getVtId(){
		return vtId;
	}

	/**
	 * The new id is saved in vtid/vtid and flushed at once; vmap is not changed here.
	 */
	public void setVtId(String vtId) throws VPosException{
		this.vtId = vtId;
		vposConf.setString("vtid", "vtid", this.vtId);
		vposConf.flush();
	}

	public int getLimite() {
		return limite;
	}

	public String getMensaje1() {
		return mensaje1;
	}

	public String getMensaje2() {
		return mensaje2;
	}

	public int getPinpadidx() {
		return pinpadidx;
	}

	public String getProcMessage() {
		return procMessage;
	}

	public String getWorkingKey() {
		return workingKey;
	}

	public int getLogon() {
		return logon;
	}

	public int getSeqnum(){
		return seqnum;
	}

	/**
	 * The terminal's file is found by the upper-cased id, but the key inside section multiempresa
	 * is caja exactly as given; a missing key reads as 0.
	 */
	public int getSeqnum(String caja) throws VPosException{
		if (vmap.getConfMap().containsKey(caja.toUpperCase())) {
			seqnumcaja = ((IniFile)vmap.getConfMap().get(caja.toUpperCase())).getInt("multiempresa", caja, 0);
			return seqnumcaja;
		}else {
			throw new VPosException("AA");
		}
	}

	/**
	 * Saved to SeqNum/seqnum in vposconf.ini, not to a per-terminal file.
	 */
	public void setSeqnum(int secuencia) throws VPosException {
		seqnum = secuencia;
		vposConf.setInt("SeqNum", "seqnum", seqnum);
		vposConf.flush();
	}

	/**
	 * The field changes before the id is checked, so it holds the new value even when "AA" is
	 * thrown.
	 */
	public void setSeqnum(int secuencia, String caja) throws VPosException {
		seqnumcaja = secuencia;
		if (vmap.getConfMap().containsKey(caja.toUpperCase())) {
			((IniFile)vmap.getConfMap().get(caja.toUpperCase())).setInt("multiempresa", caja, seqnumcaja);
			((IniFile)vmap.getConfMap().get(caja.toUpperCase())).flush();
		}else {
			throw new VPosException("AA");
		}
	}

	/**
	 * The String and int overloads write the same key in the terminal's own section; only the int
	 * one also updates the cached seqnumber.
	 */
	public void setSeqNumber(String seq, String vtid) throws VPosException {
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setString(vtid, "seqnumber", seq);
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).flush();
		}else {
			throw new VPosException("AA");
		}
	}

	public int getSeqNumber(){
		return seqnumber;
	}

	public void setSeqNumber(int secuencia, String vtid) throws VPosException{
		seqnumber = secuencia;
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setInt(vtid, "seqnumber", seqnumber);
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).flush();
		}else {
			throw new VPosException("AA");
		}
	}

	/**
	 * Reads codigo from the section named after the terminal id, 0 when missing; seeded empty keys
	 * also depend on IniFile's default handling.
	 */
	public int getCodigo(String vtid) throws VPosException {
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			codigo = ((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).getInt(vtid, "codigo", 0);
			return codigo;
		}else {
			throw new VPosException("AA");
		}
	}

	public void setCodigo(int transcode, String vtid) throws VPosException {
		codigo = transcode;
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setInt(vtid, "codigo", codigo);
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).flush();
		}else {
			throw new VPosException("AA");
		}
	}

	/**
	 * Returns "" when the key is missing; the overload pair below stores either the given text or
	 * the decimal form of an int.
	 */
	public String getSeqnumberoriginal(String vtid) throws VPosException {
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			seqnumberoriginal = ((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).getString(vtid, "seqnumberoriginal", "");
			return seqnumberoriginal;
		}else {
			throw new VPosException("AA");
		}
	}

	public void setSeqnumberoriginal(String original, String vtid) throws VPosException {
		seqnumberoriginal = original;
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setString(vtid, "seqnumberoriginal", seqnumberoriginal);
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).flush();
		}else {
			throw new VPosException("AA");
		}
	}

	public void setSeqnumberoriginal(int seqOrig, String vtid) throws VPosException {
		seqnumberoriginal = String.valueOf(seqOrig);
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setInt(vtid, "seqnumberoriginal", seqOrig);
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).flush();
		}else {
			throw new VPosException("AA");
		}
	}

	/**
	 * The object is serialized and stored as one line of Base64 through Util.encode64OneLine; null
	 * clears the key to "".
	 */
	public void setPendingAdvice(Serializable advice, String vtid) throws VPosException {
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			if (advice != null) {
				((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setString(vtid, "pendingAdvice", Util.encode64OneLine(advice));
			}else {
				((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).setString(vtid, "pendingAdvice", "");
			}
			((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).flush();
		}else{
			throw new VPosException("AA");
		}
	}

	/**
	 * An empty or missing key gives null. A stored value is decoded and cast to Hashtable, so only
	 * a Hashtable stored with setPendingAdvice reads back without ClassCastException.
	 */
	public Hashtable getPendingAdvice(String vtid) throws VPosException {
		Hashtable advice = null;
		if (vmap.getConfMap().containsKey(vtid.toUpperCase())) {
			String result = ((IniFile)vmap.getConfMap().get(vtid.toUpperCase())).getString(vtid, "pendingAdvice", "");
			if (result != null && result.length() > 0) {
				advice = (Hashtable)Util.decode64(result);
			}
		}else {
			throw new VPosException("AA");
		}
		return advice;
	}

	public String getAuthName(){
		return authName;
	}

	/**
	 * Persisted in 2vposconf.ini, unlike most setters here, which write vposconf.ini.
	 */
	public void setAuthName(String string) throws VPosException {
		authName = string;
		vpos2Conf.setString("pinblock", "authname", authName);
		vpos2Conf.flush();
	}

	public void setPinpadidx(int indice) throws VPosException {
		pinpadidx = indice;
		vpos2Conf.setInt("pinblock", "pinpadidx", pinpadidx);
		vpos2Conf.flush();
	}

	public void setWorkingKey(String string) throws VPosException {
		workingKey = string;
		vpos2Conf.setString("pinblock", "WorkingKey", workingKey);
		vpos2Conf.flush();
	}

	public int getCopias() {
		return copias;
	}

	public String getEncabezado1() {
		return encabezado1;
	}

	public String getEncabezado10() {
		return encabezado10;
	}

	public String getEncabezado11() {
		return encabezado11;
	}

	public String getEncabezado2() {
		return encabezado2;
	}

	public String getEncabezado3() {
		return encabezado3;
	}

	public String getEncabezado4() {
		return encabezado4;
	}

	public String getEncabezado5() {
		return encabezado5;
	}

	public String getEncabezado6() {
		return encabezado6;
	}

	public String getEncabezado7() {
		return encabezado7;
	}

	public String getEncabezado8() {
		return encabezado8;
	}

	public String getEncabezado9() {
		return encabezado9;
	}

	public String getLocalidad() {
		return localidad;
	}

	public String getPie1() {
		return pie1;
	}

	public String getPie2() {
		return pie2;
	}

	public String getPie3() {
		return pie3;
	}

	public String getPie4() {
		return pie4;
	}

	public String getPie5() {
		return pie5;
	}

	public String getPie6() {
		return pie6;
	}

	public String getRif() {
		return rif;
	}

	/**
	 * Overwrites the rif field, so a later getRif() returns the last terminal's value instead of
	 * voucher/rif.
	 */
	public String getRif(String caja) throws VPosException{
		if (vmap.getConfMap().containsKey(caja.toUpperCase())) {
			rif = ((IniFile)vmap.getConfMap().get(caja.toUpperCase())).getString("multiempresa", "rif", "");
			return rif;
		}else{
			throw new VPosException("AA");
		}
	}

	public int getMonto() {
		return monto;
	}

	/**
	 * Writes totalcierre/monto; the per-terminal overload below uses the terminal id as the key in
	 * that same section and leaves the monto field alone.
	 */
	public void setMonto(int valor) throws VPosException {
		monto= valor;
		vposConf.setInt("totalcierre","monto",valor);
		vposConf.flush();
	}
	
	public void setMonto(int valor, String vtId) throws VPosException{
		vposConf.setInt("totalcierre", vtId, valor);
		vposConf.flush();
	}
	
	/**
	 * A missing key reads as 0.
	 */
	public int getMonto(String vtID){
		montoVtId = vposConf.getInt("totalcierre", vtID, 0);
		return montoVtId;
	}

	/**
	 * Re-reads 2vposconf.ini on each call, and the field keeps only the last answer; the other
	 * lookups that take a key below behave the same way.
	 */
	public String getPayment(String acquirer){
		payment = vpos2Conf.getString("payments", acquirer, "");
		return payment;
	}

	public int getNumPayments(String acquirer){
		// Defaults to 1 payment when the acquirer has no entry.
		numPayments = vpos2Conf.getInt("paymentsxbanco", acquirer, 1);
		return numPayments;
	}

	public int getPosLiteralCopia(String payment){
		posLiteralCopia = vpos2Conf.getInt("copiaCliente", payment, 0);
		return posLiteralCopia;
	}

	public int getArchivo(){
		return archivo;
	}

	public int getDetalle() {
		return detalle;
	}

	public int getEnc1() {
		return enc1;
	}

	public int getEnc2() {
		return enc2;
	}

	public DecimalFormat getFormatoMonto()
	{
		return formatoMonto;
	}

	public int getPrinterfiscal() {
		return printerfiscal;
	}

	public String getAcqcode(String banco){
		acqcode = vpos2Conf.getString("acqcode", banco, "");
		return acqcode;
	}

	public String getTextError(String codigo){
		textError = vposError.getString("texto", codigo, "");
		return textError;
	}

	public Vector getBines(){
		return bines;
	}

	/**
	 * The key is read from the section named after the terminal; "" when missing.
	 */
	public String getMkey(String caja){
		mkey = winpos.getString(caja, "mkey", "");
		return mkey;
	}

	public String getWkey(String caja){
		wkey = winpos.getString(caja, "wkey", "");
		return wkey;
	}

	public void setMkey(String mkey, String vtId) throws VPosException{
		this.mkey = mkey;
		winpos.setString(vtId, "mkey", mkey);
		winpos.flush();
	}

	public void setWkey(String wkey, String vtId) throws VPosException{
		this.wkey = wkey;
		winpos.setString(vtId, "wkey", wkey);
		winpos.flush();
	}
	
	public String getVoucher(){
		return voucher;
	}

	public String getId(){
		return id;
	}

	public void setId(String id) throws VPosException{
		this.id = id;
		vposConf.setString("vtid", "id", this.id);
		vposConf.flush();
	}

	public String getCodRetorno(String codigo){
		codRetorno = vpos2Conf.getString("codretorno", codigo, "");
		return codRetorno;
	}

	public String getCodRetorno(String payment, String codigo){
		codRetorno = vpos2Conf.getString(payment, codigo, "");
		return codRetorno;
	}

	public boolean isEspacio(){
		return espacio;
	}

	public boolean isTotalCero(){
		return totalCero;
	}

	/**
	 * Clears both keys, flushing each, and then deletes winpos.ini; the static winpos handle is
	 * kept.
	 */
	public void iniConfLogon(String caja) throws VPosException {
		setMkey("", caja);
		setWkey("", caja);
		new File(this.rutaConf + "winpos.ini").delete();
	}

	/**
	 * The value is inverted: 0 means true, and the default of 1, or any other value, means false.
	 */
	public boolean isPrintBanco(String nombrePayment){
		printBanco = vpos2Conf.getInt("headerCierrePayment", nombrePayment, 1) == 0;
		return printBanco;
	}

	public boolean isConsolidado(){
		return consolidado;
	}

	public boolean isResumenBanco() {
		return resumenBanco;
	}

	public boolean isTotalMarca() {
		return totalMarca;
	}

	public int getLog(){
		return log;
	}

	public int getNivel(){
		return nivel;
	}

	public Vector getPayments() {
		return payments;
	}

	public boolean isImprimeLealtadCredito() {
		return imprimeLealtadCredito;
	}

	public boolean isImprimeLealtadDebito() {
		return imprimeLealtadDebito;
	}

	public boolean isReporteDetalladoMesero() {
		return reporteDetalladoMesero;
	}

	public boolean isResumen() {
		return resumen;
	}

	public boolean isLiteralEncabezado() {
		return literalEncabezado;
	}

	public boolean isDetallePorLote() {
		return detallePorLote;
	}

	public boolean isCierrePorLote() {
		return cierrePorLote;
	}

	public String getFijo() {
		return fijo;
	}

	public String getRotativo() {
		return rotativo;
	}

	public String getTrimestral() {
		return trimestral;
	}

	public String getMesesGracia() {
		return mesesGracia;
	}

	/**
	 * Stored only in memory, as are setDatosSensibles, setEliminarArchivoFirma, setUsarLector,
	 * setImprime, setVersionpresto, setMaxLineasImpresion and setReintentos; a new instance reads
	 * the file value again.
	 */
	public void setMesesGracia(String mesesGracia) {
		this.mesesGracia = mesesGracia;
	}

	public boolean isUltDigito() {
		return ultDigito;
	}

	public boolean isReversoManual() {
		return reversoManual;
	}

	public String getVoucherRechazo(String acquirer){
		voucherRechazo = vpos2Conf.getString("voucherPayment", acquirer, "ve.com.megasoft.bean.transaccion.voucher.VoucherRechazoDefault");
		return voucherRechazo;
	}

	public boolean isDatosAdicionales() {
		return datosAdicionales;
	}

	public String getMensajeConfirmar() {
		return mensajeConfirmar;
	}

	public String getMensajeEspera() {
		return mensajeEspera;
	}

	public String getMensajeNuevaClave() {
		return mensajeNuevaClave;
	}

	public String getTermCod() {
		return termCod;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public IniFile getVposConf() {
		return vposConf;
	}

	public String getArchivoImagen() {
		return archivoImagen;
	}

	/**
	 * Each firma setter updates the field, writes its key in firmaS03 or firmaS04 of vposconf.ini
	 * and flushes.
	 */
	public void setArchivoImagen(String archivoImagen) throws VPosException{
		this.archivoImagen = archivoImagen;
		vposConf.setString("firmaS03", "archivo", archivoImagen);
		vposConf.flush();
	}

	public int getFinEjeX() {
		return finEjeX;
	}

	public void setFinEjeX(int finEjeX) throws VPosException{
		this.finEjeX = finEjeX;
		vposConf.setInt("firmaS04","finEjeX", finEjeX);
		vposConf.flush();
	}

	public int getFinEjeY() {
		return finEjeY;
	}

	public void setFinEjeY(int finEjeY)  throws VPosException{
		this.finEjeY = finEjeY;
		vposConf.setInt("firmaS04","finEjeY",finEjeY);
		vposConf.flush();
	}

	public int getFormatoImagen() {
		return formatoImagen;
	}

	public void setFormatoImagen(int formatoImagen) throws VPosException{
		this.formatoImagen = formatoImagen;
		vposConf.setInt("firmaS03", "formato", formatoImagen);
		vposConf.flush();
	}

	public int getInicioEjeX() {
		return inicioEjeX;
	}

	public void setInicioEjeX(int inicioEjeX) throws VPosException{
		this.inicioEjeX = inicioEjeX;
		vposConf.setInt("firmaS04","inicioEjeX", inicioEjeX);
		vposConf.flush();
	}

	public int getInicioEjeY() {
		return inicioEjeY;
	}

	public void setInicioEjeY(int inicioEjeY) throws VPosException{
		this.inicioEjeY = inicioEjeY;
		vposConf.setInt("firmaS04","inicioEjeY",inicioEjeY);
		vposConf.flush();
	}

	public int getLimpiarPantalla() {
		return limpiarPantalla;
	}

	public void setLimpiarPantalla(int limpiarPantalla) throws VPosException{
		this.limpiarPantalla = limpiarPantalla;
		vposConf.setInt("firmaS04","limpiarPantalla",limpiarPantalla);
		vposConf.flush();
	}

	public int getMemoriaFlash() {
		return memoriaFlash;
	}

	public void setMemoriaFlash(int memoriaFlash) throws VPosException{
		this.memoriaFlash = memoriaFlash;
		vposConf.setInt("firmaS03", "memoriaFlash", memoriaFlash);
		vposConf.flush();
	}

	public int getModoAlmacenamiento() {
		return modoAlmacenamiento;
	}

	public void setModoAlmacenamiento(int modoAlmacenamiento) throws VPosException{
		this.modoAlmacenamiento = modoAlmacenamiento;
		vposConf.setInt("firmaS03", "modoAlmacenamiento", modoAlmacenamiento);
		vposConf.flush();
	}

	public int getModoDespliegue() {
		return modoDespliegue;
	}

	public void setModoDespliegue(int modoDespliegue) throws VPosException{
		this.modoDespliegue = modoDespliegue;
		vposConf.setInt("firmaS03", "modoDespliegue", modoDespliegue);
		vposConf.flush();
	}

	public int getTiempoFin() {
		return tiempoFin;
	}

	public void setTiempoFin(int tiempoFin) throws VPosException{
		this.tiempoFin = tiempoFin;
		vposConf.setInt("firmaS03", "tiempoFin", tiempoFin);
		vposConf.flush();
	}

	public int getTiempoInicio() {
		return tiempoInicio;
	}

	public void setTiempoInicio(int tiempoInicio) throws VPosException{
		this.tiempoInicio = tiempoInicio;
		vposConf.setInt("firmaS03", "tiempoInicio", tiempoInicio);
		vposConf.flush();
	}

	public int getResolucion() {
		return resolucion;
	}

	public void setResolucion(int resolucion) throws VPosException{
		this.resolucion = resolucion;
		vposConf.setInt("firmaS03", "resolucion", resolucion);
		vposConf.flush();
	}

	public boolean isFirma() {
		return firma;
	}

	public boolean isDatosSensibles()
	{
		return datosSensibles;
	}

	public void setDatosSensibles(boolean datosSensibles)
	{
		this.datosSensibles = datosSensibles;
	}

	public boolean isEliminarArchivoFirma()
	{
		return eliminarArchivoFirma;
	}

	public void setEliminarArchivoFirma(boolean eliminarArchivoFirma)
	{
		this.eliminarArchivoFirma = eliminarArchivoFirma;
	}

	public boolean isUsarLector()
	{
		return lectorCheque;
	}

	public void setUsarLector(boolean usarLector)
	{
		this.lectorCheque = usarLector;
	}

	public boolean isImprime()
	{
		return imprime;
	}

	public void setImprime(boolean imprime)
	{
		this.imprime = imprime;
	}

	/**
	 * The boolean is stored as 1 or 0, matching the constructor's test for exactly 1.
	 */
	public void setFirma(boolean firma) throws VPosException{
		this.firma = firma;
		vposConf.setInt("pinpad","firma", firma ? 1 : 0);
		vposConf.flush();
	}

	public int getVersionpresto() {
		return versionpresto;
	}

	public void setVersionpresto(int versionpresto) {
		this.versionpresto = versionpresto;
	}

	public String getOtrosMedios(String medio) {
		otrosMedios = vpos2Conf.getString("PagosOtrosMedios", medio, "");
		return otrosMedios;
	}

	public Vector getTiposOtrosMedios() {
		return tiposOtrosMedios;
	}

	public int getMaxLineasImpresion()
	{
		return maxLineasImpresion;
	}

	public void setMaxLineasImpresion(int maxLineas)
	{
		maxLineasImpresion = maxLineas;
	}

	public int getMaxLineasVoucher()
	{
		return maxLineasVoucher;
	}

	public void setMaxLineasVoucher(int maxLineas) throws VPosException {
		maxLineasVoucher = maxLineas;
		vposConf.setInt("pinpad", "maxLineasVoucher", maxLineasVoucher);
		vposConf.flush();
	}

	public boolean isSolicitarTeclaCopia()
	{
		return solicitarTeclaCopia;
	}

	/**
	 * Any value other than 1 turns the prompt off, but the raw value is what gets stored in the
	 * file.
	 */
	public void setSolicitarTeclaVoucher(int valor) throws VPosException {
		solicitarTeclaCopia= valor == 1;
		vposConf.setInt("pinpad", "solicitarTeclaCopia", valor);
		vposConf.flush();
	}

	public String getCodigoLealtad() {
		return codigoLealtad;
	}

	public void setCodigoLealtad(String codigoLealtad) throws VPosException
	{
		this.codigoLealtad = codigoLealtad;
		vpos2Conf.setString("lealtadMerchant", "codigo", codigoLealtad);
		vpos2Conf.flush();
	}

	public String getDescripcionLealtad() {
		return descripcionLealtad;
	}

	public void setDescripcionLealtad(String descripcionLealtad) throws VPosException
	{
		this.descripcionLealtad = descripcionLealtad;
		vpos2Conf.setString("lealtadMerchant", "descripcion", descripcionLealtad);
		vpos2Conf.flush();
	}

	/**
	 * Walks the code and description lists in step, so codigoLealtad "A1,B2" with
	 * descripcionLealtad "Oro,Plata" gives "Plata" for "B2" and "" for an unknown code. The
	 * description list needs at least as many entries as the code list, or nextToken throws
	 * NoSuchElementException; when a code repeats, the last match wins.
	 */
	public String getDescripcionLealtad(String codigo)
	{
		String retorno="";

		StringTokenizer cod = new StringTokenizer(codigoLealtad, ",");
		StringTokenizer descripcion = new StringTokenizer(descripcionLealtad, ",");

		while (cod.hasMoreTokens())
		{
			String tmpCod = cod.nextToken();
			String tmpDesc = descripcion.nextToken();

			if (tmpCod.equals(codigo))
			{
				retorno=tmpDesc;
			}
		}
		return retorno;
	}

	public String getTextoTeclaCopia()
	{
		return textoTeclaCopia;
	}

	/**
	 * Applies the constructor's rules before saving: null or empty becomes a single space, and
	 * longer text is cut to 16 characters.
	 */
	public void setTextoTeclaCopia(String texto) throws VPosException
	{
		String textoTmp = texto;
		if (textoTmp == null) {
			textoTmp = " ";
		}

		if ("".equals(textoTmp)) {
			textoTmp = " ";
		}

		if (textoTmp.length() > 16) {
			textoTmp = textoTmp.substring(0, 16);
		}

		textoTeclaCopia = textoTmp;
		vposConf.setString("pinpad", "textoTeclaCopia", textoTeclaCopia);
		vposConf.flush();
	}

	public int getTimeoutTextoCopia()
	{
		return timeoutTextoCopia;
	}
	
	public int getRetardoLectura() {
		return retardoLectura;
	}
	
	public int getRetardoEspera() {
		return retardoEspera;
	}

	public void setTimeoutTextoCopia(int valor) throws VPosException
	{
		timeoutTextoCopia = valor;
		vposConf.setInt("pinpad", "timeoutTextoCopia", timeoutTextoCopia);
		vposConf.flush();
	}

	public boolean isPagosOtrosMedios() {
		return pagosOtrosMedios;
	}

	public void setPagosOtrosMedios(boolean pagosOtrosMedios) throws VPosException{
		this.pagosOtrosMedios = pagosOtrosMedios;
		vposConf.setInt("cierre", "pagosOtrosMedios", pagosOtrosMedios ? 1 : 0);
		vposConf.flush();
	}

	public String getAlerta() {
		return alerta;
	}

	public void setAlerta(String alerta) throws VPosException{
		this.alerta = alerta;
		vposConf.setString("cierre", "alerta", alerta);
		vposConf.flush();
	}

	public void setPersistentSettlement(boolean persistentSettlement) throws VPosException{
		this.persistentSettlement = persistentSettlement;
		vposConf.setInt("cierre", "persistentSettlement", persistentSettlement ? 1 : 0);
		vposConf.flush();
	}

	public boolean isPersistentSettlement() {
		return persistentSettlement;
	}

	public boolean isCedula() {
		return cedula;
	}

	public void setCedula(boolean cedula) throws VPosException{
		this.cedula = cedula;
		vposConf.setInt("otrosMediosGeneral", "cedula", cedula ? 1 : 0);
		vposConf.flush();
	}

	public boolean isReferencia() {
		return referencia;
	}

	public void setReferencia(boolean referencia) throws VPosException{
		this.referencia = referencia;
		vposConf.setInt("otrosMediosGeneral", "referencia", referencia ? 1 : 0);
		vposConf.flush();
	}

	public boolean isReferenciaDetalle() {
		return referenciaDetalle;
	}

	public void setReferenciaDetalle(boolean referencia) throws VPosException
	{
		this.referenciaDetalle = referencia;
		vposConf.setInt("otrosMediosDetalle", "referencia", referencia ? 1 : 0);
		vposConf.flush();
	}

	public int getBitsDatosLectorCheque() {
		return bitsDatosLectorCheque;
	}

	public char getParidadLectorCheque() {
		return paridadLectorCheque;
	}

	public String getPuertoLectorCheque() {
		return puertoLectorCheque;
	}

	public int getTipoLectorCheque() {
		return tipoLectorCheque;
	}

	public int getVelocidadLectorCheque() {
		return velocidadLectorCheque;
	}

	/**
	 * Static and based on the static EMV flag, so it reflects the latest constructor or setEMV
	 * call.
	 */
	public static String getVersionApp() {
		return EMV ? versionAppISOEMV : versionAppISO;
	}
	
	/**
	 * Replaces only the string for the mode that is currently active.
	 */
	public void setVersionApp(String version) {
		if (EMV) {
			versionAppISOEMV = version;
		}else {
			versionAppISO = version;
		}
	}	

	public String getRutaConf() {
		return rutaConf;
	}

	public String getCodigoAdquiriente(String authName) {
		codigoAdquiriente = vpos2Conf.getString("adquiriente", authName, "000");
		return codigoAdquiriente;
	}

	public boolean isRemesaPayment(String payment){
		// On only when the payment's cierreRemesa value is exactly 1.
		boolean remesa = vpos2Conf.getInt("cierreRemesa", payment, 0) == 1;
		return remesa;
	}

	/**
	 * Treats each entry of the cierreRemesa section as text and counts it when "=1" appears after
	 * its first character, so "VISA=1" (and also "VISA=10") counts. The loop stops at the first
	 * such entry.
	 */
	public boolean isRemesaActiva(){
		boolean remesa = false;
		Vector cierreRemesa = vpos2Conf.getSection("cierreRemesa");
		for (Iterator iterator = cierreRemesa.iterator(); iterator.hasNext() && !remesa;) {
			String parametro = (String) iterator.next();
			if (parametro.indexOf("=1")>0) {
				remesa = true;
			}
		}
		return remesa;
	}

	public boolean isDescuentoPayment(String payment) {
		boolean descuento = vpos2Conf.getInt("cierreDescuento", payment, 0) == 1;
		return descuento;
	}

	public DatosTeclado getDatosTeclado() {
		return tecladoVirtual;
	}

	public void setDatosTeclado(DatosTeclado tecladoVirtual) {
		this.tecladoVirtual = tecladoVirtual;
	}

	public int getTimeoutDatos() {
		return timeoutDatos;
	}

	public void setTimeoutDatos(int timeoutDatos) {
		this.timeoutDatos = timeoutDatos;
	}

	public boolean isTimerTrackingModeOn() {
		return timerTracker;
	}

	/**
	 * Values below 1 are raised to 1, so 0 or -3 still give one attempt.
	 */
	public int getReintentos() {
		return reintentos<1?1:reintentos;
	}

	public void setReintentos(int reintentos) {
		this.reintentos = reintentos;
	}

	public String getTienda() {
		return tienda;
	}

	public void setTienda(String tienda) throws VPosException {
		this.tienda = tienda;
		vposConf.setString("voucher", "tienda", this.tienda);
		vposConf.flush();
	}

	/**
	 * Checks whether value appears exactly in the comma list configured for name, "00" by default;
	 * "0" does not match "00".
	 */
	public boolean isPositive(String name, String value) {

		String[] temp = vpos2Conf.getString("positive", name, "00").split(",");
		for (int i = 0; i < temp.length; i++)
			if (value.equals(temp[i]))
				return true;

		return false;
	}

	public boolean isFallBack(String name, String value) {

		// Default list 01,02,03; comparisons are exact string matches, so "1" is not found.
		String[] temp = vpos2Conf.getString("fallback", name, "01,02,03").split(",");
		for (int i = 0; i < temp.length; i++)
			if (value.equals(temp[i]))
				return true;

		return false;
	}

	public boolean isFail(String name, String value) {

		// Default list 05,06,70,73,76, matched the same exact way.
		String[] temp = vpos2Conf.getString("fail", name, "05,06,70,73,76").split(",");
		for (int i = 0; i < temp.length; i++)
			if (value.equals(temp[i]))
				return true;

		return false;
	}

	public String getMessageError(String name, String value){

		// The section is name and the key is value, and a missing entry gives "MENSAJE NO
		// ENCONTRADO".
		return vposError.getString(name, value, "MENSAJE NO ENCONTRADO");
	}

	public boolean isEMV() {
		return EMV;
	}

	/**
	 * The static flag changes for every instance and so changes what getVersionApp returns; the
	 * key is set as the string "1" or "0".
	 */
	public void setEMV(boolean eMV) throws VPosException {
		EMV = eMV;
		vposConf.setString("EMV", "active", EMV?"1":"0");
	}

	public static boolean isMessageBox() {
		return MESSAGE_BOX;
	}

	public static IniFile getConfPinpadIngenico() {
		return confPinpadIngenico;
	}

	public String getTPDU() {
		return tpdu;
	}

	public void setTpdu(String tpdu){
		 this.tpdu = tpdu;
	}

	public String getOrigen() {
		return origen;
	}

	public void setOrigen(String origen) {
		this.origen = origen;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public static IniFile getConfPinpadVerifone() {
		return confPinpadVerifone;
	}
	
	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) throws VPosException{
		this.keyStoreFile = keyStoreFile;
		vposConf.setString("KEYSTORE", "file", this.keyStoreFile);
		vposConf.flush();
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) throws VPosException {
		this.keyStorePassword = keyStorePassword;
		vposConf.setString("KEYSTORE", "password", this.keyStorePassword);
		vposConf.flush();
	}

	public boolean isSSL() {
		return SSL;
	}

	/**
	 * Stored in KEYSTORE/active as "1" or "0", matching the constructor's test for exactly 1.
	 */
	public void setSSL(boolean sSL) throws VPosException {
		SSL = sSL;
		vposConf.setString("KEYSTORE", "active", SSL?"1":"0");
		vposConf.flush();
	}
	
	public String getPinpadName() {
		return pinpadName;
	}
	
	/**
	 * Saved in pinpad/pinpadName, which replaces the constructor's default on later loads.
	 */
	public void setPinpadName(String pinpadName) throws VPosException {
		this.pinpadName = pinpadName;
		vposConf.setString("pinpad", "pinpadName", pinpadName);
		vposConf.flush();
	}
}
