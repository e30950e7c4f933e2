/*
 * Variant of PagoOtrosMedios that keeps its parent's construction but sets transaction code 205
 * and type "22" afterwards.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class OtrosMediosGeneral extends PagoOtrosMedios {

    public OtrosMediosGeneral(String vtId, int numseq, String amount, String cedula, Sistema sistConfiguracion,
            String[] parametrosAdicionales) throws VPosException {
        super(vtId, numseq, amount, cedula, sistConfiguracion, parametrosAdicionales);
        this.transCode = 205;
        this.tipoTxn = "22";

    }

}
