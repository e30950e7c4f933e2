package ve.com.megasoft.bean.transaccion;

import java.math.BigInteger;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Clase CreditoJuntos. Permite realizar compra Juntos con todas tarjetas de credito.
 *
 */

public class CreditoJuntos extends Credito {

	///////////////////////////////
	////    ATRIBUTOS        /////
	////////////////////////////
	/**
	 * Opcion Juntos
	 */
	protected String opcion;
	/**
	 * ID Operador
	 */
	protected String idOperador;


	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////

	/**
	 * Crear objeto <code>CreditoJuntos</code>
	 * @param vtId
	 * @param numseq
	 * @param amount
	 * @param cvv2
	 * @param cedula
	 * @param authId
	 * @param banda
	 * @param sistConfiguracion
	 * @param mode
	 * @param cedulaOperador
	 * @param opcion
	 * @throws VPosException
	 */
	public CreditoJuntos(String vtId, int numseq, String amount, String cvv2, String cedula, String authId, Banda banda, Sistema sistConfiguracion, String mode, String cedulaOperador, String opcion, Pinpad tarjeta) throws VPosException {
		// The parent's constructor sets its own transaction codes. Lines below overwrite them, so
		// this class always sends transCode 189 and type "10".
		super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, "", mode, tarjeta);
		transCode = 189;
		tipoTxn = "10";
		descTxn = "";
		// A null or empty operator id becomes "0", so cid_operador is never sent null or empty.
		idOperador = cedulaOperador == null ? "0" : cedulaOperador.equals("")? "0" : cedulaOperador;
		this.opcion = opcion;
	}

	///////////////////////////////
	////    METODOS            /////
	////////////////////////////

	/**
	 * Tareas a realizar en el preEnvio.
	 * @throws VPosException
	 */
	protected void preEnvio()  throws VPosException{
		super.preEnvio();
		mensajeReg.setNombrePrograma("Juntos");
		// These fields are added after super.preEnvio() has built the request. reqMessage is
		// regenerated below so it includes them.
		iso.addField("cid_operador", idOperador);
		iso.addField("tipo_promocion", opcion);
		mensajeIso.setIsoCmd(iso);
		reqMessage = mensajeIso.getRequest();
	}

	/**
	 * Tareas a realizar en el postProceso.
	 * @throws VPosException
	 */
	protected void postProceso() throws VPosException{
		super.postProceso();
		mensajeReg.setMontoDiferencia(Util.formatMonto(mensajeIso.getMontoDiferencia()).toString());
		// Discount is amount minus the host's difference, both as integer strings. For example,
		// "10000" minus "7500" gives "2500". A non-integer string throws NumberFormatException.
		BigInteger descuento = new BigInteger(amount).subtract(new BigInteger(mensajeIso.getMontoDiferencia()));
		mensajeReg.setMontoDescuento(Util.formatMonto(descuento.toString()).toString());
	}

	/**
	 * Realiza una serie de validaciones antes de realizar la inicializacion del proceso.
	 * @throws VPosException
	 */
	protected boolean validar() throws VPosException{
		// Only options "1" and "2" pass.
		if (! super.validar())
			return false;
		// Validar opcion
		if (!opcion.equals("1") && !opcion.equals("2"))
			return false;
		return true;
	}
}
