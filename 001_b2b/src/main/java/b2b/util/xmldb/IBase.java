package b2b.util.xmldb;

/**
 * Title:        xFileDb
 * Description:  Estas constantes no deben ser usadas como parte del diseño.<br>
 * NO USE!!!!
 */
public interface IBase
{
    /** Nombre del modulo de XMLDB */
    public static final String MODULO    = "Util.xFileDb";
    /**
     * Version del codigo implementada
     */
    public static final String version  = "1.0";

    /**
     * Debug levels from none (0) to maximum (10). NDEBUG is the same value as MAX_DEBUG.
     */
    public static final int NO_DEBUG     = 0;
    public static final int MIN_DEBUG  = 1;
    public static final int MED_DEBUG  = 5;
    public static final int MAX_DEBUG  = 10;
    public static final int NDEBUG       = MAX_DEBUG;
}
