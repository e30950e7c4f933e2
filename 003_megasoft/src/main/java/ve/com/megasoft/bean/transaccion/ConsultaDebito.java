package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Clase para un procesamiento de una Consulta Debito
 */

public class ConsultaDebito extends Consulta
{
	/** Manejador del pinpad */
	protected Pinpad tarjeta;

	/** Indice del pinpad de trabajo */
	protected int pinPadIdx;
	
	/** Llave de trabajo para la creacion del pinblock */
	protected String wk;

	/**
	 * Constructor de la clase, se crea y procesa un tipo de consulta a debito
	 * 
	 * @param vtId ID de la maquina virtual
	 * @param cedula Cedula del usuario al solicitar el cobro
	 * @param cvv2 Numero de validacion de la tarjeta
	 * @param tipoCuenta Tipo de cuenta asociada a la tarjeta
	 * @param banda Banda de la tarjeta
	 * @param sistConfiguracion Objeto con las configuraciones y parametros del equipo
	 * @param tarjeta Manejador del pinpad
	 * @throws VPosException Si ocurre un error al procesar la transaccion
	 */
	public ConsultaDebito(String vtId, String cedula, String cvv2, String tipoCuenta,
						  Banda banda, Sistema sistConfiguracion, Pinpad tarjeta)
	throws VPosException
	{
		super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion);

		this.tarjeta = tarjeta;
	}

	/**
	 * Metodo para preparar los valores necesarios previo a procesar la transaccion
	 * @throws VPosException Si ocurre un error en la transaccion
	 */
	protected void preProceso()
	throws VPosException
	{
		super.preProceso();

		try
		{
			// Without a PIN-block swipe, no PIN is requested and the keys in sistConfiguracion are
			// left as they are.
			if ( !banda.isPinblockSwipe() )
				return;

			if ( sistConfiguracion.getLogon() == 1 )
			{
				// An empty master key runs a Logon first, so that getMkey can be parsed as the
				// pinpad index below.
				if ( sistConfiguracion.getMkey( vtId ).equals( "" ) )
				{
					Transaccion trans = new Logon( vtId, sistConfiguracion );
					
					trans.procesar();
				}

				// getMkey must hold a number here. A non-numeric value throws
				// NumberFormatException.
				pinPadIdx = Integer.parseInt( sistConfiguracion.getMkey( vtId ) );
				wk = sistConfiguracion.getWkey( vtId );
			}
			else
			{
				// Outside logon mode, a Payment transaction supplies the pinpad index, working key
				// and authName through sistConfiguracion.
				Transaccion trans = new Payment(vtId, sistConfiguracion, authName, banda.getTrack2(), amount, tipoCuenta);

				trans.procesar();

				pinPadIdx = sistConfiguracion.getPinpadidx();
				wk = sistConfiguracion.getWorkingKey();
				
				// Account type 6 keeps its current authName instead of taking the one from
				// Payment.
				if ( !tipoCuenta.equals( "6" ) )
					authName = sistConfiguracion.getAuthName();
			}

			// Pause of 200 ms before talking to the pinpad.
			Util.sleep(200);

			pinBlock = tarjeta.pinBlock( pinPadIdx, banda, amount, wk );

			// Index, key and authName are cleared both here and in sistConfiguracion so the next
			// transaction does not reuse them.
			pinPadIdx = 0;
			wk = "";

			sistConfiguracion.setPinpadidx( pinPadIdx );
			sistConfiguracion.setWorkingKey( wk );
			sistConfiguracion.setAuthName( "" );
		}
		catch (VPosException e)
		{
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
	 * Metodo para evaluar que el mensaje que se va a enviar contenga 
	 * los datos correctos 
	 * 
	 * @throws VPosException Si ocurre un error al validar mensaje
	 */
	protected boolean validar()
	throws VPosException
	{
		if (!super.validar())
		{
			return false;
		}
		// A null or empty tipoCuenta throws DD. A non-numeric value throws NumberFormatException
		// from parseInt.
		if (tipoCuenta == null || tipoCuenta.equals(""))
		{
			throw new VPosException("DD");
		}
		// Only account types 0 to 8 are accepted. Any other value throws DE.
		switch (Integer.parseInt(tipoCuenta))
		{
			case 0:
				descTipo = "FAL";
				break;
			case 1:
				descTipo = "Ahorro";
				break;
			case 2:
				descTipo = "Corriente";
				break;
			case 3:
				descTipo = "Credit Facility";
				break;
			case 4:
				descTipo = "Universal";
				break;
			case 5:
				descTipo = "Ticket";
				break;
			// Type 6 also replaces authName, besides setting the description.
			case 6:
				descTipo = "Bolos Mercantil";
				authName = "P-Mercantil";
				break;
			case 7:
				descTipo = "Puntos Lealtad";
				break;
			case 8:
				descTipo = "Gift Card";
				break;				
			default:
				throw new VPosException("DE");
		}
		return true;
	}
}
