package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar una transaccion
 * de Preautorizacion de Tarjeta de Credito
 * 
 */
public class Preautorizacion extends Credito {
	
	/**
	 * Constructor que crea una transaccion de Preautorizacion de Tarjeta de
	 * Credito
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
	 * @throws VPosException
	 */
    public Preautorizacion(String vtId, int numseq, String amount, String cvv2, 
            String cedula, String authId, Banda banda,
            Sistema sistConfiguracion, String plan, String mode)
            throws VPosException {
        // Both constructors set the same values and differ only in the Pinpad argument, so a
        // change to one must be copied to the other.
        super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, plan, mode);
        transCode = 135;
        tipoTxn = "30";
        descTxn = "Preautorizacion";
        // Unlike PagoTarjeta, this type turns registrar off and registrarNoRev on.
        registrar = false;
        registrarNoRev = true;
    }
    
    /**
     * Constructor que crea una transaccion de Preautorizacion de Tarjeta de
     * Credito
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
    public Preautorizacion(String vtId, int numseq, String amount, String cvv2, 
            String cedula, String authId, Banda banda,
            Sistema sistConfiguracion, String plan, String mode, Pinpad tarjeta)
            throws VPosException {
        // This must stay identical to the constructor without a Pinpad.
        super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, plan, mode, tarjeta);
        transCode = 135;
        tipoTxn = "30";
        descTxn = "Preautorizacion";
        registrar = false;
        registrarNoRev = true;
    }
}
