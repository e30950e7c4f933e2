/*
 * Product redemption (code 315, type "13") built on Debito. parametrosAdicionales must hold at
 * least two entries: element 0 is the product code, also used to look up the loyalty description,
 * and element 1 is the quantity.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Debito;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class CanjeProducto extends Debito{

	public CanjeProducto(String vtId, int numseq, String amount, String cedula,
			String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion,
			Pinpad tarjeta, String[] parametrosAdicionales) throws VPosException {		
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 315;
        tipoTxn = "13";
        
        // The amount starts at "0" and only becomes the quantity in preEnvio.
        this.amount = "0";
        mode = "0";
        this.parametrosAdicionales = parametrosAdicionales;
        idMesero = sistConfiguracion.getDescripcionLealtad(parametrosAdicionales[0]);	
	}


	/**
	 * transaccion canje 
	 */
	protected void preEnvio() throws VPosException {
		super.preEnvio();
		// Set after super.preEnvio, so the parent's request building still sees "0" and only the
		// steps after this one see the quantity.
		amount = parametrosAdicionales[1];
		iso.addField("codigo_producto", parametrosAdicionales[0]);
		iso.addField("cantidad_productos", parametrosAdicionales[1]);
        
        // Rebuilt so that the two added fields become part of the request.
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
	}
}
