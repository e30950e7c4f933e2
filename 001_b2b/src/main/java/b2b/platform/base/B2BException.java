/*
 * Checked exception whose message and cause live in its own fields: every constructor fills msg
 * and cause, and the overridden accessors and printers read only those fields.
 */
package b2b.platform.base;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Keeps its own cause and msg fields instead of the ones in Throwable. getCause, getMessage and
 * printStackTrace read these fields.
 */
public class B2BException extends java.lang.Exception {
	protected String msg;
    protected Throwable cause;

    public B2BException(Throwable cause) {
    	super();
    	msg = (cause == null ? null : cause.toString());
    	fillInStackTrace();
        initCause(cause);
    }

    public B2BException(java.lang.String cause) {
    	super(cause);
		msg = cause;
    }

	public B2BException(java.lang.String message, java.lang.Throwable cause) {
        super();
		// With both a cause and a message, msg is the cause's toString followed directly by the
		// message, with no separator. A cause IOException("x") with message "y" gives
		// "java.io.IOException: xy". A null cause leaves just the message.
		msg = (cause == null ? null : cause.toString());
		msg = msg == null? message : msg + message;
        fillInStackTrace();
        initCause(cause);
    }

    /**
     * Only stores the field and never calls the Throwable version, so it can be called more than
     * once.
     */
    public Throwable initCause(Throwable cause) {
        this.cause = cause;
        return cause;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getMessage() {
        return msg;
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(java.io.PrintStream s) {
        s.println(getMessage());
        s.println("--------------");
        super.printStackTrace(s);
        Throwable nested = getCause();
        if (nested != null)
            nested.printStackTrace(s);
    }


    public void printStackTrace(java.io.PrintWriter s) {
        s.println(getMessage());
        s.println("--------------");
        super.printStackTrace(s);
        Throwable nested = getCause();
        if (nested != null)
            nested.printStackTrace(s);
    }

};
