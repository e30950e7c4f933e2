package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Clase para un procesamiento de una Consulta Debito Puntos Verdes
 */

public class ConsultaDebitoPuntosVerdes extends ConsultaDebito
{
	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta de puntos verdes a debito
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param cedula Cedula del usuario al solicitar el cobro
	 * @param cvv2 Numero de validacion de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta
	 * @param banda Banda de la tarjeta
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param tarjeta Manejador del pinpad
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaDebitoPuntosVerdes(String vtId, String cedula, String cvv2, String tipoCuenta,
								Banda banda, Sistema sistConfiguracion, Pinpad tarjeta)
	throws VPosException
	{
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);

		// Same codes and authName as ConsultaCreditoPuntosVerdes. PIN handling comes from
		// ConsultaDebito.
		this.transCode = 126;

		this.tipoTxn = "34";
		this.descTxn = "Consulta PVEB";
		this.authName = "P-Banesco";
		this.reversoOn = true; 
		
		// This query prints no copy voucher, as in the credit variant.
		this.voucherCopiaConsulta = false;
	}
}
