package b2b.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <!-- ------------------------------------------------------------------- --
 * Archivo      : Fecha.java
 * Función      : Este objeto es un facilitador para las funciones de manejo
 *                de fechas que se va utilizar en el aplicativo.
 *
 * -------------------------------------------------------------------- -->
 */
public class Fecha {

  /**
   * Fixed when the object is built. after, before and equals compare against this instant.
   */
  Calendar      calendar = Calendar.getInstance();
  /**
   * Captured once, so every getDateTime call on one instance formats the same instant. Build a new
   * Fecha to get the current time.
   */
  Date          date = new Date( System.currentTimeMillis() );
  TimeZone      local = TimeZone.getDefault();
  SimpleDateFormat  formatter = new SimpleDateFormat();

  public Fecha() { }

  public Fecha( String timeZone ) {
    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize.
    local = TimeZone.getTimeZone(timeZone);
  }

  /**
   * Synchronized because the shared SimpleDateFormat is not thread-safe. Returns null if the
   * pattern is invalid.
   */
  public synchronized String getDateTime( String formato ){
    try{
      if( local != null ) formatter.setTimeZone(local);
      formatter.applyPattern( formato );
      return formatter.format( date );
    }
    catch(Exception e){
      e.printStackTrace();
      return(null);
    }
  }

  public static String getDate(){
    return( new Fecha().getDateTime( "yyyyMMdd" ) );
  }

  public static String getDate( String formato ){
    return( new Fecha().getDateTime( formato ) );
  }

  public static String getTime(){
    return( new Fecha().getDateTime( "HH:mm:ss.SSS" ) );
  }

  public static String getTime( String formato ){
    return( new Fecha().getDateTime( formato ) );
  }

  /**
   * Contiene al método after de el objeto Calendar
   *
   * @param d El día
   * @param m El mes
   * @param a El año
   *
   * @return true si la fecha inicializada en el Calendar es posterior a la fecha pasada
   */
  public boolean after(int d, int m, int a ) {
    Calendar aux = Calendar.getInstance();
    // The month is 1-based here and converted to Calendar's 0-based month. aux keeps the current
    // time of day, so after(15,3,2024) compares against 15 March 2024 at the current clock time.
    aux.set(a, m-1, d);
    return calendar.after(aux);
  }

  /**
   * Contiene al método after de el objeto Calendar, usando el año actual
   *
   * @param d El día
   * @param m El mes
   *
   * @return true si la fecha inicializada en el Calendar es posterior a la fecha pasada
   */
  public boolean after(int d, int m ) {
    Calendar aux = Calendar.getInstance();
    // Only the month and day are set. The year stays the current one.
    aux.set(Calendar.MONTH, m-1);
    aux.set(Calendar.DAY_OF_MONTH, d);
    return calendar.after(aux);
  }

  /**
   * Contiene al método before de el objeto Calendar
   *
   * @param d El día
   * @param m El mes
   * @param a El año
   *
   * @return true si la fecha inicializada en el Calendar es anterior a la fecha pasada
   */
  public boolean before(int d, int m, int a ) {
    Calendar aux = Calendar.getInstance();
    aux.set(a, m-1, d);
    return calendar.before(aux);
  }

  /**
   * Contiene al método before de el objeto Calendar, usando el año actual
   *
   * @param d El día
   * @param m El mes
   *
   * @return true si la fecha inicializada en el Calendar es anterior a la fecha pasada
   */
  public boolean before(int d, int m ) {
    Calendar aux = Calendar.getInstance();
    aux.set(Calendar.MONTH, m-1);
    aux.set(Calendar.DAY_OF_MONTH, d);
    return calendar.before(aux);
  }

  /**
   * Contiene al método equals de el objeto Calendar
   *
   * @param d El día
   * @param m El mes
   * @param a El año
   *
   * @return true si la fecha pasada es igual a la fecha inicializada en el Calendar
   */
  public boolean equals(int d, int m, int a ) {
    Calendar aux = Calendar.getInstance();
    aux.set(a, m-1, d);
    // Only the year, month and day are compared. The time of day is ignored.
    return calendar.get(Calendar.YEAR) == aux.get(Calendar.YEAR)
        && calendar.get(Calendar.MONTH) == aux.get(Calendar.MONTH)
        && calendar.get(Calendar.DAY_OF_MONTH) == aux.get(Calendar.DAY_OF_MONTH);
  }
}
