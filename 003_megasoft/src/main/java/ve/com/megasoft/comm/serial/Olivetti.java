package ve.com.megasoft.comm.serial;

import java.io.IOException;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.BandaCheque;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Clase encargada de manejar el lector de cheque para la impresora. Se encarga
 * de la comunicación con el dispositivo y llamados a los diferentes metodos
 * para procesar la data.
 */
public class Olivetti extends LectorCheque {

	/**
	 * Constructor de la clase.
	 * 
	 * @param pSistema
	 *            El objeto sistema a instanciar.
	 * @param pVtId
	 *            Terminal de conexion
	 */
	public Olivetti(final Sistema pSistema, final String pVtId) {
		super(pSistema, pVtId);
		try {
			VPos.logVPos.logMessage("Parámetros Instancia: Datos-" + databits + " Parada-" + stopbits + " Paridad-"
					+ paridad, getClass().toString(), "Verifone", 3);
		} catch (final VPosException vPosException) {
			vPosException.getMessage();
		}
	}

	/**
	 * Obtiene la información de la banda magnética del cheque y devuelve un
	 * objeto BandaCheque instanciado con dicha información.
	 * 
	 * @return Los datos de la banda tratados en un objeto especial.
	 * @throws ve.com.megasoft.error.SerialConnectionException
	 *             En casos en los cuales no se detecta el cheque o en problemas de
	 *             conectividad con la impresora.
	 * @throws ve.com.megasoft.error.VPosException
	 *             En el caso de cualquier posible error adicional.
	 */
	@Override
	public BandaCheque obtenerDatosCheque() throws SerialConnectionException, VPosException {
		String vCodigoMensaje;
		BandaCheque vBandaCheque = null;

		VPos.logVPos.logMessage("LecturaCheque: Entrada", getClass().toString(), "lecturaCheque", 1);
		try {
			openPort("LecturaCheque");

			// Leer el estado del lector
			vCodigoMensaje = "\u0002C\u0003";
			vCodigoMensaje += lrc(vCodigoMensaje);

			outputStream.write(vCodigoMensaje.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			vCodigoMensaje = readPort();
			if (vCodigoMensaje.charAt(3) > 0) {
				if (vCodigoMensaje.substring(1, 3).equals("S0")) {
					vBandaCheque = datosCheque();
				} else {
					vBandaCheque = new BandaCheque("SA");
				}
			}
		} catch (final IOException vError) {
			throw new SerialConnectionException("SA");
		} catch (final SerialConnectionException vError) {
			throw new SerialConnectionException("SA");
		} finally {
			try {
				resetLector();
			} finally {
				closePort();
			}
		}
		VPos.logVPos.logMessage("obtenerTrack: Salida", getClass().toString(), "obtenerTrack", 1);
		return vBandaCheque;
	}

	/**
	 * En el caso de leer correctamente, procesa y genera un objeto de tipo
	 * BandaCheque con la data ya procesada.
	 * 
	 * @return Un objeto BandaCheque con los datos leídos.
	 * @throws ve.com.megasoft.error.SerialConnectionException
	 *             En casos en los cuales no se detecta el cheque o en problemas de
	 *             conectividad con la impresora.
	 * @throws ve.com.megasoft.error.VPosException
	 *             En el caso de cualquier posible error adicional.
	 */
	@Override
	protected BandaCheque datosCheque() throws SerialConnectionException, VPosException {
		String vCodigoMensaje;
		String vBandaMag = "";
		BandaCheque vBandaCheque = null;

		VPos.logVPos.logMessage("datosCheque: Entrada", getClass().toString(), "datosCheque", 1);
		try {
			// Preparar e Enviar mensaje de comandos
			vCodigoMensaje = "\u0002A\u0017I0\u0003";
			vCodigoMensaje += lrc(vCodigoMensaje);

			outputStream.write(vCodigoMensaje.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			// Leer la respuesta del lector:
			vBandaMag = readPort();

			// Evaluar la respuesta recibida
			vBandaCheque = evaluarRespuesta(vBandaMag);
		} catch (final SerialConnectionException vError) {
			throw new VPosException("SA");
		} catch (final IOException vError) {
			throw new VPosException("SA");
		} catch (final VPosException vError) {
			throw new VPosException(vError.getMessage());
		}
		return vBandaCheque;
	}

	/**
	 * Envia la señal de Reset al lector.
	 * 
	 * @throws ve.com.megasoft.error.VPosException
	 *             En el caso de presentarse errores de comunicación con el lector
	 *             durante la operación.
	 */
	private void resetLector() throws VPosException {
		String vCodigoMensaje;

		vCodigoMensaje = "\u0002Z\u0003";
		vCodigoMensaje += lrc(vCodigoMensaje);

		try {
			outputStream.write(vCodigoMensaje.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			vCodigoMensaje = readPort();
		} catch (final RuntimeException vError) {
			throw new VPosException("SG");
		} catch (final IOException vError) {
			throw new VPosException("SG");
		} catch (final SerialConnectionException vError) {
			throw new VPosException("SG");
		}
	}

	/**
	 * Evalúa la respuesta del lector para la lectura de la banda magnética del
	 * cheque.
	 * 
	 * @param pBandaMag
	 *            Los datos de la banda magnética del cheque.
	 * @return Un objeto de tipo BandaCheque con todos los datos de la banda
	 *         magnética del cheque.
	 * @throws ve.com.megasoft.error.VPosException
	 *             En el caso de no detectar correctamente los datos de la Banda
	 *             Magnética.
	 */
	private BandaCheque evaluarRespuesta(final String pBandaMag) throws VPosException {
		int vIndice;
		int vIndice2;
		BandaCheque vBandaCheque = null;
		String vNumeroCheque = "";
		String vNumeroCuenta = "";

		if ((pBandaMag.lastIndexOf("S0") == (pBandaMag.length() - 3)) && (pBandaMag.indexOf(33) < 0)) {
			vIndice = pBandaMag.indexOf("<");
			vIndice2 = pBandaMag.indexOf('>');
			vNumeroCheque = pBandaMag.substring(vIndice + 1, vIndice2);

			vNumeroCuenta = pBandaMag.substring(vIndice2 + 1, pBandaMag.indexOf(':'));
			vNumeroCuenta = Util.replace(vNumeroCuenta, "<", "");
			vNumeroCuenta = Util.replace(vNumeroCuenta, ">", "");

			vBandaCheque = new BandaCheque(vNumeroCheque, vNumeroCuenta);
		} else {
			resetLector();
			vBandaCheque = new BandaCheque("SA");
		}
		return vBandaCheque;
	}
}
