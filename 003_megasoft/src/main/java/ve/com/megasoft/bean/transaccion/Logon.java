/*
 * Logon transaction (code 108, type "98") that gets the per-terminal key index and working key.
 * preEnvio sends any pending reversal, takes a sequence number and serializes the request.
 * postEnvio stores both values in the shared configuration on a "00" reply, where Devolucion's PIN
 * request and later transactions read them. Every failure, whether no reply, a refused code or an
 * unacceptable reply, throws "VL".
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;


public class Logon extends Pseudo {

    public Logon(String vtId, Sistema sistConfiguracion) throws VPosException {
        super(vtId, sistConfiguracion);
        transCode = 108;
        tipoTxn = "98";
    }

    protected void preEnvio() throws VPosException {

        reversarPrevia();
        numSeq = obtenerSecuencia(vtId, 0);
        iso = mensajeIso.getIsoCmd();

        iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Logon", sistConfiguracion.getRutaConf(),
                Sistema.getVersionApp());

        iso.addField("SeqNum", numSeq);
        iso.addField("vtid", vtId);
        iso.addField("Ib003", tipoTxn + "0000");
        mensajeIso.setIsoCmd(iso);

        reqMessage = mensajeIso.getRequest();
    }

    protected void postEnvio() throws VPosException {

        VPos.logVPos.logMessage("postEnvio: Entrada", getClass().toString(), "postEnvio", 1);

        // No reply: an error voucher is printed and the failure is tracked as "VL".
        if (respMessage == null) {

            voucherError(0, false);
            tracker.trackerFin(transCode, "VL", "0", vtId);
            throw new VPosException("VL");
        } else {

            respCode = mensajeIso.getRespCode();
            if (evaluarRespuestaTransaccion(respCode, mensajeIso.getSecuencia())) {

                tracker.trackerFin(transCode, respCode, "0", vtId);

                // Only code "00" stores keys; any other accepted code is tracked with its own code
                // but still fails as "VL".
                if (respCode.equals("00")) {
                    sistConfiguracion.setMkey(mensajeIso.getIndiceWk(), vtId);
                    sistConfiguracion.setWkey(mensajeIso.getWorkingKey(), vtId);
                } else {

                    voucherError(0, false);
                    throw new VPosException("VL");
                }
            }

            else {
                tracker.trackerFin(transCode, "VL", "0", vtId);
                throw new VPosException("VL");
            }
        }
        VPos.logVPos.logMessage("postEnvio: Salida", getClass().toString(), "postEnvio", 1);
    }
}
