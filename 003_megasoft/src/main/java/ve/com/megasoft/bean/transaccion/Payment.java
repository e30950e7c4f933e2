package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona un conjunto de metodos para ejecutar una transaccion
 * de tipo Payment
 * 
 */
public class Payment extends Pseudo {
	/**
	 * Informacion leida de la tarjeta
	 */
	String track2;
	/**
	 * Monto de la transaccion
	 */
	String amount;
	/**
	 * Tipo de cuenta a debitar
	 */
	String tipoCuenta;
	
	/**
	 * Constructor que crea una transaccion de Payment
	 * 
	 * @param vtId
	 *            Terminal
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param authName
	 *            Identificador del motor de autorizaciones
	 * @param track2
	 *            Informacion leida de la tarjeta
	 * @param amount
	 *            Monto de la transaccion
	 * @param tipoCuenta
	 *            Tipo de cuenta a debitar
	 * @throws VPosException
	 */
    public Payment(String vtId, Sistema sistConfiguracion, String authName,
            String track2, String amount, String tipoCuenta)
            throws VPosException {
        super(vtId, sistConfiguracion);
        transCode = 151;
        tipoTxn = "01";
        this.authName = authName;
        this.track2 = track2;
        this.amount = amount;
        this.tipoCuenta = tipoCuenta;
    }

    /**
     * Metodo que obtiene el numero secuencial y realiza la configuracion
     * necesaria para construir el mensaje ISO
     * 
     * @throws VPosException
     */
    protected void preEnvio() throws VPosException {
        // Here reversarPrevia runs before a new sequence number is taken.
        reversarPrevia();
        numSeq = obtenerSecuencia(vtId, 0);
        iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso,
                "Request Payment", sistConfiguracion.getRutaConf(),
                Sistema.getVersionApp());
        iso.addField("SeqNum", numSeq);
        iso.addField("vtid", vtId);
        // For example, tipoTxn "01" gives Ib003 "010000".
        iso.addField("Ib003", tipoTxn + "0000");
        iso.addField("b004", amount);
        iso.addField("b035", track2);
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
    }
    
    /**
     * Metodo que procesa la respuesta del servidor
     * 
     * @throws VPosException
     */
    protected void postEnvio() throws VPosException {
        VPos.logVPos.logMessage("postEnvio: Entrada", 
                getClass().toString(), "postEnvio", 1);
        int index;
        if (respMessage == null) {
            tracker.trackerFin(transCode, "VA", "0", vtId);
            throw new VPosException("VA");
        }
        respCode = mensajeIso.getRespCode();
        // When evaluarRespuestaTransaccion returns false, the method ends normally and leaves the
        // configuration unchanged.
        if (evaluarRespuestaTransaccion(respCode, mensajeIso.getSecuencia())) {
            tracker.trackerFin(transCode, respCode, "0", vtId);
            // Any code other than "00" prints an error voucher and fails with "DF". An empty
            // working-key index also fails with "DF".
            if (!respCode.equals("00")) {
                voucherError(1, true);
                throw new VPosException("DF");
            }
            if (mensajeIso.getIndiceWk().equals("")) {
                throw new VPosException("DF");
            }
            try {
                // The index must be an integer from 0 to 10 inclusive. A non-numeric or
                // out-of-range value fails with "BO".
                index = Integer.parseInt(mensajeIso.getIndiceWk());
                if (index < 0 || index > 10) {
                    throw new VPosException("BO");
                }
                // The configuration is written only after the index passes, so a bad response
                // leaves the previous pinpad index, authName and working key in place.
                sistConfiguracion.setPinpadidx(index);
                sistConfiguracion.setAuthName(mensajeIso.getAcquirer());
                sistConfiguracion.setWorkingKey(mensajeIso.getWorkingKey());
            } catch (NumberFormatException e) {
                throw new VPosException("BO");
            }
        }
        VPos.logVPos.logMessage("postEnvio: Salida", getClass().toString(),
                "postEnvio", 1);
    }
}
