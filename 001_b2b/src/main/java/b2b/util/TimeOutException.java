package b2b.util;

/**
 * Excepci&oacute;n de timeout por espera excedida, ya sea en la lectura, espera de datos, <code>sleep</code>, etc.
 *
 */
public class TimeOutException extends Exception{


	/**
	 * Constructor
	 */
	public TimeOutException(){
		super("Ocurri\u00F3 TimeOut");
	}

	/**
	 * Constructor
	 * @param message
	 */
    public TimeOutException(String message){
        super(message);
    }
}
