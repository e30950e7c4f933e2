/*
 * Builds a debit-based transaction with its own transaction code, type and a fixed account type.
 * It then adjusts the outgoing message in two places: bit 52 is added to the primary bitmap after
 * the parent's preprocessing, and the payment mode is set after the parent's pre-send step.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

/**
 * Devolucion a Account Funding
 * 
 */
public class DevolucionAcreditacion extends Debito {

	public DevolucionAcreditacion(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda,
			Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 361;
		tipoTxn = "24";
		
		// Assigned after super(), so the account type passed by the caller is always replaced.
		this.tipoCuenta = "7";
	
	}
	
	@Override
	protected void preProceso() throws VPosException {
		super.preProceso();
		
		// Activando el campo 52 en el bitmap primario
		iso.addField("PrimaryBitmap", 
				XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
	}
	
	@Override
	protected void preEnvio() throws VPosException {
		super.preEnvio();
		
		mensajeReg.setModoPago("0318");
	}
}
