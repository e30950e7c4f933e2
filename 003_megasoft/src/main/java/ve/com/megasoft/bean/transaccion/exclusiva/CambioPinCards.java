/*
 * PIN change (code 153, type "61") on the PIN-confirming debit flow. Setting nuevo makes the
 * parent read the current PIN, the new PIN and its confirmation. The request then carries the
 * current block in field 52 and the new one in field 53.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

public class CambioPinCards extends DebitoConfirmacion {

	public CambioPinCards(String vtId, int numseq, String amount, String cedula,
			String authId, String tipoCuenta, String cvv2, Banda banda,
			Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 153;
        tipoTxn = "61";
        this.tipoCuenta = "0";
        this.nuevo = true; //Pedir la nueva clave
	}

	protected void preProceso() throws VPosException {
		super.preProceso();
		//Agrega los campos 52 (pin block) y 53 (pin block nuevo) al bitmap primario
        iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
        
        // Field 53 is added to the bitmap so that the new PIN block set in preEnvio is sent.
        iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 53));
    }

	
	/**
	 * transaccion cambio de pin
	 */
	protected void preEnvio() throws VPosException {
		super.preEnvio();
		// The parent has already built the request, so the command is stored again and the request
		// rebuilt to include b053.
		iso.addField("b053",  pinBlockNuevo);
		
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
	}
}
