/*
 * Consumption (consumo) purchase that reuses the Credito flow with its own transaction code, type
 * and description, and with the flags registrar set to false and registrarNoRev set to true.
 * preEnvio lets the parent validate the data and build the full ISO message, then adds the waiter
 * id as cid_operador. registrarMontoTxn runs the parent's bookkeeping, then appends this sequence
 * number to a pipe-separated list in a .cons ini file.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.IniFile;
import ve.com.megasoft.util.Util;

/**
 * @heading  Clase para Realizar un Consumo. 
 */
public class Consumo extends Credito
{
	
	public Consumo(String vtId, int numSeq, String amount, String cvv2, String cedula, String authId,
			Banda banda, Sistema sConfiguration, String idMesero, String mode) throws VPosException
	{
		// Passing an empty plan makes Credito.validar skip the plan check and keeps
		// Credito.preEnvio from adding tipo_promocion.
		super(vtId, numSeq, amount, cvv2, cedula, authId, banda, sConfiguration, "",  mode);
		
		transCode = 136;
		tipoTxn = "28";
		descTxn = "Consumo";
		registrar = false;
		registrarNoRev = true;
		this.idMesero = idMesero;
	}
	
	/**
	 * Pos que utiliza pinpad
	 * 
	 * @throws VPosException
	 */
	public Consumo(String vtId, int numSeq, String amount, String cvv2, String cedula, String authId,
			Banda banda, Sistema sConfiguration, String idMesero, String mode, Pinpad pinpad) throws VPosException
	{
		// Same as the other constructor, but the pinpad is kept for PIN block and EMV steps.
		super(vtId, numSeq, amount, cvv2, cedula, authId, banda, sConfiguration, "",  mode, pinpad);
		
		transCode = 136;
		tipoTxn = "28";
		descTxn = "Consumo";
		registrar = false;
		registrarNoRev = true;
		this.idMesero = idMesero;
	}
	
	/**
	 * @heading  Método usado para armar el mensaje a ser enviado
	 * 
	 */
	protected void preEnvio() throws VPosException
	{
		super.preEnvio();
		// super.preEnvio already produced reqMessage, so after adding the field the command is
		// stored back and the request rebuilt; otherwise cid_operador would not be sent.
		iso = mensajeIso.getIsoCmd();
		iso.addField("cid_operador", idMesero);
		mensajeIso.setIsoCmd(iso);		
		reqMessage = mensajeIso.getRequest();
	}
	
	protected void registrarMontoTxn() throws VPosException
	{
		super.registrarMontoTxn();
		IniFile cfgConsumo = null;
		
		BufferedWriter out = null;
		
		// Creating the file with an empty [consumos] section and seqs key lets IniFile read the
		// key on the first transaction. An IOException is only printed.
		if (!Util.existeArchivo(fileBase + ".cons"))
		{
			try
			{
				out = new BufferedWriter(new FileWriter(fileBase + ".cons", true));
				
				out.write("[consumos]" + Util.NEWLINE +
					   	  "seqs=");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
		            if (out != null)
		            	out.close();
		        }
		        catch (IOException ex)
		        {
		        	ex.printStackTrace();
		        }
			}
		}
		
		cfgConsumo = new IniFile(fileBase + ".cons");
		String seqConsumos = cfgConsumo.getString("consumos", "seqs", "");
		
		// Example: seqs "15|" and numSeq 16 becomes "15|16|".
		cfgConsumo.setString("consumos", "seqs", seqConsumos + numSeq + "|");
		cfgConsumo.flush();
	}

}
