/*
 * Credit sale variant that keeps Credito's whole flow and only changes its identifying codes and
 * the registry message. preEnvio lets the parent build the request before the program name is set,
 * and postProceso lets the parent finish before the difference and discount amounts are
 * overwritten.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class CPuntosVerdes extends Credito {

    public CPuntosVerdes(String vtId, int numseq, String amount, String cvv2, String cedula, String authId, Banda banda,
            Sistema sistConfiguracion, String mode, Pinpad tarjeta) throws VPosException {
        super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, "", mode, tarjeta);
        transCode = 143;
        tipoTxn = "09";
        descTxn = "Venta PVEB Credito";
        authName = "P-Banesco";
    }

    @Override
    protected void preEnvio() throws VPosException {
        super.preEnvio();
        mensajeReg.setNombrePrograma("Puntos Verdes");
    }

    @Override
    protected void postProceso() throws VPosException {
        super.postProceso();
        // After the parent's post-processing, the difference is forced to a formatted zero and the
        // whole amount is recorded as the discount.
        mensajeReg.setMontoDiferencia(Util.formatMonto("0").toString());
        mensajeReg.setMontoDescuento(Util.formatMonto(amount).toString());
    }
}
