package ve.com.megasoft.error;

/**
 * Excepciones de VPos
 */
public class VPosException extends Exception {

	/**
	 * Checked exception; its message carries the VPos error code (see vposerror.ini). It is neither a
	 * sub- nor a superclass of SerialConnectionException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Excepcion en VPos
	 */
	public VPosException() {
		super();
	}

	/**
	 * Excepcion en VPos
	 * @param msg
	 */
	public VPosException(String msg) {
		super(msg);
	}

	/**
	 * Excepcion en VPos
	 * @param msg
	 * @param throwable
	 */
	public VPosException(String msg,Throwable throwable) {
		super(msg,throwable);
	}

	/**
	 * Excepcion en VPos
	 * @param throwable
	 */
	public VPosException(Throwable throwable) {
		super(throwable);
	}
}
