package ve.com.megasoft.error;

/**
 * Excepciones del PinPad
 */
public class PinpadException extends Exception {

	/**
	 * Checked exception, so every caller of a pinpad operation must catch it or declare it in its
	 * throws clause.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Excepcion en PinPad
	 */
	public PinpadException() {
		super();
	}

	/**
	 * Excepcion en PinPad
	 * @param msg
	 */
	public PinpadException(String msg) {
		super(msg);
	}

	/**
	 * Excepcion en PinPad
	 * @param msg
	 * @param throwable
	 */
	public PinpadException(String msg,Throwable throwable) {
		super(msg,throwable);
	}

	/**
	 * Excepcion en PinPad
	 * @param throwable
	 */
	public PinpadException(Throwable throwable) {
		super(throwable);
	}
}
