/*
 * Cashback inquiry that keeps ConsultaCredito's PIN and request flow and only sets its own codes,
 * description and reversal behaviour.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class ConsultaCreditoCashBack extends ConsultaCredito {

    public ConsultaCreditoCashBack(String vtId, String cedula, String cvv2, String tipoCuenta, Banda banda,
            Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
        super(vtId, cedula, cvv2, tipoCuenta, banda, sistConfiguracion, tarjeta);
        transCode = 127;
        tipoTxn = "35";
        descTxn = "Consulta CashBack";
        // With reversoOn set, Consulta.postEnvio sends a reversal and throws when no response
        // arrives or the response is rejected.
        reversoOn = true;
    }
}
