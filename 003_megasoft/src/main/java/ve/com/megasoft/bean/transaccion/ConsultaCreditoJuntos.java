package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Clase para un procesamiento de una Consulta Credito Juntos
 */

public class ConsultaCreditoJuntos extends ConsultaCredito
{
	/** ID de la cedula del colaborador */
	private String idOperador;
	
	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta Juntos a Credito
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param cedula Cedula del usuario al solicitar el cobro
	 * @param cvv2 Numero de validacion de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta
	 * @param banda Banda de la tarjeta de credito
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param cedulaOperador Cedula del operador o usuario que inicio la transaccion
	 * @param tarjeta Manejador del pinpad
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaCreditoJuntos(String vtId, String cedula, String cvv2, String tipoCuenta,
								  Banda banda, Sistema sistConfiguracion, String cedulaOperador, Pinpad tarjeta)
	throws VPosException
	{
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);

		// Shares transCode 124 and tipoTxn "36" with ConsultaDebitoJuntos. Only the authName tells
		// the two apart.
		this.transCode = 124;

		this.tipoTxn = "36";
		this.descTxn = "Consulta Juntos Credito";
		this.authName = "P-VzlaJuntosCredit";

		// A null or empty operator id is sent as "0", so cid_operador is never empty.
		cedulaOperador = ((cedulaOperador == null) ? "" : cedulaOperador);
		this.idOperador = ((cedulaOperador.equals("")) ? "0" : cedulaOperador);
	}
	
	/**
	 * Se establece el codigo de requerimiento que se enviara en el request
	 * @throws VPosException Si ocurre un error con los datos
	 */
	protected void preEnvio()
	throws VPosException
	{
		super.preEnvio();

		// Added after super.preEnvio so the base message exists. reqMessage is rebuilt so the
		// request carries the field.
		iso = mensajeIso.getIsoCmd();
		iso.addField("cid_operador", idOperador);
		mensajeIso.setIsoCmd(iso);
		reqMessage = mensajeIso.getRequest();
	}
}
