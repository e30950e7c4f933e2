/*
 * Credit purchase plus cash back. The cash amount comes from the first additional parameter.
 * validar turns it into a digits-only string. preProceso temporarily sets amount to purchase plus
 * cash so the parent's PIN block uses the total, then restores it. preEnvio adds the cash amount
 * as field 54, and postEnvio formats it into montoAvance. validar must run before preProceso, and
 * Credito.preEnvio calls them in that order.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

/**
 * @heading  Clase para Realizar la compra mas vuelto al host
 */
public class CreditoCompraMasVuelto extends Credito
{
	/**
	 * Cash-back amount as digits only, "0" when no parameters are given.
	 */
	protected String montoCashback;
	
	public CreditoCompraMasVuelto(String vtId, int numSeq, String amount, String cvv2, String cedula, String authId, Banda banda, Sistema sConfiguration, String mode, String parametrosAdicionales[], Pinpad pinpad) throws VPosException
	{
		super(vtId, numSeq, amount, cvv2, cedula, authId, banda, sConfiguration, "",  mode, pinpad);
		
		transCode = 197;
		tipoTxn = "25";
		descTxn = "CreditoMasVuelto";
		authName = "0"; //Siempre debe ir en 0 esta transaccion
		this.parametrosAdicionales = parametrosAdicionales;
	}
	
	protected boolean validar() throws VPosException
	{
		if (!super.validar())
			return false;
		
		if(parametrosAdicionales==null)
			montoCashback = "0";
		else
		{
			// Example: "1.250,00" loses its commas and then its dots, giving "125000".
			montoCashback = parametrosAdicionales[0]==null ? "0" : parametrosAdicionales[0];
			montoCashback = Util.replace(montoCashback, ",", "");
			montoCashback = Util.replace(montoCashback, ".", "");
	
			try
			{
				Double.parseDouble(montoCashback);
			}
			catch (NumberFormatException e) {return false;}
		}
		
		return true;
	}
	
	
	protected void preProceso() throws VPosException
	{
		String amountBkp = amount;
		
		/*
		 * Se envia el monto total = amount + montoCashback
		 */
		double montoCompra;
		double montoVuelto;
		try
		{
			montoCompra = Double.parseDouble(amount);
		}
		catch (NumberFormatException e){montoCompra=0;}
		try
		{
			montoVuelto = Double.parseDouble(montoCashback);
		}
		catch (NumberFormatException e){montoVuelto=0;}
		montoCompra += montoVuelto;
		
		// The cast to long drops any fraction. Example: amount "1000" plus cash "250" gives
		// "1250".
		amount = String.valueOf((long) montoCompra);
		
		amount = Util.replace(amount, ",", "");
		amount = Util.replace(amount, ".", "");
		
		super.preProceso();
		
		// Restoring the purchase amount makes b004 in Credito.preEnvio carry only the purchase,
		// while b054 carries the cash.
		amount = amountBkp;
	}

	/**
	 * @heading  Se agrega campo 54 donde va el cash back
	 * 
	 */
	protected void preEnvio() throws VPosException
	{
		super.preEnvio();
		// Bit 54 must be set in the bitmap for b054 to be sent.
		iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 54));
		iso.addField("b054", montoCashback);
		mensajeIso.setIsoCmd(iso);
		reqMessage = mensajeIso.getRequest();
	}
	
	/**
	 * @heading  Formatea el monto del vuelto antes del postEnvio
	 */
	protected void postEnvio() throws VPosException
	{
		montoAvance = formatoMonto(montoCashback);	
		super.postEnvio();
	}
}
