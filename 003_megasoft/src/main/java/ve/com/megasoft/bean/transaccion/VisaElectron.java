/*
 * Debit purchase variant for Visa Electron cards (code 196, type "06"). It keeps the debit flow
 * and only changes the entry mode and the card name set after processing.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class VisaElectron extends Debito {
	
	protected int pinPadIdx;
	protected String wk;
	protected String tipoCuenta;
	protected String pan;
	protected Pinpad tarjeta;
	
	public VisaElectron(String vtId, int numseq, String amount, String cedula, String tipoCuenta,
			String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {								
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
        
        transCode = 196;
        tipoTxn = "06";
        descTxn = "Visa Electron";
        authId = "0";
        mode = "0";
        
        pan = banda.getPan();
        pinBlock = "0";
        this.tarjeta = tarjeta;
        
        // The EMV check comes first, so a chip-read card gets mode "5" even if it is also flagged
        // as fallback. Fallback alone gives "8", and a plain stripe keeps "0".
        if (this.banda.isEmvRead()) {
        	mode = "5";
        } else if (banda.isFallback()) {
        	mode = "8";
        }
	}
	
	protected void postProceso() throws VPosException{
		super.postProceso();
		// Runs after the parent, so this is the card name that remains set.
		mensajeIso.setCardName("Visa_Electron");
	}
}
