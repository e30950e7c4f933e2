package b2b.util;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * <!-- ------------------------------------------------------------------- --
 * Archivo      : Debug.java
 * Función      : Este objeto es un facilitador para el despliegue de
 *                de mensajes de debugging.
 *                Proporciona 2 métodos con sintaxis similar, pero con distinto
 *                objetivo
 * </p>
 *
 * showMsg(Module, Clase, Método, Mensaje)
 * showErr(Exception, Module, Clase, Método, Mensaje)
 *
 * -------------------------------------------------------------------- -->
 */
public class Debug implements IBase {
  private final static String delimitador = "|";
  private static String sFileName = null;
  /**
   * Day key (MMdd, "PRT" zone) of the files currently open; each message compares its own day
   * against it to decide whether to roll over.
   */
  private static String MMddo = new Fecha("PRT").getDateTime("MMdd");;
  private static PrintWriter out = null;
  private static PrintWriter err = null;
/**
 * Fija el nombre del archivo que sirve de traza.
 *
 * Se le debe asignar el Path, el prefijo del nombre, y escribirá el arichivo
 * con ese nombre, con el formato ->  SPRTMMdd.log  ó  SPRTErrMMdd.log
 *
 * @param String Path completo.
 */
  public static synchronized void SetFileName(String FileName)
  {
    sFileName = FileName;
    // Opens the files for the stored day, which is the day the class was loaded or the last day
    // written, not necessarily today.
    changeFileName(MMddo);
  }
/**
 * Fija el nombre nuevo del archivo que sirve de traza.
 *
 * @param String Formato mes+dia (MMdd)
 */
  public synchronized static void changeFileName(String MMdd) {
          final String METODO = "changeFileName";
    MMddo = MMdd;

    try {
      if (out != null) {
        out.close();
        out = null;
      }
      // Append mode with autoflush, so a restart on the same day adds to the existing file. Prefix
      // "/logs/S" on day 0315 gives "/logs/S0315.log".
      out = new PrintWriter(new FileWriter( sFileName + MMdd + ".log",true), true);

      if (err != null) {
        err.close();
        err = null;
      }
      // The error file gets "Err" before the day, e.g. "/logs/SErr0315.log".
      err = new PrintWriter(new FileWriter( sFileName + "Err" + MMdd + ".log",true), true);
    }
    catch(Exception e) {
      showErr( e, MODULO, "Debug", METODO, "Exception");
    }
  }


  public static synchronized void showMsg(String modulo, String clase, String metodo,
                             String mensaje) {
          final String METODO = "showMsg";
      Fecha hoy = new Fecha("PRT");
      String instante = hoy.getDateTime("MMdd|HH:mm:ss.SSS");
      // The pattern has fixed width, e.g. "0315|14:02:07.123": the first 4 chars are the day and
      // everything after the '|' at index 4 is the time.
      String fecha = instante.substring(0,4);
      String hora  = instante.substring(5);
    // When the day changes, both files are reopened with the new suffix before writing.
    if( sFileName != null && !MMddo.equalsIgnoreCase(fecha) )
      changeFileName(fecha);
    if (sFileName != null && out != null ) {
      out.println( hora + delimitador +
                   Thread.currentThread().getName() + delimitador +
                   modulo + delimitador +
                   clase  + delimitador +
                   metodo + delimitador + mensaje);
    }
    else {
      // With no file name set, or no file open, messages go to standard output.
      System.out.println( hora + delimitador +
                          Thread.currentThread().getName() + delimitador +
                          modulo + delimitador +
                          clase  + delimitador +
                          metodo + delimitador + mensaje);
    }
  }

  public static synchronized void showErr(Exception ex, String modulo, String clase,
                             String metodo, String mensaje) {
          final String METODO = "showErr";
      Fecha hoy = new Fecha("PRT");
      String instante = hoy.getDateTime("MMdd|HH:mm:ss.SSS");
      String fecha = instante.substring(0,4);
      String hora  = instante.substring(5);

    if( sFileName != null && !MMddo.equalsIgnoreCase(fecha) )
      changeFileName(fecha);
    // Without files, errors go to standard output and the stack trace to standard error.
    if (sFileName == null || out == null || err == null) {
      System.out.println( hora + delimitador +
                          Thread.currentThread().getName() + delimitador +
                          modulo + delimitador +
                          clase  + delimitador +
                          metodo + delimitador +
                          "@@@@@@@@ " +
                          mensaje + delimitador +
                          ex.getMessage());
      ex.printStackTrace(System.err);
    }
    else {
      // Errors are written to both files: the main log gets the "@@@@@@@@ " marker, and the error
      // file also gets the stack trace.
      out.println( hora + delimitador +
                   Thread.currentThread().getName() + delimitador +
                   modulo + delimitador +
                   clase  + delimitador +
                   metodo + delimitador +
                   "@@@@@@@@ " +
                   mensaje + delimitador + ex.getMessage());
      err.println( hora + delimitador +
                   Thread.currentThread().getName() + delimitador +
                   modulo + delimitador +
                   clase  + delimitador +
                   metodo + delimitador + mensaje + delimitador + ex.getMessage());
      ex.printStackTrace(err);
    }
   }

  /**
   * Closes both writers and clears them. The file prefix stays set.
   */
  public static synchronized void close() {
          final String METODO = "close";
    try{
      if( out != null ){
        out.close();
        out = null;
        }
      if( err != null ){
        err.close();
        err = null;
        }
      }
      catch( Exception e ){
      showErr( e, MODULO, "Debug", METODO, "Exception");
    }
  }

}
