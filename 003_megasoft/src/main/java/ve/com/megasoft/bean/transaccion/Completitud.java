/*
 * Completion of a credit transaction that follows Credito's flow but also sends the earlier
 * authorization number in ISO field 38. That number must be numeric with at most six characters.
 * After the amount is recorded, the number is appended to a side file. After sending, the
 * card-removal prompt is issued only for EMV reads, and serial failures are logged instead of
 * raised.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

public class Completitud extends Credito {

    public Completitud(String vtId, int numseq, String amount, String cvv2, String cedula, String authId,
            Banda banda, Sistema sistConfiguracion, String plan, String mode) throws VPosException {
        super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, plan, mode);
        transCode = 182;
        tipoTxn = "31";
        descTxn = "Completitud";
        // Assigned again after the parent constructor, so field 38 and the side file get this
        // argument whatever the parent stored.
        this.authId = authId;
    }

    public Completitud(String vtId, int numseq, String amount, String cvv2, String cedula, String authId,
            Banda banda, Sistema sistConfiguracion, String plan, String mode, Pinpad tarjeta) throws VPosException {
        super(vtId, numseq, amount, cvv2, cedula, authId, banda, sistConfiguracion, plan, mode, tarjeta);
        transCode = 182;
        tipoTxn = "31";
        descTxn = "Completitud";
        this.authId = authId;
    }

    @Override
    protected void preEnvio() throws VPosException {
        super.preEnvio();
        // Field 38 is added to a command the parent has already built, so the request is
        // regenerated from the updated command.
        iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 38));
        iso.addField("b038", authId);
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
    }


    @Override
    public boolean validar() throws VPosException {
        if (!super.validar()) {
            return false;
        }
        try {
            // For example, "123456" passes, "1234567" fails the length check and "12A456" fails
            // parsing.
            Integer.parseInt(authId);
        } catch (NumberFormatException nfe) {
            return false;
        }

        if (authId.length() > 6) {
            return false;
        }
        return true;
    }

    @Override
    protected void registrarMontoTxn() throws VPosException {
        super.registrarMontoTxn();
        // fileBase comes from the parent's registration and gets ".compl" appended. The file is
        // opened in append mode so each completion adds one line holding its authId.
        fileBase += ".compl";
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(fileBase, true));
            out.write(authId + Util.NEWLINE);
        } catch (IOException e) {
            // A write failure aborts with "ED", while a failure while closing is only printed.
            throw new VPosException("ED");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void postEnvioEMV() throws VPosException {
        try {
            // Replaces the parent's EMV step entirely. The pinpad is asked to eject the card only
            // when the configuration is EMV and the card was read by chip.
            if (sistConfiguracion.isEMV() && banda.isEmvRead()) {
                tarjeta.solicitarRetiroDeTarjeta();
            }
        } catch (SerialConnectionException e) {
            VPos.logVPos.logError("Error al enviar el retiro de Tarjeta", getClass().getName(), "postEnvio",
                    1, e);
        }

    }
}
