package b2b.util;

/**
 * <!-- ------------------------------------------------------------------- --
 * Archivo      : IBase.java
 * Función      : Esta interface define diversos valores de información de una
 *                clase y configura el nivel de debugging que se usará.
 *
 * -------------------------------------------------------------------- -->
 */


public interface IBase {

  /**
   * Module tag passed to Debug by the classes that implement this interface.
   */
  public final static String MODULO = "Util";
  public final static String   version = "1.0";

  /**
   * Debug levels from none (0) to maximum (10). NDEBUG selects the level in use.
   */
  public final static int NO_DEBUG  = 0;
  public final static int MIN_DEBUG = 1;
  public final static int MED_DEBUG = 5;
  public final static int MAX_DEBUG = 10;
  public final static int  NDEBUG   = MAX_DEBUG;

}
