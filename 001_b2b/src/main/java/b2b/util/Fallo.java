package b2b.util;

/**
 * <!-- --------------------------------------------------------------------
 * Base File    : Fallo.java
 * <p>Description: Indica un Fallo en la aplicacion
 * -------------------------------------------------------------------- -->
 */
public class Fallo extends java.lang.RuntimeException{
  /**
   * An unchecked exception, so callers need not declare it. This constructor uses a fixed default
   * message.
   */
  public Fallo(){
    super ( "Ocurrió un fallo" );
  }
  public Fallo(String mensaje){
    super ( mensaje );
  }
}
