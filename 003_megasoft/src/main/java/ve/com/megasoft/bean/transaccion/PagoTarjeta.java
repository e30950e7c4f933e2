package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporcina un conjunto de metodos para ejecutar una transaccion de
 * Pago de Tarjeta de Credito
 * 
 */
public class PagoTarjeta extends Credito {
	/**
	 * Constructor que crea una transaccion de Pago de Tarjeta de Credito
	 * 
	 * @param vtId
	 *            Terminal
	 * @param numseq
	 *            Numero secuencial de la transaccion
	 * @param amount
	 *            Monto de la transaccion
	 * @param cvv2
	 *            Codigo de seguridad de la tarjeta de credito
	 * @param cedula
	 *            CI/RIF asociada a la tarjeta de credito
	 * @param authId
	 *            Codigo de autorizacion de la transaccion
	 * @param banda
	 *            Informacion leida de la tarjeta de debito o credito
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param plan
	 *            Codigo de financiamiento
	 * @param mode
	 *            Modo de ingreso de los datos de la tarjeta
	 * @param tarjeta
	 *            Dispositivo que captura los datos de la tarjeta
	 * @throws VPosException
	 */
    public PagoTarjeta(String vtId, int numseq, String amount, String cvv2, 
            String cedula, String authId, Banda banda,Sistema sistConfiguracion, 
            String plan, String mode, Pinpad tarjeta) throws VPosException {
        super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, plan, mode, tarjeta);
        // These are assigned after the Credito constructor returns, so they replace any transCode,
        // tipoTxn and descTxn it set. Everything else about the card payment comes from Credito.
        super.transCode = 191;
        super.tipoTxn = "42";
        super.descTxn = "Pago de Tarjeta";
    }
}
