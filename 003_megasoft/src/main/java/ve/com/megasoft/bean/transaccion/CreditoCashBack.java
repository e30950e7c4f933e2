package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * @heading  Clase para Realizar Compra a Credito con CashBack. 
 */
public class CreditoCashBack extends Credito
{
	public CreditoCashBack(String vtId, int numSeq, String amount, String cvv2, String cedula, String authId, Banda banda, Sistema sConfiguration, String mode, Pinpad pinpad) throws VPosException
	{
		// es el credito sin planes
		super(vtId, numSeq, amount, cvv2, cedula, authId, banda, sConfiguration, "",  mode, pinpad);
		
		// Only the codes change. The processing code becomes "07" + account + "000", e.g. "073000"
		// with an empty account.
		transCode = 193;
		tipoTxn = "07";
		descTxn = "CashBack Credito";
	}
}
