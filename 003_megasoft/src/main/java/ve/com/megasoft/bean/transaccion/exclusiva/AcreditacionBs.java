/*
 * Credit transaction (code 318, type "23", account type "7") built on Credito, whose validation is
 * relaxed only for an empty cvv2.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Credito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class AcreditacionBs extends Credito {

	public AcreditacionBs(String vtId, int numseq, String amount, String cvv2, String cedula,
			String authId, Banda banda, Sistema sistConfiguracion,
			String mode, Pinpad tarjeta) throws VPosException {		
		super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion,
				"", mode, tarjeta);
		transCode = 318;
        tipoTxn = "23";
        tipoCuenta = "7";
	}
	
	protected boolean validar() throws VPosException {
		if (!super.validar()) {
			// An empty cvv2 is replaced by "000" and the transaction is accepted without running
			// the parent check again. Any other failed check is rejected.
			if (cvv2.equals("")) {
				cvv2 = "000";
			} else {
				return false;
			}
		}
		return true;
	}

}
