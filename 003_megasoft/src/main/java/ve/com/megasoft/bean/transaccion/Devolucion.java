/*
 * Refund transaction (code 171, type "81") built from a magnetic band or from a PAN. preEnvio
 * first runs preProceso, which fills the registry message from the band, asks the pinpad for a PIN
 * when the band requires one and maps the card type to a payment mode. It then validates, sends
 * any pending reversal and takes a fresh sequence number. Finally it writes the iso fields, which
 * differ between swiped and keyed entry, and serializes the request. The PIN path shares key state
 * with Logon or Payment through the configuration object.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.comm.serial.Pinpad;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

public class Devolucion extends Financiera {
    /**
     * The caller's sequence number, sent as SeqNumX; numSeq itself is replaced by a new sequence
     * in preEnvio.
     */
    protected String seqOrig;

    protected String cvv2;

    protected String pan;

    protected String digitosChequeo;

    protected String track1;

    protected String track2;

    protected String expiracion;

    protected char tipoTarjeta;

    protected Pinpad tarjeta;

    protected Banda banda;

    protected String cardName;

    protected String pinBlock;

    /**
     * Optional invoice number and affected-transaction date; an empty value keeps the matching iso
     * field out of the request.
     */
    protected String numerofactura;
    protected String fechaTransAfectada;

    public Devolucion(String vtId, int numseq, String amount, String cedula, String cvv2, Banda banda,
            Sistema sistConfiguracion, String digitosChequeo, Pinpad tarjeta, String mode, String[] paramAdicionales)
            throws VPosException {
        super(vtId, numseq, amount, cedula, sistConfiguracion);
        this.pan = "";
        this.expiracion = "";
        // "0" means no PIN block; field 52 is only added when this differs.
        this.pinBlock = "0";
        this.numerofactura = "";
        this.fechaTransAfectada = "";
        this.transCode = 171;
        this.tipoTxn = "81";

        // Kept before preEnvio overwrites numSeq, so the original sequence still reaches the host.
        this.seqOrig = Integer.valueOf(numseq).toString();
        this.cvv2 = cvv2;
        this.digitosChequeo = digitosChequeo;
        this.tarjeta = tarjeta;
        this.mode = mode;

        // Without a band, pan and expiracion stay empty, and the track fields and card type keep
        // their defaults.
        if (banda != null) {
            this.pan = banda.getPan();
            this.tipoTarjeta = banda.getTipoTarjeta();
            this.track2 = banda.getTrack2();
            this.track1 = banda.getTrack1();
            this.expiracion = banda.getFechaVenc();
            this.banda = banda;
        }

        // Positional extras: index 0 is the invoice number and index 1 the affected-transaction
        // date. A missing entry leaves the value empty.
        if (paramAdicionales != null && paramAdicionales.length > 0) {
            this.numerofactura = paramAdicionales[0];
            if (paramAdicionales.length > 1) {
                this.fechaTransAfectada = paramAdicionales[1];
            }
        }
    }

    /**
     * Builds a refund from a PAN instead of a band; no invoice or date extras are taken, and the
     * pinpad is not stored.
     */
    public Devolucion(String vtId, int numseq, String amount, String cedula, String cvv2, String pan,
            Sistema sistConfiguracion, String mode, String digitosChequeo) throws VPosException {
        super(vtId, numseq, amount, cedula, sistConfiguracion);
        this.pan = "";
        this.expiracion = "";
        this.pinBlock = "0";
        this.numerofactura = "";
        this.fechaTransAfectada = "";
        this.transCode = 171;
        this.tipoTxn = "81";

        this.seqOrig = Integer.valueOf(numseq).toString();
        this.cvv2 = cvv2;

        this.pan = pan;

        this.mode = mode;

        this.digitosChequeo = digitosChequeo;

    }

    protected void preProceso() throws VPosException {
        super.preProceso();

        mensajeReg = new Mensaje(banda.getPan(), banda.getNombre(), banda.getFechaVenc(), banda.getTipoTarjeta(), "",
                sistConfiguracion);

        // A PIN is requested only when the band reports a swipe PIN block; otherwise pinBlock
        // keeps "0".
        if (banda.isPinblockSwipe()) {
            pinBlock = solicitarPIN();
        }

        // Card type letters map to payment-mode codes. For example, 'M' gives "149", 'C' and 'P'
        // both give "141", and any letter not listed falls back to "145", the same as 'D'.
        mensajeReg.setModoPago((tipoTarjeta == 'D') ? "145"
                : (tipoTarjeta == 'M') ? "149"
                        : (tipoTarjeta == 'S') ? "147"
                                : (tipoTarjeta == 'T') ? "196"
                                        : (tipoTarjeta == 'C') ? "141"
                                                : (tipoTarjeta == 'P') ? "141"
                                                        : (tipoTarjeta == 'T') ? "196"
                                                                : "145");

        mensajeReg.setCuentaSinEnm(Util.encode(banda.getPan()));

    }

    protected void preEnvio() throws VPosException {
        // Building the registry message and PIN comes before validation, so the PIN is already
        // read by the time a bad amount or id is rejected.
        preProceso();

        // On failed validation numSeq is zeroed and "GA" is thrown before any sequence is
        // consumed.
        if (!validar()) {
            numSeq = 0;
            throw new VPosException("GA");
        } else {

            try {
                // A pending reversal goes out before a new sequence is taken. If either step
                // fails, numSeq is reset to 0 and the error message is rethrown.
                reversarPrevia();

                numSeq = obtenerSecuencia(vtId, 0);

            } catch (VPosException e) {
                numSeq = 0;
                throw new VPosException(e.getMessage());
            }
        }

        iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Devolucion", sistConfiguracion.getRutaConf(),
                Sistema.getVersionApp());
        iso.addField("SeqNum", numSeq);
        iso.addField("vtid", vtId);
        // Processing code is the type followed by four zeros, giving "810000".
        iso.addField("Ib003", tipoTxn + "0000");
        iso.addField("SeqNumX", seqOrig);
        iso.addField("Ib022", mode);

        iso.addField("CID", cedula);
        iso.addField("CVV2", cvv2);

        iso.addField("b004", amount);

        // Mode "0" sends raw track data. Any other mode is keyed entry, where track2 holds PAN and
        // expiry joined by '_'. The bitmap gains bits 2 and 14 and loses 35 and 45 so it matches
        // the fields sent; "123_456" gives b002 "123" and b014 "456".
        if (mode.equals("0")) {
            iso.addField("b035", track2);

            // A track1 of "0" means there is no track 1, so bit 45 is cleared instead of sending
            // the field.
            if (track1.equals("0")) {
                iso.addField("PrimaryBitmap",
                        XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
            } else {
                iso.addField("b045", track1);
            }

        } else {

            iso.addField("PrimaryBitmap",
                    XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 2));
            iso.addField("PrimaryBitmap",
                    XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 14));
            iso.addField("PrimaryBitmap",
                    XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 35));
            iso.addField("PrimaryBitmap",
                    XMLMessage.removeBitmapField(iso.getString("PrimaryBitmap"), 45));
            iso.addField("b002", track2.substring(0, track2.indexOf('_')));
            iso.addField("b014", track2.substring(track2.indexOf('_') + 1));

        }

        // The bitmap bit must be set along with the field, or the host would not read the PIN
        // block.
        if (!pinBlock.equals("0")) {
            iso.addField("PrimaryBitmap",
                    XMLMessage.addBitmapField(iso.getString("PrimaryBitmap"), 52));
            iso.addField("b052", pinBlock);
        }

        if (!numerofactura.equals("")) {
            iso.addField("InvoiceNum", numerofactura);
        }

        if (!fechaTransAfectada.equals("")) {
            iso.addField("FechaAdicional", fechaTransAfectada);
        }

        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();

    }

    protected boolean validar() throws VPosException {
        if (!super.validar())
            return false;

        return true;
    }

    /**
     * Returns the pinpad's PIN block, encrypted with a working key found as described below. The
     * key values are cleared from the shared configuration afterwards.
     */
    protected String solicitarPIN() throws VPosException {
        int idx;
        String key, pinBlock = "";
        Transaccion t;
        try {
            // With logon mode 1, the key index and working key are stored per terminal, and a
            // Logon fills them when no index is stored yet. Otherwise a Payment transaction is
            // processed to load the index, key and acquirer name into the configuration.
            if (sistConfiguracion.getLogon() == 1) {
                if (sistConfiguracion.getMkey(vtId).equals("")) {
                    t = new Logon(vtId, sistConfiguracion);
                    t.procesar();
                }
                Util.sleep(100);
                // parseInt throws NumberFormatException, which is not caught here, if the stored
                // index is not numeric.
                idx = Integer.parseInt(sistConfiguracion.getMkey(vtId));
                key = sistConfiguracion.getWkey(vtId);
            } else {
                t = new Payment(vtId, sistConfiguracion, "0", track2, "0", "1");
                t.procesar();
                idx = sistConfiguracion.getPinpadidx();
                key = sistConfiguracion.getWorkingKey();
                authName = sistConfiguracion.getAuthName();

            }

            pinBlock = tarjeta.pinBlock(idx, banda, "0", key);

            // The index, key and acquirer name are blanked in the shared configuration once the
            // PIN block exists.
            idx = 0;
            key = "";
            sistConfiguracion.setPinpadidx(idx);
            sistConfiguracion.setWorkingKey(key);
            sistConfiguracion.setAuthName("");
        } catch (VPosException e) {
            throw new VPosException(e.getMessage());
        } catch (SerialConnectionException e) {
            throw new VPosException(e.getMessage());
        } catch (PinpadException e) {
            throw new VPosException(e.getMessage());
        }
        return pinBlock;
    }

    protected void postEnvio() throws VPosException {
        super.postEnvio();

    }
}
