/*
 * Keeps a process-wide list of EMV public keys and a pending-load flag, and sends the list to a
 * pinpad chosen by configuration type. Keys are queued with agregarLlave and the flag is raised
 * with ponerMarcaDeCargarLlaves; cargarLlavesAlPINPad clears the flag only after the pinpad call
 * returns without throwing.
 */
package ve.com.megasoft.llavesemv;

import java.util.ArrayList;
import java.util.List;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Ingenico;
import ve.com.megasoft.comm.serial.Intellect;
import ve.com.megasoft.comm.serial.JadeAdvantage;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.comm.serial.Verifone;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;

public final class ManejadorDeLlavesEMV extends Thread {

	private static final List listaDeLlaves = new ArrayList();
	private static boolean cargarLlaves=false;

	public static final void ponerMarcaDeCargarLlaves() {
		ManejadorDeLlavesEMV.cargarLlaves=true;
	}
	public static final boolean hayQueCargarLlaves(){
		return ManejadorDeLlavesEMV.cargarLlaves;
	}
	
	public void run() {
	}

	/**
	 * Returns the live static list itself, so changes a caller makes affect what is sent.
	 */
	public static final List listaDeLlaves() {
		return ManejadorDeLlavesEMV.listaDeLlaves;
	}
	
	public static final void agregarLlave(LlavePublicaEMV llave){
		ManejadorDeLlavesEMV.listaDeLlaves.add(llave);
	}
	
	public static final void cargarLlavesAlPINPad(Sistema sistConfiguracion,String vtId) throws SerialConnectionException, PinpadException, VPosException{
		Pinpad pinpad=null;
		switch (sistConfiguracion.getTipo()) {
		case 1:
			pinpad=new Verifone(sistConfiguracion, vtId);
			break;
		case 2:
			pinpad=new Intellect(sistConfiguracion, vtId);
			break;
		case 3:
			pinpad=new JadeAdvantage(sistConfiguracion, vtId);
			break;
		case 4:
			pinpad=new Ingenico(sistConfiguracion, vtId);
			break;
		default:
			// Types other than 1 to 4 fail here, before any key is sent or the flag is cleared.
			throw new VPosException("VPOS_ERROR_NK: "+sistConfiguracion.getTextError("NK"));
		}
		pinpad.cargarLlavesPublicasEMV(ManejadorDeLlavesEMV.listaDeLlaves);
		ManejadorDeLlavesEMV.cargarLlaves=false;
	}
}
