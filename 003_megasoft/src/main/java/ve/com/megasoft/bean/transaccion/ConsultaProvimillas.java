package ve.com.megasoft.bean.transaccion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JDialog;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.DialogoSolicitud;
import ve.com.megasoft.util.DialogoSolicitudDatos;
import ve.com.megasoft.util.DialogoSolicitudTeclado;
import ve.com.megasoft.util.OwnOptionPane;

import zenbeMex.XMLMessage;

/**
 * 
 * Clase para un procesamiento de una Consulta de ProviMillas
 */

public class ConsultaProvimillas extends Pseudo
{
	/** Porciento a descontar  */
	protected int porcentaje = 0;

	/** Track 1 de la tarjeta credito */
	protected String track1;
	/** Track 2 de la tarjeta credito */
	protected String track2;
	/** Monto a consultar */
	protected String amount;
	/** Cedula del usuario de la tarjeta credito */
	protected String cedula;
	/** Numero de validacion de la tarjeta credito */
	protected String cvv2;
	/** Pinblock de la tarjeta */
	protected String pinblock;
	/** Tipo de cuenta asociada a la tarjeta credito */
	protected String tipoCuenta;
	/** Tipo de proviMillas a pagar */
	protected String tipoProv;
	/** Banda de la tarjeta para la validacion */
	protected Banda banda;
	/** Manejador de dispositivo Pinpad */
	protected Pinpad tarjeta;
	/** Flag para establecer si la proviMillas se pagara con la misma tarjeta con la que se consulto */
	protected boolean pagarMismaTarjeta;

	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta provimillas
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param track1 Track 1 de la tarjeta de credito
	 * @param track2 Track 2 de la tarjeta de credito
	 * @param amount Monto a consultar
	 * @param cedula Cedula del usuario de la tarjeta credito
	 * @param cvv2 Numero de validacion de la tarjeta credito
	 * @param pinblock Pinblock de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta credito
	 * @param banda Banda de la tarjeta para la validacion
	 * @param tarjeta Manejador de dispositivo Pinpad  
	 * @param pagarMismaTarjeta Si el pago se completa con la misma tarjeta
	 * 
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaProvimillas( String vtId, Sistema sistConfiguracion, 
		String track1, String track2, String amount, String cedula, String cvv2,
		String pinblock, String tipoCuenta, Banda banda,
		Pinpad tarjeta, boolean pagarMismaTarjeta )
	throws VPosException
	{
		super( vtId, sistConfiguracion );

		// tipoTxn "33" becomes the first two digits of Ib003, which preEnvio builds.
		this.transCode = 125;
		this.tipoTxn = "33";
		this.authName = "P-ProviMillas";

		this.track1 = track1;
		this.track2 = track2;
		this.amount = amount;
		this.cedula = cedula;
		this.cvv2 = cvv2;
		this.pinblock = pinblock;
		this.tipoCuenta = tipoCuenta;

		this.banda = banda;
		this.tarjeta = tarjeta;
		// This flag is used only when no message box is shown. Otherwise the user chooses in a
		// dialog.
		this.pagarMismaTarjeta = pagarMismaTarjeta;
	}

	/**
	 * Metodo para enviar un mensaje iso al host para realizar la consulta de proviMillas
	 */
	protected void enviar()
	throws VPosException
	{
		VPos.logVPos.logMessage("enviar: Entrada", this.getClass().toString(), "enviar", 1);
		try
		{
			VPos.logVPos.logMessage("Consulta Porcentaje ProviMillas: " + reqMessage, this.getClass().toString(), "enviar", 3);
			
			// A null response leaves mensajeIso untouched, and postEnvio then fails with VA.
			respMessage = socket.enviarMensaje(reqMessage);

			if ( respMessage != null ) 
				mensajeIso.getResponse(respMessage);
		}
		catch (SocketException e)
		{
			throw new VPosException("VS");
		}

		VPos.logVPos.logMessage("enviar: Salida", this.getClass().toString(), "enviar", 1);
	}

	/**
	 * Se establece el valor del mensaje iso que se enviara en el request
	 * @throws VPosException Si ocurre un error en la transaccion
	 */
	protected void preEnvio()
	throws VPosException
	{
		// A pending reversal is sent before a new sequence number is taken.
		reversarPrevia();
	
		numSeq = obtenerSecuencia(vtId, 0);

		iso = mensajeIso.getIsoCmd();
		
		iso = mensajeIso.agregarInfoTranscode( transCode, iso, "Consulta Provimillas", 
				sistConfiguracion.getRutaConf(), Sistema.getVersionApp() );
		
		iso.addField("SeqNum", numSeq);
		iso.addField("vtid", vtId);

		// Processing code is tipoTxn + tipoCuenta + "000". For example, "33" and "1" give
		// "331000".
		iso.addField("Ib003", tipoTxn + tipoCuenta + "000");
		iso.addField("CID", cedula);
		iso.addField("CVV2", cvv2);
		iso.addField("authname", authName);		

		// Modo de entrada: EMV, fallback o banda
		if (banda.isEmvRead())
			iso.addField("Ib022", "5");
		else if (banda.isFallback())
			iso.addField("Ib022", "8");
		else
			iso.addField("Ib022", "0");

		// Monto
		iso.addField( "PrimaryBitmap",
					  XMLMessage.addBitmapField( iso.getString( "PrimaryBitmap" ), 4 ) );

		// Bit 4 was set just above, so this amount is sent.
		iso.addField( "b004", amount );			

		// Track2
		iso.addField("b035", track2);

		// A track 1 of "0" means there is none: bit 45 is cleared and b045 is not sent.
		if ( track1.equals( "0" ) )
			iso.addField( "PrimaryBitmap",
					XMLMessage.removeBitmapField( iso.getString( "PrimaryBitmap" ), 45 ) );
		else
			iso.addField("b045", track1);
		
		// Pinblock
		if (pinblock != null && pinblock.length() > 0)
		{
			// Bit 52 and b052 are sent only when a PIN block was captured.
			iso.addField( "PrimaryBitmap", 
						  XMLMessage.addBitmapField( iso.getString( "PrimaryBitmap" ), 52 ) );

			iso.addField("b052", pinblock);
		}

		if (banda.isEmvRead())
		{
			// For chip reads, private bit 8 is dropped and the chip data goes in b055.
			iso.addField( "requestPrivateBmp",
						  XMLMessage.removeBitmapField(  iso.getString( "requestPrivateBmp" ), 8 ) );

			iso.addField( "PrimaryBitmap",
						  XMLMessage.addBitmapField( iso.getString( "PrimaryBitmap" ), 55 ) );

			// EMV tags 9C (transaction type) and 9F21 (transaction time, HHmmss) are set before
			// getField55 so they are part of b055.
			banda.setElementValue("9C", "0" + tarjeta.getTypeTransaction());

			SimpleDateFormat time = new SimpleDateFormat( "HHmmss" );
			
			banda.setElementValue("9F21", time.format( Calendar.getInstance().getTime() ) );
		
			iso.addField("b055", banda.getField55().getString());
			
			// 5F34, the EMV PAN sequence number, is sent in b023 only when the chip supplied it.
			if( banda.getField55().containsKey("5F34") )
			{
				iso.addField( "PrimaryBitmap",
						  XMLMessage.addBitmapField( iso.getString( "PrimaryBitmap" ), 23 ) );

				numeroSecuenciaEMV = banda.getElementValue("5F34");

				iso.addField("b023", numeroSecuenciaEMV);				
			}
		}
	
		mensajeIso.setIsoCmd(iso);
		
		reqMessage = mensajeIso.getRequest();
	}

	/**
	 * Se procesa la respuesta de la transaccion
	 * @throws VPosException Si ocurre un error con la respuesta
	 */
	protected void postEnvio()
	throws VPosException
	{
		VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass().toString(), "postEnvio", 1);
		
		if ( respMessage == null )
		{
			// The tracker records the outcome before any exception, both when there is no response
			// and when the host answers.
			tracker.trackerFin(transCode, "VA", "0", vtId);
			throw new VPosException("VA");
		}
		else
		{
			respCode = mensajeIso.getRespCode();
			tracker.trackerFin(transCode, respCode, "0", vtId);
			// A response that fails this check throws EC before its code is looked at.
			if ( !evaluarRespuestaTransaccion( respCode, mensajeIso.getSecuencia() ) )
				throw new VPosException("EC");

			// Any code other than 00 throws VL, and no percentage is taken.
			if ( respCode.equals("00") )
			{
				this.solicitudPorcentaje( mensajeIso.getPorcentaDescuento() );
				VPos.logVPos.logMessage("postEnvio: Salida", this.getClass().toString(), "postEnvio", 1);
			}
			else
				throw new VPosException("VL");				
		}
	}

	/**
	 * Metodo que establece el porcentaje a descontar en la proviMillas a pagar
	 * 
	 * @param saldoResp String con el porcentaje a descontar
	 * @throws VPosException Si el porcentaje es negativo
	 */
	private void solicitudPorcentaje( String saldoResp )
	throws VPosException
	{
		VPos.logVPos.logMessage("solicitudPorcentaje: Entrada", this.getClass().toString(), "solicitudPorcentaje", 1);
		
		DialogoSolicitudDatos dsProvimillas;
		String intStr;

		// With a message box, the host value is only shown as the starting value; the number the
		// user enters is the one used.
		if ( Sistema.isMessageBox() )
		{
			if ( sistConfiguracion.getDatosTeclado().isTecladoVirtual() )
				dsProvimillas = 
					new DialogoSolicitudTeclado( null, true, saldoResp, sistConfiguracion.getDatosTeclado(), sistConfiguracion.getTimeoutDatos() );
			else
				dsProvimillas = 
					new DialogoSolicitud( null, true, saldoResp, sistConfiguracion.getTimeoutDatos() );
	
			intStr = dsProvimillas.getDato();
	
			// Non-numeric input throws NumberFormatException, not VPosException.
			porcentaje = Integer.parseInt(intStr);
		}
		else
		{
			porcentaje = Integer.parseInt( saldoResp );
		}

		if ( Sistema.isMessageBox() )
		{
			// Zero is accepted. Only a negative percentage throws AM.
			if ( porcentaje < 0 )
				throw new VPosException( "AM" );

			Object[] nomOpciones = { "Si", "No" };

		    OwnOptionPane seleccion = 
		    		new OwnOptionPane( "\u00bfDesea completar su pago con la misma tarjeta?",
		    		3, null, nomOpciones);

		    JDialog ventana = seleccion.createDialog(null, "Provimillas"); 

			setOnTop( ventana, true );
		    
		    ventana.setVisible(true);

		    ventana.dispose();

		    // Option 0 is "Si", meaning pay with the same card, which gives tipoProv "0". Any
		    // other result gives "99".
		    boolean opcion = ( seleccion.getOpcion() == 0 );

		    if ( opcion )
		    	tipoProv = "0";
		    else
		    	tipoProv = "99";
		}
		else
		{
			if ( porcentaje < 0 )
				throw new VPosException( "AM" );

			// Without a dialog, the constructor flag chooses tipoProv the same way.
			if ( pagarMismaTarjeta )
			    tipoProv = "0";
			else
			    tipoProv = "99";
		}

		VPos.logVPos.logMessage("solicitudPorcentaje: Salida", this.getClass().toString(), "solicitudPorcentaje", 1);
	}

	
	/**
	 * Metodo para establecer un JDialog siempre en el frente de todas las otras ventanas
	 * @param ventana Objeto JDialog
	 * @param booleanValue Flag para establecer que es true para que permanezca en frente u
	 * otro valor lo contrario
	 */
	private void setOnTop( JDialog ventana, boolean booleanValue )
	{
		// This only acts on a 1.5.x runtime. On any other version the dialog is shown without
		// always-on-top.
		String version = System.getProperty("java.version");
		
		if ( version.indexOf("1.5.") != -1 )
		{
			try
			{
				// Called through reflection, so this class does not need setAlwaysOnTop at compile
				// time.
				Method method = ventana.getClass().getMethod("setAlwaysOnTop", new Class[]{Boolean.TYPE});
				
				method.invoke(ventana, new Object[] { new Boolean( booleanValue ) } );
			}
			catch (NoSuchMethodException e)
			{
				// Failures are only printed, and the dialog is still shown.
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Metodo para obtener el porcentaje a descontar
	 * 
	 * @return Porcentaje
	 */
	public int getPorcentaje()
	{
		// Stays 0 until postEnvio succeeds.
		return porcentaje;
	}
	
	/**
	 * Metodo para obtener el tipo de proviMillas a pagar
	 * 
	 * @return Tipo de proviMillas a pagar
	 */
	public String getTipoProv()
	{
		// null until postEnvio succeeds, then "0" or "99".
		return tipoProv;
	}
}
