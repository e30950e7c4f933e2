package ve.com.megasoft.bean.transaccion;

import java.net.SocketException;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.VPosException;

/**
 * Esta clase proporciona algunos metodos para ejecutar una transaccion
 * en la que no se registra
 * 
 */
public abstract class Pseudo extends Transaccion {
	
	/**
	 * This is compared with transCode only to choose the error code when the socket fails.
	 */
	private static final int LOGON = 108;
	
	/**
	 * Inidica reversos con marcas
	 */
	protected boolean reversoOn = false;
	
	public Pseudo(String vtId, Sistema sistConfiguracion) throws VPosException {
		// The sequence starts at 0; each subclass obtains its own in preEnvio.
		super(vtId, 0, sistConfiguracion);
	}
	
    /**
     * {@inheritDoc}
     * 
     */
    protected void preProceso() throws VPosException {}

    /**
     * {@inheritDoc}
     * 
     */
    protected void postProceso() throws VPosException {}
    
    /**
     * Metodo que realiza la comunicacion con el servidor y procesa la respuesta
     * @throws VPosException
     */
    protected void enviar() throws VPosException {
        VPos.logVPos.logMessage("enviar: Entrada", 
                getClass().toString(), "enviar", 1);
        try {
        	// When reversoOn is set, crearMarca runs before the message leaves.
        	if (reversoOn) {
        		crearMarca();
        	}
        	respMessage = socket.enviarMensaje(reqMessage);
        	if (respMessage != null) {
        		mensajeIso.getResponse(respMessage);
        		voucher = mensajeIso.getVoucher();
        	}
        	// A forcedlogon value of 1 runs a complete Logon inside this transaction before it
        	// continues.
        	if (mensajeIso.getIsoCmd().getInt("forcedlogon") == 1) {
                Transaccion logon = new Logon(vtId, sistConfiguracion);
                logon.procesar();
            }
        } catch (SocketException e) {
            // A socket failure reports "VL" during a logon and "VS" otherwise, and it is tracked
            // before it is thrown.
            String response = (transCode == LOGON) ? "VL" : "VS";
            tracker.trackerFin(transCode, response, "0", vtId);
            throw new VPosException(response);
        }
        VPos.logVPos.logMessage("enviar: Salida", getClass().toString(),
                "enviar", 1);
    }
}
