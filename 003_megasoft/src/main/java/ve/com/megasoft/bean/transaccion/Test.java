package ve.com.megasoft.bean.transaccion;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

import zenbeMex.XMLMessage;

/**
 * Esta clase proporciona un conjunto de metodos para enviar un test al
 * adquirente.
 * 
 */
public class Test extends Pseudo {
	
	/**
	 * Zero keeps the socket's current timeout.
	 */
	int tiempoEspera;
	/**
	 * Contructor que establece la informacion para enviar un test
	 * 
	 * @param vtId
	 *            Id del terminal
	 * @param sistConfiguracion
	 *            Informacion de configuracion de la aplicacion
	 * @param timeout
	 *            Tiempo de expera de la transaccion
	 * @throws VPosException
	 */
	public Test(String vtId, Sistema sistConfiguracion, String timeout) throws VPosException {
		super(vtId, sistConfiguracion);
		transCode = 101;
		tipoTxn = "97";
        try {
            // A non-numeric or null timeout falls back to 0, which uses the socket's own timeout.
            tiempoEspera = Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            tiempoEspera = 0;
        }
	}
	
	/**
	 * Metodo que obtiene un nuevo numero secuencial para la transaccion de Test
	 * y prepara el mensaje ISO para enviar
	 * 
	 * @throws VPosException
	 */
    protected void preEnvio() throws VPosException {
        reversarPrevia();
        numSeq = obtenerSecuencia(vtId, 0);
        iso = mensajeIso.getIsoCmd();
        iso = mensajeIso.agregarInfoTranscode(transCode, iso, "Test Merchant",
                sistConfiguracion.getRutaConf(), Sistema.getVersionApp());
        // Field 62 is removed from the primary bitmap before the other fields are added.
        iso.addField("PrimaryBitmap", XMLMessage.removeBitmapField(iso
                .getString("PrimaryBitmap"), 62));
        iso.addField("SeqNum", numSeq);
        iso.addField("vtid", vtId);
        iso.addField("Ib003", tipoTxn + "0000");
        mensajeIso.setIsoCmd(iso);
        reqMessage = mensajeIso.getRequest();
    }
    
    /**
     * Metodo que realiza la comunicacion con el servidor. Si el tiempo de
     * espera no es cero se ajusta el socket con este tiempo.
     * 
     * @throws VPosException
     */
	protected void enviar() throws VPosException {
		// The original timeout is restored in finally, so the test timeout never carries over to
		// later transactions, even when sending fails.
		int timeoutSocket = socket.getTimeout();
        try {
        	socket.setTimeout((tiempoEspera == 0) ? timeoutSocket : tiempoEspera);
            super.enviar();
        } catch (VPosException e) {
            // Only the message code is kept when the exception is rethrown.
            throw new VPosException(e.getMessage());
        } finally {        	
            socket.setTimeout(timeoutSocket);
        }
	}
	
	/**
	 * Metodo que procesa la respuesta
	 * 
	 * @throws VPosException
	 */
	protected void postEnvio() throws VPosException {
		VPos.logVPos.logMessage("postEnvio: Entrada", this.getClass()
				.toString(), "postEnvio", 1);
		if (respMessage == null) {
			tracker.trackerFin(transCode, "VA", "0", vtId);
			throw new VPosException("VA"); // Servidor no responde
		} else {
			respCode = mensajeIso.getRespCode();
			if (evaluarRespuestaTransaccion(respCode, mensajeIso.getSecuencia())) {
				tracker.trackerFin(transCode, respCode, "0", vtId);
				// A non-"00" code prints an error voucher but does not throw, unlike Payment.
				if (!respCode.equals("00")) {
					voucherError(1, true);
				}
			}
		}
		VPos.logVPos.logMessage("postEnvio: Salida", getClass().toString(),
				"postEnvio", 1);
	}
}
