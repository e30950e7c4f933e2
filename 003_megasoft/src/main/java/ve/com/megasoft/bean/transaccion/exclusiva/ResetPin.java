/*
 * Builds a PIN change as a confirmed debit with its own transaction code and type. No amount is
 * passed to the parent, and the account type is forced to "0" after the parent's constructor.
 * preProceso sets bit 52 in the primary bitmap once the parent has prepared the message.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

/**
 * Cambio de PIN
 * 
 */
public class ResetPin extends DebitoConfirmacion {
	
	public ResetPin(String vtId, int numseq, String amount, String cedula,
			String authId, String tipoCuenta, String cvv2, Banda banda,
			Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 326;
		tipoTxn = "65";
		
		this.tipoCuenta = "0";
	}
	
	@Override
	protected void preProceso() throws VPosException{
		super.preProceso();
		
		// Activando el campo 52 en el bitmap primario
		iso.addField("PrimaryBitmap", 
				XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
	}

}
