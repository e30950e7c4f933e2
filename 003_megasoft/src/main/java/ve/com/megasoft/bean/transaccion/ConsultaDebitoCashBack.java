package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Clase para un procesamiento de una Consulta Debito CashBack
 */

public class ConsultaDebitoCashBack extends ConsultaDebito
{
	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta de cashback a debito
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
	public ConsultaDebitoCashBack(String vtId, String cedula, String cvv2, String tipoCuenta,
								  Banda banda, Sistema sistConfiguracion, Pinpad tarjeta)
	throws VPosException
	{
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);

		// Everything except these codes and reversoOn comes from ConsultaDebito. authName is
		// whatever the base classes set, and validar changes it for account type 6.
		this.transCode = 127;

		this.tipoTxn = "35";
		this.descTxn = "Consulta CashBack";
		this.reversoOn = true;
	}
}
