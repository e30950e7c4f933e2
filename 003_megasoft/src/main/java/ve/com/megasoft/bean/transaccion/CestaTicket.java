/*
 * Debit transaction subtype that keeps Debito's processing unchanged and only replaces the
 * transaction code, type code, description and authorizer name set by the parent constructor.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;

public class CestaTicket extends Debito {

    public CestaTicket(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2,
            Banda banda, Sistema sistConfiguracion, Pinpad tarjeta) throws VPosException {
        super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
        transCode = 149;
        tipoTxn = "41";
        tipo = "Cesta Ticket";
        // The description reuses the type label.
        descTxn = tipo;
        authName = "P-Mercantil";
    }
}
