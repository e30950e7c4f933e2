/*
 * Builds a card top-up as a credit transaction with its own transaction code and type, passing
 * fixed placeholders to the parent for several arguments. For cards of type 'P' or 'C' it then
 * fills in defaults: account type "8", CVV2 "000" and ID "0" when those values are missing.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Credito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Recarga de tarjetas
 * 
 */
public class RecargaCards extends Credito {

	public RecargaCards(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda,
			Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, amount, cvv2, cedula, "0", banda, sistConfiguracion, "", "0");
		transCode = 192;
		tipoTxn = "19";
		
		if (this.banda.getTipoTarjeta() == 'P' || this.banda.getTipoTarjeta() == 'C')
		{
			if (this.tipoCuenta == "0" || this.tipoCuenta == ""  )
				this.tipoCuenta = "8";
			
			if (this.cvv2 == null || this.cvv2.length() <= 0)
				this.cvv2 = "000";
			
			if (this.cedula == null || this.cedula.length() <= 0)
				this.cedula = "0";
		}		
	}

}
