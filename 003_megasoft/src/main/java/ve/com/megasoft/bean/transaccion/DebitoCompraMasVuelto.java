package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import java.math.BigDecimal;

import zenbeMex.XMLMessage;

/**
 * Clase <code>DebitoCompraMasVuelto</code>. Permite realizar la compra mas vuelto,
 * con tarjeta de debito.
 *
 */

public class DebitoCompraMasVuelto extends Debito {

	///////////////////////////////
	////    ATRIBUTOS        /////
	////////////////////////////
	/**
	 * Monto cashback
	 */
	protected String montoCashback;

	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////
	/**
	 * Crear objeto <code>DebitoCompraMasVuelto</code>
	 * @param vtId
	 * @param numseq
	 * @param amount
	 * @param cedula
	 * @param tipoCuenta
	 * @param cvv2
	 * @param banda
	 * @param sistConfiguracion
	 * @param tarjeta
	 * @param parametrosAdicionales
	 * @throws VPosException
	 */
	public DebitoCompraMasVuelto(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta, String[] parametrosAdicionales) throws VPosException{
		super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
		transCode = 198;
		tipoTxn = "25";
		descTxn = "DebitoMasVuelto";
		// "0" keeps authname out of the request.
		authName= "0";
		this.parametrosAdicionales = parametrosAdicionales ;
	}

	///////////////////////////////
	////    METODOS            /////
	////////////////////////////
	/**
	 * Realiza una serie de validaciones antes de realizar la inicializacion del proceso.
	 * @throws VPosException
	 */
	protected boolean validar() throws VPosException {
		// VALIDACION DE LA INFORMACION BASICA
		if ( ! super.validar() )
			return false;

		// VALIDAR QUE PARAMETROS ADICIONALES[0]
		if ( parametrosAdicionales == null )
			montoCashback = "0";
		else {
 			// A missing array or first element gives "0". Separators are stripped, so "1.500,00"
 			// becomes "150000". An empty array throws ArrayIndexOutOfBoundsException.
 			montoCashback = parametrosAdicionales[0] == null ? "0" : parametrosAdicionales[0];
			montoCashback = Util.replace(montoCashback, ",", "");
			montoCashback = Util.replace(montoCashback, ".", "");
		}
		try{
			Double.parseDouble(montoCashback);
		}
		catch(NumberFormatException e){
			return false;
		}
		return true;
	}

	/**
	 * Permite realizar una serie de operaciones previas a la inicializacion del proceso.
	 * @throws VPosException
	 */
	protected void preProceso() throws VPosException {
		// This relies on validar() having set montoCashback first. Unparseable amounts count as 0.
		// The parent's preProceso sees purchase plus cashback, e.g. "10000" + "2500" gives
		// "12500". amount is restored afterwards.
		String amountBkp = amount;
		double montoCompra = 0, montoVuelto=0;
		try{	montoCompra = Double.parseDouble(amount); }
		catch(NumberFormatException e){}
		try{	montoVuelto = Double.parseDouble(montoCashback); }
		catch(NumberFormatException e){}
		montoCompra += montoVuelto;
		// asignando el monto a cashback
		amount = new StringBuilder( new BigDecimal(montoCompra).setScale(1, BigDecimal.ROUND_DOWN).toPlainString() ).toString();
		// The plain one-decimal form always has a '.' here, so this keeps only the integer part: "12500.0"
		// becomes "12500".
		amount = amount.substring(0, amount.indexOf('.') );
		amount = Util.replace(amount, ",", "");
		amount = Util.replace(amount, ".", "");

		super.preProceso();
		// restaurando valores
		amount = amountBkp;
	}

	/**
	 * Permite realizar una serie de operaciones previas al envio de los datos.
	 * @throws VPosException
	 */
	protected void preEnvio() throws VPosException {
		super.preEnvio();
		// Bit 54 is added after the parent built the request, so reqMessage is regenerated.
		iso.addField("PrimaryBitmap", XMLMessage.addBitmapField( iso.getString("PrimaryBitmap"), 54) );
		iso.addField("b054", montoCashback);
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
	}

	/**
	 * Permite realizar una serie de operaciones posteriores al envio de los datos.
	 * @throws VPosException
	 */
	protected void postEnvio() throws VPosException {
		// Set before super.postEnvio() so the parent sees the cashback amount.
		montoAvance = formatoMonto(montoCashback);
		super.postEnvio();
	}
}
