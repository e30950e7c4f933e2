/*
 * Balance inquiry (code 121, type "32") on ConsultaDebito. Cards of type 'P' or 'C' get default
 * data and skip the parent's preprocessing entirely, so preProceso does nothing for them.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.ConsultaDebito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class ConsultaCards extends ConsultaDebito {

	public ConsultaCards(String vtId, String cedula, String cvv2,
			String tipoCuenta, Banda banda, Sistema sistConfiguracion,
			Pinpad tarjeta) throws VPosException {
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);
		transCode = 121;
		tipoTxn = "32";
        
		// For these card types only, a null or empty account type, cvv2 and cedula become "8",
		// "000" and "0".
		if(this.banda.getTipoTarjeta() == 'P' || this.banda.getTipoTarjeta() == 'C'){
			if(this.tipoCuenta == null || this.tipoCuenta.length() <= 0){
				this.tipoCuenta = "8";
			}
			if(this.cvv2 == null || this.cvv2.length() <= 0){
				this.cvv2 = "000";
			}
			if(this.cedula == null || this.cedula.length() <= 0){
				this.cedula = "0";
			}
		}
	}

	protected void preProceso() throws VPosException{
		// Las tarjetas 'P' y 'C' no pasan por el preproceso de la consulta debito
		if(banda.getTipoTarjeta() != 'P' && banda.getTipoTarjeta() != 'C'){
			super.preProceso();
		} 
	}
}
