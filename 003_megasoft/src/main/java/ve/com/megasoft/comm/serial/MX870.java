package ve.com.megasoft.comm.serial;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.imageio.ImageIO;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Clase encargada de manejar la impresora, firma digital y el pinpad de los
 * datos para este dispositivo.
 */
public class MX870 extends Verifone {
	private String archivoFirma;

	/**
	 * Constructor de la Clase, asigna e identifica el puerto de comunicaciones y
	 * asigna el sistema a la aplicación.
	 * 
	 * @param pSistema
	 *            EL objeto sistema a instanciar.
	 * @param pVtId
	 *            Terminal de conexion
	 * @throws ve.com.megasoft.error.VPosException
	 *             En el caso de errores al acceder la data de configuración de los
	 *             sistemas en la base de datos.
	 */
	public MX870(final Sistema pSistema, final String pVtId) throws VPosException {
		super(pSistema, pVtId);
		archivoFirma = "";

	}

	@Override
	public String pinBlock(final int pId, final Banda pBanda, final String pMonto, final String pWk,
			final String pClavePrivada) throws SerialConnectionException, PinpadException {
		Util.sleep(2000);
		return super.pinBlock(pId, pBanda, pMonto, pWk, pClavePrivada);
	}

	@Override
	public String pinBlock(final int pId, final Banda pBanda, final String pMonto, final String pWk)
			throws SerialConnectionException, PinpadException {
		Util.sleep(2000);
		return super.pinBlock(pId, pBanda, pMonto, pWk);

	}

	/**
	 * Reserva la misma al definir parametros de configuración de pantalla especial
	 * en el dispositivo de despliegue.
	 * 
	 * @return <i>true</i> En caso que se logre reservar. En caso contrario
	 *         devuelve <i>false</i>.
	 * @throws ve.com.megasoft.error.SerialConnectionException
	 *             En el caso de no poder comunicarse con el puerto de
	 *             comunicaciones.
	 * @throws ve.com.megasoft.error.VPosException
	 *             En casos diferentes a la imposibilidad de establecer comunicación,
	 *             cuando no se pueda almacenar el archivo de la firma.
	 */
	public boolean s03() throws SerialConnectionException, VPosException {
		final NumberFormat vFormatter = new DecimalFormat("000");
		String vCadena;
		boolean vEstado;

		VPos.logVPos.logMessage("S03: Entrada", getClass().toString(), "S03", 1);
		try {
			vCadena = "\u0002S03";
			vCadena += vFormatter.format(sistema.getTiempoInicio());
			vCadena += vFormatter.format(sistema.getTiempoFin());
			vCadena += sistema.getModoDespliegue();
			vCadena += sistema.getModoAlmacenamiento();
			vCadena += vFormatter.format(sistema.getResolucion());
			vCadena += sistema.getFormatoImagen();
			vCadena += sistema.getMemoriaFlash();
			vCadena += sistema.getArchivoImagen();
			vCadena += '\u0003';
			vCadena += lrc(vCadena);

			caracter = 6;

			outputStream.write(vCadena.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			vCadena = readPort();

			vEstado = true;
		} catch (final IOException vError) {
			vEstado = false;
		} finally {
			caracter = 4;
			Util.sleep(100);
		}
		VPos.logVPos.logMessage("S03: Salida", getClass().toString(), "obtenerTrack", 1);
		return vEstado;
	}

	/**
	 * Define la configuración de la pantalla especial en el dispositivo de
	 * despliegue.
	 * 
	 * @return <i>true</i> En caso que se logre definir. En caso contrario devuelve
	 *         <i>false</i>.
	 * @throws ve.com.megasoft.error.SerialConnectionException
	 *             En el caso de no poder comunicarse con el puerto de
	 *             comunicaciones.
	 * @throws ve.com.megasoft.error.VPosException
	 *             En casos diferentes a la imposibilidad de establecer comunicación,
	 *             cuando no se pueda almacenar el archivo de la firma.
	 */
	public boolean s04() throws SerialConnectionException, VPosException {
		final NumberFormat vFormatter = new DecimalFormat("000");
		String vCadena;
		boolean vEstado;

		VPos.logVPos.logMessage("S04: Entrada", getClass().toString(), "S04", 1);
		try {
			vCadena = "\u0002S04";
			vCadena += vFormatter.format(sistema.getInicioEjeX());
			vCadena += vFormatter.format(sistema.getInicioEjeY());
			vCadena += vFormatter.format(sistema.getFinEjeX());
			vCadena += vFormatter.format(sistema.getFinEjeY());
			vCadena += sistema.getLimpiarPantalla();
			vCadena += '\u0003';
			vCadena += lrc(vCadena);

			caracter = 6;

			openPort("S04"); // readPort closed it after S03
			outputStream.write(vCadena.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			vCadena = readPort();

			vEstado = true;
		} catch (final IOException vError) {
			vEstado = false;
		} finally {
			caracter = 4;
			Util.sleep(100);
		}
		VPos.logVPos.logMessage("S04: Salida", getClass().toString(), "obtenerTrack", 1);
		return vEstado;
	}

	/**
	 * Captura la firma presentada por el cliente sobre la pantalla especial en el
	 * dispositivo.
	 * 
	 * @throws ve.com.megasoft.error.SerialConnectionException
	 *             En el caso de no poder comunicarse con el puerto de
	 *             comunicaciones.
	 * @throws ve.com.megasoft.error.VPosException
	 *             En casos diferentes a la imposibilidad de establecer comunicación,
	 *             cuando no se pueda almacenar el archivo de la firma.
	 */
	public void s00() throws SerialConnectionException, VPosException {
		int vCantidadBytes;
		byte vCadena[] = (byte[]) null;
		String vCodigoMensaje;
		String vArchivo;
		String vNombreArchivo;
		OutputStream hArchivoFirma = null;
		int vSeqnum;

		VPos.logVPos.logMessage("S00: Entrada", getClass().toString(), "S00", 1);
		try {
			openPort("S00");
		} catch (final SerialConnectionException vError) {
			throw new SerialConnectionException("BD");
		}
		try {
			finTransmision = 'Y';

			if (!s03()) {
				throw new VPosException("BR");
			}
			if (!s04()) {
				throw new VPosException("BR");
			}

			// Enviar el mensaje de captura de firmas
			vCodigoMensaje = "\u0002S00\u0003";
			vCodigoMensaje += lrc(vCodigoMensaje);

			openPort("S00"); // readPort closed it after S04
			outputStream.write(vCodigoMensaje.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			// Leer la respuesta del mensaje
			vCodigoMensaje = readPortIn(); // not readPort, which would close the port before the image
			if (vCodigoMensaje.length() <= 4) {
				VPos.logVPos.logMessage("S00: Error en recepción de mensaje S01", getClass().toString(), "S00",
						3);
				throw new VPosException("BR");
			}
			if (!vCodigoMensaje.subSequence(2, 5).equals("S01")) {
				VPos.logVPos.logMessage("S00: Error en recepción de mensaje S01", getClass().toString(), "S00",
						3);
				throw new VPosException("BR");
			}

			// Preparar el archivo para almacenar la firma
			try {
				vCantidadBytes = Integer.parseInt(vCodigoMensaje.substring(5, 10));
			} catch (final Exception vError) {
				vCantidadBytes = 0;
			}

			if (vCantidadBytes <= 0) {
				VPos.logVPos.logMessage("S00: Tamaño de imagen igual a 0", getClass().toString(), "S00", 3);
				throw new SerialConnectionException("BR");
			}

			archivoFirma = sistema.getPath();

			vArchivo = sistema.getVoucher();

			if (sistema.isActivada()) {
				archivoFirma += vtId + File.separator;
				vSeqnum = sistema.getSeqnum(vtId);
			} else {
				vSeqnum = sistema.getSeqnum();
			}

			if (vArchivo.equals("")) {
				vNombreArchivo = "" + sistema.getId() + vSeqnum;
			} else {
				vNombreArchivo = vArchivo;
			}
			archivoFirma += "FirmasDigitales/" + vNombreArchivo + ".tif";

			hArchivoFirma = new FileOutputStream(archivoFirma, false);

			timeOutThread = new Thread(this);
			timeOutThread.start();

			do {
				// Leer un chunk de datos de la firma
				vCadena = readPortBinary();
				// Almacenar los valores en el archivo de la firma
				hArchivoFirma.write(vCadena);
			} while (finTransmision == 'Y');

			hArchivoFirma.close();
			convertirArchivo(archivoFirma);
		} catch (final IOException vError) {
			throw new SerialConnectionException("BR");
		} catch (final SerialConnectionException vError) {
			throw new VPosException("BR");
		} catch (final VPosException vError) {
			throw new VPosException(vError.getMessage());
		} finally {
			closePort();
			try {
				if (hArchivoFirma != null) {
					hArchivoFirma.close();
				}
			} catch (final IOException vError) {
				vError.getMessage();
			}
		}
		VPos.logVPos.logMessage("S00: Salida", getClass().toString(), "S00", 1);
	}

	private void convertirArchivo(final String pNombreArchivo) throws VPosException {
		boolean vResultado;
		BufferedImage vImagen;
		final String vFormato = "jpg";

		try {
			final File vImagenOriginal = new File(pNombreArchivo);
			if (!vImagenOriginal.exists()) {
				throw new VPosException("KE");
			}
			vImagen = null;
			vImagen = ImageIO.read(vImagenOriginal.toURL());
			if (vImagen == null) {
				throw new VPosException("KC");
			}

			final String vNombreFinal = pNombreArchivo + "." + vFormato;
			final File vArchivo = new File(vNombreFinal);
			vResultado = ImageIO.write(vImagen, vFormato, vArchivo);
			if (!vResultado) {
				throw new VPosException("KD");
			}
		} catch (final MalformedURLException mur) {
			throw new VPosException("KE");
		} catch (final IOException ioe) {
			throw new VPosException("KF");
		}
	}

	/**
	 * Devuelve el nombre del archivo con la imagen de la firma.
	 * 
	 * @return El nombre del archivo con la imagen de la firma.
	 */
	public String getArchivoFirma() {
		return archivoFirma + ".jpg";
	}
}
