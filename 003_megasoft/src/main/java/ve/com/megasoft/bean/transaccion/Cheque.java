/*
 * Builds and sends a check transaction. preEnvio first calls validar, which checks the check and
 * account numbers and derives acqCode from the account's first four digits. It then runs the
 * shared pre-processing and pending reversal, takes a new sequence number and assembles the ISO
 * request, and acqCode decides which optional private fields are added. postProceso keeps the
 * accounting date only for some acquirers.
 */
package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.bean.Mensaje;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

import zenbeMex.XMLMessage;

public class Cheque extends Financiera {

    protected String accountNumber;

    protected String checkNumber;

    /**
     * Set by validar and left null until then; preEnvio reads it only after validar has succeeded.
     */
    protected String acqCode;

    /**
     * These three values are sent only when acqCode equals BANESCO or BOD; ChequeBanesco fills
     * them from its extra parameters.
     */
    protected String tipoId = "";

    protected String numeroFirmas = "";

    protected String codigoControl = "0";

    protected static final String BANESCO = "134";

    protected static final String BOD = "116";

    public Cheque(String vtId, int numseq, String amount, String cedula, String accountNumber, String checkNumber,
            Sistema sistConfiguracion) throws VPosException {
        super(vtId, numseq, amount, cedula, sistConfiguracion);
        transCode = 131;
        tipoTxn = "03";
        this.accountNumber = accountNumber;
        this.checkNumber = checkNumber;
    }

    @Override
    public void preEnvio() throws VPosException {
        if (!validar()) {
            throw new VPosException("GA");
        }
        preProceso();
        reversarPrevia();
        // The sequence number is taken only after any previous reversal has been handled.
        numSeq = obtenerSecuencia(vtId, 0);

        // The registry message is keyed by the check number and by the value obtenerPan derives
        // from the account number.
        mensajeReg = new Mensaje(checkNumber, obtenerPan(accountNumber));
        mensajeReg.setTranscode(transCode);
        mensajeReg.setCuentaSinEnm(Util.encode(accountNumber));

        iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Cheque", sistConfiguracion.getRutaConf(),
                Sistema.getVersionApp());
        iso.addField("SeqNum", numSeq);
        iso.addField("vtid", vtId);
        iso.addField("Ib003", tipoTxn + "0000");
        iso.addField("b004", amount);
        iso.addField("CID", cedula);
        iso.addField("SourceAccount", accountNumber);
        iso.addField("AcqCode", acqCode);
        iso.addField("CheckNum", checkNumber);

        // Either acquirer code adds the ID type as private bitmap field 12, and only BANESCO also
        // sends the signature count and control code as fields 13 and 14. An empty acqCode matches
        // neither code, so none of these fields are added.
        if (acqCode.equals(BANESCO) || acqCode.equals(BOD)) {
            iso.addField("CIDType", tipoId);
            iso.addField("requestPrivateBmp",
                    XMLMessage.addBitmapField(iso.getString("requestPrivateBmp"), 12));
            if (acqCode.equals(BANESCO)) {
                iso.addField("NroFirmas", numeroFirmas);
                iso.addField("CodigoControl", codigoControl);
                iso.addField("requestPrivateBmp",
                        XMLMessage.addBitmapField(iso.getString("requestPrivateBmp"), 13));
                iso.addField("requestPrivateBmp",
                        XMLMessage.addBitmapField(iso.getString("requestPrivateBmp"), 14));
            }
        }
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
    }

    @Override
    protected boolean validar() throws VPosException {
        if (!super.validar()) {
            return false;
        }
        // The check number must have 1 to 10 characters and fit in an int. For example,
        // "0012345678" passes, while "9999999999" has 10 characters but overflows parseInt and is
        // rejected.
        if (checkNumber.length() < 1 || checkNumber.length() > 10) {
            return false;
        } else {
            try {
                Integer.parseInt(checkNumber);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (accountNumber.equals("") || accountNumber.length() < 4) {
            return false;
        }
        // The bank code is the first four characters read as an int, or 0 if they are not numeric.
        // For example, an account starting "0134" gives 134, and leading zeros are dropped.
        int bankCode;
        try {
            bankCode = Integer.parseInt(accountNumber.substring(0, 4));
        } catch (NumberFormatException e) {
            bankCode = 0;
        }
        // The account must have 10 to 20 characters and a nonzero bank prefix.
        if (accountNumber.length() < 10 || accountNumber.length() > 20 || bankCode == 0) {
            return false;
        }
        String adq = (new Integer(bankCode)).toString();
        // acqCode becomes the prefix without leading zeros, such as "134", only when the
        // configuration has an acquirer entry for it; otherwise it is empty.
        acqCode = sistConfiguracion.getAcqcode(adq).equals("") ? "" : adq;
        return true;
    }

    @Override
    protected void postProceso() throws VPosException {
        super.postProceso();
        // The accounting date is kept only when the acquirer name contains "bod",
        // case-insensitive.
        if (mensajeIso.getAcquirer().toLowerCase().indexOf("bod") >= 0) {
            fechaContable = mensajeIso.getFechaContable();
        }
    }
}
