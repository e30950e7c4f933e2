/*
 * Checked exception with a fixed default message or a caller-supplied one.
 */
package b2b.formatters.hibrido;

public class UnsupportMsg extends Exception {
    public UnsupportMsg() {
        super("Mensaje no soportado!");
    }

    public UnsupportMsg(String m) {
        super(m);
    }
}
