/*
 * Loyalty inquiry (code 317, type "37") on ConsultaDebito, which forces account type "0" whatever
 * value is passed and stores the given mode in modo.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.ConsultaDebito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class ConsultaLealtad extends ConsultaDebito {
	public ConsultaLealtad(String vtId, String cedula, String cvv2, String tipoCuenta,
			Banda banda, Sistema sistConfiguracion, Pinpad tarjeta, String modo) throws VPosException {
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);
		transCode = 317;
		tipoTxn = "37";
		this.tipoCuenta = "0";
        this.modo = modo;
	}
}
