package b2b.util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * <!-- ------------------------------------------------------------------- --
 * Archivo      : LogFile.java
 * Función      : Está atento a instantes dados de tiempo y cambies los strems
 *                del despliegue del Log a un archivo para que persista el cambio.
 *                Si System.out fuese utilizado antes de instanciar a este Objeto
 *                este se pierde, y nunca estará atento a cambios de la fecha.
 *                Es IMPORTANTE que se instancie al principio del aplicativo y se
 *                declare el nombre del Objeto.
 *
 * -------------------------------------------------------------------- -->
 */
public class LogFile implements Runnable,IBase {

  private volatile Thread t;
  private PrintStream out;
  private String  FileName = null;
  private String  MMdd;
  private int     precision;
  private volatile boolean running = false;

  public LogFile(String Path,String LogName){
    this( Path + LogName );
  }


  public LogFile(String FileName){
    final String METODO = "Constructor";
    this.FileName = FileName;

    // Toma la fecha del sistema.
    Fecha hoy = new Fecha("PRT");
    MMdd =  hoy.getDateTime( "MMdd" );

    // Asigna el archivo Log.
    try{
      // Redirects System.out for the whole JVM to the day's file in append mode, so Debug's
      // console output lands there too.
      out = new PrintStream( new FileOutputStream( this.FileName + MMdd + ".log", true ));
      System.setOut(out);
      }
      catch(Exception e){
      Debug.showErr( e, MODULO, getClass().getName(), METODO, "No se pudo crear el Log file." );
    }
  }

  /**
   * precision is the polling interval in milliseconds, so rollover can lag by up to that long.
   */
  public synchronized void Alive(int precision){
    if(!running){
      this.precision = precision;
      running = true;
      t = new Thread( this );
      t.start();
    }
  }

  /**
   * Only clears the flag. The thread ends after its current sleep.
   */
  public void Dead(){
    running = false;
  }

  public void run(){
    final String METODO = "run";
    String temp = null;
    do
    {
      // Toma la fecha del sistema.
      Fecha hoy = new Fecha("PRT");
      temp =  hoy.getDateTime( "MMdd" );

      // A new file is opened only when the day changes. The previous stream is replaced and
      // closed.
      if( MMdd == null || !MMdd.equals(temp) )  // Cambió la fecha
      {
        MMdd = temp;
        try{ // Asigna el archivo Log.
          PrintStream prev = out;
          out = new PrintStream( new FileOutputStream( FileName + MMdd + ".log", true ));
          System.setOut(out);
          if( prev != null ) prev.close();
        } catch(Exception e){
          Debug.showErr( e, MODULO, getClass().getName(), METODO, "No se pudo crear el Log file." );
          // If the new file cannot be opened, the watcher stops.
          Dead();
        }
      }
      delay(precision);
    } while(running && t == Thread.currentThread());
  }

  /**
   * An interrupted sleep is ignored and the loop continues.
   */
  private void delay(long milis) {
    try {
      Thread.sleep(milis);
    } catch( Exception e) {}
  }

}
