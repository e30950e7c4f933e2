/*
 * Inquiry transaction built from card data. preEnvio validates the cedula and CVV2, runs
 * pre-processing and any pending reversal, takes a sequence number, then builds the ISO request
 * using either track fields or PAN-plus-sequence fields depending on modo. postEnvio reads the
 * response. With no response, or one that evaluarRespuestaTransaccion rejects, it ends in an
 * exception whenever reversoOn is set. Otherwise it post-processes, prints a voucher and clears
 * the mark. Subclasses set amount, pinBlock, modo and tipoCuenta before preEnvio reads them.
 */
package ve.com.megasoft.bean.transaccion;

import java.net.SocketException;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

public class Consulta extends Pseudo {

    protected static final String NULO = "-1";

    protected Banda banda;
    protected String tipoCuenta;
    protected String cedula;
    protected String cvv2;
    /**
     * amount and pinBlock stay "0" unless a subclass fills them, and the default modo "0" selects
     * track data.
     */
    protected String amount = "0";
    protected String pinBlock = "0";
    protected String descTipo = "";
    protected String modo = "0";

    public Consulta(String vtId, String cedula, String cvv2, String tipoCuenta, Banda banda,
            Sistema sistConfiguracion)throws VPosException {
        super(vtId, sistConfiguracion);
        transCode = 125;
        tipoTxn = "32";
        this.tipoCuenta = tipoCuenta;
        this.banda = banda;
        this.cedula = cedula;
        this.cvv2 = cvv2;
    }

    @Override
    protected void preEnvio() throws VPosException {
        if (!validar()) {
            throw new VPosException("GA");
        }
        preProceso();
        reversarPrevia();
        numSeq = obtenerSecuencia(vtId, 0);

        mensajeReg = new Mensaje(banda.getPan(), banda.getNombre(), banda.getFechaVenc(), banda.getTipoTarjeta(), "",
                sistConfiguracion);
        mensajeReg.setCedula(cedula);
        mensajeReg.setTipo(descTipo);
        String track1 = banda.getTrack1();
        String track2 = banda.getTrack2();

        iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso, descTxn, sistConfiguracion.getRutaConf(),
                Sistema.getVersionApp());
        iso.addField("SeqNum", numSeq);
        iso.addField("vtid", vtId);
        // The processing code joins tipoTxn, the account type and "000". For example, "32" + "3" +
        // "000" gives "323000".
        iso.addField("Ib003", tipoTxn + tipoCuenta + "000");
        iso.addField("CID", cedula);
        iso.addField("CVV2", cvv2);
        iso.addField("authname", authName);
        iso.addField("Ib022", modo);

        // Mode "0" or empty sends track 2 in field 35 and track 1 in field 45. Field 45 is dropped
        // from the bitmap when track1 is "0".
        if (modo.equals("0") || modo.equals("")) {
            iso.addField("b035", track2);
            if (track1.equals("0")) {
                iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"),
                        45));
            } else {
                iso.addField("b045", track1);
            }
        } else {
            // track2 carries the PAN and the sequence number separated by '_'
            iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 2));
            iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 14));
            iso.addField("PrimaryBitmap", XMLMessage
                    .removeBitmapField(iso.getString("PrimaryBitmap"), 35));
            iso.addField("PrimaryBitmap", XMLMessage
                    .removeBitmapField(iso.getString("PrimaryBitmap"), 45));
            // For example, track2 "1234_5" gives b002 "1234" and b014 "5".
            iso.addField("b002", track2.substring(0, track2.indexOf('_')));
            iso.addField("b014", track2.substring(track2.indexOf('_') + 1));
        }
        // A PIN block goes in field 52 only when the account type is not "8" and the card requires
        // a PIN on swipe.
        if (!tipoCuenta.equals("8") && banda.isPinblockSwipe()) {
            iso.addField("PrimaryBitmap", XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
            iso.addField("b052", pinBlock);
        }
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
        // When the card has no PAN, the stored value is empty.
        String pan = "";
        if (!mensajeReg.getPan().equals("")) {
            pan = obtenerPan(mensajeReg.getPan());
        }
        mensajeReg.setPanEncriptado(pan);
    }

    @Override
    protected void postEnvio() throws VPosException {
        VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass().toString(), "postEnvio",
                1);
        if (respMessage == null) {
            // With no response, the tracker is closed with code "VA" and PAN "0".
            tracker.trackerFin(transCode, "VA", "0", vtId);
            try {
                if (reversoOn) {
                    // A true result from enviarReverso raises "EE", otherwise "VR". Socket errors
                    // are rethrown as VPosException carrying their message.
                    if (enviarReverso()) {
                        throw new VPosException("EE");
                    }
                    throw new VPosException("VR");
                }
            } catch (SocketException e) {
                throw new VPosException(e.getMessage());
            } catch (VPosException e) {
                throw new VPosException(e.getMessage());
            }
        } else {
            respCode = mensajeIso.getRespCode();
            tracker.trackerFin(transCode, respCode, mensajeReg.getPan(), vtId);
            if (!mensajeReg.getPan().equals("")) {
                // Tracking uses the raw PAN first; only afterwards is the message PAN replaced by
                // obtenerPan's result.
                mensajeReg.setPan(obtenerPan(mensajeReg.getPan()));
            }

            descripcionRespuesta = obtenerDescripcion(respCode, mensajeIso.getAcquirer(), mensajeIso.getDescRespuesta());

            // After an accepted evaluation, a "00" code marks approval and copies authId and
            // acquirer from the response, and any other code prints an error voucher. Advice
            // instances print neither voucher, and the mark is removed in both cases.
            if (evaluarRespuestaTransaccion(respCode, mensajeIso.getSecuencia())) {
                postProceso();
                if (respCode.equals("00")) {
                    transaccionAprobada = true;
                    authId = mensajeIso.getAuthid();
                    authName = mensajeIso.getAcquirer();
                    if (!(this instanceof Advice)) {
                        voucher();
                    }
                } else {
                    if (!(this instanceof Advice)) {
                        voucherError(1, true);
                    }
                }
                eliminarMarca();
            } else {
                try {
                    if (reversoOn) {
                        // A rejected response with reversoOn set raises "EE" if enviarReverso
                        // returns true, otherwise "EC".
                        if (enviarReverso()) {
                            throw new VPosException("EE");
                        }
                        throw new VPosException("EC");
                    }
                } catch (SocketException e) {
                    throw new VPosException(e.getMessage());
                } catch (VPosException e) {
                    throw new VPosException(e.getMessage());
                }
            }
        }
        VPos.logVPos
        .logMessage("postEnvio: Salida", this.getClass().toString(), "postEnvio", 1);
    }

    protected boolean validar() throws VPosException {
        // The cedula must be 1 to 13 characters and parse as a long.
        if (cedula.length() < 1 || cedula.length() > 13) {
            return false;
        } else {
            try {
                Long.parseLong(cedula);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // For example, "0" and "123" are accepted, while "12" and "12345" are rejected.
        if (!cvv2.equals("0") && this.cvv2.length() < 3 || this.cvv2.length() > 4) {
            return false;
        } else {
            try {
                Integer.parseInt(this.cvv2);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
