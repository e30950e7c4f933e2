package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Clase DPuntosVerdes. Permite realizar compra Puntos Verdes con todas tarjetas de debito.
 *
 */

public class DPuntosVerdes extends Debito{


	///////////////////////////////
	////    CONSTRUCTOR        /////
	////////////////////////////
	/**
	 * Crear objeto <code>DPuntosVerdes</code>
	 * @param vtId
	 * @param numseq
	 * @param amount
	 * @param cedula
	 * @param tipoCuenta
	 * @param cvv2
	 * @param banda
	 * @param sistConfiguracion
	 * @param tarjeta
	 * @throws VPosException
	 */
	public DPuntosVerdes(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2, Banda banda, Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException{
			// The Debito constructor's codes are overwritten with 144, "09" and the Puntos Verdes
			// description.
			super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
			transCode = 144;
		tipoTxn = "09";
        descTxn = "Venta PVEB Debito";
        authName = "P-Banesco";
  }

	///////////////////////////////
	////    METODOS            /////
	////////////////////////////
    /**
     * Realiza una serie de operaciones previas al envio de los datos.
     * @throws VPosException
     */
    protected void preEnvio() throws VPosException{
  			super.preEnvio();
        // Only the program name changes; the request built by the parent is sent as is.
        mensajeReg.setNombrePrograma("Puntos Verdes");
    }

    /**
     * Realiza una serie de operaciones posteriores al envio de los datos.
     * @throws VPosException
     */
    protected void postProceso() throws VPosException {
  		super.postProceso();
  		// No host amounts are read. The difference is recorded as zero and the whole amount as
  		// discount.
  		mensajeReg.setMontoDiferencia(Util.formatMonto("0").toString());
  		mensajeReg.setMontoDescuento(Util.formatMonto(amount).toString());
  	}
}
