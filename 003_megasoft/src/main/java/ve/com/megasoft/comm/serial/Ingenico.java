package ve.com.megasoft.comm.serial;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Pinpad Ingenico ([pinpad] tipo 4). Sus ajustes propios se leen de ingenico.ini, seccion
 * [ingenico], a traves de Sistema.getConfPinpadIngenico().
 */
public class Ingenico extends Pinpad {

	/**
	 * Milisegundos de espera entre dos comandos seguidos (masterKey y pinBlock), clave
	 * milisegundosEsperaEntreComandos como en verifone.ini; 500 si falta.
	 */
	private int esperaEntreComandos;

	public Ingenico(Sistema sistema, String vtId) {

		super(sistema, vtId);
		configurar();
	}

	public Ingenico(Sistema sistema, String vtId, int typeTransaction, String montoRecibido, String montoAvance) {

		super(sistema, vtId, typeTransaction, montoRecibido, montoAvance);
		configurar();
	}

	private void configurar() {

		esperaEntreComandos = Sistema.getConfPinpadIngenico().getInt("ingenico", "milisegundosEsperaEntreComandos", 500);
		try {
			VPos.logVPos.logMessage("Parámetros Instancia: Datos-" + databits + " Parada-" + stopbits + " Paridad-" + paridad
					+ " Espera-" + esperaEntreComandos, this.getClass().toString(), "Ingenico", 3);
		} catch (VPosException e) {
			codigoExcepcion = "";
		}
	}

	/**
	 *  <br>Prop&oacute;sito: Mostrar mensaje en POS
	 *  <br> Campos: Longitud del mensaje debe ser entre 1 y 16[string]
	 */
	public void idlePrompt(String messagePrint) throws SerialConnectionException, PinpadException {

		if (messagePrint.length() > 0 && messagePrint.length() <= 16) {

			String command = "" + messagePrint + '\u0003';
			command += lrc(command);

			try {
				openPort("IdlePrompt");
				outputStream.write(command.getBytes());
			} catch (IOException e) {
				throw new SerialConnectionException("");
			} catch (SerialConnectionException e) {
				throw new SerialConnectionException("");
			} finally {
				closePort();
			}
		} else
			throw new PinpadException("");
	}

	public Banda obtenerTrack() throws SerialConnectionException, VPosException {

		VPos.logVPos.logMessage("obtenerTrack: Entrada", this.getClass().toString(), "obtenerTrack", 1);
		Banda banda = leerBanda("obtenerTrack", true);
		VPos.logVPos.logMessage("obtenerTrack: Salida", this.getClass().toString(), "obtenerTrack", 1);
		return banda;
	}

	public Banda obtenerTracksEncriptados() throws SerialConnectionException, VPosException {

		VPos.logVPos.logMessage("obtenerTracksEncriptados: Entrada", this.getClass().toString(), "obtenerTracksEncriptados", 1);
		Banda banda = leerBanda("obtenerTracksEncriptados", false);
		VPos.logVPos.logMessage("obtenerTracksEncriptados: Salida", this.getClass().toString(), "obtenerTracksEncriptados", 1);
		return banda;
	}

	/**
	 * Envia el comando de lectura y espera la tarjeta; tipo true lee las pistas en claro y false
	 * el pan encriptado.
	 */
	private Banda leerBanda(String app, boolean tipo) throws SerialConnectionException, VPosException {

		try {
			openPort(app);
			String message = "";
			message += lrc(message);
			outputStream.write(message.getBytes());
			timeOutThread = new Thread(this);
			timeOutThread.start();

			return evaluarRespuesta(readPort(), tipo);

		} catch (IOException e) {
			throw new SerialConnectionException("");
		} catch (SerialConnectionException e) {
			throw new SerialConnectionException("");
		} finally {
			closePort();
		}
	}

	/**
	 * Estado en los bytes pos+4 y pos+5: 00 es lectura correcta; otro estado da Banda("").
	 */
	private Banda evaluarRespuesta(String bandaMag, boolean tipo) throws VPosException {

		try {
			if (Integer.parseInt(bandaMag.substring(pos + 4, pos + 6)) != 0)
				return new Banda("");

			String track1, track2, serviceCode;
			if (tipo) {
				// Pista 1 entre '%' y '?', pista 2 entre ';' y '?'
				if (bandaMag.indexOf("%") > 0 && bandaMag.indexOf("?") > 0) {
					int indice = bandaMag.indexOf(63);
					track1 = bandaMag.substring(bandaMag.indexOf(37) + 1, indice);
					bandaMag = bandaMag.substring(indice + 1);
				} else {
					track1 = "0";
				}
				if (bandaMag.indexOf(59) < 0)
					throw new VPosException("");
				bandaMag = bandaMag.substring(bandaMag.indexOf(59));
				track2 = bandaMag.substring(1, bandaMag.indexOf(63));
				int indexFecha = track2.indexOf(61);
				serviceCode = track2.substring(indexFecha + 5, indexFecha + 8);

				return new Banda(track1, track2, sistema, vtId, serviceCode, false);
			}

			// Pan enmascarado FS pan encriptado FS service code, luego pista 1 ';' pista 2
			int fs1 = bandaMag.indexOf(28);
			int fs2 = bandaMag.substring(fs1 + 1).indexOf(28) + fs1;
			String panEnmascarado = bandaMag.substring(7, fs1);
			String panEncriptado = bandaMag.substring(fs1 + 1, fs2 + 1);
			serviceCode = bandaMag.substring(fs2 + 2, fs2 + 5);
			String tmp = bandaMag.substring(fs2 + 6);

			int indexTrack = tmp.indexOf(59);
			if (indexTrack < 0)
				throw new VPosException("");
			track1 = (indexTrack == 0) ? "0" : tmp.substring(0, indexTrack);
			track2 = tmp.substring(indexTrack + 1, tmp.length() - 1);

			return new Banda(track1, track2, sistema, vtId, panEnmascarado, serviceCode, panEncriptado, 0);

		} catch (RuntimeException e) {
			return new Banda("");
		}
	}

	/**
	 * <br>Propósito: Obtener el Pin Bloqueo, con el mensaje de ingresar el pin y procesando
	 * @param posicion: indice de la Key Maestra
	 * @param banda, Objeto que contiene la informacion de las pistas de la tarjeta
	 * @param monto
	 * @param wk Llave de trabajo enmascarada
	 */
	public String pinBlock(int posicion, Banda banda, String monto, String wk) throws SerialConnectionException, PinpadException {

		String retorno = null;
		NumberFormat formatter = new DecimalFormat("00");
		int lenWK = wk.length();
		String montoTxn = formatMonto(monto);

		if (posicion > 0 && posicion < 10) {

			try {
				retorno = masterKey(posicion);
				Util.sleep(esperaEntreComandos);
				openPort("pinBlock");

				if (retorno == null) {
					throw new PinpadException("");
				}

				String comando, pan;
				if (sistema.isDatosSensibles()) {
					comando = "";
					pan = banda.getPanEncriptado();
				} else {
					comando = "";
					pan = banda.getPan();
				}

				String command = "" + '\u0002' + comando + pan + '\u001c'
						+ wk + formatter.format(sistema.getMinpin()) + formatter.format(sistema.getMaxpin())
						+ ""
						+ mensajePantalla + '\u001c'
						+ ((monto.equals("0")) || (monto.equals("")) ? montoDefault : sistema.getFormatoMonto().format(new Double(montoTxn))) + '\u001c'
						+ mensajeProcesando
						+ (lenWK == 32 ? "" : "")
						+ '\u0003';
				command += lrc(command);

				outputStream.write(command.getBytes());
				timeOutThread = new Thread(this);
				timeOutThread.start();
				retorno = readPort();

				if (retorno.length() < 4) {
					throw new PinpadException("");
				}
				if (!retorno.substring(pos + 1, pos + 3).equals("71")) {
					throw new PinpadException("");
				}
				if (retorno.length() < pos + 26) {
					throw new PinpadException("");
				}
				retorno = retorno.substring(pos + 9, pos + 25);

			} catch (IOException e) {
				throw new SerialConnectionException("");
			} catch (SerialConnectionException e) {
				throw new SerialConnectionException("");
			} finally {
				closePort();
			}
		} else {
			throw new PinpadException("");
		}
		return retorno;
	}

	/**
	 * Igual que pinBlock, mostrando mensaje en el visor y sin monto.
	 */
	public String pinBlock(int posicion, Banda banda, String monto, String wk, String mensaje) throws SerialConnectionException, PinpadException {

		mensajePantalla = mensaje;
		mensajeProcesando = "";
		montoDefault = "";

		return pinBlock(posicion, banda, "", wk);
	}

	/** <br>Propósito: Cargar Key Maestra en POS
	    <br>Campos: indice de keys [nro]
	 **/
	public String masterKey(int posicion) throws SerialConnectionException {

		String retorno = null;
		String command = "" + posicion + '\u000e';
		// La respuesta termina en ACK
		caracter = 6;

		try {
			openPort("masterKey");
			command += lrc(command);
			outputStream.write(command.getBytes());
			timeOutThread = new Thread(this);
			timeOutThread.start();
			retorno = readPort();
		} catch (IOException e) {
			throw new SerialConnectionException("Error en Master Key");
		} catch (SerialConnectionException e) {
			throw new SerialConnectionException("");
		} finally {
			caracter = 4;
			closePort();
		}
		return retorno;
	}

	public String verificarMaster(int posicion) throws SerialConnectionException {
		return null;
	}

	public Banda startEMVTransaction(Banda banda, String monto, String montoAvance, int typeTransaction)
			throws SerialConnectionException, VPosException {
		return null;
	}

	public Banda finishEMVTransaction(Banda banda, String b039, int statusRespCode)
			throws SerialConnectionException, VPosException {
		return null;
	}

	public String onLineCVMPinBlock(int posicion, Banda banda, String monto, String wk)
			throws SerialConnectionException, PinpadException {
		return null;
	}

	public String onLineCVMPinBlock(int posicion, Banda banda, String monto, String wk, String mensaje)
			throws SerialConnectionException, PinpadException {
		return null;
	}

	public void cargarLlavesPublicasEMV(List listaDeLlaves) throws SerialConnectionException, PinpadException {
	}

	public void solicitarRetiroDeTarjeta() throws SerialConnectionException {
	}
}
