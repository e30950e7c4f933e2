package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Clase para un procesamiento de una Consulta Debito Juntos
 */

public class ConsultaDebitoJuntos extends ConsultaDebito
{
	/** ID de la cedula del colaborador */
	private String idOperador;
	
	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta Juntos a Debito
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param cedula Cedula del usuario al solicitar el cobro
	 * @param cvv2 Numero de validacion de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta
	 * @param banda Banda de la tarjeta
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param tarjeta Manejador del pinpad
	 * @param cedulaOperador Cedula del operador o usuario que inicio la transaccion
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaDebitoJuntos(String vtId, String cedula, String cvv2, String tipoCuenta,
								 Banda banda, Sistema sistConfiguracion, Pinpad tarjeta, String cedulaOperador)
	throws VPosException
	{
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);

		// Same transCode 124, tipoTxn "36" and descTxn as ConsultaCreditoJuntos. Only authName
		// tells them apart.
		this.transCode = 124;

		this.tipoTxn = "36";
		this.descTxn = "Consulta Juntos Credito";
		this.authName = "P-VzlaJuntosDebit";

		// A null or empty operator id is sent as "0", so cid_operador is never empty.
		cedulaOperador = ((cedulaOperador == null) ? "" : cedulaOperador);
		this.idOperador = ((cedulaOperador.equals("")) ? "0" : cedulaOperador);
	}

	
	/**
	 * Se establece el valor del mensaje iso que se enviara en el request
	 * @throws VPosException Si ocurre un error en la transaccion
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
