package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Clase para un procesamiento de una Consulta Credito Puntos Verdes
 */
public class ConsultaCreditoPuntosVerdes extends ConsultaCredito
{
	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta de puntos verdes a credito
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param cedula Cedula del usuario al solicitar el cobro
	 * @param cvv2 Numero de validacion de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta
	 * @param banda Banda de la tarjeta de credito
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param tarjeta Manejador del pinpad
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaCreditoPuntosVerdes(String vtId, String cedula, String cvv2, String tipoCuenta,
										Banda banda, Sistema sistConfiguracion, Pinpad tarjeta)
	throws VPosException
	{
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);

		// Same transCode, tipoTxn, descTxn and authName as ConsultaDebitoPuntosVerdes. The credit
		// variant differs only through its base class ConsultaCredito.
		this.transCode = 126;

		this.tipoTxn = "34";
		this.descTxn = "Consulta PVEB";
		this.authName = "P-Banesco";
		this.reversoOn = true; 

		// Unlike the other credit queries here, this one sets reversoOn and turns off the copy
		// voucher.
		this.voucherCopiaConsulta = false;
	}
}
