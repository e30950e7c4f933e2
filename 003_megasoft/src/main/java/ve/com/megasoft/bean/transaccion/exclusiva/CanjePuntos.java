/*
 * Points redemption (code 319, type "14", account type "7") built on Debito, which labels its
 * record message "Canje" after the parent's preEnvio.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class CanjePuntos extends Debito{

	public CanjePuntos(String vtId, int numseq, String amount, String cedula,
			String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion,
			Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 319;
        tipoTxn = "14";
        this.tipoCuenta = "7";
        mode = "0";
	}
	
	protected void preEnvio() throws VPosException {
		super.preEnvio();
		mensajeReg.setNombrePrograma("Canje");
	}


protected void postProceso() throws VPosException{
		
		super.postProceso();
		
		// For a redemption, the whole amount is recorded as discount and the difference as zero,
		// both formatted by Util.formatMonto.
		mensajeReg.setMontoDiferencia(Util.formatMonto("0").toString());
		mensajeReg.setMontoDescuento(Util.formatMonto(amount).toString());
		
	}

}
