/*
 * Check variant that receives extra parameters and, after Cheque.validar has set acqCode, copies
 * them into the ID type, signature count and optional control code that Cheque.preEnvio sends.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

public class ChequeBanesco extends Cheque {

    public ChequeBanesco(String vtId, int numseq, String amount, String cedula, String accountNumber,
            String checkNumber, Sistema sistConfiguracion, String[] parametrosAdicionales) throws VPosException {
        super(vtId, numseq, amount, cedula, accountNumber, checkNumber, sistConfiguracion);
        // If this array is null, validation fails.
        this.parametrosAdicionales = parametrosAdicionales;
    }

    @Override
    protected boolean validar() throws VPosException {
        if (!super.validar()) {
            return false;
        }
        if (!evaluarParametrosBanesco()) {
            return false;
        }
        return true;
    }

    /**
     * Expected order: ID type, number of signatures, optional control code.
     */
    private boolean evaluarParametrosBanesco() {
        if (parametrosAdicionales == null) {
            return false;
        }
        int len = parametrosAdicionales.length;
        // At least 2 values are required; a maximum of 3 is enforced only for BANESCO. acqCode has
        // already been set by Cheque.validar.
        if (len < 2 || (len > 3 && acqCode.equals(BANESCO))) {
            return false;
        }
        // The values are stored before they are range-checked. A false result makes preEnvio
        // throw, so rejected values are never sent.
        tipoId = parametrosAdicionales[0];
        numeroFirmas = parametrosAdicionales[1];

        if (len == 3 && parametrosAdicionales[2] != null) {
            // An empty third value becomes "0", and a null third value leaves the default "0"
            // unchanged.
            codigoControl = parametrosAdicionales[2].equals("") ? "0" : parametrosAdicionales[2];
        }
        // The ID type must parse to 0 through 4 and the signature count to 1 or 2. For example,
        // {"1","2"} passes, while {"1","3"} and {"X","1"} fail.
        try {
            int tipo = Integer.parseInt(tipoId);
            if (tipo < 0 || tipo > 4) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            int firmas = Integer.parseInt(numeroFirmas);
            if (firmas < 1 || firmas > 2) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
