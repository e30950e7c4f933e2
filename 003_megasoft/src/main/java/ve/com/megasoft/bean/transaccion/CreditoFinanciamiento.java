/*
 * Credit purchase with financing that reuses Credito with its own code, type and description. When
 * the installment count is not empty, it replaces tipo_promocion after the parent builds the
 * message, and the request is rebuilt.
 */
package ve.com.megasoft.bean.transaccion;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * @heading  Clase para Realizar una Compra a Credito con Financiamiento. 
 */
public class CreditoFinanciamiento extends Credito
{
	
	public CreditoFinanciamiento(String vtId, int seqNum, String monto, String codSeguridadAux, String cedula,	String authId, Banda banda, Sistema sistConfiguracion, String plan, String mode, String parametrosAdicionales[], Pinpad pinpad) throws VPosException
	{
		super (vtId, seqNum, monto, codSeguridadAux, cedula, authId, banda, sistConfiguracion, plan, mode, pinpad);
		transCode = 140;
		tipoTxn = "15";
		descTxn = "Credito con financiamiento";	
		// If there are no additional parameters, numeroCuotas keeps the value from the parent
		// class.
		if(parametrosAdicionales!=null && parametrosAdicionales.length>0)
			numeroCuotas = parametrosAdicionales[0];
	}
	
	protected void preEnvio() throws VPosException
	{
		super.preEnvio();
		
		if (!numeroCuotas.equals(""))
		{
			NumberFormat formatter = new DecimalFormat("00");
			// Example: "3" becomes "03". A non-numeric value throws NumberFormatException.
			numeroCuotas =  formatter.format(new Integer(numeroCuotas));
			iso.addField("tipo_promocion", numeroCuotas);
		}
		mensajeIso.setIsoCmd(iso);		
		reqMessage = mensajeIso.getRequest();
	}
}
