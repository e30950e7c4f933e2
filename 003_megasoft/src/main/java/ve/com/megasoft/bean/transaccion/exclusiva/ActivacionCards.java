/*
 * Card activation (code 152, type "60") run through the PIN-confirming debit flow with amount "0"
 * and account type "0", so field 3 becomes "600000".
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

public class ActivacionCards extends DebitoConfirmacion {

	public ActivacionCards(String vtId, int numseq, String amount,
			String cedula, String authId, String tipoCuenta, String cvv2,
			Banda banda, Sistema sistConfiguracion, Pinpad tarjeta)
			throws VPosException {
		super(vtId, numseq, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 152;
        tipoTxn = "60";
        this.tipoCuenta = "0";
	}

	protected void preProceso() throws VPosException {
		// The parent's preProceso has already put the PIN block into b052. Field 52 must also be
		// added to the primary bitmap for that value to be sent.
		super.preProceso();
		//Agrega el campo 52 (pin block) al bitmap primario
        iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));       
    }

}
