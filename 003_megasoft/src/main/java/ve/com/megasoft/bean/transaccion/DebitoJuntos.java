/*
 * Debit transaction that runs the inherited debit flow and adds an operator id and a promotion
 * option to the request. After an approved reply it records the difference amount returned by the
 * host, and the sale amount minus that difference as the discount.
 */
package ve.com.megasoft.bean.transaccion;

import java.math.BigInteger;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class DebitoJuntos extends Debito {

    protected String opcion;

    protected String idOperador;

    public DebitoJuntos(String vtId, int numseq, String amount, String cedula, String tipoCuenta, String cvv2,
            Banda banda, Sistema sistConfiguracion, Pinpad tarjeta, String cedulaOperador, String opcion)
            throws VPosException {
        super(vtId, numseq, amount, cedula, tipoCuenta, cvv2, banda, sistConfiguracion, tarjeta);
        this.transCode = 190;
        this.tipoTxn = "10";
        this.descTxn = "";
        // A null or empty operator id is sent as "0".
        idOperador = (null == cedulaOperador) ? "0" : (cedulaOperador.equals("")) ? "0" : cedulaOperador;
        authName = "P-VzlaJuntosDebit";
        this.opcion = opcion;

    }

    protected void preEnvio() throws VPosException {
        super.preEnvio();

        mensajeReg.setNombrePrograma("Juntos");

        // super.preEnvio() has already serialized reqMessage, so these fields go into the same iso
        // command and the request is rebuilt; otherwise they would not reach the host.
        iso.addField("cid_operador", idOperador);
        iso.addField("tipo_promocion", opcion);
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
    }

    protected void postProceso() throws VPosException {
        super.postProceso();
        mensajeReg.setMontoDiferencia(Util.formatMonto(mensajeIso.getMontoDiferencia()).toString());
        // Both values are integer strings in the smallest unit: an amount of 10000 with a returned
        // difference of 8000 stores a discount of 2000 before formatting.
        BigInteger descuento = new BigInteger(amount).subtract(new BigInteger(mensajeIso.getMontoDiferencia()));
        mensajeReg.setMontoDescuento(Util.formatMonto(descuento.toString()).toString());

    }

    protected boolean validar() throws VPosException {
        if (!super.validar())
            return false;
        // Only "1" or "2" passes, even when every inherited check succeeds.
        if (!opcion.equals("1") && !opcion.equals("2")) {
            return false;
        }
        return true;
    }
}
