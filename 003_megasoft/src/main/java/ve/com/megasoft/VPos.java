package ve.com.megasoft;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.BandaCheque;
import ve.com.megasoft.bean.Cajero;
import ve.com.megasoft.bean.DatosTeclado;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.AcquirerTest;
import ve.com.megasoft.bean.transaccion.Ajuste;
import ve.com.megasoft.bean.transaccion.Anulacion;
import ve.com.megasoft.bean.transaccion.Anulacion161;
import ve.com.megasoft.bean.transaccion.CProvimillas;
import ve.com.megasoft.bean.transaccion.CPuntosVerdes;
import ve.com.megasoft.bean.transaccion.CestaTicket;
import ve.com.megasoft.bean.transaccion.Cheque;
import ve.com.megasoft.bean.transaccion.ChequeBanesco;
import ve.com.megasoft.bean.transaccion.Completitud;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoCashBack;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoFinanciamiento;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoJuntos;
import ve.com.megasoft.bean.transaccion.ConsultaCreditoPuntosVerdes;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoCashBack;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoJuntos;
import ve.com.megasoft.bean.transaccion.ConsultaDebitoPuntosVerdes;
import ve.com.megasoft.bean.transaccion.Consumo;
import ve.com.megasoft.bean.transaccion.Credito;
import ve.com.megasoft.bean.transaccion.CreditoBODescuentos;
import ve.com.megasoft.bean.transaccion.CreditoCashBack;
import ve.com.megasoft.bean.transaccion.CreditoCompraMasVuelto;
import ve.com.megasoft.bean.transaccion.CreditoFinanciamiento;
import ve.com.megasoft.bean.transaccion.CreditoJuntos;
import ve.com.megasoft.bean.transaccion.DProvimillas;
import ve.com.megasoft.bean.transaccion.DPuntosVerdes;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.bean.transaccion.DebitoBODescuentos;
import ve.com.megasoft.bean.transaccion.DebitoCashBack;
import ve.com.megasoft.bean.transaccion.DebitoCompraMasVuelto;
import ve.com.megasoft.bean.transaccion.DebitoJuntos;
import ve.com.megasoft.bean.transaccion.Devolucion;
import ve.com.megasoft.bean.transaccion.OtrosMediosDetalle;
import ve.com.megasoft.bean.transaccion.OtrosMediosGeneral;
import ve.com.megasoft.bean.transaccion.PagoTarjeta;
import ve.com.megasoft.bean.transaccion.Preautorizacion;
import ve.com.megasoft.bean.transaccion.RecargaCredito;
import ve.com.megasoft.bean.transaccion.RecargaDebito;
import ve.com.megasoft.bean.transaccion.RecargaEfectivo;
import ve.com.megasoft.bean.transaccion.Reverso;
import ve.com.megasoft.bean.transaccion.Settlement;
import ve.com.megasoft.bean.transaccion.Sodexho;
import ve.com.megasoft.bean.transaccion.Test;
import ve.com.megasoft.bean.transaccion.Transaccion;
import ve.com.megasoft.bean.transaccion.TrxCargaLlavesEMV;
import ve.com.megasoft.bean.transaccion.VisaElectron;
import ve.com.megasoft.bean.transaccion.exclusiva.AcreditacionBs;
import ve.com.megasoft.bean.transaccion.exclusiva.ActivacionCards;
import ve.com.megasoft.bean.transaccion.exclusiva.CambioPinCards;
import ve.com.megasoft.bean.transaccion.exclusiva.CanjeProducto;
import ve.com.megasoft.bean.transaccion.exclusiva.CanjePuntos;
import ve.com.megasoft.bean.transaccion.exclusiva.CompraCards;
import ve.com.megasoft.bean.transaccion.exclusiva.ConsultaCards;
import ve.com.megasoft.bean.transaccion.exclusiva.ConsultaLealtad;
import ve.com.megasoft.bean.transaccion.exclusiva.DevolucionAcreditacion;
import ve.com.megasoft.bean.transaccion.exclusiva.LoginProductos;
import ve.com.megasoft.bean.transaccion.exclusiva.RecargaCards;
import ve.com.megasoft.bean.transaccion.exclusiva.ResetPin;
import ve.com.megasoft.comm.serial.Ingenico;
import ve.com.megasoft.comm.serial.Intellect;
import ve.com.megasoft.comm.serial.JadeAdvantage;
import ve.com.megasoft.comm.serial.LectorCheque;
import ve.com.megasoft.comm.serial.MX870;
import ve.com.megasoft.comm.serial.Olivetti;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.comm.serial.Verifone;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.llavesemv.ManejadorDeLlavesEMV;
import ve.com.megasoft.log.Logging;
import ve.com.megasoft.reporte.ReporteMesero;
import ve.com.megasoft.util.OwnOptionPane;
import ve.com.megasoft.util.Util;

/**
 * Clase principal de la conexion de la aplicacion externa con los procesos de VPos.
 * Permite la lectura de tarjetas y cheques, el ingreso de datos de transacciones
 * (externos o manuales), cierres, pruebas de comunicacion y reportes.
 */
public class  VPos {

    /**
     * Variable de uso interno.
     */
    public static Logging logVPos = null;
    
    /**
     * Contenedor de datos de configuracion.
     */
    private transient final Sistema sistConfiguracion;
    
    /**
     * Contenedor de datos de tarjeta.
     */
    private transient Banda banda = null;
    
    /**
     * Contenedor de datos de cheque.
     */
    private transient BandaCheque bandaCheque = null;
    
    /**
     * Conexion con el pinpad.
     */
    private transient Pinpad tarjeta = null;
    
    /**
     * Conexion con el lector de cheque.
     */
    private transient LectorCheque cheque = null;
    
    /**
     * Referencia al tipo de transaccion.
     */
    private transient Transaccion trans = null;
    
    /**
     * Transaccion es cierre de lote.
     */
    private transient boolean isCierre = false;
    
    /**
     * Objeto con el cajero que realiza la operacion.
     */
    private Cajero cajero = new Cajero();
    
    /**
     * Digitos de chequeo de ultima transaccion.
     */
    private transient String digitosChequeo = "";
    
    /**
     * Flag para recuperar el recibo.
     */
    private transient boolean recuperarRecibo = false;
    
    /**
     * Ruta del archivo de configuracion.
     */
    private final transient String rutaConfiguracion;
    
    /**
     * Valor del VTID para la transaccion actual. Su valor depende si el
     * afiliado es uno o multiple. 
     */
    private String vtId;
    
    /**
     * Nombre del cliente de la transaccion.
     */
    private transient String nombreCliente = "";
    
    /**
     * Numero de tarjeta.
     */
    private transient String numeroTarjeta = "";
    
    /**
     * Tipo de tarjeta.
     */
    private transient char tipoTarjeta = ' ';
    
    /**
     * Fecha de vencimiento.
     */
    private transient String fechaVencimiento = "";
    
    /**
     * Tipo de cuenta usada en la transaccion.
     */
    private String tipoCuenta = "";
    
    /**
     * Mensaje de error ocurrido durante la lectura del track.
     */
    private transient String mensajeError = "";
    
    /**
     * Nombre del archivo de cierre.
     */
    private transient String archivoCierre = "";
    
    /**
     * Codigo de respuesta retornado por el autorizador.
     */
    private transient String codRespuesta = "";
    
    /**
     * Codigo de respuesta de Avance.
     */
    private transient String codRespAvance = "";
    
    /**
     * Numero de autorizacion retornado por el autorizador.
     */
    private transient String numeroAuthid = "";
    
    /**
     * Nombre del autorizador donde se realizo la transaccion.
     */
    private transient String nombreAutorizador = "";
    
    /**
     * Codigo del adquiriente donde se realizo la transaccion.
     */
    private transient String codigoAdquiriente = "000";
    
    /**
     * Nombre del archivo del voucher generado.
     */
    private transient String nombreVoucher = "";
    
    /**
     * Numero de secuencia generado para la transaccion.
     */
    private transient int numSeq;
    
    /**
     * Mensaje retornado por el autorizador.
     */
    private transient String mensajeRespuesta;
    
    /**
     * Nombre del archivo donde se guardaron los resultados de los test.
     */
    private transient String archivoTest = "";
    
    /**
     * Numero de lote asociado a la transaccion
     */
    private transient String numeroLote;
    
    /**
     * Numero de terminal asociado a la transaccion
     */
    private transient String numeroTerminal;
    
    /**
     * Numero de referencia asociada a la transaccion.
     */
    private transient String numeroReferencia;
    
    /**
     * Codigo de Afiliacion del comercio asociado a la transaccion.
     */
    private transient String codigoAfiliacion;
    
    /**
     * Tipo de tarjeta asociado a la transaccion
     */
    private transient String marcaTarjeta;
    
    /**
     * Fecha de realizacion de la transaccion
     */
    private transient String fechaTransaccion;
    
    /**
     * Hora de realizacion de la transaccion
     */
    private transient String horaTransaccion;
    
    /**
     * Copia de voucher de comercio.
     */
    private transient boolean copiaVoucher;
    
    /**
     * Monto asociado a la transaccion.
     */
    private transient String amount;
    
    /**
     * Tipo de transaccion
     */
    private transient String tipoTransaccion;
    
    /**
     * Parametros adicionales para la configuracion de algunas transacciones.
     */
    private transient String[] parmAdicionales;
    
    /**
     * Propiedad con el texto del recibo de comercio.
     */
    private transient String recibo; 
    
    /**
     * Modo de utilizacion de la transaccion
     */
    private transient String modoTransaccion = "0";
    
    private transient String numeroCheque = "";
    
    private transient String numeroCuenta = "";
    
    private transient int porcentajeProvimillas = -1;
    
    private transient boolean pagarMismaTarjeta = false;
    
    /**
     * Constructor de la clase. El parametro es el nombre completo del archivo de configuracion.
     * @param rutaConf Nombre completo del archivo de configuracion.
     * @throws VPosException Si hay algun error en la lectura del archivo de configuracion.
     */
    public VPos(String rutaConf) throws VPosException {
        StringBuffer classMemory = new StringBuffer( " AL INICIAR Current Heap: " + (Runtime.getRuntime().totalMemory()) / 1024 + " Kb");
        classMemory.append( " MaxMemory Heap: " + (Runtime.getRuntime().maxMemory()) / 1024 + " Kb");
        classMemory.append( " FreeMemory Heap: " + (Runtime.getRuntime().freeMemory()) / 1024 + " Kb");
        sistConfiguracion = new Sistema(rutaConf);
        VPos.logVPos = new Logging(this.sistConfiguracion.getNivel(), this.sistConfiguracion.getLog(), 0, this.sistConfiguracion.getPath());
        this.rutaConfiguracion = rutaConf;
        VPos.logVPos.logMessage("VPOS Configurado" + classMemory.toString(), this.getClass().toString(), "VPos", 1);
    }
    
    /**
     * Constructor de la clase. El parametro es el nombre completo del archivo de configuracion.
     * @param rutaConf Nombre completo del archivo de configuracion.
     * @param tecladoVirtual Datos del teclado virtual.
     * @throws VPosException Si hay algun error en la lectura del archivo de configuracion.
     */
    public VPos(String rutaConf, DatosTeclado tecladoVirtual) throws VPosException {
        StringBuffer classMemory = new StringBuffer( " AL INICIAR Current Heap: " + (Runtime.getRuntime().totalMemory()) / 1024 + " Kb");
        classMemory.append( " MaxMemory Heap: " + (Runtime.getRuntime().maxMemory()) / 1024 + " Kb");
        classMemory.append( " FreeMemory Heap: " + (Runtime.getRuntime().freeMemory()) / 1024 + " Kb");
        this.sistConfiguracion = new Sistema(rutaConf);
        VPos.logVPos = new Logging(this.sistConfiguracion.getNivel(), this.sistConfiguracion.getLog(), 0, this.sistConfiguracion.getPath());
        this.rutaConfiguracion = rutaConf;
        this.sistConfiguracion.setDatosTeclado(tecladoVirtual);
        VPos.logVPos.logMessage("VPOS Configurado" + classMemory.toString(), this.getClass().toString(), "VPos", 1);
    }
    
    /**
     * Metodo principal de ingreso de informacion desde el programa externo. Estan definidos los modos de uso para transacciones con tarjeta, cheque o sin tarjeta.
     * 
     * @param cedula Cedula o pasaporte del titular de la tarjeta.
     * @param monto Monto deseado de la transaccion.
     * @param tipoCuenta Tipo de cuenta de la transaccion.
     * @param codSeguridad Codigo de validacion de Tarjeta (CVV2).
     * @param ctasEspeciales Valor asociado a cuentas especiales.<br/>
     * - 0 : Transaccion convencional.<br/>
     * - 1 : Compra con pago de Provimillas.<br/>
     * - 2 : Compra con pago de Puntos Verdes.<br/>
     * - 3 : Consulta de Provimillas o Puntos Verdes.<br/>
     * - 4 : Compra con Pago de BO Descuentos<br/>
     * - 6 : Pago de servicios Visa Juntos (Proveedor1)<br/>
     * - 7 : Pago de servicios Visa Juntos (Proveedor2)<br/>
     * - 8 : Consulta de Proveedores Visa Juntos<br/>
     * - 10: Compra con Vuelto<br/>
     * - 11: Consulta de CashBack<br/>
     * - 12: Compra con Canje Electronico<br/>
     * - 13: Consulta de Canje Electronico<br/>
     * - 14: Activacion de Tarjeta<br/>
     * - 15: Cambio de PIN de Tarjeta<br/>
     * - 16: Recarga de Tarjeta<br/>
     * - 17: Compra Productos<br/>
     * - 21: Compra con CashBack<br/>
     * - 25: Consulta de Lealtad<br/>
     * - 26: Canje de Puntos<br/>
     * - 27: Compra Especial<br/>
     * - 28: Devolucion de Compra Especial<br/>
     * - 29: Reset de PIN<br/>
     * - 30: Recarga de la Tarjeta hasta completar el techo establecido para la compra especial<br/>
     * - 101: Test.<br/>
     * - 111: Reverso.<br/>
     * - 122: Consulta de Financiamiento.<br/>
     * - 135: Preautorizacion.<br/>
     * - 136: Consumo.<br/>
     * - 140: Financiamiento.<br/>
     * - 161: Anulacion sin tarjeta.<br/>
     * - 171: Devolucion.<br/>
     * - 181: Ajuste.<br/>
     * - 182: Completitud.<br/>
     * - 185: Recarga en efectivo.<br/>
     * - 191: Pago de tarjeta.<br/>
     * - 205, 206: Otros medios (general y detalle).<br/>
     * - 800: Carga de llaves EMV.<br/>
     * @param nroCheque Nro. de Cheque de la transaccion. Si existe algun valor se supone transaccion con cheque.
     * @param nroCuenta Nro. de Cuenta de la transaccion con cheque.
     * @param nroTransaccion Nro. de Transaccion si es una anulacion, devolucion, reverso.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @param authId Valor de autorizacion en caso de las transacciones offline.
     * @param plan Plan de cuotas.
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error, entre otros.<br/>
     * BM : Error en banda magnetica.<br/>
     * DC : Error en cuenta especial.<br/>
     * DD : Error en cuentas especiales.<br/>
     * DE : Error en transaccion. El codigo no es Aceptado.<br/>
     * DG : Tipo de tarjeta no soportado.<br/>
     * GA : Error en datos de la transaccion.<br/>
     * MI : Error en digitos de chequeo.<br/>
     * DA, DB, EA : Error en VTID.<br/>
     */
    public void datosExternos(String cedula, String monto, String tipoCuenta, String codSeguridad, String ctasEspeciales, String nroCheque, String nroCuenta, String nroTransaccion, String vtId, String authId, String plan) throws VPosException {
        NumberFormat formatter = new DecimalFormat("0000");
        VPos.logVPos.logMessage("datosExternos: Entrada", this.getClass().toString(), "datosExternos", 1);
        VPos.logVPos.logMessage("datosExternos: Parámetros Recibidos Cédula=... Monto=" + monto + " TipoCuenta=" + tipoCuenta + " CVV2=..." + (codSeguridad.length() > 3 ? "." : "") + " CuentasEspeciales=" + ctasEspeciales + " Nro Cheque=" + nroCheque + " Nro Cuenta=" + nroCuenta + " Nro Transacción=" + nroTransaccion + " VTID=" + vtId + " --> Fin Parámetros", this.getClass().toString(), "datosExternos", 2);
        
        try {
            this.inicializarAtributos();
            this.vtId = this.obtenerVtId(vtId);
            this.definirModoPago(cedula, monto, tipoCuenta, codSeguridad, ctasEspeciales, nroCheque, nroCuenta, nroTransaccion, this.vtId, authId, plan);
            if (this.trans == null) { // 162: Sin transaccion
                return;
            }
            this.trans.procesar();
            this.codRespuesta = this.trans.getRespCode();
            this.nombreVoucher = this.trans.getFileVoucher();
            this.numSeq = this.trans.getNumSeq();
            this.mensajeRespuesta = this.trans.getDescripcionRespuesta();
            this.copiaVoucher = this.trans.isCopiaVoucher();
            this.amount = this.trans.getAmount();
            this.codRespAvance = this.trans.getRespCodeAvance();
            
            //DATOS HOST
            this.numeroLote = this.trans.getLote();
            this.numeroTerminal = this.trans.getTerminal();
            this.numeroReferencia = this.trans.getReferencia();
            this.marcaTarjeta = this.trans.getTipoTarjeta();
            this.fechaTransaccion = this.trans.getFechaMs();
            this.horaTransaccion = this.trans.getHoraMs();
            this.codigoAfiliacion = this.trans.getAfiliacion();

            this.tipoTransaccion = formatter.format(this.trans.getTransCode());
            
            if (this.isCierre) {
                this.archivoCierre = ((Settlement) this.trans).getArchivoCierre();
            } else {
                this.nombreAutorizador = this.trans.getAuthName();
                this.numeroAuthid = this.trans.getAuthId();
                this.codigoAdquiriente = this.sistConfiguracion.getCodigoAdquiriente(this.nombreAutorizador);
            }
        } catch (VPosException e) {
            VPos.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(), this.getClass().toString(), "datosExternos", 3);
            try {
                
                if (this.trans != null) {
                    
                    this.tipoTransaccion = formatter.format(this.trans.getTransCode());
                    this.numSeq = this.trans.getNumSeq();
                    
                    if ( generaVoucher(e.getMessage()) ){
                        this.codRespuesta = e.getMessage();
                        if (e.getMessage().equals("TC") || e.getMessage().equals("AAC")){
                            this.banda.setElementValue("9C", "0" + this.tarjeta.getTypeTransaction());
                            this.trans.voucherErrorEMV(0, false, this.banda, e.getMessage());
                        }
                        else{
                            this.trans.voucherError(0, false);
                        }
                        this.nombreVoucher = this.trans.getFileVoucher();
                        this.mensajeRespuesta = this.trans.getDescripcionRespuesta();
                    }
                }
                
                if ( this.banda!=null && generaVoucher(e.getMessage()) ){
                    if(this.banda.isEmvRead()){
                        if(!this.banda.isEmvFinish()){
                            // La transaccion EMV no finalizada se cierra como errada
                            try {
                                this.trans.postEnvioEMV();
                            } catch (VPosException e1) {
                                VPos.logVPos.logMessage("Excepcion al escribir Finalizar de manera errada la transaccion EMV "+e1.getMessage(), this.getClass().toString(), "datosExternos", 3);
                            }
                        }
                    }
                }
                
            } catch (VPosException e1) {
                VPos.logVPos.logMessage("Excepcion al escribir voucher de error " + e1.getMessage(), this.getClass().toString(), "datosExternos", 3);
                throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
            } finally {
                this.inicializarInstancia();
                VPos.logVPos.logMessage("Instancia inicializada", this.getClass().toString(), "datosExternos", 3);
            }
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        } finally {
            if (this.trans != null && this.recuperarRecibo) {
                this.recibo = this.trans.getReciboComercio();
            }
            this.inicializarInstancia();
        }
        VPos.logVPos.logMessage("Finalización exitosa - Respuesta: " + this.mensajeRespuesta + "(" + this.codRespuesta + ")" + " Voucher: " + this.nombreVoucher + " Autorizador: " + this.nombreAutorizador + " (" + this.codigoAdquiriente + ")" + " Autorizacion: " + this.numeroAuthid, this.getClass().toString(), "datosExternos", 3);
        VPos.logVPos.logMessage("datosExternos: Salida", this.getClass().toString(), "datosExternos", 1);
    }
    
    /**
     * Metodo que identifica si se debe imprimir o no el voucher de error dado el codigo de error.
     * 
     * @param codigo Codigo de error
     * @return Flag que indica si se genera voucher de error (true) o no (false)
     */
    private boolean generaVoucher(String codigo){

        if( "VL".equals(codigo) || "VA".equals(codigo) ||
            "VR".equals(codigo) || "VS".equals(codigo) ||
            "EC".equals(codigo) || "EE".equals(codigo) ||
            "AF".equals(codigo) || "X".equals(codigo.substring(0, 1)) ||
            "TC".equals(codigo) || "AAC".equals(codigo))
            return true;
        return false;
        
    }
    
    /**
     * Metodo principal de ingreso de informacion desde el programa externo, con parametros adicionales.
     * Ver {@link #datosExternos(String, String, String, String, String, String, String, String, String, String, String)}.
     * 
     * @param parametrosAdicionales Array de Strings con datos adicionales necesarios para la configuracion especial de las cuentas.
     * @throws VPosException Si se produce un error en la transaccion.
     */
    public void datosExternos(String cedula, String monto, String tipoCuenta, String codSeguridad, String ctasEspeciales, String nroCheque, String nroCuenta, String nroTransaccion, String vtId, String authId, String plan, String[] parametrosAdicionales) throws VPosException {
        this.parmAdicionales=parametrosAdicionales;
        this.datosExternos(cedula, monto, tipoCuenta, codSeguridad, ctasEspeciales, nroCheque, nroCuenta, nroTransaccion, vtId, authId, plan);
    }

    /**
     * Genera voucher del precierre del equipo.
     * 
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @exception VPosException Si se produce un error al generar el precierre.
     */
    public void voucherPrecierre(String vtId) throws VPosException {
        try {
            VPos.logVPos.logMessage("voucherPrecierre: Entrada", this.getClass().toString(), "voucherPrecierre", 1);
            this.inicializarAtributos();
            this.vtId = this.obtenerVtId(vtId);
            Settlement preCierre = new Settlement(this.vtId, this.sistConfiguracion, true);
            if (this.sistConfiguracion.getArchivo() == 0) {
                preCierre.imprimirCierreSimple();
            } else {
                preCierre.imprimirCierreCompuesto();
            }
            this.archivoCierre = preCierre.getArchivoCierre();
        } catch (VPosException e) {
            VPos.logVPos.logMessage("Excepcion VPos " + e.getMessage(), this.getClass().toString(), "voucherPrecierre", 3);
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
        VPos.logVPos.logMessage("voucherPrecierre: Salida", this.getClass().toString(), "voucherPrecierre", 1);
    }
    
    /**
     * Transaccion que realiza login de productos.
     * 
     * @param vtId VTID del comercio.
     * @exception VPosException Si se produce un error en la transaccion.
     */
    public void loginProductos(String vtId) throws VPosException {
        VPos.logVPos.logMessage("loginProductos: Entrada", this.getClass().toString(), "loginProductos", 1);
        try {
            this.inicializarAtributos();
            this.vtId = this.obtenerVtId(vtId);
            this.trans = new LoginProductos(this.vtId, this.sistConfiguracion);
            this.trans.procesar();
            this.codRespuesta = this.trans.getRespCode();
            this.mensajeRespuesta = this.trans.getDescripcionRespuesta();
        } catch (VPosException e) {
            VPos.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(), this.getClass().toString(), "datosExternos", 3);
            try {
                if (this.trans != null) {
                    this.trans.voucherError(0, false);
                }
            } catch (VPosException e1) {
                VPos.logVPos.logMessage("Excepcion al escribir voucher de error " + e1.getMessage(), this.getClass().toString(), "datosExternos", 3);
                throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
            }
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        } finally {
            this.inicializarInstancia();
        }
        VPos.logVPos.logMessage("Finalización exitosa - Respuesta: " + this.mensajeRespuesta + "(" + this.codRespuesta + ")", this.getClass().toString(), "loginProductos", 3);
        VPos.logVPos.logMessage("loginProductos: Salida", this.getClass().toString(), "loginProductos", 1);
    }
    
    /**
     * Metodo para definir tipo de transaccion segun los datos recibidos y la tarjeta leida.
     * Los parametros son los de datosExternos.
     * 
     * @throws VPosException Si se produce un error.
     */
    private void definirModoPago(String cedula, String monto, String tipoCuenta, String codSeguridad, String ctasEspeciales, String nroCheque, String nroCuenta, String nroTransaccion, String vtId, String authId, String plan) throws VPosException {
        int seqNum;
        VPos.logVPos.logMessage("definirModoPago: Entrada", this.getClass().toString(), "definirModoPago", 1);
        try {
            seqNum = Integer.parseInt(nroTransaccion);
        } catch (NumberFormatException e) {
            seqNum = 0;
        }
        //Para el caso de querer tomar solo los datos de lectura de numero de tarjeta
        if ( ctasEspeciales.equals("27") ){
            this.banda = new Banda(this.parmAdicionales[0], this.parmAdicionales[1], this.sistConfiguracion, this.vtId, "000", false);
        }
        
        if ((this.tarjeta != null || ctasEspeciales.equals("27")) && (this.banda == null || this.banda.getMensaje() != null)) {
            VPos.logVPos.logMessage("Error en banda magnetica (BM)", this.getClass().toString(), "definirModoPago", 3);
            throw new VPosException("BM");
        } else if (this.tarjeta == null && !ctasEspeciales.equals("27")) {
            if (ctasEspeciales.equals("111")) { // reverso
                this.trans = new Reverso(vtId, seqNum, this.sistConfiguracion);
            } else if (ctasEspeciales.equals("101")) { // test
                this.trans = new Test(vtId, this.sistConfiguracion, plan);
            } else if (ctasEspeciales.equals("800")) { // Carga EMV
                this.trans = new TrxCargaLlavesEMV(vtId, this.sistConfiguracion);
            } else if (ctasEspeciales.equals("161")) { // Anulacion sin tarjeta
                this.trans = new Anulacion161(vtId, seqNum, monto, cedula.equals("") ? "0" : cedula, codSeguridad, this.sistConfiguracion, this.modoTransaccion);
            } else if (!nroCheque.equals("")) { // Transaccion con cheque
                if (nroCuenta.length() < 20) {
                    throw new VPosException("GA");
                }
                this.numeroTarjeta = nroCuenta;
                this.tipoTarjeta = 'Z';
                if (nroCuenta.substring(0, 4).equals("0134") || nroCuenta.substring(0, 4).equals("0116")) {
                    this.trans = new ChequeBanesco(vtId, seqNum, monto, cedula, nroCuenta, nroCheque, this.sistConfiguracion, this.parmAdicionales);
                } else {
                    this.trans = new Cheque(vtId, seqNum, monto, cedula, nroCuenta, nroCheque, this.sistConfiguracion);
                }
            } else if (seqNum != 0) {
                if (seqNum < 0) {
                    throw new VPosException("GA");
                }
                this.banda = null;
                this.tarjeta = null;
                this.trans = new Anulacion(vtId, seqNum, monto, cedula.equals("") ? "0" : cedula, "0", this.banda, this.sistConfiguracion, this.digitosChequeo, this.tarjeta, this.modoTransaccion);
            } else if (cedula.equals("") && tipoCuenta.equals("") && codSeguridad.equals("") && ctasEspeciales.equals("") && nroCuenta.equals("") && seqNum == 0 && authId.equals("")) { // parametros de cierre
                this.trans = new Settlement(vtId, this.sistConfiguracion, false);
                this.isCierre = true;
            } else if (ctasEspeciales.equals("185")) { // Recarga de la tarjeta Compras Especial
                this.trans = new RecargaEfectivo(vtId, seqNum, monto, cedula, this.sistConfiguracion, this.parmAdicionales);
            } else if (ctasEspeciales.equals("205")) { // Recarga de la tarjeta otros afiliados por cuenta general
                this.trans = new OtrosMediosGeneral(vtId, seqNum, monto, cedula, this.sistConfiguracion, this.parmAdicionales);
            } else if (ctasEspeciales.equals("206")) { // Recarga de la tarjeta otros afiliados por cuenta detalle
                this.trans = new OtrosMediosDetalle(vtId, seqNum, monto, cedula, this.sistConfiguracion, this.parmAdicionales);
            } else {
                throw new VPosException("GA");
            }
        } else { // Toma Datos de banda
            if (seqNum != 0 && !ctasEspeciales.equals("162") ) {
                if (seqNum < 0) {
                    throw new VPosException("GA");
                }
                codSeguridad = codSeguridad.equals("") ? "0" : codSeguridad;
                
                if (ctasEspeciales.equals("171")){ // Devolucion
                    this.trans = new Devolucion(vtId, seqNum, monto, cedula.equals("") ? "0" : cedula, codSeguridad, this.banda, this.sistConfiguracion, this.digitosChequeo, this.tarjeta, this.modoTransaccion, this.parmAdicionales);
                }else{                
                    this.trans = new Anulacion(vtId, seqNum, monto, cedula.equals("") ? "0" : cedula, codSeguridad, this.banda, this.sistConfiguracion, this.digitosChequeo, this.tarjeta, this.modoTransaccion);
                }
            } else {
                if (this.sistConfiguracion.isUltDigito()) {
                    String pan = this.banda.getPan();
                    if (!(this.digitosChequeo.equals(pan.substring(pan.length() - 4)))) {
                        VPos.logVPos.logMessage("Error en dígitos de chequeo (MI)", this.getClass().toString(), "definirModoPago", 3);
                        throw new VPosException("MI");
                    }
                }
                int ctasEsp = 0;
                try {
                    ctasEsp = Integer.parseInt(ctasEspeciales);
                } catch (NumberFormatException e) {
                    VPos.logVPos.logMessage("Error en cuentas especiales (DD)", this.getClass().toString(), "definirModoPago", 3);
                    throw new VPosException("DD");
                }
                switch (this.banda.getTipoTarjeta()) {
                    case 'C':
                    case 'P':
                        //Estado de las cuentas especiales
                        switch (ctasEsp) {
                            case 0: // Compra
                                this.trans = new Credito(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, this.modoTransaccion, this.tarjeta);
                                break;
                            case 1: // con pago de Provimillas
                                this.trans = new CProvimillas(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.tarjeta, this.porcentajeProvimillas, this.pagarMismaTarjeta);
                                break;
                            case 2: // Puntos Verdes
                                this.trans = new CPuntosVerdes(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.tarjeta);
                                break;
                            case 3: // Consulta de Provimillas o Puntos
                                this.trans = new ConsultaCreditoPuntosVerdes(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 4: // con pago de BO-Descuentos
                                this.trans = new CreditoBODescuentos(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.tarjeta);
                                break;
                            case 6: // Pago de servicios Visa juntos con proveedor 1
                                this.trans = new CreditoJuntos(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.cajero.getCedula(), "1", this.tarjeta);
                                break;
                            case 7: // Pago de servicios Visa juntos con proveedor 2
                                this.trans = new CreditoJuntos(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.cajero.getCedula(), "2", this.tarjeta);
                                break;
                            case 8: // Consulta de proveedores de Visa Juntos
                                this.trans = new ConsultaCreditoJuntos(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.cajero.getCedula(), this.tarjeta);
                                break;
                            case 10: // Compra con Vuelto
                                this.trans = new CreditoCompraMasVuelto(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.parmAdicionales, this.tarjeta);
                                break;
                            case 11: // Consulta de cashback
                                this.trans = new ConsultaCreditoCashBack(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 12: // Compra con Canje Electronico
                                this.trans = new CompraCards(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 13: // Consulta de Canje de Productos
                                this.trans = new ConsultaCards(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 14: // Activacion de Tarjeta
                                this.trans = new ActivacionCards(vtId, seqNum, monto, cedula, authId, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 15: // Cambio PIN de Tarjeta
                                this.trans = new CambioPinCards(vtId, seqNum, monto, cedula, authId, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 16: // Recarga de Tarjeta
                                this.trans = new RecargaCards(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 17: // Compra Productos
                                this.trans = new CanjeProducto(vtId, seqNum, monto, cedula, "0", codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta, this.parmAdicionales);
                                break;
                            case 21: // Compra con CashBack
                                this.trans = new CreditoCashBack(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.tarjeta);
                                break;
                            case 25: // Consulta de Puntos de Lealtad
                                this.trans = new ConsultaLealtad(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta, "0");
                                break;
                            case 26: // Canje Puntos de Lealtad
                                this.trans = new CanjePuntos(vtId, seqNum, monto, cedula, "", codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 27: // Recarga de la tarjeta Compras Especial
                                this.trans = new AcreditacionBs(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.tarjeta);
                                break;
                            case 28: // Devolucion Compras Especial
                                this.trans = new DevolucionAcreditacion(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 29: // reseteo de PIN
                                this.trans = new ResetPin(vtId, seqNum, monto, cedula, authId, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 30: // Recarga de la tarjeta hasta completar el techo establecido para la compra especial
                                this.trans = new RecargaCredito(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.parmAdicionales, this.tarjeta);
                                break;
                            case 122: // Consulta de financiamiento
                                this.trans = new ConsultaCreditoFinanciamiento(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, monto, this.tarjeta);
                                break;
                            case 135: // Preautorizacion
                                this.trans = new Preautorizacion(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, this.modoTransaccion, this.tarjeta);
                                break;
                            case 136: // Consumo
                                if (this.parmAdicionales == null){
                                    throw new VPosException("GA");
                                }
                                if (this.parmAdicionales[0] == null){
                                    this.parmAdicionales[0] = "";
                                }
                                if (this.parmAdicionales[0].equals("")){
                                    throw new VPosException("GA");
                                }
                                this.trans = new Consumo(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.parmAdicionales[0], this.modoTransaccion, this.tarjeta);
                                break;
                            case 140: // Financiamiento
                                this.trans = new CreditoFinanciamiento(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, this.modoTransaccion, this.parmAdicionales, this.tarjeta);
                                break;
                            case 162:
                                break;
                            case 181: // Ajuste de precio de cierre
                                this.trans = new Ajuste(vtId, seqNum, monto, this.sistConfiguracion);
                                break;
                            case 182: // Completitud tradicional
                                this.trans = new Completitud(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, this.modoTransaccion, this.tarjeta);
                                break;
                            case 191:
                                this.trans = new PagoTarjeta(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, this.modoTransaccion, this.tarjeta);
                                break;
                            default:
                                VPos.logVPos.logMessage("Error DC", this.getClass().toString(), "definirModoPago", 3);
                                throw new VPosException("DC");
                        }
                        break;
                    case 'D':
                        switch (ctasEsp) {
                            case 0: // Compra
                                this.trans = new Debito(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 1: // con pago de Provimillas
                                this.trans = new DProvimillas(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta, this.porcentajeProvimillas, this.pagarMismaTarjeta);
                                break;
                            case 2: // Puntos Verdes
                                this.trans = new DPuntosVerdes(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 3: // Consulta de Provimillas o Puntos
                                this.trans = new ConsultaDebitoPuntosVerdes(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 4: // con pago de BO-Descuentos
                                this.trans = new DebitoBODescuentos(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 6: // Pago de servicios Visa juntos con proveedor 1
                                this.trans = new DebitoJuntos(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta, this.cajero.getCedula(), "1");
                                break;
                            case 7: // Pago de servicios Visa juntos con proveedor 2
                                this.trans = new DebitoJuntos(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta, this.cajero.getCedula(), "2");
                                break;
                            case 8: // Consulta de proveedores de Visa Juntos
                                this.trans = new ConsultaDebitoJuntos(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta, this.cajero.getCedula());
                                break;
                            case 10: // Compra con Vuelto
                                this.trans = new DebitoCompraMasVuelto(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta, this.parmAdicionales);
                                break;
                            case 11: // Consulta de cashback
                                this.trans = new ConsultaDebitoCashBack(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 12: // Compra con Canje Electronico
                                this.trans = new CompraCards(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 13: // Consulta de Canje de Productos
                                this.trans = new ConsultaCards(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 14: // Activacion de Tarjeta
                                this.trans = new ActivacionCards(vtId, seqNum, monto, cedula, authId, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 15: // Cambio PIN de Tarjeta
                                tipoCuenta = "0";
                                this.trans = new CambioPinCards(vtId, seqNum, tipoCuenta, cedula, authId, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 16: // Recarga de Tarjeta
                                this.trans = new RecargaCards(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 17: // Compra Productos
                                this.trans = new CanjeProducto(vtId, seqNum, monto, cedula, "0", codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta,this.parmAdicionales);
                                break;
                            case 21: // Compra con CashBack
                                this.trans = new DebitoCashBack(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 25: // Consulta de Puntos de Lealtad
                                this.trans = new ConsultaLealtad(vtId, cedula, codSeguridad, tipoCuenta, this.banda, this.sistConfiguracion, this.tarjeta, "0");
                                break;
                            case 26: // Canje Puntos de Lealtad
                                this.trans = new CanjePuntos(vtId, seqNum, monto, cedula, "", codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 27: // Recarga de la tarjeta Compras Especial
                                this.trans = new AcreditacionBs(vtId, seqNum, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, this.modoTransaccion, this.tarjeta);
                                break;
                            case 28: // Devolucion Compras Especial
                                this.trans = new DevolucionAcreditacion(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 29: // reseteo de PIN
                                this.trans = new ResetPin(vtId, seqNum, monto, cedula, authId, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                                break;
                            case 30: // Recarga de la tarjeta hasta completar el techo establecido para la compra especial
                                this.trans = new RecargaDebito(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta, this.parmAdicionales);
                                break;
                            default:
                                VPos.logVPos.logMessage("Error DC", this.getClass().toString(), "definirModoPago", 3);
                                throw new VPosException("DC");
                        }
                        break;
                    case 'M':
                        if (!tipoCuenta.equals("0")) {
                            throw new VPosException("DE");
                        }
                        this.trans = new CestaTicket(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                        break;
                    case 'S':
                        if (!tipoCuenta.equals("99")) {
                            throw new VPosException("DE");
                        }
                        this.trans = new Sodexho(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                        break;
                    case 'V':
                        tipoCuenta = "0";
                        // continua con la transaccion VisaElectron
                    case 'T':
                        this.trans = new VisaElectron(vtId, seqNum, monto, cedula, tipoCuenta, codSeguridad, this.banda, this.sistConfiguracion, this.tarjeta);
                        break;
                    default:
                        String error = "Error DG";
                        VPos.logVPos.logMessage(error, this.getClass().toString(), "definirModoPago", 3);
                        throw new VPosException("DG");
                }
            }
        }
        VPos.logVPos.logMessage("definirModoPago: Salida", this.getClass().toString(), "definirModoPago", 1);
    }
    
    /**
     * Lee banda magnetica con pinpad. La informacion asociada a la tarjeta sera cargada en las variables nombreCliente, numeroTarjeta, tipoTarjeta y fechaVencimiento.
     * En caso de error de lectura el mensaje queda en mensajeError.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error.<br/>
     * NK : No existe soporte para el hardware configurado en el pinpad.<br/>
     * BH : Error en la conexion con el pinpad.
     */
    public void lecturaBanda(String vtId) throws VPosException {
        VPos.logVPos.logMessage("lecturaBanda: Entrada", this.getClass().toString(), "lecturaBanda", 1);
        this.inicializarAtributos();
        switch (this.sistConfiguracion.getTipo()) {
        case 1:
            this.tarjeta = new Verifone(this.sistConfiguracion, vtId);
            break;
        case 2:
            this.tarjeta = new Intellect(this.sistConfiguracion, vtId);
            break;
        case 3:
            this.tarjeta = new JadeAdvantage(this.sistConfiguracion, vtId);
            break;
        case 4:
            this.tarjeta = new Ingenico(this.sistConfiguracion, vtId);
            break;
        default:
            String error = "Pinpad no definido. Excepcion NK";
            VPos.logVPos.logMessage(error, this.getClass().toString(), "lecturaBanda", 3);
            throw new VPosException("VPOS_ERROR_NK: " + this.sistConfiguracion.getTextError("NK"));
        }
        try {
            if (this.sistConfiguracion.isDatosSensibles()) {
                this.banda = this.tarjeta.obtenerTracksEncriptados();
            } else {
                this.banda = this.tarjeta.obtenerTrack();
            }
            if (this.banda.getMensaje() == null) {
                this.nombreCliente = this.banda.getNombre();
                this.numeroTarjeta = this.banda.getPan();
                this.tipoTarjeta = this.banda.getTipoTarjeta();
                this.fechaVencimiento = this.banda.getFechaVenc();
            } else {
                this.mensajeError = this.banda.getMensaje();
                VPos.logVPos.logMessage("Error en lectura de banda: " + this.mensajeError, this.getClass().toString(), "lecturaBanda", 3);
            }
        } catch (SerialConnectionException e) {
            VPos.logVPos.logMessage("Excepcion Serial. Error BH", this.getClass().toString(), "lecturaBanda", 3);
            throw new VPosException("VPOS_ERROR_BH: " + this.sistConfiguracion.getTextError("BH"));
        } catch (VPosException e) {
            VPos.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(), this.getClass().toString(), "lecturaBanda", 3);
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
        VPos.logVPos.logMessage("lecturaBanda: Salida", this.getClass().toString(), "lecturaBanda", 1);
    }

    /**
     * Metodo sobrecargado de lecturaBanda para transacciones que pueden ser leidas por chip.
     * La informacion asociada a la tarjeta sera cargada en las variables nombreCliente, numeroTarjeta, tipoTarjeta y fechaVencimiento.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @param typeTransaction Tipo de transaccion.
     * @param montoRecibido Monto de la transaccion.
     * @param montoAvance Monto de avance.
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error.<br/>
     * NK : No existe soporte para el hardware configurado en el pinpad.<br/>
     * BH : Error en la conexion con el pinpad.
     */
    public void lecturaBanda(String vtId, int typeTransaction, String montoRecibido, String montoAvance) throws VPosException {
        VPos.logVPos.logMessage("lecturaBanda: Entrada", this.getClass().toString(), "lecturaBanda", 1);
        this.inicializarAtributos();
        switch (this.sistConfiguracion.getTipo()) {
        case 1:
            this.tarjeta = new Verifone(this.sistConfiguracion, vtId, typeTransaction, montoRecibido, montoAvance);
            break;
        case 2:
            this.tarjeta = new Intellect(this.sistConfiguracion, vtId, typeTransaction, montoRecibido, montoAvance);
            break;
        case 3:
            this.tarjeta = new JadeAdvantage(this.sistConfiguracion, vtId, typeTransaction, montoRecibido, montoAvance);
            break;
        case 4:
            this.tarjeta = new Ingenico(this.sistConfiguracion, vtId, typeTransaction, montoRecibido, montoAvance);
            break;
        default:
            String error = "Pinpad no definido. Excepcion NK";
            VPos.logVPos.logMessage(error, this.getClass().toString(), "lecturaBanda", 3);
            throw new VPosException("VPOS_ERROR_NK: " + this.sistConfiguracion.getTextError("NK"));
        }
        try {
            if (this.sistConfiguracion.isDatosSensibles()) {
                this.banda = this.tarjeta.obtenerTracksEncriptados();
            } else {
                this.banda = this.tarjeta.obtenerTrack();
            }
            
            // Se repite la lectura mientras el pinpad indique lectura alterna
            while(this.banda.isAlterSwipeChip()){
                if (this.sistConfiguracion.isDatosSensibles()) {
                    this.banda = this.tarjeta.obtenerTracksEncriptados();
                } else {
                    this.banda = this.tarjeta.obtenerTrack();
                }
            }
            
            if(this.banda.isAAC()){
                this.banda.setElementValue("9C", "0" + this.tarjeta.getTypeTransaction());
                Transaccion aux = new Test(this.sistConfiguracion.getVtId(), this.sistConfiguracion, "0");
                this.codRespuesta = "AAC";
                aux.voucherErrorEMV(0, false, this.banda, this.codRespuesta);
                this.nombreVoucher = aux.getFileVoucher();
                this.mensajeRespuesta = aux.getDescripcionRespuesta();
                aux = null;
            }
            else if(this.banda.isTC()){
                this.banda.setElementValue("9C", "0" + this.tarjeta.getTypeTransaction());
                Transaccion aux = new Test(this.sistConfiguracion.getVtId(), this.sistConfiguracion, "0");
                this.codRespuesta = "TC";
                aux.voucherErrorEMV(0, false, this.banda, this.codRespuesta);
                this.nombreVoucher = aux.getFileVoucher();
                this.mensajeRespuesta = aux.getDescripcionRespuesta();
                aux = null;
                
                this.banda.createEmptyField55(true);
                this.tarjeta.finishEMVTransaction(this.banda, "05",1);
                
                this.tarjeta.solicitarRetiroDeTarjeta();
            }
            
            if (this.banda.isFallback()){
                this.sistConfiguracion.setEMV(false);
                if (this.sistConfiguracion.isDatosSensibles()) {
                    this.banda = this.tarjeta.obtenerTracksEncriptados();
                    this.banda.setFallback(true);
                    if (!this.banda.isEMVCard()){
                        if (Sistema.isMessageBox())
                            OwnOptionPane.showMessageDialog(null, this.sistConfiguracion.getTextError("B15"), "Vpos " + Sistema.getVersionApp(), 2);
                        throw new VPosException(this.sistConfiguracion.getTextError("B15"));
                    }
                } else {
                    this.banda = this.tarjeta.obtenerTrack();
                    this.banda.setFallback(true);
                    if (!this.banda.isEMVCard()) {
                        if (Sistema.isMessageBox())
                            OwnOptionPane.showMessageDialog(null, this.sistConfiguracion.getTextError("B15"), "Vpos " + Sistema.getVersionApp(), 2);
                        throw new VPosException(this.sistConfiguracion.getTextError("B15"));
                    }
                }
            }
            
            if (this.banda.getMensaje() == null) {
                this.nombreCliente = this.banda.getNombre();
                this.numeroTarjeta = this.banda.getPan();
                this.tipoTarjeta = this.banda.getTipoTarjeta();
                this.fechaVencimiento = this.banda.getFechaVenc();
            } else {
                this.mensajeError = this.banda.getMensaje();
                VPos.logVPos.logMessage("Error en lectura de banda: " + this.mensajeError, this.getClass().toString(), "lecturaBanda", 3);
            }
        } catch (SerialConnectionException e) {
            VPos.logVPos.logMessage("Excepcion Serial. Error BH", this.getClass().toString(), "lecturaBanda", 3);
            throw new VPosException("VPOS_ERROR_BH: " + this.sistConfiguracion.getTextError("BH"));
        } catch (VPosException e) {
            VPos.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(), this.getClass().toString(), "lecturaBanda", 3);
            throw e;
        } finally {
            if (this.banda != null && (this.banda.isEmvRead() || this.banda.isFallback())){ 
                // Restablece el modo EMV desactivado durante el fallback
                this.sistConfiguracion.setEMV(true);
            }
            VPos.logVPos.logMessage("lecturaBanda: Salida", this.getClass().toString(), "lecturaBanda", 1);
        }
    }
    
    /**
     * Lee cheque. La informacion asociada al cheque sera cargada en las variables numeroCheque y numeroCuenta.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error.<br/>
     * NK : No existe soporte para el lector de cheque configurado.<br/>
     * SG : Error en la conexion con el lector de cheque.
     */
    public void lecturaCheque(String vtId) throws VPosException {
        VPos.logVPos.logMessage("lecturaCheque: Entrada", this.getClass().toString(), "lecturaCheque", 1);
        this.inicializarAtributos();
        if (this.sistConfiguracion.getTipoLectorCheque() == 1) {
            this.cheque = new Olivetti(this.sistConfiguracion, vtId);
            try {
                this.bandaCheque = this.cheque.obtenerDatosCheque();
                if (this.bandaCheque.getMensaje() == null) {
                    this.numeroCheque = this.bandaCheque.getNumeroCheque();
                    this.numeroCuenta = this.bandaCheque.getNumeroCuenta();
                } else {
                    this.mensajeError = this.bandaCheque.getMensaje();
                    VPos.logVPos.logMessage("Error en lectura de cheque: " + this.mensajeError, this.getClass().toString(), "lecturaBanda", 3);
                }
            } catch (SerialConnectionException e) {
                VPos.logVPos.logMessage("Excepcion Serial. Error SG", this.getClass().toString(), "lecturaCheque", 3);
                throw new VPosException("VPOS_ERROR_SG: " + this.sistConfiguracion.getTextError("SG"));
            } catch (VPosException e) {
                VPos.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(), this.getClass().toString(), "lecturaCheque", 3);
                throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
            }
        } else {
            VPos.logVPos.logMessage("Lector no definido. Excepcion NK", this.getClass().toString(), "lecturaCheque", 3);
            throw new VPosException("VPOS_ERROR_NK: " + this.sistConfiguracion.getTextError("NK"));
        }
        VPos.logVPos.logMessage("lecturaCheque: Salida", this.getClass().toString(), "lecturaCheque", 1);
    }
    
    /**
     * Captura de firma a traves del pinpad. La firma es guardada en un archivo cuya ruta es devuelta por el metodo.
     * 
     * @param vtid VTID identificador del comercio (util solo cuando el comercio es de tipo multiple).
     * @return devuelve el nombre del archivo que tiene la imagen de la firma.
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error.<br/>
     * NK: No existe soporte para el hardware configurado en el pinpad.<br/>
     * BR : Error en la conexion con el pinpad.
     */
    public String capturarFirma(String vtid) throws VPosException {
        String archivoFirma = "";
        VPos.logVPos.logMessage("capturarFirma: Entrada", this.getClass().toString(), "capturarFirma", 1);
        try {
            if (this.tarjeta == null && this.sistConfiguracion.isFirma()) {
                if (this.sistConfiguracion.getTipo() != 1) {
                    VPos.logVPos.logMessage("Pinpad no definido. Excepcion NK", this.getClass().toString(), "capturarFirma", 3);
                    throw new VPosException("NK");
                }
                MX870 pad = new MX870(this.sistConfiguracion, vtid);
                pad.s00();
                archivoFirma = pad.getArchivoFirma();
            }
            VPos.logVPos.logMessage("capturarFirma: Salida", this.getClass().toString(), "capturarFirma", 1);
            return archivoFirma;
        } catch (SerialConnectionException e) {
            VPos.logVPos.logMessage("Excepcion Serial. Error BR", this.getClass().toString(), "capturarFirma", 3);
            throw new VPosException("VPOS_ERROR_BR: " + this.sistConfiguracion.getTextError("BR"));
        } catch (VPosException e) {
            VPos.logVPos.logMessage("Excepcion VPos. Error " + e.getMessage(), this.getClass().toString(), "capturarFirma", 3);
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
    }
    
    /**
     * Impresion por el pinpad del voucher indicado.
     * 
     * @param voucher nombre del archivo del voucher a imprimir.
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error.<br/>
     * NK: No existe soporte para el hardware configurado en el pinpad.<br/>
     */
    public void imprimeVoucher(String voucher) throws VPosException {
        try {
            if (this.sistConfiguracion.isImprime()) {
                int tipo = this.sistConfiguracion.getTipo();
                if (tipo > 0) {
                    Pinpad pad;
                    switch (tipo) {
                    case 1:
                        pad = new Verifone(this.sistConfiguracion, "");
                        ((Verifone) pad).printerVoucher(voucher, 1);
                        break;
                    case 2:
                        pad = new Intellect(this.sistConfiguracion, "");
                        ((Intellect) pad).printerVoucher(voucher, 1);
                        break;
                    case 3:
                        pad = new JadeAdvantage(this.sistConfiguracion, "");
                        ((JadeAdvantage) pad).printerVoucher(voucher, 1);
                        break;
                    default:
                        throw new VPosException("NK");
                    }
                }
            }
        } catch (VPosException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        } catch (SerialConnectionException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
    }

    /**
     * Espera de tecla en el pinpad.
     * 
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error.<br/>
     * NK: No existe soporte para el hardware configurado en el pinpad.<br/>
     */
    public void esperarTecla() throws VPosException {
        try {
            int tipo = this.sistConfiguracion.getTipo();
            if (tipo > 0) {
                Pinpad pad=null;
                switch (tipo) {
                    case 1:
                        pad = new Verifone(this.sistConfiguracion, "");
                        ((Verifone) pad).esperarPorTecla();
                        break;
                    case 2:
                        pad = new Intellect(this.sistConfiguracion, "");
                        ((Intellect) pad).esperarPorTecla();
                        break;
                    case 3:
                        pad = new JadeAdvantage(this.sistConfiguracion, "");
                        ((JadeAdvantage) pad).esperarPorTecla();
                        break;
                    default:
                        throw new VPosException("VPOS_ERROR_NK: " + this.sistConfiguracion.getTextError("NK"));
                }
            }
        } catch (SerialConnectionException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        } catch (PinpadException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
    }
    
    /**
     * Metodo que realiza una prueba de telecomunicaciones por cada host configurado en el archivo de configuracion del VPos.
     * Los resultados se guardan en el archivo indicado por getArchivoTest().
     * 
     * @param vtId VTID del comercio.
     * @exception VPosException Error en el vtId, o PB si falla la prueba de algun host.
     */
    public void testPayments(String vtId) throws VPosException {
        Vector acquirer = new Vector();
        this.inicializarAtributos();
        try {
            this.vtId = this.obtenerVtId(vtId);
        } catch (VPosException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
        this.archivoTest = this.fileTest(this.vtId);
        acquirer = this.sistConfiguracion.getPayments();
        Iterator iter = acquirer.iterator();
        String payment;
        Transaccion test;
        while (iter.hasNext()) {
            payment = (String) iter.next();
            payment = payment.substring(0, payment.indexOf('='));
            test = new AcquirerTest(this.vtId, this.sistConfiguracion, payment, this.archivoTest);
            try {
                test.procesar();
            } catch (VPosException e) {
                throw new VPosException("PB");
            }
        }
    }
    
    /**
     * Metodo que realiza una prueba de telecomunicaciones, para el host activo en el archivo de configuracion del VPos.
     * 
     * @param vtId VTID del comercio.
     * @exception VPosException Si se produce un error en la prueba.
     */
    public void testMerchant(String vtId) throws VPosException {
        Transaccion test;
        
        this.inicializarAtributos();
        try {
            this.vtId = this.obtenerVtId(vtId);
        } catch (VPosException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
        test = new Test(this.vtId, this.sistConfiguracion, "0");
        try {
            test.procesar();
            this.codRespuesta = test.getRespCode();
            this.mensajeRespuesta = test.getDescripcionRespuesta();
        } catch (VPosException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
    }

    /**
     * Metodo para ingreso manual de datos de tarjeta desde el programa externo.
     * 
     * @param cedula Cedula o pasaporte del titular de la tarjeta.
     * @param monto Monto deseado de la transaccion.
     * @param codSeguridad Codigo de validacion de Tarjeta (CVV2).
     * @param cliente Nombre del cliente de la tarjeta.
     * @param nroTarjeta Numero de la tarjeta.
     * @param expdate fecha de expiracion en formato MMYY.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @param authId Valor de autorizacion en caso de las transacciones offline.
     * @param transCode Codigo de la transaccion.<br/>
     * - 115: Cierre de lote.<br/>
     * - 135: Preautorizacion.<br/>
     * - 136: Consumo.<br/>
     * - 140: Financiamiento.<br/>
     * - 141: Compra.<br/>
     * - 162: Sin transaccion.<br/>
     * - 163: Anulacion.<br/>
     * - 171: Devolucion.<br/>
     * - 181: Ajuste.<br/>
     * - 182: Completitud.<br/>
     * - 191: Pago de tarjeta.<br/>
     * @param nroTrx Nro. de Operacion de la transaccion original.
     * @param plan Plan de cuotas.
     * @param mode Modo de transaccion (2 o 4; cualquier otro valor se toma como 2).
     * @exception VPosException Se puede lanzar con los siguientes mensajes de error, entre otros.<br/>
     * DD : Tarjeta no es de credito.<br/>
     * DE : Codigo de transaccion no aceptado.<br/>
     * GA : Error en datos de la transaccion.<br/>
     */
    public void datosManuales(String cedula, String monto, String codSeguridad, String cliente, String nroTarjeta, String expdate, String vtId, String authId, String transCode, String nroTrx, String plan, int mode) throws VPosException {
        NumberFormat formatter = new DecimalFormat("0000");
        VPos.logVPos.logMessage("datosManuales: Entrada", this.getClass().toString(),"datosManuales", 1);
        VPos.logVPos.logMessage("datosManuales: Parámetros Recibidos Cédula=... Monto=" + monto + " CVV2=..." + " Cliente=" + cliente + " Tarjeta=..." + " Expdate=..." + " VTID=" + vtId + " Cod. Transacción=" + transCode + " Plan=" + plan +  " Nro. Transacción=" + nroTrx + " --> Fin Parámetros", this.getClass().toString(), "datosManuales", 2);
        try {
            this.inicializarAtributos();
            this.vtId = this.obtenerVtId(vtId);
            int tipo;
            this.numeroTarjeta = nroTarjeta;
            expdate = Util.replace(expdate, "/", "");
            
            try{
                tipo = Integer.parseInt(transCode);
            }catch(NumberFormatException nfe){
                throw new VPosException("DE");
            }
            
            if(tipo != 115 && tipo != 181){
                if(tipo == 163 || tipo==162){
                    cliente="-";
                }
                if(expdate.length() != 4){
                    throw new VPosException("GA");
                }
                this.banda = new Banda(nroTarjeta,expdate.substring(0, 2),expdate.substring(2),cliente,this.sistConfiguracion,this.vtId);
                this.tipoTarjeta = this.banda.getTipoTarjeta();
                if (this.tipoTarjeta!='C'&&this.tipoTarjeta!='P'){
                    throw new VPosException("DD");
                }
                if(nroTarjeta.length() < 14){
                    throw new VPosException("GA");
                }
                if(mode!=2&&mode!=4){
                    mode=2;
                }
            }
            int seqNum;
            switch (tipo) {
                case 115: // Operaciones de settlement
                    this.trans = new Settlement(this.vtId, this.sistConfiguracion, false);
                    this.isCierre = true;
                    break;
                case 135: // preautorizacion
                    this.trans = new Preautorizacion(this.vtId, 0, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, ""+mode);
                    break;
                case 136: // consumo
                    this.trans = new Consumo(this.vtId, 0, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, ""+mode);
                    break;
                case 140: // Financiamiento
                    this.trans = new CreditoFinanciamiento(this.vtId, 0, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, ""+mode, this.parmAdicionales, this.tarjeta);
                    break;
                case 141: // compra
                    this.trans = new Credito(this.vtId, 0, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, ""+mode);
                    break;
                case 162: // Sin transaccion
                    return;
                case 163: // anulacion
                case 171: // devolucion
                    try {
                        seqNum = Integer.parseInt(nroTrx);
                        if (seqNum < 0) {
                            throw new VPosException("GA");
                        }
                    } catch (NumberFormatException e) {
                        throw new VPosException("GA");
                    }
                    codSeguridad = codSeguridad.equals("") ? "0" : codSeguridad;
                    if (nroTarjeta.equals("")) {
                        throw new VPosException("GA");
                    }
                    if (tipo==163){
                        this.trans = new Anulacion(this.vtId, seqNum, monto, cedula.equals("") ? "0" : cedula, codSeguridad, this.banda, this.sistConfiguracion, this.digitosChequeo, this.tarjeta, ""+mode);
                    } else {
                        this.trans = new Devolucion(this.vtId, seqNum, monto, cedula.equals("") ? "0" : cedula, codSeguridad, this.banda, this.sistConfiguracion, this.digitosChequeo, this.tarjeta, ""+mode, this.parmAdicionales);
                    }
                    break;
                case 181: // Ajuste
                    try {
                        seqNum = Integer.parseInt(nroTrx);
                        if (seqNum < 0){
                            throw new VPosException("GA");
                        }
                    } catch (NumberFormatException e) {
                        throw new VPosException("GA");
                    }
                    this.trans = new Ajuste(this.vtId, seqNum, monto, this.sistConfiguracion);
                    break;
                case 182: // Completitud
                    this.trans = new Completitud(this.vtId, 0, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, ""+mode);
                    break;
                case 191:
                    this.trans = new PagoTarjeta(this.vtId, 0, monto, codSeguridad, cedula, authId, this.banda, this.sistConfiguracion, plan, ""+mode, this.tarjeta);
                    break;
                default:
                    throw new VPosException("DE");
            }
            
            this.trans.procesar();
            this.codRespuesta = this.trans.getRespCode();
            this.nombreVoucher = this.trans.getFileVoucher();
            this.numSeq = this.trans.getNumSeq();
            this.mensajeRespuesta = this.trans.getDescripcionRespuesta();
            this.nombreAutorizador = this.trans.getAuthName();
            this.numeroAuthid = this.trans.getAuthId();
            this.numeroLote = this.trans.getLote();
            this.numeroTerminal = this.trans.getTerminal();
            this.numeroReferencia = this.trans.getReferencia();
            this.marcaTarjeta = this.trans.getTipoTarjeta();
            this.fechaTransaccion = this.trans.getFechaMs();
            this.horaTransaccion = this.trans.getHoraMs();
            this.codigoAfiliacion = this.trans.getAfiliacion();
            this.copiaVoucher = this.trans.isCopiaVoucher();
            this.amount = this.trans.getAmount();
            this.tipoTransaccion = formatter.format(this.trans.getTransCode());
            
            if (this.isCierre) {
                this.archivoCierre = ((Settlement) this.trans).getArchivoCierre();
            } else {
                this.nombreAutorizador = this.trans.getAuthName();
                this.numeroAuthid = this.trans.getAuthId();
                this.codigoAdquiriente = this.sistConfiguracion.getCodigoAdquiriente(this.nombreAutorizador);
            }
        } catch (VPosException e) {
            e.printStackTrace();
            try {
                if (this.trans != null) {
                    this.tipoTransaccion = formatter.format(this.trans.getTransCode());
                    this.numSeq = this.trans.getNumSeq();
                    if (generaVoucher(e.getMessage())){
                        this.trans.voucherError(0, false);
                        this.nombreVoucher = this.trans.getFileVoucher();
                    }
                }
                throw new VPosException(e.getMessage());
            } catch (VPosException e1) {
                e1.printStackTrace();
                throw new VPosException("VPOS_ERROR_" + e1.getMessage() + ": " + this.sistConfiguracion.getTextError(e1.getMessage()));
            }
        } finally {
            if (this.trans != null) {
                this.recibo = this.trans.getReciboComercio();
            }
            this.inicializarInstancia();
        }
        VPos.logVPos.logMessage("datosManuales: Salida", this.getClass().toString(), "datosManuales", 1);
    }
    
    /**
     * Metodo sobrecargado de datosManuales con parametros adicionales.
     * 
     * @param parmAdicionales Array de Strings con datos adicionales necesarios para la configuracion especial de las cuentas.
     * @exception VPosException Si se produce un error en la transaccion.
     */
    public void datosManuales(String cedula, String monto, String codSeguridad, String cliente, String nroTarjeta, String expdate, String vtId, String authId, String transCode, String nroTrx, String plan, int mode,String[] parmAdicionales) throws VPosException{
        this.parmAdicionales=parmAdicionales;
        this.datosManuales(cedula, monto, codSeguridad, cliente, nroTarjeta, expdate, vtId, authId, transCode, nroTrx, plan, mode);      
    }

    /**
     * Metodo sobrecargado para transacciones con cheque. Recupera el recibo de comercio.
     * @param cedula Cedula o pasaporte del titular.
     * @param monto Monto deseado de la transaccion.
     * @param nroValidacion Numero del cheque.
     * @param bankAcct Numero de Cuenta asociada al cheque.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @param parametros Parametros adicionales de la transaccion.
     * @exception VPosException Si se produce un error en la transaccion.
     */
    public void datosManuales(String cedula, String monto, String nroValidacion, String bankAcct, String vtId, String[] parametros) throws VPosException{
        this.recuperarRecibo = true;
        datosExternos(cedula, monto, "", "", "", nroValidacion, bankAcct, "", vtId, "", "", parametros);
    }
    
    /**
     * Genera reporte detallado para un mesero en particular.
     * 
     * @param mesero Codigo del mesero.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @return Resultado de la generacion del reporte.
     * @exception VPosException Si se produce un error al generar el reporte.
     */
    public String reporteMeseroDetalle(int mesero, String vtId) throws VPosException {
        String retorno = "";
        
        try {
            this.inicializarAtributos();
            this.vtId = this.obtenerVtId(vtId);
            ReporteMesero rdm = new ReporteMesero(this.sistConfiguracion, this.vtId, mesero,1);
            retorno = rdm.generarReporte();
        } catch (VPosException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
        return retorno;
    }
    
    /**
     * Genera reporte resumido para un mesero en particular.
     * 
     * @param mesero Codigo del mesero.
     * @param vtId VTID del comercio, util solo cuando el comercio es multiple.
     * @return Resultado de la generacion del reporte.
     * @exception VPosException Si se produce un error al generar el reporte.
     */
    public String reporteMeseroResumen(int mesero, String vtId) throws VPosException {
        String retorno = "";
        try {
            this.inicializarAtributos();
            this.vtId = this.obtenerVtId(vtId);
            ReporteMesero rdm = new ReporteMesero(this.sistConfiguracion, this.vtId, mesero,0);
            retorno = rdm.generarReporte();
        } catch (VPosException e) {
            throw new VPosException("VPOS_ERROR_" + e.getMessage() + ": " + this.sistConfiguracion.getTextError(e.getMessage()));
        }
        return retorno;
    }
    
    /**
     * Obtiene vtId a utilizar en caso de ser vtid multple.
     * 
     * @param vtId VTID del comercio.
     * @return VTId a utilizar.
     * @exception VPosException en caso de error:<br/>
     *            DA: Falta el VTID con vtid multiple activado.<br/>
     *            DB: No debe indicarse VTID sin vtid multiple.<br/>
     *            EA: Falta colocar Vtid en el archivo de configuracion.<br/>
     */
    private String obtenerVtId(String vtId) throws VPosException {
        String retorno = null;
        if (this.sistConfiguracion.isActivada()) { // Vtid multiple
            if (!vtId.equals("")) { // Vtid pasado
                retorno = vtId;
            } else {
                // activada vtid multiple y no se coloca vtid
                throw new VPosException("DA");
            }
        } else { // NO vtid multiple
            if (!vtId.equals("")) { // Vtid pasado
                throw new VPosException("DB");
            } else {
                retorno = this.sistConfiguracion.getVtId();
                if (retorno.equals("")) {
                    throw new VPosException("EA");
                }
            }
        }
        return retorno;
    }
    
    /**
     * Limpia los datos de tarjeta y transaccion para la siguiente transaccion.
     */
    private void inicializarInstancia() {
        this.banda = null;
        this.tarjeta = null;
        this.bandaCheque = null;
        this.trans = null;
        this.isCierre = false;
        this.digitosChequeo = "";
        parmAdicionales=null;
    }
    
    /**
     * Inicializa atributos que se devuelven al conector
     */
    private void inicializarAtributos() {
        this.mensajeError = "";
        this.nombreCliente = "";
        this.numeroTarjeta = "";
        this.tipoTarjeta = ' ';
        this.archivoCierre = "";
        this.codRespuesta = "";
        this.codRespAvance = "";
        this.nombreAutorizador = "";
        this.codigoAdquiriente = "000";
        this.numeroAuthid = "";
        this.nombreVoucher = "";
        this.numSeq = 0;
        this.mensajeRespuesta = "";
        this.archivoTest = "";
        
        this.recibo = "";
        this.copiaVoucher = false;
        this.amount = "";
        
        this.numeroLote = "";
        this.numeroReferencia = "";
        this.numeroTerminal = "";
        this.fechaTransaccion = "";
        this.horaTransaccion = "";
        this.marcaTarjeta = "";
        this.codigoAfiliacion = "";
        this.tipoTransaccion = "0";
        
        this.tipoCuenta = "";
     }
    
    /**
     * Nombre del archivo para los resultados del test de telecomunicaciones.
     * 
     * @param vtId VTID del comercio.
     * @return Ruta y nombre de un archivo no existente.
     */
    private String fileTest(String vtId) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final String fecha = sdf.format(new Date());
        String file = "";
        String fileBase = this.sistConfiguracion.getPath();
        int index = 0;
        if (this.sistConfiguracion.isActivada()) {
            fileBase += vtId + File.separator;
        }
        fileBase += "Test_Caja_" + vtId + "_";
        file = fileBase + fecha + ".txt";
        while (Util.existeArchivo(file)) {
            index++;
            file = fileBase + fecha + index + ".txt";
        }
        return file;
    }
    
    /**
     * Obtiene el valor de sistConfiguracion.
     * 
     * @return Retorna el valor de sistConfiguracion.
     */
    public Sistema getSistConfiguracion() {
        return this.sistConfiguracion;
    }
    
    /**
     * Obtiene el valor de fechaVencimiento.
     * 
     * @return Retorna el valor de fechaVencimiento.
     */
    public String getFechaVencimiento() {
        return this.fechaVencimiento;
    }

    /**
     * Obtiene el valor de mensajeError.
     * 
     * @return Retorna el valor de mensajeError.
     */
    public String getMensajeError() {
        return this.mensajeError;
    }

    /**
     * Obtiene el valor de nombreCliente.
     * 
     * @return Retorna el valor de nombreCliente.
     */
    public String getNombreCliente() {
        return this.nombreCliente;
    }

    /**
     * Obtiene el valor de numeroTarjeta, enmascarado si la configuracion lo indica.
     * 
     * @return Retorna el valor de numeroTarjeta.
     */
    public String getNumeroTarjeta() {
        int maximo = 10;
        int len;
        int cantDigitosInicio = 6;
        if(sistConfiguracion.getVposConf().getInt("hideCardNumber", "active", 1) == 1){
            if (this.tipoTarjeta == 'P'){
                cantDigitosInicio = 8;
                maximo = 12;
            }
            
            if (this.numeroTarjeta == null){
                this.numeroTarjeta = "";
                this.tipoTarjeta = '0';
            }
                
            if(!this.numeroTarjeta.equals("")){
                if(this.numeroTarjeta.length()>maximo){
                    len = this.numeroTarjeta.length()-maximo;
                }else{
                    len = 0;
                    maximo = this.numeroTarjeta.length();
                }
                char[] complemento = new char[len];
                Arrays.fill(complemento,'*');
                this.numeroTarjeta = this.numeroTarjeta.substring(0, cantDigitosInicio) + new String (complemento) + this.numeroTarjeta.substring(len+cantDigitosInicio,len+maximo);
            }
        }
        return this.numeroTarjeta;
    }

    /**
     * Obtiene el valor de tipoTarjeta.
     * 
     * @return Retorna el valor de tipoTarjeta.
     */
    public char getTipoTarjeta() {
        return this.tipoTarjeta;
    }

    /**
     * Obtiene el valor de archivoCierre.
     * 
     * @return Retorna el valor de archivoCierre.
     */
    public String getArchivoCierre() {
        return this.archivoCierre;
    }

    /**
     * Obtiene el valor de codRespuesta.
     * 
     * @return Retorna el valor de codRespuesta.
     */
    public String getCodRespuesta() {
        return this.codRespuesta;
    }
    
    public String getCodRespuestaAvance() {
        return this.codRespAvance;
    }

    /**
     * Obtiene el valor de nombreAutorizador.
     * 
     * @return Retorna el valor de nombreAutorizador.
     */
    public String getNombreAutorizador() {
        return this.nombreAutorizador;
    }
    
    /**
     * Obtiene el valor de codigoAdquiriente.
     * 
     * @return Retorna el valor de codigoAdquiriente.
     */
    public String getCodigoAdquiriente() {
        return this.codigoAdquiriente;
    }

    /**
     * Obtiene el valor de numeroAuthid.
     * 
     * @return Retorna el valor de numeroAuthid.
     */
    public String getNumeroAutorizacion() {
        return this.numeroAuthid;
    }

    /**
     * Obtiene el valor de nombreVoucher.
     * 
     * @return Retorna el valor de nombreVoucher.
     */
    public String getNombreVoucher() {
        return this.nombreVoucher;
    }
    
    /**
     * Obtiene el valor de numSeq.
     * 
     * @return Retorna el valor de numSeq.
     */
    public int getNumSeq() {
        return this.numSeq;
    }

    /**
     * Obtiene el valor de mensajeRespuesta.
     * 
     * @return Retorna el valor de mensajeRespuesta.
     */
    public String getMensajeRespuesta() {
        return this.mensajeRespuesta;
    }

    /**
     * Obtiene el valor de cajero.
     * 
     * @return Retorna el valor de cajero.
     */
    public Cajero getCajero() {
        return this.cajero;
    }

    /**
     * Establece el valor de cajero.
     * 
     * @param cajero Valor a establecer en cajero.
     */
    public void setCajero(Cajero cajero) {
        this.cajero = cajero;
    }

    /**
     * Obtiene el archivo generado en el test de telecomunicaciones.
     * 
     * @return Retorna el archivo generado en el test de telecomunicaciones.
     */
    public String getArchivoTest() {
        return this.archivoTest;
    }

    /**
     * Establecer nuevo valor de DigitosChequeo.
     * 
     * @param digitosChequeo Valor a establecer de digitosChequeo.
     */
    public void setDigitosChequeo(String digitosChequeo) {
        this.digitosChequeo = digitosChequeo;
    }

    /**
     * Obtiene la version de VPos.
     * 
     * @return version de VPos.
     */
    public static String getVersion() {
        return Sistema.getVersionApp();
    }
    
    /**
     * Obtiene la ruta de archivos configurada.
     * 
     * @param ruta Nombre completo del archivo de configuracion.
     * @return ruta configurada, o vacio en caso de error.
     */
    public static String getPath(String ruta) {
        String file;
        try {
            final Sistema sist = new Sistema(ruta);
            file = sist.getPath();
        } catch (VPosException e) {
            file = "";
        }
        return file;
    }
    
    /**
     * Obtiene la ruta de la carpeta archivosControl.
     * 
     * @param ruta Nombre completo del archivo de configuracion.
     * @return ruta de la carpeta archivosControl, o vacio en caso de error.
     */
    public static String getControlFilePath(String ruta) {
        String file;
        try {
            final Sistema sist = new Sistema(ruta);
            file = sist.getPath() + "archivosControl" + File.separator;
        } catch (VPosException e) {
            file = "";
        }
        return file;
    }
    
    /**
     * Obtiene el valor de fechaTransaccion.
     * 
     * @return Retorna el valor de fechaTransaccion.
     */
    public String getFechaTransaccion() {
        return this.fechaTransaccion;
    }
    
    /**
     * Obtiene el valor de horaTransaccion.
     * 
     * @return Retorna el valor de horaTransaccion.
     */
    public String getHoraTransaccion() {
        return this.horaTransaccion;
    }
    
    /**
     * Obtiene el valor de marcaTarjeta.
     * 
     * @return Retorna el valor de marcaTarjeta.
     */
    public String getMarcaTarjeta() {
        return this.marcaTarjeta;
    }
    
    /**
     * Obtiene el valor de numeroLote.
     * 
     * @return Retorna el valor de numeroLote.
     */
    public String getNumeroLote() {
        return this.numeroLote;
    }

    /**
     * Obtiene el valor de numeroReferencia.
     * 
     * @return Retorna el valor de numeroReferencia.
     */
    public String getNumeroReferencia() {
        return this.numeroReferencia;
    }

    /**
     * Obtiene el valor de codigoAfiliacion.
     * 
     * @return Retorna el valor de codigoAfiliacion.
     */
    public String getCodigoAfiliacion() {
        return this.codigoAfiliacion;
    }
    
    /**
     * Obtiene el valor de numeroTerminal.
     * 
     * @return Retorna el valor de numeroTerminal.
     */
    public String getNumeroTerminal() {
        return this.numeroTerminal;
    }
    
    /**
     * Obtiene el valor de recibo.
     * 
     * @return Retorna el valor de recibo.
     */
    public String getRecibo() {
        return this.recibo;
    }
    
    /**
     * Obtiene el valor de rutaConfiguracion.
     * 
     * @return Retorna el valor de rutaConfiguracion.
     */
    public String getRutaConfiguracion() {
        return this.rutaConfiguracion;
    }
    /**
     * Obtiene el valor de modoTransaccion.
     * 
     * @return Retorna el valor de modoTransaccion.
     */
    public String getModoTransaccion() {
        return this.modoTransaccion;
    }
    
    /**
     * Obtiene el valor de copiaVoucher.
     * 
     * @return Retorna el valor de copiaVoucher.
     */
    public boolean isCopiaVoucher() {
        return this.copiaVoucher;
    }
    
    /**
     * Obtiene el valor de amount sin separadores.
     * 
     * @return Retorna el valor de amount.
     */
    public String getAmount() {
        this.amount = Util.replace(this.amount, ".", "");
        this.amount = Util.replace(this.amount, ",", "");
        return this.amount;
    }
    
    /**
     * Obtiene el valor de vtId.
     * 
     * @return Retorna el valor de vtId.
     */
    public String getVtid() {
        return this.vtId;
    }
    
    /**
     * Obtiene el valor de tipoTransaccion.
     * 
     * @return Retorna el valor de tipoTransaccion.
     */
    public String getTipoTransaccion() {
        return this.tipoTransaccion;
    }
    
    /**
     * Obtiene el valor de tipocuenta.
     * 
     * @return Retorna el valor de tipocuenta.
     */
    public String getTipocuenta() {
        return this.tipoCuenta;
    }
    
    /**
     * Obtiene el valor de numeroCheque.
     * 
     * @return Retorna el valor de numeroCheque.
     */
    public String getNumeroCheque(){
        return this.numeroCheque;
    }
    
    /**
     * Obtiene el valor de numeroCuenta.
     * 
     * @return Retorna el valor de numeroCuenta.
     */
    public String getNumeroCuenta(){
        return this.numeroCuenta;
    }
    
    public void setTarjeta(String[] objetoSerializado) throws VPosException {
        this.banda = (Banda) Util.decode64(Util.decode(objetoSerializado[5]));
        
        this.tarjeta = new Pinpad(this.sistConfiguracion, vtId) {

            @Override
            public String verificarMaster(int id) throws SerialConnectionException {
                return null;
            }

            @Override
            public String pinBlock(int id, Banda b, String monto, String wk, String mensaje) throws SerialConnectionException, PinpadException {
                return null;
            }

            @Override
            public String pinBlock(int id, Banda b, String monto, String wk) throws SerialConnectionException, PinpadException {
                return null;
            }

            @Override
            public Banda obtenerTracksEncriptados() throws SerialConnectionException, VPosException {
                return null;
            }

            @Override
            public Banda obtenerTrack() throws SerialConnectionException, VPosException {
                return null;
            }

            @Override
            public String masterKey(int id) throws SerialConnectionException {
                return null;
            }

            @Override
            public void idlePrompt(String texto) throws SerialConnectionException, PinpadException {}

            @Override
            public Banda startEMVTransaction(Banda b, String monto, String montoAvance, int typeTransaction) throws SerialConnectionException, VPosException {
                return null;
            }

            @Override
            public String onLineCVMPinBlock(int id, Banda b, String monto, String wk) throws SerialConnectionException, PinpadException {
                return null;
            }

            @Override
            public String onLineCVMPinBlock(int id, Banda b, String monto, String wk, String mensaje) throws SerialConnectionException, PinpadException {
                return null;
            }

            @Override
            public Banda finishEMVTransaction(Banda b, String codRespuesta, int statusRespCode) throws SerialConnectionException, VPosException {
                return null;
            }

            @Override
            public void cargarLlavesPublicasEMV(List listaDeLlaves) throws SerialConnectionException, PinpadException {}

            @Override
            public void solicitarRetiroDeTarjeta() throws SerialConnectionException {}
            
        };
    }

    public boolean isEMV() {
        return banda != null ? banda.isEmvRead() : false;
    }

    public void startEMV(String monto, String montoAvance, int typeTransaction) throws VPosException{
        try{
            if (this.tarjeta != null && this.banda != null && this.banda.isEmvRead()) {
                this.banda = this.tarjeta.startEMVTransaction(this.banda, monto, montoAvance, typeTransaction);
                if(this.banda.isAAC())
                    throw new VPosException("AAC");
                else if (this.banda.isTC()){
                    this.banda.createEmptyField55(true);
                    this.tarjeta.finishEMVTransaction(this.banda, "FF",1);
                    this.tarjeta.solicitarRetiroDeTarjeta();
                    throw new VPosException("TC"); 
                }
            }
        }catch(SerialConnectionException e){
            throw new VPosException(e.getMessage(),e);
        }
        
    }
    
    public String getMontoRecibidoEMV() {
        return this.tarjeta.getMontoRecibido();
    }

    public String getMontoAvanceEMV() {
        return this.tarjeta.getMontoAvance();
    }
    
    /**
     * Carga las llaves publicas EMV al PINPad.
     * @throws SerialConnectionException error en la comunicacion con el pinpad.
     * @throws PinpadException error en la respuesta del PIN PAD.
     * @throws VPosException error en la carga de llaves.
     */
    public final void cargarLlavesAlPINPad() throws SerialConnectionException, PinpadException, VPosException{
        ManejadorDeLlavesEMV.cargarLlavesAlPINPad(this.sistConfiguracion, this.vtId);
    }
    
    /**
     * Permite conocer si la operacion iniciada con VPos tiene un tipo de transaccion definido en el pinpad.
     * @return verdadero si el tipo de transaccion es distinto de -1, en caso contrario falso.
     */
    public boolean isFullTransaction(){
        if(this.tarjeta.getTypeTransaction() != -1) {
            return true;
        } else {
            return false;
        }
    }

    public void setPorcentajeProvimillas(int porcentaje) {
        this.porcentajeProvimillas = porcentaje;
    }
    
    public void setPagarMismaTarjeta(boolean flag) {
        this.pagarMismaTarjeta = flag;
    }
    
    public void removeCardProcess() throws VPosException{
        try {
            if(this.banda != null && this.banda.isEmvRead() && this.banda.isEmvFinish() == false && this.tarjeta != null) {
                this.tarjeta.solicitarRetiroDeTarjeta();
            }
        } catch (Throwable e) {
            VPos.logVPos.logError("Falla en retiro de tarjeta para transacciones abortadas",this.getClass().getName(),"removeCardProcess",1,e);
            throw new VPosException("Falla en retiro de tarjeta para transacciones abortadas",e);
        }
    }
    
    public boolean isPinOnline(){
        if(this.banda != null) {
            if(this.banda.isPinblockSwipe() || this.banda.isPinblockEMV()){
                return true;
            }
        }
        return false;
    }
}
