package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Clase DebitoCashback. Permite realizar transacciones de debito con Cashback.
 *
 */

public class DebitoCashBack extends Debito {

	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////
	/**
	 * Crear objeto <code>DebitoCashBack</code>
	 * @param vtId
	 * @param numseq
	 * @param amount
	 * @param cedula
	 * @param tipoCuenta
	 * @param cvv2
	 * @param banda
	 * @param sistConfiguracion
	 * @param tarjeta
	 * @throws VPosException
	 */
	public DebitoCashBack(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta)  throws VPosException{
		// Only the codes change; the whole flow is Debito's. authName stays "0" from the parent,
		// so authname is omitted unless getLogon sets it.
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 194;
		tipoTxn = "07";
		descTxn = "CashBack Debito";
	}
}
