package ve.com.megasoft.bean.transaccion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

/**
 * Clase para un procesamiento de una Consulta Financiamiento a Credito
 */

public class ConsultaCreditoFinanciamiento extends ConsultaCredito
{
	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta de financiamiento a credito
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param cedula Cedula del usuario al solicitar el cobro
	 * @param cvv2 Numero de validacion de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta
	 * @param banda Banda de la tarjeta de credito
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param monto Monto a consultar
	 * @param tarjeta Manejador del pinpad
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaCreditoFinanciamiento(String vtId, String cedula, String cvv2, String tipoCuenta,
										 Banda banda, Sistema sistConfiguracion, String monto, Pinpad tarjeta)
	throws VPosException
	{
		// This class adds the amount to the base query; it is sent in b004 after validation.
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);

		this.transCode = 122;

		this.tipoTxn = "38";
		this.descTxn = "Consulta Financiamiento Credito";
		this.authName = "0";
		this.amount = monto;
	}
	
	/**
	 * Se establece el mensaje iso que armara el request
	 * @throws VPosException Si ocurre un error en la transaccion
	 */
	protected void preEnvio()
	throws VPosException
	{
		// The base request is built first. Validation and the amount field are added on top of it.
		super.preEnvio();

		// validar also strips the separators from amount, so it must run before b004 is added.
		if (!validar())
			throw new VPosException("GA");

		iso = mensajeIso.getIsoCmd();
		
		// Bit 4 must be set in the primary bitmap or b004 is left out of the request.
		iso.addField( "PrimaryBitmap",
					  XMLMessage.addBitmapField( iso.getString( "PrimaryBitmap" ), 4 ) );

		iso.addField("b004", amount);

		mensajeIso.setIsoCmd(iso);

		// The request is rebuilt after setIsoCmd so the message sent includes the amount.
		reqMessage = mensajeIso.getRequest();
	}
	
	/**
	 * Metodo para evaluar que el mensaje que se va a enviar contenga 
	 * los datos correctos 
	 * 
	 * @throws VPosException Si ocurre un error al validar mensaje
	 */
	protected boolean validar()
	throws VPosException
	{
		boolean flag = super.validar();
		
		// Both separators are dropped, so "1.234,56" becomes "123456" and the amount is sent with
		// no decimal point.
		amount = Util.replace(amount, ".", "");
		amount = Util.replace(amount, ",", "");

		try
		{
			// This is only a format check. The parsed value is discarded and amount stays a
			// string.
			Double.parseDouble(amount);
		}
		catch(NumberFormatException e)
		{
			flag = false;
		}
		
		return flag;
	}

	/***
	 * Se establece el mensaje iso que armara el response
	 * @throws VPosException Si ocurre un error en la transaccion
	 */
	protected void postEnvio() 
	throws VPosException
	{
		super.postEnvio();

		iso = mensajeIso.getIsoCmd();

		// A missing cuotas field is written as an empty field 10.
		registrarTxn( iso.getString("cuotas_consulta") );
	}
	
	/**
	 * Metodo que graba el resultado de la consulta a un archivo de texto
	 * 
	 * @param cuotas Informacion de la consulta con las cuotas
	 * @throws VPosException Si ocurre un error al registrar la transaccion
	 */
	protected void registrarTxn( String cuotas )
	throws VPosException
	{
		String file = sistConfiguracion.getPath();
		BufferedWriter out = null;

		try
		{
			VPos.logVPos.logMessage("registrarTxn: Entrada", this.getClass().toString(), "registrarTxn", 1);

			// Only an approved response (code 00) is written. Any other code leaves the file
			// untouched.
			if ( mensajeIso.getRespCode().equals( "00" ) )
			{
				String registro =	"<1>" + transCode + "</1>" +
									"<2>" + vtId + "</2>" +
									"<3>" + Util.encode(cedula) + "</3>" +
									"<4>" + Util.encode(cvv2) + "</4>" +
									"<5>" + tipoCuenta + "</5>" +
									"<6>" + Util.encode(Util.encode64OneLine(banda)) + "</6>" +
									"<7>" + "</7>" +									
									"<8>" + amount + "</8>" +
									"<9>" + numSeq + "</9>" +
									"<10>" + parser(cuotas) + "</10>" +
									'\r' + '\n';
	
				if (sistConfiguracion.isActivada())
					file += vtId + File.separator;
	
				file += "archivosControl" + File.separator + vtId + "_consulta_financiamiento.txt";
	
				// append is false, so the file holds only the latest approved query.
				out = new BufferedWriter(new FileWriter(file, false));
	
				out.write(registro);
				out.flush();
	
				VPos.logVPos.logMessage("registrarTxn: Salida", this.getClass().toString(), "registrarTxn", 1);

			}
		}
		catch (IOException e)
		{
			throw new VPosException("ED");
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch(IOException e)
			{
				// A close failure is ignored so it cannot replace an earlier error or undo a
				// completed write.
				e.getMessage();
			}
		}
	}

	/**
	 * Convierte la trama de cuotas (2 digitos de cuota + 12 de monto en centimos)
	 * en un texto legible
	 */
	private String parser( String streamCuotas )
	throws VPosException
	{
							        
		if ( streamCuotas != null )
		{
			
			try
			{
	
				NumberFormat decimal = new DecimalFormat("#.00");
	
               int index = 0;
               String cuota = null;
               StringBuffer cuotas = new StringBuffer( "" );
               
               // Each block is 14 characters: 2 for the instalment number and 12 for the amount in
               // cents. Example: "03000000012550" gives "03  =  125.50".
               while ( index < streamCuotas.length() - 1 )
               {
               	cuota = streamCuotas.substring( index, index + 2 );
               	
               	// A "00" instalment number skips its whole 14-character block.
               	if ( !cuota.equals( "00" ) )
               	{
               		index += 2;

               		// Entries are joined with the platform path separator, which is ';' on Windows
               		// and ':' elsewhere.
               		if  ( cuotas.length() > 0 )
               			cuotas.append( File.pathSeparatorChar );

                   	// With "#.00", amounts under 1 print with no leading zero, so 50 cents shows
                   	// as ".50".
                   	cuotas.append( cuota + "  =  " + 
                   			decimal.format( Double.parseDouble( streamCuotas.substring( index, index + 12 ) ) / 100 ) );
                   
                   	index += 12;
               	}
               	else
               		index += 14;
               }
	
				return cuotas.toString();
			}
			catch(NumberFormatException e)
			{
				throw new VPosException("AN");
			}
		}
		else
			return "";
	}
}
