package ve.com.megasoft.bean;

import java.util.Date;

import ve.com.megasoft.util.Util;

/**
 * Clase que representa el mensaje que se desea mostrar en pantalla.
 */
public class Mensaje {

	/* Atributos de la clase */

	// Atributos comunes
	private String pan="0";
	/**
	 * Empty by default; the OP_CTA constructor also copies the cheque number into pan.
	 */
	private String cheque = "";

	// Atributos para la opcion de Anulacion
	private String fechaVenc = "";
	private String modoPago  = "";
	private String nombre	 = "";
	private String secOrig	 = "";
	private String tipoTarjeta  = "";

	// Atributos para la opcion de Compra
	private String cedula	 = "";
	private String tipo	 = "";
	/**
	 * Fields a constructor does not set keep these defaults: monto "0.00", pan "0", the rest "".
	 */
	private String monto = "0.00";
	private String descPlan = "";
	private String nombrePrograma = "";
	private String tituloPrograma = "";
	private String montoDescuento = "";
	private String montoDiferencia = "";
	private String origAuthId = "";
	private String textoPlan = "";

	/*
	 * PAN encriptado; vacio por defecto.
	 */
	private String panEncriptado = "";

	/**
	 * Stays 0 until setTranscode is called; no constructor sets it.
	 */
	private int transcode = 0;
	private String numeroCuenta = "";
	private String cuentaSinEnm = "";

	// Fecha y hora de realizacion de la operacion
	private Date fecha = new Date();

	/* Metodos de la clase */

	/**
	 * Constructor básico de la clase
	 */
	public Mensaje() {
		super();
	}

	/**
	 *	Constructor usado en la OP_INQ.
	 *
	 *	@param pan       Numero de la tarjeta leida
	 *	@param nombre    Nombre del cliente asociado a la tarjeta.
	 *	@param fecVenc   Fecha de vencimiento de la tarjeta.
	 *	@param tipoTar   Identificador del tipo de la tarjeta.
	 *	@param tipoAdquisicion String que contiene el tipo de mensaje de adquisicion
	 *	@param sistema   Objeto que contiene informacion del sistema.
	 */
	public Mensaje(String pan,
			String nombre,
			String fecVenc,
			char tipoTar,
			String tipoAdquisicion,
			Sistema sistema) {
		// Values are stored as given, nulls included; only the getters with a null check turn null
		// into "".
		this.pan = pan;
		this.nombre = nombre;
		fechaVenc = fecVenc;
		// The card type arrives as a single char and is kept as a one-character String.
		tipoTarjeta = Character.toString(tipoTar);
		try {
			// Maps the acquisition type to a plan label and text from sistema: 0 gives ROTATIVO, 2
			// gives 3 CUOTAS, 4 to 34 give CUOTAS FIJAS, 40 gives MESES DE GRACIA. Any other
			// number (1, 3, 35 to 39, above 40, negatives) leaves both descPlan and textoPlan
			// empty. For example "12" gives CUOTAS FIJAS with sistema.getFijo().
			int plan = Integer.parseInt(tipoAdquisicion);
			if(plan == 0){
				descPlan = "ROTATIVO";
				textoPlan = sistema.getRotativo();
			}
			else if(plan == 2){
				descPlan = "3 CUOTAS";
				textoPlan = sistema.getTrimestral();
			}
			else if(plan > 3 && plan < 35){
				descPlan = "CUOTAS FIJAS";
				textoPlan = sistema.getFijo();
			}
			else if(plan == 40){
				descPlan = "MESES DE GRACIA";
				textoPlan = sistema.getMesesGracia();
			}else
				descPlan = "";

			// Only a non-empty plan text goes through Util.formatMsg (" ", 33, 'L') and gets two
			// NEWLINEs appended; an empty text stays exactly "".
			if(!textoPlan.equals("")){
				textoPlan = Util.formatMsg(textoPlan, " ", 33, 'L') + Util.NEWLINE + Util.NEWLINE;
			}
		} catch(NumberFormatException nfe) {
			// A null or non-numeric tipoAdquisicion lands here, so descPlan is "" and textoPlan
			// keeps its "" default.
			descPlan = "";
			tipoAdquisicion = "";
		}
	}

	/**
	 *	Constructor usado en la OP_INQ.
	 *
	 *	@param pan       Numero de la tarjeta leida.
	 *	@param nombre    Nombre del cliente asociado a la tarjeta.
	 *	@param fecVenc   Fecha de vencimiento de la tarjeta.
	 */
	public Mensaje( String pan, String nombre, String fecVenc ) {
		this.pan = pan;
		this.nombre	 = nombre;
		fechaVenc = fecVenc;
	}

	/**
	 * Constructor usado en la OP_CTA.
	 *
	 * @param cheque       Numero del cheque.
	 * @param tipoCuenta   Numero de cuenta.
	 */
	public Mensaje(String cheque, String tipoCuenta) {
		this.cheque  = cheque;
		// In this operation the cheque number stands in for the card number, and tipoCuenta is
		// stored as numeroCuenta.
		pan          = cheque;
		numeroCuenta = tipoCuenta;
	}

	/**
	 * Constructor usado en la OP_CAN.
	 *
	 * @param pan             Numero de la tarjeta digitada.
	 * @param cheque          Numero del cheque digitado.
	 * @param secOrig         Secuencia de la transaccion original.
	 * @param nombre          Nombre del cliente.
	 * @param fechaVenc       Fecha de vencimiento de la tarjeta.
	 * @param modoPago        Modo de pago de la transaccion original.
	 * @param tipoTarjeta     Tipo de la tarjeta.
	 * @param authId          Numero de autorizacion de la transaccion original.
	 * @param montoDescuento  Monto del descuento.
	 * @param montoDiferencia Monto de la diferencia.
	 * @param nombrePrograma  Programa de descuento.
	 */
	public Mensaje( String pan,
			String cheque,
			String secOrig,
			String nombre,
			String fechaVenc,
			String modoPago,
			String tipoTarjeta,
			String authId,
			String montoDescuento,
			String montoDiferencia,
			String nombrePrograma ) {
		// The original transaction data is stored as given; the null-checked getters below turn
		// null into "".
		this.pan = pan;
		this.cheque = cheque;
		this.secOrig = secOrig;
		this.nombre = nombre;
		this.fechaVenc = fechaVenc;
		this.modoPago = modoPago;
		this.tipoTarjeta = tipoTarjeta;
		origAuthId = authId;
		this.montoDescuento = montoDescuento;
		this.montoDiferencia = montoDiferencia;
		this.nombrePrograma = nombrePrograma;
	}

	/**
	 * Obtiene el numero del cheque.
	 *
	 * @return Numero del cheque como String.
	 */
	public String getCheque() {
		// A null value is replaced by "" in the field itself, so later reads see "" too. Getters
		// without this check (getTipo, getMonto and the rest) can return null if null was set.
		if( cheque==null )
			cheque="";
		return cheque;
	}

	/**
	 * Obtiene la fecha de vencimiento de la tarjeta.
	 *
	 * @return Fecha de vencimiento de la tarjeta como String.
	 */
	public String getFechaVenc() {
		if( fechaVenc==null ) {
			fechaVenc = "";
		}
		return fechaVenc;
	}

	/* Metodos Get y Set de la clase */
	/**
	 * Obtiene el modo de pago del mensaje.
	 *
	 * @return Modo de pago del mensaje como String.
	 */
	public String getModoPago() {
		if( modoPago==null ) {
			modoPago = "";
		}
		return modoPago;
	}

	/**
	 * Obtiene el nombre del cliente asociado a la tarjeta del mensaje.
	 *
	 * @return Nombre del cliente como String.
	 */
	public String getNombre() {
		if( nombre==null )
			nombre="";
		return nombre;
	}

	/**
	 * Obtiene el numero de la tarjeta del mensaje.
	 *
	 * @return Numero de la tarjeta como String.
	 */
	public String getPan() {
		if( pan==null ) {
			pan="";
		}
		return pan;
	}

	/**
	 * Obtiene la secuencia de la transaccion original.
	 *
	 * @return Secuencia de la transaccion original como String.
	 */
	public String getSecOrig() {
		if( secOrig==null ) {
			secOrig="";
		}
		return secOrig;
	}

	/**
	 * Obtiene el tipo de la tarjeta del mensaje.
	 *
	 * @return Tipo de la tarjeta como String.
	 */
	public String getTipoTarjeta() {
		if( tipoTarjeta==null ) {
			tipoTarjeta = "";
		}
		return tipoTarjeta;
	}

	/**
	 * Establece el numero del cheque.
	 *
	 * @param chk Numero de cheque a establecer.
	 */
	public void setCheque( String chk ) {
		cheque = chk;
	}

	/**
	 * Establece la fecha de vencimiento de la tarjeta.
	 *
	 * @param fecVenc Fecha de vencimiento a establecer.
	 */
	public void setFechaVenc( String fecVenc ) {
		this.fechaVenc = fecVenc;
	}

	/**
	 * Establece el modo de pago del mensaje.
	 *
	 * @param mod Modo de pago a establecer.
	 */
	public void setModoPago( String mod ) {
		modoPago = mod;
	}

	/**
	 * Establece el nombre del cliente asociado a la tarjeta.
	 *
	 * @param nom Nombre del cliente a establecer.
	 */
	public void setNombre( String nom ) {
		nombre = nom;
	}

	/**
	 * Establece el numero de la tarjeta.
	 *
	 * @param pan Numero de la tarjeta a establecer.
	 */
	public void setPan( String pan ) {
		this.pan = pan;
	}

	/**
	 * Establece la secuencia de la transaccion original.
	 *
	 * @param sec Secuencia de la transaccion original.
	 */
	public void setSecOrig( String sec ) {
		secOrig = sec;
	}

	/**
	 * Establece el tipo de la tarjeta.
	 *
	 * @param tar Tipo de la tarjeta a establecer.
	 */
	public void setTipoTarjeta( String tar ) {
		tipoTarjeta = tar;
	}

	/**
	 * Obtiene la fecha de la creacion del objeto.
	 *
	 * @return Fecha de la creacion del objeto.
	 */
	public Date getFecha() {
		// Holds the moment the object was built unless setFecha replaces it; the same Date
		// instance is returned.
		return fecha;
	}

	/**
	 * Establece la fecha de creacion del objeto.
	 *
	 * @param fecha Fecha de la creacion del objeto.
	 */
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	/**
	 * @return Returns the tipo.
	 */
	public String getTipo() {
		return tipo;
	}

	/**
	 * @param tipo The tipo to set.
	 */
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * @return Returns the monto.
	 */
	public String getMonto() {
		return monto;
	}

	/**
	 * @param monto The monto to set.
	 */
	public void setMonto(String monto) {
		this.monto = monto;
	}

	/**
	 * @return Returns the descPlan.
	 */
	public String getDescPlan() {
		return descPlan;
	}

	public String getCedula() {
		return cedula;
	}

	public void setCedula(String cedula) {
		this.cedula = cedula;
	}

	public String getMontoDescuento() {
		return montoDescuento;
	}

	public void setMontoDescuento(String montoDescuento) {
		this.montoDescuento = montoDescuento;
	}

	public String getMontoDiferencia() {
		return montoDiferencia;
	}

	public void setMontoDiferencia(String montoDiferencia) {
		this.montoDiferencia = montoDiferencia;
	}

	public String getNombrePrograma() {
		return nombrePrograma;
	}

	public void setNombrePrograma(String nombrePrograma) {
		this.nombrePrograma = nombrePrograma;
	}

	public String getTituloPrograma() {
		return tituloPrograma;
	}

	public void setTituloPrograma(String tituloPrograma) {
		this.tituloPrograma = tituloPrograma;
	}

	/**
	 * @return Devuelve origAuthId.
	 */
	public String getOrigAuthId() {
		return origAuthId;
	}

	/**
	 * @return Devuelve textoPlan.
	 */
	public String getTextoPlan() {
		return textoPlan;
	}

	/**
	 * @return Devuelve panEncriptado.
	 */
	public String getPanEncriptado() {
		return panEncriptado;
	}
	/**
	 * @param panEncriptado El panEncriptado a establecer.
	 */
	public void setPanEncriptado(String panEncriptado) {
		this.panEncriptado = panEncriptado;
	}

	/**
	 * @return Devuelve transcode.
	 */
	public int getTranscode() {
		return transcode;
	}
	/**
	 * @param transcode El transcode a establecer.
	 */
	public void setTranscode(int transcode) {
		this.transcode = transcode;
	}

	/**
	 * @return Devuelve numeroCuenta.
	 */
	public String getNumeroCuenta() {
		return numeroCuenta;
	}
	/**
	 * @param numeroCuenta El numeroCuenta a establecer.
	 */
	public void setNumeroCuenta(String numeroCuenta) {
		this.numeroCuenta = numeroCuenta;
	}

	/**
	 * @return Devuelve cuentaSinEnm.
	 */
	public String getCuentaSinEnm() {
		return cuentaSinEnm;
	}
	/**
	 * @param cuentaSinEnm El cuentaSinEnm a establecer.
	 */
	public void setCuentaSinEnm(String cuentaSinEnm) {
		this.cuentaSinEnm = cuentaSinEnm;
	}
}
