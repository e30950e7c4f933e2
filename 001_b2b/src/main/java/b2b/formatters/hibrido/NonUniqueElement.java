/*
 * Checked exception that carries only a caller-supplied message.
 */
package b2b.formatters.hibrido;

public class NonUniqueElement extends Exception {
    public NonUniqueElement(String m) {
        super(m);
    }
}
