package ve.com.megasoft.bean;

// ---------------------------------------------------------- Definicion de Respuesta
/**
 * Esta clase contiene la informacion de los campos a imprimir en pantalla del Vpos.
 */
public class Respuesta 
{

	// -------------------------------------------------------- Atributos

	/**
	 * Descripcion del mensaje de estado.
	 */
	private String descripcion;

	/**
	 * Secuencia de la transaccion. 
	 */
	private String secuencia;

	/**
	 * Identificador de la terminal.
	 */
	private String terminal;

	/**
	 * Numero de afiliacion.
	 */
	private String afiliacion;

	/**
	 * Codigo de respuesta.
	 */
	private String respCode;

	/**
	 * Nombre del Adquiriente 
	 */
	private String authName;

	/**
	 * Tipo de tarjeta.
	 */
	private String tipoTarjeta;

	/**
	 * Numero de refencia.
	 */
	private String referencia;

	/**
	 * Numero de lote.
	 */
	private String lote;

	/**
	 * Fecha de Mansaje de Solicitud.
	 */
	private String fechaMs;

	/**
	 * Hora de Mansaje de Solicitud.
	 */
	private String horaMs;

	/**
	 * Numero de autorizacion.
	 */
	private String authId;

	/**
	 * Voucher de la transaccion.
	 */
	private String voucher;

	/**
	 * Secuencia de la transaccion para soporte de MegaPOS.
	 */
	private int numSeq;

	// -------------------------------------------------------- Constructor

	/**
	 * Constructor de la clase.
	 * 
	 * @param respuesta String con los datos de la respuesta.
	 */
	public Respuesta(String respuesta) 
	{
		// Fields are split on single whitespace characters, so two spaces in a row give an empty
		// field and shift every later index. At least 4 fields are always read; when the code is
		// accepted, at least 13 are read.
		String[] respField = respuesta.split("\\s");
		secuencia = respField[2];
		respCode = respField[3];

		//Verifica el atributo numSeq para determinar si es una transaccion de MegaPOS
		//En el caso de que el codigo de respuesta sea XG, se evalua el estado del mensaje
		//para notificar al MegaPOS
		if(evaluarRespuestaTransaccion(respCode, secuencia))
		{
			authName = respField[4];
			// A "0" in a field means no value and is stored as ""; authName and voucher are taken
			// as they come.
			tipoTarjeta = (respField[5].equals("0")) ? "" : respField[5];
			terminal = (respField[6].equals("0")) ? "" : respField[6];
			afiliacion = (respField[7].equals("0")) ? "" : respField[7];
			referencia = (respField[8].equals("0")) ? "" : respField[8];
			authId = (respField[9].equals("0")) ? "" : respField[9];
			lote = (respField[10].equals("0")) ? "" : respField[10];
			fechaMs = (respField[11].equals("0")) ? "" : respField[11];
			horaMs = (respField[12].equals("0")) ? "" : respField[12];
			// The voucher is always the last field. With exactly 13 fields it is the same token as
			// horaMs, and it cannot contain whitespace.
			voucher = respField[respField.length - 1];
		}
	}

	/**
	 * Constructor de la clase Utilizado por MegaPOS.
	 * 
	 * @param resp Objeto de clase Iso8583 con los datos de la respuesta.
	 */
	public Respuesta(Iso8583 resp)
	{
		// Values come from Iso8583 as they are, with no "0" to "" mapping.
		secuencia = resp.getSecuencia();
		respCode = resp.getRespCode();

		if(evaluarRespuestaTransaccion(respCode, secuencia))
		{
			authName = resp.getAcquirer();
			tipoTarjeta = resp.getCardName();
			terminal = resp.getTerminal();
			afiliacion = resp.getAfiliacion();
			referencia = resp.getReferencia();
			authId = resp.getAuthid();
			lote = resp.getBatchNum();
			fechaMs = resp.getFecha();
			horaMs = resp.getHora();
			voucher = resp.getVoucher();
		}
	}

	// -------------------------------------------------------- Metodos Protegidos

	/**
	 * Evalua la respuesta de la transaccion para un objeto de clase Respuesta
	 * provisto por MegaPOS.
	 * 
	 * @param codigo         Codigo de respueta del objeto Iso8583.
	 * @param secuenciaResp  Secuencia del mensaje respuesta del objeto Iso8583.
	 * @return true          Si debe enviar la respuesta a MegaPOS.
	 * @return false         Si no debe enviar la respuesta a MegaPOS.
	 */
	protected boolean evaluarRespuestaTransaccion(String codigo, String secuenciaResp) 
	{
		// For XA, XC and CA only secuencia and respCode are set; every other field stays null.
		if(codigo.equals("XA") || codigo.equals("XC") ||
				codigo.equals("CA"))
			return false;
		else
		{
			// This method runs inside the constructors, before setNumSeq can be called, so numSeq
			// is 0 there. An XG response therefore fills the fields only when its sequence parses
			// to 0.
			if( !codigo.equals("XG") || (Integer.parseInt(secuenciaResp) == this.numSeq) )
				return true;
			else 
				return false;
		}
	}

	// -------------------------------------------------------- Metodos de get

	/**
	 * Obtiene el identificador del afiliado.
	 * 
	 * @return Numero de Afiliacion como String.
	 */
	public String getAfiliacion() 
	{
		return afiliacion;
	}

	/**
	 * Obtiene el codigo de autorizacion.
	 * 
	 * @return Numero de autorizacion como String.
	 */
	public String getAuthId() 
	{
		return authId;
	}

	/**
	 * Obtiene el nombre del Adquiriente.
	 * 
	 * @return Nombre del Adquiriente como String.
	 */
	public String getAuthName() 
	{
		return authName;
	}

	/**
	 * Obtiene la descripcion del mensaje de estado.
	 * 
	 * @return Descripcion del mensaje de estado como String.
	 */
	public String getDescripcion() 
	{
		return descripcion;
	}

	/**
	 * Obtiene la fecha de Mansaje de Solicitud.
	 * 
	 * @return Fecha de Mansaje de Solicitud como String.
	 */
	public String getFechaMs() 
	{
		return fechaMs;
	}

	/**
	 * Obtiene la hora de Mansaje de Solicitud.
	 * 
	 * @return Hora de Mansaje de Solicitud como String.
	 */
	public String getHoraMs() 
	{
		return horaMs;
	}

	/**
	 * Obtiene el numero de lote.
	 * 
	 * @return Numero de lote como String.
	 */
	public String getLote() 
	{
		return lote;
	}

	/**
	 * Obtiene el numero de referencia.
	 * 
	 * @return Numero de referencia como String.
	 */
	public String getReferencia() 
	{
		return referencia;
	}

	/**
	 * Obtiene el codigo de respuesta.
	 * 
	 * @return Codigo de respuesta como String.
	 */
	public String getRespCode() 
	{
		return respCode;
	}

	/**
	 * Obtiene la secuencia de a trasaccion.
	 * 
	 * @return Secuencia de la transaccion como String.
	 */
	public String getSecuencia() 
	{
		return secuencia;
	}

	/**
	 * Obtiene el identificador de la terminal en el afiliado.
	 * 
	 * @return Numero de la terminal como String.
	 */
	public String getTerminal() 
	{
		return terminal;
	}

	/**
	 * Obtiene el tipo de tarjeta.
	 * 
	 * @return Tipo de tarjeta como String.
	 */
	public String getTipoTarjeta() 
	{
		return tipoTarjeta;
	}

	/**
	 * Obtiene el voucher de la transaccion.
	 * 
	 * @return Voucher de la transaccion como String
	 */
	public String getVoucher() 
	{
		return voucher;
	}

	//--------------------------------------------- Metodos de set.

	/**
	 * Establece el numero de secuencia enviado por MegaPOS.
	 * 
	 * @param numSeq Numero de secuencia enviado por MegaPOS.
	 */
	public void setNumSeq(int numSeq) 
	{
		this.numSeq = numSeq;
	}
}
