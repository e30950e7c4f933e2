package ve.com.megasoft.vpos.exclusivo;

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
import ve.com.megasoft.bean.transaccion.ConsultaCreditoCashBack;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoJuntos;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoPuntosVerdes;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoCashBack;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoJuntos;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoPuntosVerdes;
import ve.com.megasoft.bean.transaccion.Credito;
import ve.com.megasoft.bean.transaccion.CreditoBODescuentos;
import ve.com.megasoft.bean.transaccion.CreditoCompraMasVuelto;
import ve.com.megasoft.bean.transaccion.CreditoJuntos;
import ve.com.megasoft.bean.transaccion.DProvimillas;
import ve.com.megasoft.bean.transaccion.DPuntosVerdes;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.bean.transaccion.DebitoBODescuentos;
import ve.com.megasoft.bean.transaccion.DebitoCompraMasVuelto;
import ve.com.megasoft.bean.transaccion.DebitoJuntos;
import ve.com.megasoft.bean.transaccion.Preautorizacion;
import ve.com.megasoft.bean.transaccion.Settlement;
import ve.com.megasoft.bean.transaccion.Sodexho;
import ve.com.megasoft.bean.transaccion.TestInstitucion;
import ve.com.megasoft.bean.transaccion.Transaccion;
import ve.com.megasoft.bean.transaccion.VisaElectron;
import ve.com.megasoft.bean.transaccion.exclusiva.ActivacionCards;
import ve.com.megasoft.bean.transaccion.exclusiva.CambioPinCards;
import ve.com.megasoft.bean.transaccion.exclusiva.CompraCards;
import ve.com.megasoft.bean.transaccion.exclusiva.ConsultaCards;
import ve.com.megasoft.bean.transaccion.exclusiva.RecargaCards;
import ve.com.megasoft.comm.serial.Intellect;
import ve.com.megasoft.comm.serial.JadeAdvantage;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.comm.serial.Verifone;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.log.Logging;
import ve.com.megasoft.util.Util;

/**
 * Runs one payment operation at a time for the caller: card read, choice of the transaction type,
 * processing and result fields. Results stay readable through the getters until the next operation
 * clears them.
 */
public class VPos {
	/** OBJETO TIPO Loggin */
	public static Logging logVPos = null;
	/** OBJETO TIPO Sistema. UTILIZADO PARA LA LECTURA DEL ARCHIVO DE CONFIGURACION DEL SISTEMA */
	private Sistema sistConfiguracion;
	/** OBJETO TIPO Banda. CONTIENE LOS DATOS LEIDOS DE LA BANDA O INGRESADOS MANUALMENTE */
	private Banda banda;
	/** OBJETO TIPO Pinpad. UTILIZADO PARA EL MANEJO DE LA INSTANCIA CON EL PINPAD */
	private Pinpad tarjeta;
	/** OBJETO TIPO Transaccion. UTILIZADO PARA DEFINIR E INSTANCIAR SUCLASES DE ACUERDO A LA TRANSACCION */
	private Transaccion trans;
	/** OBJETO TIPO Cajero. UTILIZADO PARA CONTENER LOS DATOS DEL CAJERO */
	private Cajero cajero;
	/** VARIABLE DE CONTROL. REPRESENTA SI LA TRANSACCION ES DE CIERRE */
	private boolean isCierre;
	/** CONTIENE INFORMACION DEL DUEÑO DE LA TARJETA A PASAR SEGUN LA BANDA */
	private String nombreCliente;
	/** NUMERO DE TARJETA, O NUMERO DE CUENTA EN CASO DE CHEQUE */
	private String numeroTarjeta;
	/** CONTIENE LA FECHA DE VENCIMIENTO DE LA TARJETA */
	private String fechaVencimiento;
	/** CONTIENE LA INFORMACION DEL MENSAJE DE ERROR EN CASO DE LECTURA DE BANDA */
	private String mensajeError;
	/** CARACTER QUE REGISTRA EL TIPO DE TARJETA INGRESADA */
	private char tipoTarjeta;
	/** NOMBRE DEL ARCHIVO DE CIERRE */
	private String archivoCierre;
	/** CONTIENE EL CODIGO DE RESPUESTA DE BANESCO */
	private String codRespuesta;
	/** CONTIENE EL NOMBRE DEL AUTORIZADOR RETORNADO POR BANESCO */
	private String nombreAutorizador;
	/** CONTIENE EL NUMERO DE AUTORIZACION RETORNADO POR BANESCO */
	private String numeroAutorizacion;
	/** CONTIENE EL NOMBRE DEL VOUCHER GENERADO PARA LA TRANSACCION */
	private String nombreVoucher;
	/** CONTIENE EL NRO DE TRANSACCION (SEQ NUM) */
	private int numSeq;
	/** MENSAJE DE RESPUESTA DE BANESCO. RECONOCIBLE A PARTIR DEL CODIGO DE RESPUESTA */
	private String mensajeRespuesta;
	/** INDICA SI SE DEBE GUARDAR EL RECIBO DEL COMERCIO AL FINALIZAR LA TRANSACCION */
	private boolean recuperarRecibo = false;
	/** CONTIENE LA VERSION DE VPOS */
	private static final String version = "1.1.1";
	/** ARCHIVO DE TEST DE CAJA */
	private String archivoTest;
	/** NUMERO DE LOTE */
	private String numeroLote;
	/** NUMERO DE TERMINAL */
	private String numeroTerminal;
	/** NUMERO DE REFERENCIA */
	private String numeroReferencia;
	/** CODIGO DE AFILIACION */
	private String codigoAfiliacion;
	/** MARCA DE LA TARJETA */
	private String marcaTarjeta;
	/** FECHA DE LA TRANSACCION RETORNADA POR BANESCO */
	private String fechaTransaccion;
	/** HORA DE LA TRANSACCION RETORNADA POR BANESCO */
	private String horaTransaccion;
	/** CUATRO ULIMOS DIGITOS DEL NUMERO DE TARJETA QUE PERMITE CHEQUEAR QUE LA INFORMACION DE LA BANDA ES CONSISTENTE */
	private String digitosChequeo;
	/** LISTA DE PARAMETROS ADICIONALES DE LA TRANSACCION */
	private String[] parametrosAdicionales;
	/** CONTIENE EL RECIBO COMPLETO DEL COMERCIO */
	private String recibo;
	/** DATOS DE PROVIMILLAS. NO SE SERIALIZAN */
	private transient int porcentajeProvimillas;
	private transient boolean pagarMismaTarjeta;

	/**
	 * CONSTRUCTOR QUE SE ENCARGA DE INICIALIZAR LOG Y CARGAR LOS DATOS DEL ARCHIVO DE CONGIFURACION
	 * @param rutaConf --> RUTA DEL ARCHIVO DE CONFIGURACION 
	 * @throws VPosException --> ERROR EN ARCHIVO DE CONFIGURACION
	 */
	public VPos(String rutaConf) throws VPosException { 
		porcentajeProvimillas = -1; 
		pagarMismaTarjeta = false;
		this.tarjeta = null;
		this.trans = null;
		this.isCierre = false;
		this.cajero = new Cajero();
		this.digitosChequeo = "";
		this.recuperarRecibo = false;
		this.nombreCliente = "";
		this.numeroTarjeta = "";
		this.tipoTarjeta = ' ';
		this.fechaVencimiento = "";
		this.mensajeError = "";
		this.archivoCierre =  "";
		this.codRespuesta = "";
		this.numeroAutorizacion = "";
		this.nombreAutorizador = ""; 
		this.nombreVoucher = "";
		this.archivoTest = "";
		this.sistConfiguracion = new Sistema(rutaConf);
		// logVPos is static, so every VPos instance logs through the logger of the most recently
		// constructed one. The configuration must be loaded first because the logger takes its
		// level, name and path from it.
		this.logVPos = new Logging(this.sistConfiguracion.getNivel(),this.sistConfiguracion.getLog(),0,this.sistConfiguracion.getPath());
		/**INICIA LOG*/
		this.logVPos.logMessage("VPOS Configurado",this.getClass().toString(),"VPos",1);
	}
	
	/**
	 * DEFINE EL MODO DE LA TRANSACCION:
	 * 	- DATOS EXTERNOS SI NO HAY DATOS MANUALES Y SI POSEE INSTANCIA BANDA
	 * 	- DEFINE SI ES UN CIERRE
	 * COLOCA EN CADA ATRIBUTO DE LA RESPUESTA SI FUE SEGUN CORRESPONDA, LUEGO LIBERA LA INSTANCIA
	 * SI recuperarRecibo ESTA ACTIVO, GUARDA EL RECIBO DEL COMERCIO.
	 * 
	 * @param cedula --> CEDULA DEL PAGADOR
	 * @param monto --> MONTO 
	 * @param tipoCuenta --> TIPO DE CUENTA SEGUN TIPO DE TRANSACCION
	 * @param codSeguridad --> CVV2
	 * @param ctasEspeciales --> CODIGO DE OPERACION SEGUN TIPO DE TRANSACCION A REALIZAR
	 * @param nroCheque --> Numero de Cheque
	 * @param nroCuenta --> Numero de la Cuenta
	 * @param nroTransaccion --> Numero Transaccion a Anular
	 * @param vtId --> VTID
	 * @param authId --> Numero de Autorizacion
	 * @param plan --> Plan exclusivo Visa. Para todas las demas marcas no utilizar.
	 * @throws VPosException --> RETORNA EXEPCION SEGUN ERRORES
	 */
	public void datosExternos(String cedula, String monto, String tipoCuenta,
			String codSeguridad, String ctasEspeciales, String nroCheque,
			String nroCuenta, String nroTransaccion, String vtId, String authId,String plan)throws VPosException {
		this.logVPos.logMessage("datosExternos: Entrada",this.getClass().toString(),"datosExternos",1);
		// The CVV2 value is never written to the log. Only an extra dot shows that it is longer
		// than three characters.
		this.logVPos.logMessage("datosExternos: Par\u00e1metros Recibidos C\u00e9dula=" + cedula + " Monto=" + monto 
				+ " TipoCuenta=" + tipoCuenta + " CVV2=..." + (codSeguridad.length() > 3 ? "." : "") + " CuentasEspeciales=" + ctasEspeciales
				+ " Nro Cheque=" + nroCheque + " Nro Cuenta=" + nroCuenta 
				+ " Nro Transacci\u00f3n=" + nroTransaccion  + " VTID=" + vtId + " --> Fin Par\u00e1metros",
				this.getClass().toString(),"datosExternos",2);
		try{
			inicializarAtributos();
			vtId = obtenerVtId(vtId);
			definirModoPago(cedula, monto, tipoCuenta, codSeguridad, ctasEspeciales, nroCheque, nroCuenta, nroTransaccion, vtId, authId,plan);
			this.trans.procesar();
			this.codRespuesta = this.trans.getRespCode();
			this.nombreVoucher = this.trans.getFileVoucher();
			this.numSeq = this.trans.getNumSeq();
			this.mensajeRespuesta = this.trans.getDescripcionRespuesta();
			this.numeroLote = this.trans.getLote();
			this.numeroTerminal = this.trans.getTerminal();
			this.numeroReferencia = this.trans.getReferencia();
			this.marcaTarjeta = this.trans.getTipoTarjeta();
			this.fechaTransaccion = this.trans.getFechaMs();
			this.horaTransaccion = this.trans.getHoraMs();
			this.codigoAfiliacion = this.trans.getAfiliacion();
			// Only a Settlement is built when isCierre is true, so the cast holds. Close results
			// carry a file name, and other transactions carry authorizer name and number.
			if(isCierre)
				this.archivoCierre =  ((Settlement)this.trans).getArchivoCierre();
			else{
				this.nombreAutorizador = this.trans.getAuthName();
				this.numeroAutorizacion = this.trans.getAuthId(); 
			}
		} catch(VPosException e){
			this.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(),this.getClass().toString(),"datosExternos",3);
			try {
				if(this.trans!=null)
					this.trans.voucherError(0,false);
			} catch (VPosException e1) {
				this.logVPos.logMessage("Excepcion al escribir voucher de error " + e1.getMessage(),this.getClass().toString(),"datosExternos",3);
				throw new VPosException("VPOS_ERROR_" + e.getMessage()
							+ ": " + sistConfiguracion.getTextError(e.getMessage()));
			}finally{
				// The instance is cleared here, before the outer finally. On failure trans is
				// already null there, so no receipt is kept for a failed transaction.
				inicializarInstancia();
				this.logVPos.logMessage("Instancia inicializada",this.getClass().toString(),"datosExternos",3);
			}
			throw new VPosException("VPOS_ERROR_" + e.getMessage()
					+ ": " + sistConfiguracion.getTextError(e.getMessage()));
		}finally{
			// The receipt is copied only when recuperarRecibo is set, which only the cheque
			// overload of datosManuales does. The field is not reset afterwards in this class.
			if (this.trans!= null)
				if(recuperarRecibo)
					this.recibo = trans.getReciboComercio();
			inicializarInstancia();
		}
		this.logVPos.logMessage("Finalizaci\u00f3n exitosa - Respuesta: " + this.mensajeRespuesta + "("+ this.codRespuesta +")" + " " + "Voucher: " + this.nombreVoucher + " " + "Autorizador: " +
				this.nombreAutorizador + " " + "Autorizacion: " + this.numeroAutorizacion,this.getClass().toString(),"datosExternos",3);
		this.logVPos.logMessage("datosExternos: Salida",this.getClass().toString(),"datosExternos",1);
	}
	
	/**
	 * DEFINE EL MODO DE LA TRANSACCION:
	 * 	- DATOS EXTERNOS
	 * COLOCA EN CADA ATRIBUTO DE LA RESPUESTA SI FUE SEGUN CORRESPONDA, LUEGO LIBERA LA INSTANCIA
	 * 
	 * @param cedula --> CEDULA DEL PAGADOR
	 * @param monto --> MONTO 
	 * @param tipoCuenta --> TIPO DE CUENTA SEGUN TIPO DE TRANSACCION
	 * @param codSeguridad --> CVV2
	 * @param ctasEspeciales --> CODIGO DE OPERACION SEGUN TIPO DE TRANSACCION A REALIZAR
	 * @param nroCheque --> Numero de Cheque
	 * @param nroCuenta --> Numero de la Cuenta
	 * @param nroTransaccion --> Numero Transaccion a Anular
	 * @param vtId --> VTID
	 * @param authId --> Numero de Autorizacion
	 * @param plan --> Plan exclusivo Visa. Para todas las demas marcas no utilizar.
	 * @param parametrosAdicionales --> PARAMETROS ADICIONALES SEGUN LA TRANSACCION (COMPRA MAS VUELTO, CHEQUE BANESCO)
	 * @throws VPosException --> EXEPCION DE ACUERDO AL TIPO DE ERROR
	 */
	public void datosExternos(String cedula, String monto, String tipoCuenta,
			String codSeguridad, String ctasEspeciales, String nroCheque,
			String nroCuenta, String nroTransaccion, String vtId, String authId,String plan,String[] parametrosAdicionales) throws VPosException{
		 // The extra parameters are read by definirModoPago for the CompraMasVuelto and
		 // ChequeBanesco transactions. inicializarInstancia clears them after the call, so they
		 // apply to one transaction only.
		 this.parametrosAdicionales = parametrosAdicionales;
		 datosExternos(cedula,monto,tipoCuenta,codSeguridad,ctasEspeciales,nroCheque,nroCuenta,nroTransaccion,vtId,authId,plan);
	}
	
	/**
	 * IMPRIME VOUCHER PRECIERRE
	 * 
	 * @param vtId --> VTID
	 * @throws VPosException --> EXCEPCION SEGUN ERROR
	 */
	public void voucherPrecierre (String vtId)throws VPosException {
		try {
			this.logVPos.logMessage("voucherPrecierre: Entrada",this.getClass().toString(),"voucherPrecierre",1);
			inicializarAtributos();
			vtId = obtenerVtId(vtId);
			// The true flag builds a pre-close Settlement, unlike the false used for a real close.
			// The configured file mode chooses the simple or the compound report.
			Settlement preCierre = new Settlement(vtId, sistConfiguracion,true);
			if(sistConfiguracion.getArchivo() == 0)
				preCierre.imprimirCierreSimple();
			else
				preCierre.imprimirCierreCompuesto();
			this.archivoCierre = preCierre.getArchivoCierre();
		} catch (VPosException e) {
			this.logVPos.logMessage("Excepcion VPos "+ e.getMessage(),this.getClass().toString(),"voucherPrecierre",3);
			throw new VPosException ("VPOS_ERROR_" + e.getMessage()
					+ ": " + this.sistConfiguracion.getTextError(e.getMessage()));
		}
		this.logVPos.logMessage("voucherPrecierre: Salida",this.getClass().toString(),"voucherPrecierre",1);
	}
	
	/**
	 * DEFINE EL MODO DE LA TRANSACCION:
	 * 	- DATOS EXTERNOS SI POSEE INSTANCIA PINPAD Y BANDA
	 * 	- CHEQUE (Si la cuenta comienza por 0134, se tratara de instancia ChequeBanesco)
	 * 	- ANULACION SIN BANDA
	 * 	- DEFINE SI ES UN CIERRE
	 * @param cedula --> CEDULA DEL PAGADOR
	 * @param monto --> MONTO 
	 * @param tipoCuenta --> TIPO DE CUENTA SEGUN TIPO DE TRANSACCION
	 * @param codSeguridad --> CVV2
	 * @param ctasEspeciales --> CODIGO DE OPERACION SEGUN TIPO DE TRANSACCION A REALIZAR
	 * @param nroCheque --> Numero de Cheque
	 * @param nroCuenta --> Numero de la Cuenta
	 * @param nroTransaccion --> Numero Transaccion a Anular
	 * @param vtId --> VTID
	 * @param authId --> Numero de Autorizacion
	 * @param plan --> Plan exclusivo Visa. Para todas las demas marcas no utilizar.
	 * @throws VPosException --> EXCEPCION SEGUN EL ERROR
	 */
	private void definirModoPago(String cedula, String monto, String tipoCuenta,
			String codSeguridad, String ctasEspeciales, String nroCheque,
			String nroCuenta, String nroTransaccion, String vtId,String authId,String plan) throws VPosException{
		logVPos.logMessage("definirModoPago: Entrada",this.getClass().toString(),"definirModoPago",1);
		int seqNum;
		/**OBTIENE EL NRO DE TRANSACCION, EN CASO DE NO PODER PASARLO A ENTERO LO LLEVA A 0*/
		try{
			// A non-numeric or empty nroTransaccion becomes 0, which means "not a reversal". Only
			// a positive value builds an Anulacion, and a negative one is rejected with GA.
			seqNum = Integer.parseInt(nroTransaccion);
		}catch(NumberFormatException e){
			seqNum = 0;
		}
		// A non-null tarjeta means lecturaBanda was called first, so the card path is taken.
		// Without it only a cheque, a reversal without card or a close can be built.
		if (this.tarjeta != null){
			if (this.banda == null || this.banda.getMensaje()!= null){
				logVPos.logMessage("Error en banda magnetica (BM)",this.getClass().toString(),"definirModoPago",3);
				throw new VPosException ("BM");
			}
			if (seqNum != 0){
				if (seqNum < 0)
					throw new VPosException("GA");
				this.trans = new Anulacion(vtId,seqNum,monto,cedula.equals("")? "0":cedula,codSeguridad,banda,sistConfiguracion,this.digitosChequeo,this.tarjeta,"0");
			}else{
				// When enabled, the last four digits of the read PAN must match digitosChequeo.
				// That value is reset to "" after every transaction, so setDigitosChequeo must be
				// called before each one.
				if(sistConfiguracion.isUltDigito()){
					String pan = banda.getPan();
					if(!this.digitosChequeo.equals(pan.substring(pan.length()-4))){
						logVPos.logMessage("Error en d\u00edgitos de chequeo (MI)",this.getClass().toString(),"definirModoPago",3);
						throw new VPosException("MI");
					}
				}
				
				// ctasEspeciales is parsed before the card type is examined. Even card types that
				// ignore it ('T', 'V', 'M', 'S') fail when it is not numeric.
				int ctasEsp = 0;
				try{
					ctasEsp = Integer.parseInt(ctasEspeciales);
				}catch(NumberFormatException e){
					logVPos.logMessage("Error en cuentas espciales (DD)",this.getClass().toString(),"definirModoPago",3);
					throw new VPosException("VPOS_ERROR_DD: " + this.sistConfiguracion.getTextError("DD"));
				}
				// The card type comes from the read stripe and picks the branch: credit 'C'/'P',
				// debit 'D', 'T'/'V', 'M' and 'S'. Any other type raises DG.
				switch (banda.getTipoTarjeta()){
					case 'C':case 'P':{
						switch (ctasEsp){
						case 0:
							this.trans = new Credito(vtId,seqNum,monto,codSeguridad,cedula,authId,banda,sistConfiguracion, plan,"0");
							break;
						case 1:
							this.trans = new CProvimillas(vtId,seqNum,
									monto,codSeguridad,cedula,
									authId, banda, sistConfiguracion, "0", tarjeta, porcentajeProvimillas,pagarMismaTarjeta); //CREDITO
							break;
						case 2:
							this.trans = new CPuntosVerdes(vtId, seqNum, monto,
									codSeguridad, cedula, authId, banda, sistConfiguracion,"0",tarjeta);
							break;
						case 3:
							this.trans = new ConsultaCreditoPuntosVerdes(vtId,cedula,codSeguridad, tipoCuenta,
									 banda, sistConfiguracion,tarjeta);
							break;
						case 4:
							this.trans = new CreditoBODescuentos(vtId, seqNum,monto,codSeguridad,
									cedula, authId, banda, sistConfiguracion,"0",tarjeta);
							break;
						// Codes 6 and 7 build the same transaction and differ only in the final
						// "1" or "2" argument. The cashier's cedula is passed as well.
						case 6:
							this.trans = new CreditoJuntos(vtId,seqNum,
											monto	,codSeguridad,
											cedula, authId, banda, sistConfiguracion, "0", cajero.getCedula(), "1",tarjeta);
							break;
						case 7:
							this.trans = new CreditoJuntos(vtId,seqNum,
									monto	,codSeguridad,
									cedula, authId, banda, sistConfiguracion, "0", cajero.getCedula(), "2",tarjeta);
							break;
						case 8:
							trans = new ConsultaCreditoJuntos(vtId,cedula,codSeguridad, tipoCuenta,	 
									banda, sistConfiguracion,cajero.getCedula(),tarjeta);
							break;
						case 9:
							throw new VPosException("DC");
						case 10:
							trans = new CreditoCompraMasVuelto(vtId, seqNum,monto,codSeguridad, 
									cedula, authId, banda, sistConfiguracion,"0",this.parametrosAdicionales,tarjeta);
							break;
						case 11:
							trans = new ConsultaCreditoCashBack(vtId,cedula,codSeguridad, tipoCuenta,	
									 banda, sistConfiguracion,tarjeta);
							break;
						case 135:
							this.trans = new Preautorizacion(vtId, seqNum,monto,codSeguridad,
									cedula, authId, banda, sistConfiguracion,plan,"0");
							break;
						case 182:
							this.trans = new Completitud(vtId, seqNum,monto,codSeguridad,
									cedula, authId, banda, sistConfiguracion,plan,"0");
							break;
							default:{
								logVPos.logMessage("Error DC",this.getClass().toString(),"definirModoPago",3);
								throw new VPosException("DC");
							}
							}
						}
					break;
					case 'D':{
						switch (ctasEsp){
						case 0:
							this.trans = new Debito(vtId,seqNum,monto,cedula,
									tipoCuenta,codSeguridad,banda,sistConfiguracion,tarjeta);
							break;
						case 1:
							this.trans = new DProvimillas(vtId, seqNum, monto, cedula,
									tipoCuenta, codSeguridad, banda, sistConfiguracion
									,tarjeta,porcentajeProvimillas,pagarMismaTarjeta);
							break;
						case 2:
							this.trans = new DPuntosVerdes(vtId, seqNum, monto, cedula,
									tipoCuenta, codSeguridad, banda, sistConfiguracion,tarjeta);	
							break;
						case 3:
							this.trans = new ConsultaDebitoPuntosVerdes(vtId,cedula,codSeguridad, tipoCuenta,	 
									 banda, sistConfiguracion,tarjeta);
							break;
						case 4:
							this.trans = new DebitoBODescuentos(vtId, seqNum, monto, cedula,
									tipoCuenta, codSeguridad, banda, sistConfiguracion,tarjeta);
							break;
						case 6:
							this.trans = new DebitoJuntos(vtId,seqNum,monto,cedula,
									tipoCuenta,codSeguridad,banda,sistConfiguracion,tarjeta, cajero.getCedula(),"1");
							break;
						case 7:
							this.trans = new DebitoJuntos(vtId,seqNum,monto,cedula,
									tipoCuenta,codSeguridad,banda,sistConfiguracion,tarjeta, cajero.getCedula(),"2");
							break;
						case 8:
							this.trans = new ConsultaDebitoJuntos(vtId,cedula,codSeguridad, tipoCuenta,	
									 banda, sistConfiguracion,tarjeta,cajero.getCedula());
							break;
						case 9:
							throw new VPosException("DC");
						case 10:
							trans = new DebitoCompraMasVuelto(vtId,seqNum,monto,cedula,
									tipoCuenta,codSeguridad,banda,sistConfiguracion,tarjeta,this.parametrosAdicionales);
							break;
						case 11:
							trans = new ConsultaDebitoCashBack(vtId,cedula,codSeguridad, tipoCuenta,	
									 banda, sistConfiguracion,tarjeta);
							break;
						case 12:
							this.trans = new CompraCards(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, banda, sistConfiguracion,tarjeta);
							break;
						case 13:
							this.trans = new ConsultaCards(vtId, cedula, codSeguridad, tipoCuenta, banda, sistConfiguracion,tarjeta);
							break;
						case 14:
							this.trans = new ActivacionCards(vtId, seqNum, monto,  cedula,authId,tipoCuenta,codSeguridad, banda, sistConfiguracion,tarjeta);
							break;
						case 15:
							this.trans = new CambioPinCards(vtId, seqNum, monto, cedula,authId,tipoCuenta,codSeguridad, banda, sistConfiguracion,tarjeta);
							break;
						case 16:
							this.trans = new RecargaCards(vtId, seqNum, monto, cedula,tipoCuenta,codSeguridad, banda, sistConfiguracion,tarjeta);
							break;
						default:{
							logVPos.logMessage("Error DC",this.getClass().toString(),"definirModoPago",3);
							throw new VPosException("DC");
						}
						}
					}
					break;
					case 'T':case 'V': {
						this.trans = new VisaElectron(vtId, seqNum,monto,cedula,
						tipoCuenta,codSeguridad,banda,sistConfiguracion,tarjeta);	
					}
					break;
					// Type 'M' accepts only account type "0" and type 'S' only "99". Any other
					// value raises DE before the transaction is built.
					case 'M':
						if (!tipoCuenta.equals("0"))
							throw new VPosException("DE");
						this.trans = new CestaTicket(vtId,seqNum,monto,cedula,tipoCuenta,codSeguridad,banda,sistConfiguracion,tarjeta);
					break;
					case 'S':
						if (!tipoCuenta.equals("99"))
							throw new VPosException("DE");
						this.trans = new Sodexho(vtId,seqNum,monto,cedula,tipoCuenta,codSeguridad,
							banda,sistConfiguracion,tarjeta);
					break;
					default:{
						logVPos.logMessage("Error DG",this.getClass().toString(),"definirModoPago",3);
						throw new VPosException("DG");
					}
				}
			}
		}
		else{
			// A non-empty nroCheque selects a cheque payment, and the account number is stored as
			// numeroTarjeta. Accounts starting with "0134" build ChequeBanesco, which also
			// receives parametrosAdicionales.
			if (!nroCheque.equals("")){
				this.numeroTarjeta = nroCuenta;
				if (nroCuenta.startsWith("0134"))
					this.trans = new ChequeBanesco(vtId,seqNum,monto,cedula,
						nroCuenta,nroCheque,sistConfiguracion, this.parametrosAdicionales);
				else
					this.trans = new Cheque(vtId,seqNum,monto,cedula,
							nroCuenta,nroCheque,sistConfiguracion);
			}else{
				if (seqNum != 0){
					if (seqNum < 0)
						throw new VPosException("GA");
					// A reversal without a card clears banda and tarjeta and sends "000" as
					// security code and empty check digits.
					this.banda = null;
					this.tarjeta = null;
					this.trans = new Anulacion(vtId,seqNum,monto,cedula.equals("")? "0":cedula,"000",banda,sistConfiguracion,"",this.tarjeta,"0");
				}
				else{
					// A close is built only when every input except vtId and monto is empty. Any
					// other leftover value raises GA instead of silently closing. isCierre tells
					// datosExternos to read the close file instead of the authorization data.
					if(cedula.equals("") && tipoCuenta.equals("") && codSeguridad.equals("")	
						&& ctasEspeciales.equals("") && nroCuenta.equals("") && seqNum == 0
						&& authId.equals("")){
						this.trans = new Settlement(vtId,sistConfiguracion,false);
						isCierre = true;
					}
					else{
						throw new VPosException("GA");
					}
				}
			}
		}logVPos.logMessage("definirModoPago: Salida",this.getClass().toString(),"definirModoPago",1);
	}
	
	/**
	 * UTILIZADO PARA LA LECTURA DE BANDA. GUARDA DATOS DE LA TARJETA EN CASO DE EXISTIR ERROR ESTE SE ENCUENTRA
	 * EN LA VARIABLE mensajeError
	 * 
	 * @param vtId --> VTID 
	 * @throws SerialConnectionException --> ERROR ASOCIADO A CONEXCION SERIAL
	 * @throws VPosException --> ERROR VPOS
	 */
	public void lecturaBanda(String vtId) throws SerialConnectionException, VPosException{
		logVPos.logMessage("lecturaBanda: Entrada",this.getClass().toString(),"lecturaBanda",1);
		/*** SE INICIALIZAN ATRIBUTOS */
		inicializarAtributos();
		/**INICIA PROCESO DEPENDIENDO DE TIPO DE PINPAD*/
		switch (sistConfiguracion.getTipo()){
			case 1:
				this.tarjeta = new Verifone(sistConfiguracion,vtId); 
				break;
			case 2:
				this.tarjeta = new Intellect(sistConfiguracion,vtId);
				break;
			case 3:
				this.tarjeta = new JadeAdvantage(sistConfiguracion,vtId);
				break;
			default:{
				logVPos.logMessage("Pinpad no definido. Excepcion NK",this.getClass().toString(),"lecturaBanda",3);
				throw new VPosException("VPOS_ERROR_NK: " + this.sistConfiguracion.getTextError("NK"));
			}
		}
		/** SE OBTIENE LA BANDA */
		try {
			this.banda = this.tarjeta.obtenerTrack();
			/** MANEJO DE ERRO DE BANDAS */
			if (this.banda.getMensaje() == null){
				this.nombreCliente = this.banda.getNombre();
				this.numeroTarjeta = this.banda.getPan();
				this.tipoTarjeta = this.banda.getTipoTarjeta();
				this.fechaVencimiento = this.banda.getFechaVenc();
			}else{
				this.mensajeError = this.banda.getMensaje();
				logVPos.logMessage("Error en lectura de banda: " + mensajeError,this.getClass().toString(),"lecturaBanda",3);
			}
				
		} catch (SerialConnectionException e){
			this.logVPos.logMessage("Excepcion Serial. Error BH",this.getClass().toString(),"lecturaBanda",3);
			throw new SerialConnectionException ("VPOS_ERROR_BH: " + this.sistConfiguracion.getTextError("BH"));
		} catch (VPosException e) {
			this.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(),this.getClass().toString(),"lecturaBanda",3);
			throw new VPosException ("VPOS_ERROR_" + e.getMessage()
					+ ": " + this.sistConfiguracion.getTextError(e.getMessage()));
		}logVPos.logMessage("lecturaBanda: Salida",this.getClass().toString(),"lecturaBanda",1);
	}
	
	/**
	 * TRANSACCION UTILIZADA PARA PROBAR QUE LA CONEXCION ENTRE SU CAJA REGISTRADORA Y EL
	 * SISTEMA BANESCO ESTA OK. SI ALGUN ADQUIRIENTE FALLA RETORNA "PB"
	 * 
	 * @param vtId --> VTID
	 * @throws VPosException --> ERROR EN CONEXCION
	 */
	public void TestPayments(String vtId) throws VPosException{
		/**CREA VECTOR PAYMENTS*/
		Vector acquirer = new Vector();
		/**INICIALIZA ATRIBUTOS*/
		inicializarAtributos();
		
		/**OBTIENE EL VTID*/
		try {
			vtId = obtenerVtId(vtId);
		} catch (VPosException e1) {
			throw new VPosException ("VPOS_ERROR_" + e1.getMessage() + ": " + this.sistConfiguracion.getTextError(e1.getMessage()));
		}
		/**DEFINE RUTA Y NOMBRE DE ARCHIVO DE TEST*/
		archivoTest = fileTest(vtId);
		/**OBTIENE EL NOMBRE DE LOS ADQUIRIENTES REGISTRADOS*/
		acquirer = this.sistConfiguracion.getPayments();
		/** VECTOR DE ITERACION */
		Iterator iter = acquirer.iterator();
		while(iter.hasNext()){
			String payment = (String) iter.next();
			// Each configured payment entry is cut at its first '=', and only the part before it
			// is used as the acquirer name.
			payment = payment.substring(0,payment.indexOf('='));
			Transaccion test = new AcquirerTest(vtId, this.sistConfiguracion,payment,archivoTest);
			// The first failing acquirer stops the loop with a bare "PB", so later acquirers are
			// not tested. This code carries no VPOS_ERROR_ prefix and no configured text.
			try {
				test.procesar();
			} catch (VPosException e) {
				throw new VPosException ("PB");
			}
		}
	}

	/**
	 * USADO PARA LAS TRANSACCIONES CON DATOS MANUALES (SIN LECTURA DE BANDA)
	 * 
	 * @param cedula -> CEDULA TITULAR
	 * @param monto -> MONTO
	 * @param codSeguridad -> CVV2
	 * @param cliente -> NOMBRE IMPRESO EN LA TARJETA
	 * @param nroTarjeta -> NRO DE LA TARJETA
	 * @param expdate -> FECHA VECIMIENTO (4 DIGITOS)
	 * @param vtId -> VTID
	 * @param authId -> NUMERO DE AUTORIZACION (CUANDO EL MODO ES 4) 
	 * @param codTransaccion -> CODIGO DE TRANSACCION SEGUN TRANSACCION A REALIZAR
	 * @param nroTransaccion -> NRO DE TRANSACCION A ANULAR
	 * @param plan --> Plan exclusivo Visa. Para todas las demas marcas no utilizar.
	 * @param mode --> MODOS 2 Y 4. CUALQUIER OTRO VALOR SE TOMA COMO 2
	 * @throws VPosException -> RETORNA EXCEPCION DE ACUERDO AL ERROR EN LA ENTRADA
	 */
	public void datosManuales(String cedula, String monto, String codSeguridad
							,String cliente, String nroTarjeta, String expdate
							,String vtId, String authId,String codTransaccion
							,String nroTransaccion, String plan,int mode) throws VPosException{
		this.logVPos.logMessage("datosManuales: Entrada",this.getClass().toString(),"datosManuales",1);
		this.logVPos.logMessage("datosManuales: Par\u00e1metros Recibidos C\u00e9dula=... Monto=" + monto 
				+ " CVV2=..." + " Cliente="+ cliente +
				" Tarjeta=..." + " Expdate=..." +" VTID=" + vtId + " Cod. Transacci\u00f3n=" +codTransaccion +
				" Plan=" + plan +
				" Nro. Transacci\u00f3n=" + nroTransaccion + " --> Fin Par\u00e1metros",this.getClass().toString(),"datosManuales",2);
		try{
			inicializarAtributos();
			vtId = obtenerVtId(vtId);
			this.numeroTarjeta = nroTarjeta;
			int tipo;
			try{
				tipo = Integer.parseInt(codTransaccion);
			}catch(NumberFormatException e){
				throw new VPosException("DE");
			}
			// Codes 115 (close) and 161 (reversal) skip the card checks. Every other code, 103
			// included, needs a four-character expdate, a credit-type card ('C' or 'P') and at
			// least 15 digits.
			if (tipo != 115 && tipo != 161){
				if (expdate.length() != 4)
					throw new VPosException("GA");
				// The expiry is split into its first two and last two characters. The Banda is
				// built before the type and length checks, so those checks use the type it
				// derives.
				this.banda = new Banda(nroTarjeta, expdate.substring(0,2), expdate.substring(2), cliente, sistConfiguracion,vtId);
				this.tipoTarjeta = this.banda.getTipoTarjeta();
				if ((this.tipoTarjeta != 'C') && (this.tipoTarjeta != 'P'))
					throw new VPosException ("DD");
				if (nroTarjeta.length() < 15)
					throw new VPosException("GA");
				// Only modes 2 and 4 pass through, and anything else becomes 2. The mode reaches
				// the transaction as a string.
				if (mode != 2 && mode != 4)
					mode = 2; 
			}
			switch (tipo){
				case 103:
					trans = new TestInstitucion(vtId,this.sistConfiguracion,"");
					break;
				case 115:
					trans = new Settlement(vtId,sistConfiguracion,false);
					break;
				case 141:
					trans = new Credito(vtId,0,monto,codSeguridad,cedula,authId,
							this.banda,sistConfiguracion,plan,""+mode);
					break;
				case 161:
					int seqNum;
					// Unlike datosExternos, a non-numeric transaction number is an error here
					// rather than 0. An empty CVV2 is sent as "000", and the card number is
					// required.
					try{
						seqNum = Integer.parseInt(nroTransaccion);
						if(seqNum < 0)
							throw new VPosException("GA");
					}catch(NumberFormatException e){
						throw new VPosException("GA");
					}
					if(codSeguridad.equals(""))
						codSeguridad = "000";
					if(nroTarjeta.equals(""))
						throw new VPosException("GA");
					this.trans = new Anulacion(vtId,seqNum,monto,cedula.equals("")? "0":cedula,codSeguridad,
							banda,sistConfiguracion,this.digitosChequeo,tarjeta,"2");
					break;
				case 135:
					trans = new Preautorizacion(vtId,0,monto,codSeguridad,cedula,authId,
												this.banda, sistConfiguracion,plan,""+mode); 
					break;
				case 182:
					trans = new Completitud(vtId, 0,monto,codSeguridad, cedula, authId, this.banda, sistConfiguracion,plan,""+mode);
					break;
				default:
					throw new VPosException("DE");
			}
			trans.procesar();
			this.codRespuesta = trans.getRespCode();
			this.nombreVoucher = trans.getFileVoucher();
			this.numSeq = trans.getNumSeq();
			this.mensajeRespuesta = trans.getDescripcionRespuesta();
			this.nombreAutorizador = trans.getAuthName();
			this.numeroAutorizacion = trans.getAuthId();
			this.numeroLote = this.trans.getLote();
			this.numeroTerminal = this.trans.getTerminal();
			this.numeroReferencia = this.trans.getReferencia();
			this.marcaTarjeta = this.trans.getTipoTarjeta();
			this.fechaTransaccion = this.trans.getFechaMs();
			this.horaTransaccion = this.trans.getHoraMs();
			this.codigoAfiliacion = this.trans.getAfiliacion();
		}catch(VPosException e){
			// voucherError is attempted first. Then the raw code is rethrown into the catch below,
			// so both this path and a failed voucherError leave with exactly one VPOS_ERROR_
			// prefix and its configured text.
			try {
				if(this.trans != null)
					this.trans.voucherError(0,false);
				throw new VPosException(e.getMessage());
			} catch (VPosException e1) {
				throw new VPosException("VPOS_ERROR_" + e1.getMessage()
						+ ": " + sistConfiguracion.getTextError(e1.getMessage()));
			}
		}finally{
			// Unlike datosExternos, the merchant receipt is always kept here when a transaction
			// was built. This includes failures, because the catch above does not clear the
			// instance before this block runs.
			if(this.trans != null)
				this.recibo = this.trans.getReciboComercio();
			inicializarInstancia();
		}
		this.logVPos.logMessage("datosManuales: Salida",this.getClass().toString(),"datosManuales",1);
	}
	
	/**
	 * PROCESA UN PAGO CON CHEQUE Y GUARDA EL RECIBO DEL COMERCIO
	 * 
	 * @param cedula --> CEDULA TITULAR CHEQUE 
	 * @param monto --> MONTO CHEQUE
	 * @param cheque --> NUMERO DE CHEQUE 
	 * @param cuenta --> NUMERO DE CUENTA
	 * @param vtId --> VTID 
	 * @param parametros --> PARAMETROS ADICIONALES
	 * @throws VPosException --> EXCEPCION SEGUN ERROR
	 */
	public void datosManuales(String cedula, String monto,String cheque,String cuenta,String vtId,String[] parametros) throws VPosException{
		// This makes datosExternos keep the merchant receipt. The empty card fields and the
		// non-empty cheque number steer definirModoPago into the cheque branch when no card was
		// read.
		this.recuperarRecibo = true;
		datosExternos(cedula,monto,"","","",cheque,cuenta,"",vtId,"","",parametros);
	}
	
	/**
	 * OBJETIVO
	 * Imprimir el voucher en la impresora del pinpad (solo Intellect o Jade Advantage).
	 * 
	 * @param vtId -> VTID
	 * @param voucher --> COMPLETO PATH AL VOUCHER 
	 * @throws SerialConnectionException --> EXCEPCION SERIAL
	 * @throws VPosException --> EXEPCION VPOS
	 */
	public void imprimeVoucher(String vtId, String voucher) throws SerialConnectionException, VPosException{
		int tipo = sistConfiguracion.getTipo();
		// Only types 2 and 3 have a pinpad printer. With type 1 the call returns without printing.
		// A new pinpad object is opened here, independent of tarjeta.
		if(sistConfiguracion.getTipo() > 1){
			/**CREA INSTANCIA PINPAD */
			Pinpad pinpad = null;
			/**INICIA PROCESO DEPENDIENDO DE TIPO DE PINPAD*/
			switch (sistConfiguracion.getTipo()){
				case 2:
					pinpad = new Intellect(sistConfiguracion,vtId);
					break;
				case 3:
					pinpad = new JadeAdvantage(sistConfiguracion,vtId);
					break;
				default:{
					throw new VPosException("VPOS_ERROR_NK: " + this.sistConfiguracion.getTextError("NK"));
				}
			}
			try {
				if (tipo == 2)
					((Intellect)pinpad).printerVoucher(voucher, 1);
				else
					((JadeAdvantage)pinpad).printerVoucher(voucher, 1);
			}
			 catch (VPosException e) {
				throw new VPosException ("VPOS_ERROR_" + e.getMessage()
						+ ": " + this.sistConfiguracion.getTextError(e.getMessage()));
			} catch (SerialConnectionException e) {
				throw new SerialConnectionException ("VPOS_ERROR_" + e.getMessage()
						+ ": " + this.sistConfiguracion.getTextError(e.getMessage()));
			}
		}	
	}
	
	/**
	 * OBTIENE EL VTID SEGUN EL ESTADO DEL SISTEMA
	 * @param vtId--> VTID
	 * @return Regresa el vtId a utilizar en la transacci\u00f3n
	 * @throws VPosException --> EXCEPCION SEGUN EL ERROR
	 */
	private String obtenerVtId(String vtId)throws VPosException{
		String retorno = null;
		// An activated system requires the caller to give a vtId (DA if empty). Otherwise the
		// caller must leave it empty (DB) and the configured vtId is used, which must itself be
		// set (EA).
		if(sistConfiguracion.isActivada()){
			if(vtId.equals(""))
				throw new VPosException ("DA");
			retorno = vtId;
		}else{
			if(!vtId.equals(""))
				throw new VPosException ("DB");
			else{retorno = sistConfiguracion.getVtId();
				if(retorno.equals(""))
					throw new VPosException ("EA");
			}
		}
		return retorno;
	}
	
	/**
	 * LIBERA LAS INSTANCIAS Y DATOS DE CONTROL DE LA TRANSACCION ACTUAL
	 */
	private void inicializarInstancia(){
		/**ASIGNA NULOS PARA PODER SER LIBERADOS */
		this.banda = null;
		this.tarjeta = null;
		this.trans = null;
		this.isCierre = false;
		this.digitosChequeo = "";
		this.parametrosAdicionales = null;
	}
	
	/**
	 * INICIALIZA LOS ATRIBUTOS DE INFORMACION DE LA TARJETA Y RESPUESTAS DEL BANCO
	 */
	private void inicializarAtributos(){
		this.fechaVencimiento = "";
		this.mensajeError = "";
		this.nombreCliente = "";
		this.numeroTarjeta = "";
		this.tipoTarjeta = ' ';
		this.archivoCierre = "";
		this.codRespuesta = "";
		this.nombreAutorizador = "";
		this.numeroAutorizacion = "";
		this.nombreVoucher = "";
		this.numSeq = 0;
		this.mensajeRespuesta = "";
		this.archivoTest = "";
		this.recibo = "";
		this.numeroLote = "";
		this.numeroReferencia = "";
		this.numeroTerminal = "";
		this.fechaTransaccion = "";
		this.horaTransaccion = "";
		this.marcaTarjeta = "";
		this.codigoAfiliacion = "";
	}
	
	/**
	 * USADO PARA ARMAR EL PATH DONDE SERA ALMACENADO EL TEST. SI EL SISTEMA ESTA ACTIVADO SE ALMACENA
	 * EN UNA CARPETA CON EL NOMBRE DEL VTID, DE LO CONTRARIO EN LA RAIZ DEL PATH CONFIGURADO.
	 * SI EL ARCHIVO YA EXISTE SE AGREGA UN CONTADOR AL NOMBRE
	 * 
	 * @param vtId --> VTID
	 * @return RETORNA LA DIRECCION COMPLETA DEL ARCHIVO
	 */
	private String fileTest(String vtId){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String fecha = sdf.format(new Date()); 
		String fileBase = "";
		String file = "";
		fileBase = sistConfiguracion.getPath();
		if(sistConfiguracion.isActivada())
			fileBase += vtId + File.separator;
		// The name is Test_Caja_<vtId>_<yyyyMMdd>.txt. While it exists a counter is appended
		// directly after the date, giving <yyyyMMdd>1.txt, then <yyyyMMdd>2.txt, and so on. An
		// activated system adds a folder named after the vtId.
		fileBase += "Test_Caja_" + vtId + "_";
		file = fileBase + fecha + ".txt";
		int i = 0;
		while(Util.existeArchivo(file)){
			i++;
			file = fileBase + fecha + i + ".txt";
		}
		return file;
	}

	/** METODOS GET*/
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
	/**
	 * Masks the stored number in place and returns it. It keeps the first cantDigitosInicio
	 * digits, stars out the middle and keeps the rest up to maximo visible digits. For a 16-digit
	 * number the default gives len=6: first 6 digits, 6 stars, last 4 digits. Type 'P' gives
	 * len=4: first 8 digits, 4 stars, last 4 digits. The length never changes, so a later call
	 * returns the same masked text.
	 */
	public String getNumeroTarjeta() {
		int maximo = 10;
		int cantDigitosInicio= 6;
		/** CASO PARTICULAR: SI EL TIPO DE TARJETA ES 'P', SE DESPLIEGAN LOS PRIMEROS 8 DIGITOS Y LOS 4 ULTIMOS DEL PAN*/
		if (this.tipoTarjeta == 'P'){
			cantDigitosInicio = 8;
			maximo = 12;
		}
		if(!this.numeroTarjeta.equals("")){
			int len = 0;
			if(this.numeroTarjeta.length() > maximo)
				len = this.numeroTarjeta.length() - maximo;
			else
				maximo = this.numeroTarjeta.length();
			char[] complemento = new char[len];
			Arrays.fill(complemento, '*');
			this.numeroTarjeta = this.numeroTarjeta.substring(0,cantDigitosInicio)+ 
			new String(complemento) + this.numeroTarjeta.substring(len+cantDigitosInicio,len + maximo);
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
	public String getFechaTransaccion() {
		return fechaTransaccion;
	}
	public String getHoraTransaccion() {
		return horaTransaccion;
	}
	public String getMarcaTarjeta() {
		return marcaTarjeta;
	}
	public String getNumeroLote() {
		return numeroLote;
	}
	public String getNumeroReferencia() {
		return numeroReferencia;
	}
	public String getCodigoAfiliacion() {
		return codigoAfiliacion;
	}
	public String getNumeroTerminal() {
		return numeroTerminal;
	}
	public String getRecibo() {
		return recibo;
	}

}
