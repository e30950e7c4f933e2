package ve.com.megasoft.error;

/**
 * Excepciones de la conexion serial
 */
public class SerialConnectionException extends Exception {

	/**
	 * Checked exception for failures on the serial port or of the device behind it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Excepcion en la conexion serial
	 * @param msg
	 */
	public SerialConnectionException(String msg) {
		super(msg);
	}
}
