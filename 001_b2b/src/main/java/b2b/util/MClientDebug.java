package b2b.util;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * <!-- ------------------------------------------------------------------- --
 * Archivo      : MClientDebug.java
 * Función      : Este objeto es un facilitador para el despliegue de
 *                de mensajes de debugging.
 *                Proporciona un método adicional para registrar mensajes
 *                en un archivo adicional.
 *
 * -------------------------------------------------------------------- -->
 */
public class MClientDebug implements IBase {
  private final static String delimitador = "|";
  private static String sFileName = null;
  /**
   * The day key here is yyyyMMdd (8 chars), unlike the MMdd key in Debug.
   */
  private static String MMddo = new Fecha("PRT").getDateTime("yyyyMMdd");;
  private static PrintWriter out = null;
/**
 * Fija el nombre del archivo que sirve de traza.
 *
 * Se le debe asignar el Path, el prefijo del nombre, y escribirá el arichivo
 * con ese nombre, con el formato ->  prefijo + yyyyMMdd + hhmm + "_" +
 * valor de la propiedad timer.traking.logfile
 *
 * @param String Path completo.
 */
  public static synchronized void SetFileName(String FileName)
  {
    sFileName = FileName;
    changeFileName(MMddo);
  }
/**
 * Fija el nombre nuevo del archivo que sirve de traza.
 *
 * @param String Formato año+mes+dia (yyyyMMdd)
 */
  public synchronized static void changeFileName(String MMdd) {
          final String METODO = "changeFileName";
    MMddo = MMdd;

    try {
      if (out != null) {
        out.close();
        out = null;
      }
      // "hhmm" uses the 12-hour clock. Because the time is in the name, each reopen creates a new
      // file, e.g. prefix + "20240315" + "0230" + "_" + property value.
      String hora  = new Fecha("PRT").getDateTime("hhmm");
      out = new PrintWriter(new FileWriter( sFileName + MMdd + hora +
                            "_" + System.getProperty("timer.traking.logfile"), true), true);
    }
    catch(Exception e) {
      // Failures are printed to standard output because this class does not report through Debug.
      System.out.println(MODULO + " " + e + "MClientDebug " + METODO + " Exception");
    }
  }


  public static synchronized void showMsgOnly(String mensaje) {
          final String METODO = "showMsgOnly";
      Fecha hoy = new Fecha("PRT");
      String instante = hoy.getDateTime("yyyyMMdd|HH:mm:ss.SSS");
      // substring(0,8) of "20240315|14:02:07.123" gives "20240315".
      String fecha = instante.substring(0,8);
    if (sFileName != null ) {
      if( !MMddo.equalsIgnoreCase(fecha) )
        changeFileName(fecha);
      // Only the bare message is written, with no timestamp or delimiters.
      if (out != null)
        out.println( mensaje );
      else
        System.out.println( mensaje );
    }
    else {
      System.out.println( mensaje );
    }
  }



  public static synchronized void close() {
          final String METODO = "close";
    try{
      if( out != null ){
        out.close();
        out = null;
        }
      }
      catch( Exception e ){
      System.out.println(MODULO + " " + e + "MClientDebug " + METODO + " Exception");
    }
  }

}
