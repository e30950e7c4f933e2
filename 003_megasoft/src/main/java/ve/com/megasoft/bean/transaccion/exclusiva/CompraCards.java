/*
 * Purchase (code 180, type "12") on Debito, with a separate path for cards of type 'P' or 'C'. For
 * those cards it fills defaults for missing data and sends no PIN block.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

public class CompraCards extends Debito{

	public CompraCards(String vtId, int numseq, String amount, String cedula,
			String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion,
			Pinpad tarjeta) throws VPosException {		
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
        
		transCode = 180;
		tipoTxn = "12";
		
		// For 'P' and 'C' cards only, a null or empty account type becomes "8", a null or empty
		// cvv2 becomes "000" and a null or empty cedula becomes "0".
		if(this.banda.getTipoTarjeta()== 'P' || this.banda.getTipoTarjeta()== 'C'){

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
		if(banda.getTipoTarjeta()== 'P' || banda.getTipoTarjeta()== 'C'){
			// The parent's preProceso is skipped for these cards. The header is built here
			// instead, and field 52 is removed from the bitmap so no PIN block goes out.
			iso = mensajeIso.getIsoCmd();
	        iso = mensajeIso.agregarInfoTranscode(transCode, iso, descTxn, sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
	        
	        iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"),52));
	        
		} else {
			super.preProceso();
		} 
	}
}
