package ve.com.megasoft.bean.transaccion;

import b2b.util.BcdLib;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

/**
 * @heading Compra utilizando tarjetas de credito.
 */
public class Credito extends Financiera
{
	/**
	 * Codigo de Seguridad de Usuario
	 */
	protected String cvv2; 
	/**
	 * Guarda el strings DESCRIPCION Y ID DEL VENDEDOR
	 */
	protected String authId;
	/**
	 * Guarda el 1 Track de la tarjeta en caso de ser leida
	 */
	protected String track1;
	/**
	 * Guarda el 2 Track y/o el Pan de la tarjeta
	 */
	protected String track2;
	/**
	 * Objeto Banda donde se almacena la Información datos leidos de la tarjeta
	 */
	protected Banda banda;
	
	/**
	 * Cadena de Caracteres para guardar el plan (promocion)
	 */
	protected String plan = "";
	/**
	 * Pin Block
	 */
	protected String pinBlock = "";
	/**
	 * Pinpad utilizado para la conexion
	 */
	protected Pinpad tarjeta;
	/**
	 * Indice del Working Key
	 */
	protected int pinPadIdx;
	/**
	 * Clave de Trabajo
	 */
	protected String wk;
	

	/**
	 * @heading  Constructor de POS que no usan Pinpad
	 *  
	 * @param vtId: identificador del pos.
	 * @param numSeq: número de secuencia
	 * @param amount: Monto de la Transacción.
	 * @param cvv2: Código de Seguridad del Usuario.
	 * @param cedula: numero de Cedula del Usuario.
	 * @param authId: Descripción y Id del Vendedor.
	 * @param banda: Objeto Banda donde se almacena informacion de la tarjeta.
	 * @param sConfiguration: Objeto Sistema con los parametros de configuracion.
	 * @param plan: Cadena Cadena de Caracteres del plan (promocion)
	 * @param mode: Leido por banda o por manual.
	 *  
	 */
	public Credito(String vtId, int numSeq, String amount, String cvv2, String cedula,String authId,
			Banda banda, Sistema sConfiguration, String plan, String mode) throws VPosException
	{
		// The caller's mode is kept unless the card was read by chip. In that case it becomes "8"
		// when fallback is flagged, otherwise "5".
		super (vtId, numSeq, amount, cedula, sConfiguration);
		transCode = 141;
		tipoTxn = "00";
		descTxn = "Credito";
		
		this.track1 = banda.getTrack1();
		this.track2 = banda.getTrack2();
		tipoCuenta = ""; // tarjeta manual
		this.cvv2 = cvv2;
		this.banda = banda;
		this.plan = plan;
		this.mode = mode;
		
		/*
		 * Tarjeta leida por chip: modo EMV, o fallback si corresponde.
		 */
		if(this.banda.isEmvRead())
		{
			if(banda.isFallback())
				this.mode = "8";
			else
				this.mode = "5";
		}
	}
	
	/**
	 * POS QUE USAN PINPAD
	 * @param vtId
	 * @param numSeq
	 * @param amount
	 * @param cvv2
	 * @param cedula
	 * @param authId
	 * @param banda
	 * @param sConfiguration
	 * @param plan
	 * @param mode
	 * @param pinpad
	 * @throws VPosException
	 */
	public Credito(String vtId, int numSeq, String amount, String cvv2, String cedula,String authId,
			Banda banda, Sistema sConfiguration, String plan, String mode, Pinpad pinpad) throws VPosException
	{
		super (vtId, numSeq, amount, cedula, sConfiguration);
		transCode = 141;
		tipoTxn = "00";
		descTxn = "Credito";
		
		this.track1 = banda.getTrack1();
		this.track2 = banda.getTrack2();
		tipoCuenta = ""; // tarjeta manual
		this.cvv2 = cvv2;
		this.banda = banda;
		this.plan = plan;
		this.mode = mode;
		this.tarjeta = pinpad;
		
		/*
		 * Tarjeta leida por chip: modo EMV; si no, fallback si corresponde.
		 */
		if(this.banda.isEmvRead())
		{
			// With a pinpad, a chip read is always "5", and "8" applies only to non-chip reads
			// flagged as fallback.
			this.mode = "5";
		}
		else if(banda.isFallback())
			this.mode = "8";
	}
	
	/**
	 * @heading  Método para hacer el Logon.
	 * 
	 * @exception VPosException: Error al procesar el Logon o el Payment.
	 */	
	protected void getLogon() throws VPosException
	{
		// With logon mode 1, a Logon runs only when this terminal has no master key stored. Any
		// other mode runs a centralized Payment and takes the key index and working key from the
		// configuration.
		Transaccion logon;
		if (sistConfiguracion.getLogon() == 1) 
		{
			
			if (sistConfiguracion.getMkey(vtId).equals(""))
			{
				logon = new Logon(vtId, sistConfiguracion);
				logon.procesar();
			}
			
			/*
			 *  PAUSA ANTES DE LEER LAS CLAVES
			 */
			
			Util.sleep(300);
			// The stored master key must be numeric here, or parseInt throws
			// NumberFormatException.
			pinPadIdx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
			wk = sistConfiguracion.getWkey(vtId);
		}
		/*
		 * LOGON CENTRALIZADO
		 */
		else 
		{ 
			logon = new Payment(vtId, sistConfiguracion, authName, track2, amount, tipoCuenta);
			logon.procesar();
			
			pinPadIdx =  sistConfiguracion.getPinpadidx();
			wk = sistConfiguracion.getWorkingKey();
			
			// For account type "6" the authorization name is left as it was before the Payment.
			if (!tipoCuenta.equals("6"))
				authName = sistConfiguracion.getAuthName();
		}
	}
	
	/**
	 * @heading  Método para preparar el mensaje y calcular el pinblock.
	 * 
	 * @exception VPosException: Error en el logon o en la comunicacion con el pinpad.
	 */	
	protected void preProceso() throws VPosException
	{
		super.preProceso();
		mensajeReg = new Mensaje(
				banda.getPan(),
				banda.getNombre(),
				banda.getFechaVenc(),
				banda.getTipoTarjeta(),
				plan,
				sistConfiguracion);
		mensajeReg.setCuentaSinEnm(Util.encode(banda.getPan()));
		
		iso = mensajeIso.getIsoCmd();
		iso = mensajeIso.agregarInfoTranscode(transCode, iso, descTxn, sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
		try
		{
			if (banda.isEmvRead())
			{
				
				if(banda.isPinblockEMV())
				{
					getLogon();
	
					// The key index and working key are cleared, here and in the configuration, as
					// soon as the pin block is built.
					pinBlock = tarjeta.onLineCVMPinBlock(pinPadIdx, banda, amount, wk);
					pinPadIdx = 0;
					wk = "";
					sistConfiguracion.setPinpadidx(pinPadIdx);
					sistConfiguracion.setWorkingKey(wk);
					sistConfiguracion.setAuthName("");
					
					// Bit 52 must be set in the bitmap for b052 to be sent.
					iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
					iso.addField("b052",pinBlock);
				}
				
			} else if (banda.isPinblockSwipe()){
				getLogon();
				
				pinBlock = tarjeta.pinBlock(pinPadIdx, banda, amount, wk);
				pinPadIdx = 0;
				wk = "";
				sistConfiguracion.setPinpadidx(pinPadIdx);
				sistConfiguracion.setWorkingKey(wk);
				sistConfiguracion.setAuthName("");
				
				iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
				iso.addField("b052",pinBlock);
			}
		}
		catch (VPosException e)
		{
			// Pinpad and serial failures reach the caller as VPosException with the same message.
			throw new VPosException(e.getMessage());
		}
		catch (SerialConnectionException e)
		{
			throw new VPosException(e.getMessage());
		}
		catch (PinpadException e)
		{
			throw new VPosException(e.getMessage());
		}
	}
	
	/**
	 * @heading  Método para armar el mensaje de compras.
	 * 
	 * @exception VPosException: GA si falla la validacion
	 * 							 : AAC o TC segun el resultado de la tarjeta
	 * 							 : EH si falla la lectura del numero de secuencia de la tarjeta
	 */	
	protected void preEnvio() throws VPosException
	{
		// The order matters. Validation runs first. preProceso runs the logon and pin block and
		// creates iso. Then the pending reversal is handled. Only then is the sequence number
		// taken.
		if (!validar())
			throw new VPosException("GA");
		
		preProceso();
		
		reversarPrevia();
		
		numSeq = obtenerSecuencia(vtId, 0);
		iso.addField("SeqNum", numSeq);
		iso.addField("vtid", vtId);
		// Processing code is tipoTxn, then the account type ("3" when empty), then "000". For
		// example, "00" with "" gives "003000".
		iso.addField("Ib003", tipoTxn + (tipoCuenta.equals("") ? "3" : tipoCuenta) + "000");
		
		iso.addField("Ib022",mode);
		
		iso.addField("CID", cedula);
		iso.addField("CVV2", cvv2);
		iso.addField("b004", amount);
		if (!plan.equals(""))
		{
			// The plan is padded to two digits, e.g. "5" becomes "05". Bit 26 of the private
			// bitmap announces it.
			NumberFormat formatter = new DecimalFormat("00");
			plan =  formatter.format(new Integer(plan));
			iso.addField("requestPrivateBmp", XMLMessage.addBitmapField(iso.getString("requestPrivateBmp"), 26));
			iso.addField("tipo_promocion", plan);
		}

		if(banda.isEmvRead())
		{
			// Quitar campos que no se usan en EMV
			iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
			iso.addField("requestPrivateBmp", XMLMessage.removeBitmapField(iso.getString("requestPrivateBmp"), 8));
			if(tarjeta.getTypeTransaction()!= -1){ //EMV
				// 9C gets a leading zero, e.g. type 1 gives "01". 9F21 is the local time as
				// HHmmss.
				banda.setElementValue("9C","0"+tarjeta.getTypeTransaction());
                
				SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
				banda.setElementValue("9F21", dateFormat.format(Calendar.getInstance().getTime()));
				try
				{
					/*
					 * SI NO POSEE NUMERO DE SECUENCIA TARJETA O ESTE VALE "NP"
					 */
					if (!banda.getField55().containsKey("5F34") || (banda.getElementValue("5F34").equals("4E50") && BcdLib.hexStr_ascii(banda.getElementValue("5F34")).equalsIgnoreCase("NP")))
					{
						banda.getField55().remove("5F34");
						iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 23));
					}
					else
					{
						iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 23));
						numeroSecuenciaEMV = banda.getElementValue("5F34");
						iso.addField("b023", numeroSecuenciaEMV);
					}
				}
				catch (Exception e)
				{
					// Any failure while reading tag 5F34 is reported as "EH".
					throw new VPosException("EH");
				}
				// Field 55 is serialized only after 9C, 9F21 and 5F34 have been adjusted, so it
				// carries them.
				iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 55));
				iso.addField("b055", banda.getField55().getString());
			}
			if(mode.equals("5"))
			{
				iso.addField("b035", track2);
				// A track1 of "0" means there is no track 1, so bit 45 is removed instead of being
				// sent.
				if(track1.equals("0"))
					iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
				else
					iso.addField("b045",track1);
			}
		}
		else
		{
			// Modes "0" and "8" send tracks. Any other mode is treated as manual entry: bits 2 and
			// 14 are sent instead of 35 and 45.
			if (mode.equals("0") || mode.equals("8"))
			{
				iso.addField("b035", track2);
				if(track1.equals("0"))
					iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
				else
					iso.addField("b045", track1);
			}
			else
			{
				iso.addField("PrimaryBitmap",XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 2));
				iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 14));
				iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 35));
				iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
				
				// PAN y fecha de vencimiento separados por '_'
				iso.addField("b002", track2.substring(0, track2.indexOf('_')));
				// track2 must contain '_', or substring throws. For example, "abc_def" gives b002
				// "abc" and b014 "def".
				iso.addField("b014", track2.substring(track2.indexOf('_') + 1));
			}
		}
		
		// A card result of AAC or TC stops the request before it is stored in mensajeIso or
		// serialized.
		if(banda.isAAC())
		{
			throw new VPosException("AAC");
		}
		if(banda.isTC())
		{
			throw new VPosException("TC");
		}
		
		mensajeIso.setIsoCmd(iso);
		reqMessage = mensajeIso.getRequest();
		
	}
	
	/**
	 * @heading  Método para validar los datos antes del armado del mensaje iso para el credito.
	 * 
	 * @return boolean: false si hubo algun error en la validacion
	 * 					true si no hubo errores en la validacion
	 */	
	protected boolean validar() throws VPosException
	{
		if (!super.validar())
			return false;
		
		if(!banda.isEmvRead())
		{
			// Without a chip read, cvv2 must be 3 to 4 characters. A value equal to
			// sistConfiguracion.NULL skips only the minimum length. Either way it must then parse
			// as an integer.
			if(((cvv2.equals(sistConfiguracion.NULL))? (cvv2.length() < sistConfiguracion.NULL.length()): cvv2.length() <3) || cvv2.length() > 4)
				return false;
			
			try
			{
				Integer.parseInt(cvv2);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		
		if (!plan.equals(""))
		{
			int aux;
			try
			{
				aux = Integer.parseInt(plan);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			// Accepted plans are 0, 2, 4 through 35, and 40.
			if(aux != 0 && aux != 2 && ((aux < 4)||(aux > 35)) && aux != 40)
				return false;
		}
		return true;
	}	
	
	/**
	 * CREAR ADVICE SI EN POSTENVIO SE PRODUCE UN ERROR
	 */
	public void postEnvioEMV() throws VPosException 
	{
		// Without a host response the code stays "FF" and chipResult stays 2. Otherwise chipResult
		// is 0 for "00" and 1 for any other code.
		if(sistConfiguracion.isEMV() && banda.isEmvRead())
		{
			String b039Aux = "FF";
			Advice auxAdvice = null;
			int chipResult = 2;
			String b038 = "";
			
			if(respMessage != null && banda.isEmvRead())
			{
				if(mensajeIso.getRespCode().trim().length() > 0)
					b039Aux = mensajeIso.getRespCode();
				
				b038 = mensajeIso.getAuthid();
				banda.setAuthID(b038);
				
				if (b039Aux.equalsIgnoreCase("00"))
					chipResult = 0;
				else
					chipResult = 1;
			}

			try
			{
				if (generateAdvice(b039Aux) && mensajeIso.getIsoCmd().getString("b055") != null && mensajeIso.getIsoCmd().getString("b055").length() > 0)
				{
					banda.createField55(mensajeIso.getIsoCmd().getString("b055"), false);
				}
				else
				{
					/*
					 * Sin campo 55 del host: se crea un campo 55 vacio y el
					 * codigo de respuesta se ajusta para timeout o error del comercio.
					 */						
					banda.createEmptyField55(true);
					
					// Without host field 55, a timeout is passed to the card as "FF" and a
					// merchant error as "05".
					if(isTimeOut(b039Aux))
					{
						b039Aux = "FF";
					}
					else if(isMerchantError(b039Aux))
						b039Aux = "05";
				}

				// The card returns an updated Banda, and field 55 and the advice are built from
				// it.
				banda = tarjeta.finishEMVTransaction(banda, b039Aux, chipResult);

				campo55 = banda.getField55();
				auxAdvice = new Advice(vtId, 0, amount, cedula, banda, sistConfiguracion, mode, banda.isPositiveAdvice(mensajeIso.getRespCode()), b039Aux, b038, numeroSecuenciaEMV, numSeq);
				aditionalVoucher = !banda.isPositiveAdvice(mensajeIso.getRespCode());
				
				// If the card declines after the host approved, the approval is turned into "05".
				if(banda.isAAC())
					if(mensajeIso.getRespCode().equals("00"))
						mensajeIso.setRespCode("05");
			}
			catch (SerialConnectionException se)
			{
				// A pinpad failure overrides the response code only when the host had approved,
				// setting "VX".
				if(mensajeIso.getRespCode().equals("00"))
				{						
					VPos.logVPos.logError("postEnvioEMV: ERROR PINPAD", this.getClass().toString(), "postEnvio", 1, se);
					mensajeIso.setRespCode("VX");
				}
			}
			finally
			{
				// Card removal is requested whether or not finishing the EMV transaction
				// succeeded.
				try
				{
					//RETIRO DE LA TARJETA
					tarjeta.solicitarRetiroDeTarjeta();
				}
				catch (SerialConnectionException e1)
				{
					e1.printStackTrace();
				}
				
				try
				{
					// The advice is sent only if one was built and the final code calls for it. A
					// send failure is logged, not thrown.
					if(generateAdvice(mensajeIso.getRespCode()) && auxAdvice != null)
					{
						auxAdvice.procesar();
					}
					else
						auxAdvice = null;
				}
				catch (VPosException e)
				{
					VPos.logVPos.logError("postEnvioEMV: ERROR EN ENVIO DE ADVICE", this.getClass().toString(), "postEnvio", 3, e);
				}
				// ERROR DE iso 
				if(b039Aux.equals("FF") || mensajeIso.getRespCode().equals("XA") || mensajeIso.getRespCode().equals("XC"))
					mensajeIso.setRespCode("VZ");
				
				if(respMessage == null)
					eliminarMarca();
			}								
		}		
	}
}
