package b2b.util;

/**
 * <!-- --------------------------------------------------------------------
 * Base File    : IFilter.java
 * <p>Description: Defino que un filtro es un Objeto que Recibe como parametro
 *    un byte[] y devuelve un byte[].
 * -------------------------------------------------------------------- -->
 */
public interface IFilter {

  /**
   * Transforms a byte buffer and returns the result as a byte array.
   */
  public byte[] filter( byte[] buffer );

}
