/*
 * Debit-style transaction with amount "0" that reads the PIN twice and only proceeds when the
 * compared entries match. preEnvio first validates cvv2 and cedula. It then calls preProceso,
 * which gets the pinpad key, reads the PIN blocks and puts b052. Next it reverses any pending
 * transaction, takes a sequence number and fills the ISO fields from the card data. Subclasses
 * change the code and type, and can set nuevo to ask for a new PIN between the two reads.
 */
package ve.com.megasoft.bean.transaccion.exclusiva;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.bean.transaccion.Financiera;
import ve.com.megasoft.bean.transaccion.Logon;
import ve.com.megasoft.bean.transaccion.Payment;
import ve.com.megasoft.bean.transaccion.Transaccion;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

public class DebitoConfirmacion extends Financiera{
	
	/**
	 * Pinpad key index and working key. They are only held during preProceso and are cleared
	 * before it ends.
	 */
	private int pinPadIdx;
	private String wk;
	protected String pinBlock;
	protected String tipoCuenta;
	protected String cvv2;
	protected String track1;
	protected String track2;
	protected Pinpad tarjeta;
	protected String pan;
	protected Banda banda;
	protected String mode = "0";
	/**
	 * Equals pinBlock unless nuevo is set, and is compared with pinBlockConfirmado.
	 */
	protected String pinBlockNuevo = "";
	protected String pinBlockConfirmado = "";
	protected boolean nuevo = false;
	
	public DebitoConfirmacion(String vtId, int numseq, String cedula, String tipoCuenta,
			String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
		super(vtId, numseq, "0", cedula, sistConfiguracion);
		this.authName = "0";
		this.mode = "0";
		this.tipoCuenta = tipoCuenta;
		this.cvv2 = cvv2;
		this.track1 = banda.getTrack1();
		this.track2 = banda.getTrack2();
		this.pan = banda.getPan();
		this.tarjeta = tarjeta;
		this.banda = banda;
		this.registrar = false;
	}
	
	protected void preProceso() throws VPosException{
		super.preProceso();
		iso = mensajeIso.getIsoCmd();
	    iso = mensajeIso.agregarInfoTranscode(transCode, iso, descTxn, sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
	    
		try{
        	// In logon mode 1, the keys come from the terminal's stored master key, and a Logon is
        	// run first when none is stored. Otherwise, a Payment transaction runs and leaves the
        	// index, working key and auth name in sistConfiguracion.
        	if(sistConfiguracion.getLogon() == 1){
                if(sistConfiguracion.getMkey(vtId).equals("")){
                    Transaccion logon = new Logon(vtId, sistConfiguracion);
                    logon.procesar();
                }
                pinPadIdx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
                wk = sistConfiguracion.getWkey(vtId);
            } else {
                Transaccion payment = new Payment(vtId, sistConfiguracion, authName, track2, "0", tipoCuenta);
                payment.procesar();
                pinPadIdx = sistConfiguracion.getPinpadidx();
                wk = sistConfiguracion.getWorkingKey();
                // Account type "6" keeps authName at "0".
                if (!tipoCuenta.equals("6"))
                	this.authName = sistConfiguracion.getAuthName();
            }
            // Every pinpad read is separated by 200 ms pauses.
            Util.sleep(200);
            pinBlock = tarjeta.pinBlock(pinPadIdx, banda, "0", wk, sistConfiguracion.getMensajeEspera());
            // Without nuevo, the first entry is compared with the confirmation, so the user types
            // the same PIN twice. With nuevo, the new PIN is compared with the confirmation
            // instead.
            pinBlockNuevo = pinBlock;
            if(nuevo){
            	Util.sleep(200);
            	pinBlockNuevo = tarjeta.pinBlock(pinPadIdx, banda, "0", wk, sistConfiguracion.getMensajeNuevaClave());
            }
            Util.sleep(200);
            pinBlockConfirmado = tarjeta.pinBlock(pinPadIdx, banda, "0", wk, sistConfiguracion.getMensajeConfirmar());
            Util.sleep(200);
            
            // The key index, the working key and the configuration's auth name are cleared before
            // the match check, so they are also gone when "MK" is thrown.
            pinPadIdx = 0;
            wk = "";
        	sistConfiguracion.setPinpadidx(pinPadIdx);
        	sistConfiguracion.setWorkingKey(wk);
        	sistConfiguracion.setAuthName("");
        	
        	if (!pinBlockNuevo.equals(pinBlockConfirmado)){
        		throw new VPosException("MK");
        	}

            iso.addField("b052", pinBlock);
            
		} catch (VPosException e){
            throw new VPosException(e.getMessage());
        } catch (SerialConnectionException e){
            // Serial connection and pinpad errors are rethrown as a VPosException with the same
            // message, so callers only see one exception type.
            throw new VPosException(e.getMessage());
        } catch (PinpadException e){
            throw new VPosException(e.getMessage());
        }
	}
	
	/**
	 * transaccion debito confirm
	 */
	protected void preEnvio() throws VPosException{

		try{
            if (!validar())
                throw new VPosException("GA");

            // Runs after validar, and dynamic dispatch makes it run a subclass override, which may
            // add further bitmap fields.
            preProceso();

            reversarPrevia();

            numSeq = obtenerSecuencia(vtId, 0);
			mensajeReg = new Mensaje(banda.getPan(), banda.getNombre(), banda.getFechaVenc());

			iso.addField("SeqNum",  numSeq);
	        iso.addField("vtid", vtId);
	        // A one-character account type is padded with "000" and a two-character one with "00":
	        // type "60" with "0" gives "600000", and with "10" gives "601000".
	        iso.addField("Ib003" ,   tipoTxn + tipoCuenta + (tipoCuenta.length() > 1 ? "00" : "000"));
	        iso.addField("CID", cedula);
	        iso.addField("CVV2", cvv2);
	        iso.addField("b004", amount);
	        iso.addField("b035", track2);
	        iso.addField("Ib022", mode);

	        // authName stays "0" unless the Payment path filled it, and "0" means the field is
	        // left out.
	        if (!authName.equals("0"))
	        	iso.addField("authname", authName);

	        // Track 1 "0" means none was read, so field 45 is dropped from the bitmap instead of
	        // being sent.
	        if (track1.equals("0")){
	        	iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
	        } else {
	        	iso.addField("b045", track1);
	        }

	        mensajeIso.setIsoCmd(iso);
	        reqMessage = mensajeIso.getRequest();

		} catch (VPosException e){
            throw new VPosException(e.getMessage());
        }
	}
	
	protected boolean validar() throws VPosException{

		sistConfiguracion.getClass();
		// Un cvv2 "0" se acepta aunque tenga menos de 3 digitos
		if (((!cvv2.equals("0")) && (cvv2.length() < 3)) || (cvv2.length() > 4))
            return false;

        // After the length rule (3 or 4 characters, or exactly "0"), cvv2 must also parse as an
        // int.
        try{
            Integer.parseInt(cvv2);
        } catch (NumberFormatException e) { return false; }

        // cedula must be 1 to 13 characters long and parse as a long, and 13 digits stay within
        // the long range.
        if ((cedula.length() < 1) || (cedula.length() > 13))
            return false;

        try{
            Long.parseLong(cedula);
        } catch (NumberFormatException e) { return false; }

        return true;
	}
}
