/*
 * Constants shared by implementing classes: a module name, a version string, a FORMATTER category
 * value and levels that are distinct powers of two.
 */
package b2b.formatters.hibrido;

public interface IBase {
        public static final String MODULO = "Formatter";
        public static final String version = "1.4";
        public static final int FORMATTER = 2;
        public static final int TRAZA = 1;
        public static final int DEBUG = 2;
        public static final int XML_TRAMA = 4;
        public static final int XML_TABLE = 8;
        public static final int XML_MESSAGE = 16;
        public static final int STATISTIC = 32;
}
