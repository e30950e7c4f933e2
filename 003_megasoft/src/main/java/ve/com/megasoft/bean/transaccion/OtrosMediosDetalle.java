/*
 * Variant of PagoOtrosMedios that keeps its parent's construction but sets transaction code 206
 * and type "21" afterwards.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class OtrosMediosDetalle extends PagoOtrosMedios {

    public OtrosMediosDetalle(String vtId, int numseq, String amount, String cedula, Sistema sistConfiguracion,
            String[] parametrosAdicionales) throws VPosException {

        super(vtId, numseq, amount, cedula, sistConfiguracion, parametrosAdicionales);

        this.transCode = 206;
        this.tipoTxn = "21";

    }
}
