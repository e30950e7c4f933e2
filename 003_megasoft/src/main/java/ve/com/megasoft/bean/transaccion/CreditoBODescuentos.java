package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * @heading  Clase para credito con descuentos
 */
public class CreditoBODescuentos extends Credito
{
	
	public CreditoBODescuentos(String vtId, int numSeq, String amount, String cvv2, String cedula, String authId, Banda banda, Sistema sConfiguration, String mode, Pinpad pinpad) throws VPosException
	{
		// Plan is always empty, so no promotion field is sent.
		super(vtId, numSeq, amount, cvv2, cedula, authId, banda, sConfiguration, "",  mode, pinpad);
		
		transCode = 187;
		tipoTxn = "11";
		descTxn = "";
		authName = "P-BodCredit";
	}
	
	/**
	 * @heading  Método usado para armar el mensaje a ser enviado
	 * 
	 */
	protected void preEnvio() throws VPosException
	{
		super.preEnvio();
		// Set after super.preEnvio because mensajeReg is created during preProceso inside it.
		mensajeReg.setNombrePrograma("BODescuento");
	}

	/**
	 * @heading  Guarda los montos devueltos por el host
	 * 
	 */
	protected void postProceso() throws VPosException
	{
		super.postProceso();
		
		// The amounts come from the host response, so they are only available after the parent's
		// postProceso.
		mensajeReg.setMontoDiferencia(Util.formatMonto(mensajeIso.getMontoDiferencia()).toString());
		mensajeReg.setMontoDescuento(Util.formatMonto(mensajeIso.getMontoDescuento()).toString());
	}
	
}
