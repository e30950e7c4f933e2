/*
 * Shared base for financial transactions. It holds the amount and customer id, validates them,
 * sends reqMessage over the socket and interprets the reply. While procCompleto is set, a pending
 * mark is created before sending and removed once an approved or declined reply is handled. When
 * there is no reply or an unacceptable one, a reversal is attempted instead. An approved reply
 * runs the subclass postProceso hook, appends a record to the terminal's control file and prints
 * the voucher.
 */
package ve.com.megasoft.bean.transaccion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public abstract class Financiera extends Transaccion {

    protected transient String cedula;

    /**
     * Written to the registry message and as field 7 of the control record.
     */
    protected transient String tipo = "";

    /**
     * Controls the pending mark and whether a failed send or bad reply triggers a reversal; it
     * also gates writing the control record.
     */
    protected transient boolean procCompleto;

    protected transient boolean registrar;

    /**
     * Forces the control record to be written even when procCompleto or registrar is false.
     */
    protected transient boolean registrarNoRev;

    /**
     * Entry mode; an empty value is written as "0" in field 25.
     */
    protected transient String mode;

    protected transient String fechaContable;

    protected transient String montoAvance;

    protected transient String idMesero;

    protected transient String numeroCuotas;


    protected String tipoCuenta;

    /**
     * Path of the control file last appended by registrarMontoTxn.
     */
    protected transient String fileBase;

    public Financiera(String vtId, int numseq, String amount, String cedula, Sistema sistConfiguracion)
            throws VPosException {
        super(vtId, numseq, sistConfiguracion);
        procCompleto = true;
        registrar = true;
        registrarNoRev = false;
        fechaContable = "";
        montoAvance = "0.00";
        idMesero = "";
        numeroCuotas = "";
        mode = "";
        tipo = "";

        this.amount = amount;

        this.cedula = cedula;

    }

    protected void enviar() throws VPosException {
        VPos.logVPos.logMessage("enviar: Entrada", getClass().toString(), "enviar", 1);
        // The mark is created before the socket call so that a send that never returns still
        // leaves it in place.
        if (procCompleto)
            crearMarca();
        try {
            respMessage = socket.enviarMensaje(reqMessage);

            if (respMessage != null)
                mensajeIso.getResponse(respMessage);
        } catch (SocketException e) {
            tracker.trackerFin(transCode, "VS", "0", vtId);
            throw new VPosException("VS");

        } finally {
            // Runs after success or failure. The encrypted PAN is left empty when the PAN equals
            // the cheque value, which keeps cheque data out of it.
            String pan = "";
            if (!mensajeReg.getPan().equals("")) {
                pan = obtenerPan(mensajeReg.getPan());
            }
            if (mensajeReg.getPan().equals(mensajeReg.getCheque()))
                mensajeReg.setPanEncriptado("");
            else
                mensajeReg.setPanEncriptado(pan);

            // The host can request a logon in its reply; it is processed right away, inside the
            // same send.
            if (mensajeIso.getIsoCmd().getInt("forcedlogon") == 1) {
                Transaccion t = new Logon(vtId, sistConfiguracion);

                t.procesar();
            }

        }
        VPos.logVPos.logMessage("enviar: Salida", getClass().toString(), "enviar", 1);
    }

    protected void postEnvio() throws VPosException {
        Exception exc = null;

        VPos.logVPos.logMessage("postEnvio: Entrada", getClass().toString(), "postEnvio", 1);
        // No reply on a terminal whose configured code is nonzero. With procCompleto a reversal is
        // sent, then "EE" is thrown if it succeeds and "VR" if not. Without procCompleto nothing
        // is thrown here and the method returns.
        if ((respMessage == null) && sistConfiguracion.getCodigo(vtId) != 0) {

            tracker.trackerFin(transCode, "VA", "0", vtId);
            try {
                if (procCompleto) {
                    if (enviarReverso()) {
                        throw new VPosException("EE");
                    } else {
                        throw new VPosException("VR");
                    }
                }

            } catch (SocketException e) {
                exc = e;

            }
            if (exc != null) {
                throw new VPosException(exc.getMessage());
            }

        }

        else {
            // With a zero code, a missing reply is reported with the response code mensajeIso
            // holds.
            if (respMessage == null)
                throw new VPosException(mensajeIso.getRespCode());
            // A PAN masked with '*' after its first character is tracked as "0".
            tracker.trackerFin(transCode, mensajeIso.getRespCode(),
                    (mensajeReg.getPan().indexOf('*') > 0) ? "0" : mensajeReg.getPan(), vtId);

            mensajeReg.setCedula(cedula);
            respCode = mensajeIso.getRespCode();
            descripcionRespuesta = obtenerDescripcion(respCode, mensajeIso.getAcquirer(),
                    mensajeIso.getDescRespuesta());

            if (evaluarRespuestaTransaccion(mensajeIso.getRespCode(), mensajeIso.getSecuencia())) {

                tipoTarjeta = mensajeIso.getCardName();
                lote = mensajeIso.getBatchNum();
                fechaMs = mensajeIso.getFecha();
                horaMs = mensajeIso.getHora();
                authName = mensajeIso.getAcquirer();
                terminal = mensajeIso.getTerminal();
                afiliacion = mensajeIso.getAfiliacion();
                referencia = mensajeIso.getReferencia();

                if (aditionalVoucher) {
                    voucher = mensajeIso.getVoucherRechazoEMV();
                } else {
                    voucher = mensajeIso.getVoucher();
                }

                mensajeReg.setTipo(tipo);

                // Order matters. postProceso fills subclass amounts, and authId must be set before
                // registrarMontoTxn, because the control record writes them in fields 17–19 and
                // 24. The mark is removed only after the record is written.
                if (mensajeIso.getRespCode().equals("00")) {
                    transaccionAprobada = true;
                    postProceso();
                    authId = mensajeIso.getAuthid();
                    registrarMontoTxn();
                    eliminarMarca();
                    VPos.logVPos.logMessage("postEnvio: Marca Eliminada (" + authId + "). " + "Previo a voucher",
                            getClass().toString(), "postEnvio", 3);
                    voucher();
                } else {
                    // A decline still removes the mark, because no reversal is needed for it; the
                    // PAN is replaced before the error voucher.
                    mensajeReg.setPan(obtenerPan(mensajeReg.getPan()));
                    eliminarMarca();
                    voucherError(1, true);
                }

            }

            else {
                // An unacceptable reply prints an error voucher, then reverses. "EE" is thrown if
                // the reversal succeeds and "EC" if it fails.
                try {
                    voucherError(1, true);

                    if (procCompleto) {
                        if (enviarReverso())
                            throw new VPosException("EE");
                        else
                            throw new VPosException("EC");
                    }

                } catch (SocketException e) {
                    exc = e;
                }

                if (exc != null)
                    throw new VPosException(exc.getMessage());

            }

        }
        VPos.logVPos.logMessage("postEnvio: Salida", getClass().toString(), "postEnvio", 1);
    }

    /**
     * Strips every '.' and ',' from amount and keeps the result, so "1.234,56" becomes "123456"
     * for every later step. The id must be 1 to 13 characters and parse as a number.
     */
    protected boolean validar() throws VPosException {

        boolean retorno;
        retorno = true;

        amount = Util.replace(amount, ".", "");
        amount = Util.replace(amount, ",", "");

        try {
            Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            retorno = false;
        }

        if (cedula.length() < 1 || cedula.length() > 13)
            retorno = false;
        else {
            try {
                Double.parseDouble(cedula);
            } catch (NumberFormatException e) {

                retorno = false;
            }
        }

        return retorno;
    }

    /**
     * Appends one control-file line of 32 tagged fields ending in CR LF. The file is
     * archivosControl/<vtId>.txt under the configured path, with an extra vtId folder when the
     * configuration is activated. Nothing is written unless (procCompleto && registrar) ||
     * registrarNoRev. Write errors become "ED".
     */
    protected void registrarMontoTxn() throws VPosException {

        String file = sistConfiguracion.getPath();
        int remesa = 0;
        Format formatter1, hora;
        formatter1 = new SimpleDateFormat("yyyyMMdd");
        hora = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        String registro, fileAmount, pan;
        fileAmount = pan = "";
        BufferedWriter out = null;
        registro = "";
        NumberFormat formatter = new DecimalFormat("000000");
        int lote;

        try {
            VPos.logVPos.logMessage("registrarMontoTxn: Entrada", getClass().toString(), "registrarMontoTxn", 1);

            if (!mensajeReg.getPan().equals(""))
                pan = obtenerPan(mensajeReg.getPan());

            // For cheques the stored PAN is blanked, but field 3 below still uses the local pan
            // value.
            if (mensajeReg.getPan().equals(mensajeReg.getCheque()))
                mensajeReg.setPan("");
            else
                mensajeReg.setPan(pan);
            fileAmount = formatoMonto(amount);

            mensajeReg.setMonto(fileAmount);

            date = Util.stringToDate(mensajeIso.getFecha() + mensajeIso.getHora(), "yyyyMMddHHmmss");
            mensajeReg.setFecha(date);

            try {

                // Remittance-type payments number field 29 by the remittance sequence, and others
                // by the batch number. Non-numeric values become 0.
                if (sistConfiguracion.isRemesaPayment(sistConfiguracion.getPayment(mensajeIso.getAcquirer()))) {
                    remesa = Integer.parseInt(mensajeIso.getSeqRemesa());
                } else {
                    remesa = Integer.parseInt(mensajeIso.getBatchNum());
                }

            } catch (java.lang.NumberFormatException e) {
                remesa = 0;

            }

            // Like remesa, a non-numeric batch number becomes 0.
            try {
                lote = Integer.parseInt(mensajeIso.getBatchNum());
            } catch (java.lang.NumberFormatException e) {
                lote = 0;
            }

            // The six-digit pattern pads numbers: batch 42 is written as "000042" in field 14.
            if ((procCompleto && registrar) || registrarNoRev) {
                registro = "<1>" + transCode + "</1>" + "<2>" + sistConfiguracion.getPayment(mensajeIso.getAcquirer())
                        + "</2>" + "<3>" + pan + "</3>" + "<4>" + mensajeIso.getCardName() + "</4>" + "<5>" + fileAmount
                        + "</5>" + "<6>" + mensajeReg.getCuentaSinEnm() + "</6>" + "<7>" + tipo + "</7>" + "<8>" + numSeq
                        + "</8>" + "<9>" + mensajeReg.getSecOrig() + "</9>" + "<10>" + mensajeReg.getNombre() + "</10>"
                        + "<11></11>" + "<12>" + formatter1.format(date) + "</12>" + "<13>" + hora.format(date)
                        + "</13>" + "<14>" + formatter.format(lote) + "</14>" + "<15>" + mensajeReg.getModoPago()
                        + "</15>" +

                        "<16>" + mensajeReg.getTipoTarjeta() + "</16>" + "<17>" + authId + "</17>" + "<18>"
                        + mensajeReg.getMontoDescuento() + "</18>" + "<19>" + mensajeReg.getMontoDiferencia() + "</19>"
                        + "<20>" + mensajeReg.getNombrePrograma() + "</20>" + "<21>" + terminal + "</21>" + "<22>"
                        + afiliacion + "</22>" + "<23>" + referencia + "</23>" + "<24>" + authId + "</24>" + "<25>"
                        + ((mode.equals("")) ? "0" : mode) + "</25>" + "<26>" + fechaContable + "</26>" + "<27>"
                        + montoAvance + "</27>" + "<28>" + idMesero + "</28>" + "<29>" + formatter.format(remesa)
                        + "</29>" + "<30>" + 0 + "</30>" + "<31>" + numeroCuotas + "</31>" +
                        "<32>" + montoDescuento() + "</32>" + (char) 13 + (char) 10;

                if (sistConfiguracion.isActivada()) {
                    file += (vtId + File.separator);
                }
                file += ("archivosControl" + File.separator + vtId + ".txt");
                fileBase = file;

                out = new BufferedWriter(new FileWriter(file, true));
                out.write(registro);
                out.flush();
                VPos.logVPos.logMessage("registrarMontoTxn: Salida", getClass().toString(), "registrarMontoTxn", 1);
            }
        } catch (IOException e) {
            throw new VPosException("ED");
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // A failure to close the file is ignored, so it cannot hide an earlier result.
                e.getMessage();
            }
        }
    }

    /**
     * Inserts a decimal point before the last two digits: "12345" becomes "123.45". Strings of two
     * characters or fewer are returned unchanged.
     */
    protected String formatoMonto(String monto) {
        String retorno;
        int len;

        retorno = monto;
        len = monto.length();
        if (len > 2)
            retorno = monto.substring(0, len - 2) + "." + monto.substring(len - 2);
        return retorno;
    }

    /**
     * Returns "0.00" when the host difference is zero. Otherwise it returns amount minus the
     * difference, formatted: an amount of 10000 with a difference of 7500 gives 2500 before
     * formatting. Both values must be integer strings, or BigInteger throws NumberFormatException.
     */
    private String montoDescuento() {
        String retorno = "0.00";
        BigInteger diferencia = new BigInteger(mensajeIso.getMontoDiferencia());
        if (!diferencia.equals(new BigInteger("0"))) {
            BigInteger descuento = new BigInteger(amount).subtract(diferencia);

            retorno = Util.formatMonto(descuento.toString()).toString();
        }
        return retorno;
    }

    /**
     * Empty hooks that subclasses override: postProceso runs only for an approved reply.
     */
    protected void preProceso() throws VPosException {
    }

    protected void postProceso() throws VPosException {
    }

}
