/*
 * Static logging facility that stamps each message with date, time, type, level, thread, class,
 * method and instance. When setDB has opened a connection it inserts the message as rows in a
 * table; otherwise it writes delimited lines to rotating .out, .log and .err files, or to the
 * console when logFiles is false. The log and traza entry points filter by a bitmask of enabled
 * types (tipoLog) and a per-bit level mask (niveles), while error has no filter. File and console
 * output go through print, which reopens the three files via nuevoArchivo when the scheduled
 * change time passes or the trace count exceeds the limit.
 */
package b2b.util.log;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Log {
  /**
   * Characters written to the trace (.out) stream since the last rotation; only the TRAZA branch
   * of print adds to it, and nuevoArchivo resets it to zero.
   */
  public static long logFileSizePl = 0;
  /**
   * Size limit for rotation; print overwrites it on each call with getLogFileSizeMax, so the
   * b2b.log.logFileSizeMax system property wins, and a value of zero or less turns size rotation
   * off.
   */
  public static long logFileSizeMax = 4000000L;
  private static SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  /**
   * Doubled quotes emit literal quotes, so this yields the start of an SQL values list such as
   * 'yyyyMMdd', 'HH:mm:ss.SSS', ' whose last quote opens the tipo literal.
   */
  private static SimpleDateFormat formatoDB = new SimpleDateFormat("''yyyyMMdd'', ''HH:mm:ss.SSS'', ''");
  /**
   * Reused for every timestamp; it and the formatters are set and formatted only inside lock
   * because they are shared across threads.
   */
  private static Date d = new java.util.Date();

  /**
   * These constants serve both as the tipo bitmask passed by callers and as the stream selector
   * for print: TRAZA to .out, LOG to .log, ERROR to .err.
   */
  public final static int TRAZA = 0;
  public final static int LOG = 1;
  public final static int ERROR = 2;
  public final static int DB = 3;
  /**
   * Maximum characters of message text per database row.
   */
  private final static int MAXLINEA = 250;

  /**
   * Time of day and days ahead that nuevoArchivo uses to schedule the next rotation; the defaults
   * give midnight of the next day.
   */
  protected static int chgHoras = 0;
  protected static int chgMinutos = 0;
  protected static int chgDias = 1;

  static {
    try { formato.setTimeZone(TimeZone.getDefault()); } catch(Exception e) { e.printStackTrace(); }
  }

  protected static char delimitador = '|';

  public static final int LOG_MIN = 1;
  public static final int LOG_MED = 2;
  public static final int LOG_MAX = 4;

  /**
   * These writers stay null until nuevoArchivo first opens the files.
   */
  protected static PrintWriter pt; protected static FileOutputStream ft; // *.out
  protected static PrintWriter pe; protected static FileOutputStream fe; // *.err
  protected static PrintWriter pl; protected static FileOutputStream fl; // *.log

  /**
   * Level mask per type bit: entry i holds the levels enabled for tipo bit i.
   */
  private static int [] niveles = new int[32];
  /**
   * Bitmask of enabled types; while it is zero, every message with a nonzero tipo or nivel is
   * dropped.
   */
  protected static int tipoLog = 0;

  protected static String ruta = "";
  protected static Connection conn = null;
  private static String table;

  /**
   * Starts at class load time, so the first print that sees logFiles true opens the files at once.
   */
  protected static long tiempoCambioLog  = System.currentTimeMillis() ;

  protected static Object lock = new Object();

  public static boolean logFiles = true;

  public static void logFileSizeMax(long size) {
    logFileSizeMax = size;
  }

  /**
   * Sets nivel for every bit set in tipo; for example, tipo 5 (bits 0 and 2) with nivel 2 sets
   * niveles[0] and niveles[2] to 2, replacing earlier values rather than merging.
   */
  public static void setNivelLog(int tipo, int nivel) {
    for(int i=0; i<32; i++)
      if((tipo>>i & 1) != 0)
        niveles[i] = nivel;
  }

  public static void setTipoLog(int tipo) { tipoLog = tipo; }
  public static void setLogOutputStream(OutputStream o) {
    // Closing the old writer also closes the stream it wraps before the new one is installed.
    synchronized(lock) { if(pl != null) pl.close(); pl = new PrintWriter(o); }
  }
  private static void setErrOutputStream(OutputStream o) {
    synchronized(lock) { if(pe != null) pe.close(); pe = new PrintWriter(o); }
  }
  private static void setTrazaOutputStream(OutputStream o) {
    synchronized(lock) { if(pt != null) pt.close(); pt = new PrintWriter(o); }
  }
  public static void setSystemOut() { synchronized(lock) { } }
  public static void setSystemErr() { synchronized(lock) { } }
  public static void log(String s, Object objeto, String metodo, int tipo, int nivel) {
    // A String argument is taken as the class name with the fixed instance 000000; other objects
    // give their class name and hex hash code, and a null object raises NullPointerException.
    if(objeto instanceof String)
      log(s, (String) objeto, metodo, tipo, nivel, "000000");
    else
      log(s, objeto.getClass().getName(), metodo, tipo, nivel, Integer.toHexString(objeto.hashCode()));
  }
  public static void log(String s, Class c, String metodo, int tipo, int nivel) {
    log(s, c!=null?c.getName():"", metodo, tipo, nivel, "000000");
  }
  public static void log(String s, Class c, String metodo) {
    log(s, c!=null?c.getName():"", metodo, TRAZA, 0, "000000");
  }
  public static void log(String s, String c, String metodo, int tipo, int nivel) {
    log(s, c, metodo, tipo, nivel, "000000");
  }
  /**
   * Unlike the five-argument form, this one uses the instance 000000 even for objects that are not
   * Strings.
   */
  public static void log(String s, Object objeto, String metodo) {
    if(objeto instanceof String)
      log(s, (String) objeto, metodo, TRAZA, 0, "000000");
    else
      log(s, objeto.getClass().getName(), metodo, TRAZA, 0, "000000");
  }
  public static void log(String s, String c, String metodo) {
    log(s, c, metodo, TRAZA, 0, "000000");
  }

  // Duplica las comillas simples para usar el texto dentro de un literal SQL
  private static String sqlTexto(String v) {
    // Null passes through, and StringBuffer.append then writes the text null.
    return v == null ? null : v.replace("'", "''");
  }

  // Con conexion a BD, los mensajes largos se insertan en trozos de MAXLINEA caracteres,
  // numerados en la columna linea
  public static void log(String s, String c, String metodo, int tipo, int nivel, String instancia) {
    try {
      // Each log call first goes through traza with the same arguments, so a message that passes
      // the filter reaches the .out stream and then .log here; with a connection, rows are
      // inserted by traza and again below.
      traza(s, c, metodo, tipo, nivel, instancia);

      StringBuffer buffer = new StringBuffer(100);
      if(conn != null) { buffer.append("insert into ").append(table).append(" ( fecha, hora, tipo, nivel, thread, clase, metodo, mensaje, linea ) values ( "); }

      synchronized(lock) {
        d.setTime(System.currentTimeMillis());
        if(conn != null) { buffer.append(formatoDB.format(d)); }
        else { buffer.append(formato.format(d)); }
      }

      if(conn != null) {
        // Each value after the timestamp is closed and the next opened with quote-comma-quote, so
        // the prefix ends with an open quote ready for the message text.
        buffer.append(tipo).append("','").append(nivel).append("','").
               append(sqlTexto(Thread.currentThread().getName())).append("', '").
               append(sqlTexto(c)).append("', '").append(sqlTexto(metodo)).append("', '");
        Statement st = conn.createStatement();
        try {
          int largo = s.length();
          if(largo > MAXLINEA) {
            // i counts full chunks and x is the chunk index; for 600 characters, i=2 inserts
            // [0,250) as linea 1 and [250,500) as linea 2, then the remainder from 600-100=500 as
            // linea 3.
            int x=0, i=largo/MAXLINEA;
            while (i > 0) {
              st.executeUpdate(new StringBuffer(buffer.toString()).append(sqlTexto(s.substring(x*MAXLINEA, (x*MAXLINEA)+MAXLINEA))).append("' , ").append(x+1).append(")").toString());
              i--;
              x++;
            }
            st.executeUpdate(new StringBuffer(buffer.toString()).append(sqlTexto(s.substring(largo-(largo%MAXLINEA)))).append("', ").append(x+1).append(")").toString());
          } else {
            buffer.append(sqlTexto(s)).append("', 1 )");
            st.executeUpdate(buffer.toString());
          }
        } finally {
          // Closed in finally so a failed insert does not leave the statement open.
          st.close();
        }
      } else {
        boolean doIt = false;
        if(tipo != 0 || nivel != 0) { // Los mensajes de traza tienen tipo=0 y nivel=0
          // A message passes only if its tipo shares a bit with tipoLog and, for some set bit i of
          // tipo, niveles[i] shares a bit with nivel; after setNivelLog(1,1) and setTipoLog(1),
          // tipo 1 with nivel 1 passes while nivel 2 is dropped.
          if((tipo & tipoLog) == 0) return;
          for(int i=0; i<32; i++)
            if((tipo>>i & 1) != 0)
              if((niveles[i] & nivel) != 0) { doIt = true; break; }
          if(!doIt) return;
        }

        // File line format is timestamp|Ttipo|Nnivel|thread|class|method|instance|message| with
        // the configurable delimiter.
        buffer.append(delimitador).append('T').append(tipo).
               append(delimitador).append('N').append(nivel).
               append(delimitador).append(Thread.currentThread().getName()).
               append(delimitador).append(c).append(delimitador).
               append(metodo).append(delimitador).
               append(instancia).append(delimitador).append(s).
               append(delimitador);
        print(buffer.toString(), LOG);
      } 
    } catch(Exception e) {
      // Failures, including SQL errors, are reported only to the .err writer when it exists, and
      // the message itself is lost.
      if(pe != null) try {
        e.printStackTrace(pe); pe.flush();
      } catch(Exception ex) {}
    }
  }
  public static void error(Exception ex, String s) { error(ex, s, null); }
  public static void error(Exception ex, String s, Object o) {
    // With an object, its Class is passed, so the four-argument Class overload is chosen and the
    // hex hash lands in the method field; without an object, class, method and instance are empty.
    if(o != null) error(ex, s, o.getClass(), Integer.toHexString(o.hashCode()));
    else error(ex, s, null, "", "");
  }
  public static void error(Exception ex, String s, Object o, String metodo) {
    // A String is taken as the class name, as in log() and traza().
    if(o instanceof String)
      error(ex, s, (String) o, metodo, "000000");
    else
      error(ex, s, o.getClass().getName(), metodo, Integer.toHexString(o.hashCode()));
  }
  public static void error(Exception ex, String s, Class c, String metodo) {
    error(ex, s, c!=null?c.getName():"", metodo, "");
  }
  /**
   * Errors are never filtered by tipoLog or niveles.
   */
  public static void error(Exception ex, String s, String c, String metodo, String instancia) {
    try {
      StringBuffer buffer = new StringBuffer(100);
      if(conn != null) buffer.append("insert into ").append(table).append(" ( fecha, hora, tipo, nivel, thread, clase, metodo, mensaje, linea ) values ( ");

      synchronized(lock) {
        d.setTime(System.currentTimeMillis());
        if(conn != null) buffer.append(formatoDB.format(d));
        else buffer.append(formato.format(d));
      }

      if(conn != null) {
        // Stored with fixed tipo T000 and nivel N000 in a single row whose text is the message, a
        // marker and the exception message, without splitting by MAXLINEA.
        buffer.append("T000").append("','").append("N000").append("','").
               append(sqlTexto(Thread.currentThread().getName())).append("', '").append(sqlTexto((c!=null)?c:"")).append("', '").append(sqlTexto(metodo)).append("', '").append(sqlTexto(s)).append(", ").append("@@@@@@@@@@@@").append(" ERROR: ").append(sqlTexto(ex.getMessage())).
               append("', 1)");
        Statement st = conn.createStatement();
        try {
          st.executeUpdate(buffer.toString());
        } finally {
          st.close();
        }
      } else {
        buffer.append(delimitador).append("T000").append(delimitador).append("N000").append(delimitador).append(Thread.currentThread().getName()).append(delimitador).append((c!=null)?c:"").append(delimitador).append(metodo).append(delimitador).append(instancia).append(delimitador).append(s).append(delimitador).append("Error: ").append(ex.getMessage());
        // The same line goes to all three files, and only the .err writer then also receives the
        // stack trace.
        print(buffer.toString(), ERROR);
        print(buffer.toString(), LOG);
        print(buffer.toString(), TRAZA);

        ex.printStackTrace(pe); pe.flush();
      }
    } catch(Exception e) {
      if(pe != null) {
        try {
          e.printStackTrace(pe); pe.flush();
        } catch(Exception ex2) {}
      }
    }
  }

  public static void traza(String s, Object objeto, String metodo, int tipo, int nivel) {
    if(objeto instanceof String)
      traza(s, (String) objeto, metodo, tipo, nivel, "000000");
    else
      traza(s, objeto.getClass().getName(), metodo, tipo, nivel, Integer.toHexString(objeto.hashCode()));
  }
  public static void traza(String s, Class c, String metodo, int tipo, int nivel) {
    traza(s, c!=null?c.getName():"", metodo, tipo, nivel, "000000");
  }

  /**
   * Applies the same test as log and traza so callers can skip building a message, but returns
   * false for tipo 0 even when nivel is 0.
   */
  public static final boolean activado(int tipo, int nivel) {
    boolean doIt = false;
    if((tipo & tipoLog) == 0) return doIt;
    for(int i=0; i<32; i++)
      if((tipo>>i & 1) != 0)
        if((niveles[i] & nivel) != 0) { doIt = true; break; }
    return doIt;
  }

  /**
   * With a connection every call is inserted, because the level filter applies only in the file
   * branch.
   */
  public static final void traza(String s, String c, String metodo, int tipo, int nivel, String instancia) {
    StringBuffer buffer = new StringBuffer(100);
    try {
      if(conn != null) buffer.append("insert into ").append(table).append(" ( fecha, hora, tipo, nivel, thread, clase, metodo, mensaje, linea ) values ( ");

      synchronized(lock) {
        d.setTime(System.currentTimeMillis());
        if(conn != null) buffer.append(formatoDB.format(d));
        else buffer.append(formato.format(d));
      }

      if(conn != null) {
        buffer.append(tipo).append("','").append(nivel).append("','").append(sqlTexto(Thread.currentThread().getName())).append("', '").
               append(sqlTexto(c)).append("', '").append(sqlTexto(metodo)).append("', '");
        Statement st = conn.createStatement();
        try {
          int largo = s.length();
          if(largo > MAXLINEA) {
            int x=0, i=largo/MAXLINEA;
            while(i > 0) {
              st.executeUpdate(new StringBuffer(buffer.toString()).append(sqlTexto(s.substring(x*MAXLINEA, (x*MAXLINEA)+MAXLINEA))).append("' , ").append(x+1).append(")").toString());
              i--;
              x++;
            }
            st.executeUpdate(new StringBuffer(buffer.toString()).append(sqlTexto(s.substring(largo-(largo%MAXLINEA)))).append("', ").append(x+1).append(")").toString());
          } else {
            buffer.append(sqlTexto(s)).append("', 1 )");
            st.executeUpdate(buffer.toString());
          }
        } finally {
          st.close();
        }
      } else {
        boolean doIt = false;
        if(tipo != 0 || nivel != 0) { // Los mensajes de traza tienen tipo=0 y nivel=0
          if((tipo & tipoLog) == 0) return;
          for(int i=0; i<32; i++)
            if((tipo>>i & 1) != 0)
              if((niveles[i] & nivel) != 0) { doIt = true; break; }
          if(!doIt) return;
        }

        buffer.append(delimitador).append('T').append(tipo).
               append(delimitador).append('N').append(nivel).
               append(delimitador).append(Thread.currentThread().getName()).append(delimitador).append(c).append(delimitador).
               append(metodo).append(delimitador).append(instancia).append(delimitador).append(s).append(delimitador);
        print(buffer.toString(), TRAZA);
      }
    } catch(Exception e) {
      if(pe != null) {
        try {
          e.printStackTrace(pe); pe.flush();
        } catch(Exception ex) {}
      }
    }
  }

  public static void dumpStack(PrintStream p, Throwable e) {
    e.printStackTrace(p);
  }

  public static long getLogFileSizeMax() {
    long max = logFileSizeMax;
    // Read on every call, so the property can change at run time; an unparsable value leaves the
    // current field value in place.
    String n = System.getProperty("b2b.log.logFileSizeMax");
    if (n != null) {
      try {
        max = Long.parseLong(n);
      } catch (Exception ex) {
        // Ignored
      }
    }
    return max;
  }

  protected static void print(String s, int tipo) {
    logFileSizeMax = getLogFileSizeMax();
    if(logFiles) {
      // Rotation happens before writing, when the scheduled time is reached or the trace count is
      // over the limit; only TRAZA lines count toward the size.
      if(System.currentTimeMillis() >= tiempoCambioLog ||
         (logFileSizeMax > 0 && logFileSizePl > logFileSizeMax)) nuevoArchivo();
      switch(tipo) {
        case TRAZA: logFileSizePl += s.length(); pt.println(s); pt.flush(); break;
        case LOG  : pl.println(s); pl.flush(); break;
        case ERROR: pe.println(s); pe.flush(); break;
      }
    } else {
      // Without files, trace and log lines both go to standard output and errors to standard
      // error.
      switch(tipo) {
        case TRAZA: System.out.println(s); System.out.flush(); break;
        case LOG  : System.out.println(s); System.out.flush(); break;
        case ERROR: System.err.println(s); System.err.flush(); break;
      }
    }
  }

  public static void setDB(String driver, String url, String user,  String pass, String _table) throws Exception {
    // Loads and instantiates the driver class so that it registers with DriverManager before
    // connecting.
    Class.forName(driver).newInstance();
    conn = DriverManager.getConnection(url, user,  pass);
    table = _table;
  }
  public static void unsetDB() throws Exception {
    // After this, output returns to the file or console path.
    if(conn != null) conn.close();
    conn = null;
  }

  protected static void nuevoArchivo() {
    try {
      synchronized(lock) {
        logFileSizePl = 0;
        d.setTime(System.currentTimeMillis());
        SimpleDateFormat formato = new SimpleDateFormat("yyyyMMddHHmm");

        // Each name is ruta, then Log, a minute stamp and the extension, opened in append mode, so
        // two rotations within the same minute reuse the same files; ruta is joined without adding
        // a separator.
        fl = new FileOutputStream(new StringBuffer(String.valueOf(ruta)).append("Log").append(formato.format(d)).append(".log").toString(), true);
        // The setters synchronize on lock again, which the held monitor allows because Java
        // monitors are reentrant.
        setLogOutputStream(fl);
        fe = new FileOutputStream(new StringBuffer(String.valueOf(ruta)).append("Log").append(formato.format(d)).append(".err").toString(), true);
        setErrOutputStream(fe);
        ft = new FileOutputStream(new StringBuffer(String.valueOf(ruta)).append("Log").append(formato.format(d)).append(".out").toString(), true);
        setTrazaOutputStream(ft);

        // The next change is chgDias days from now at chgHoras:chgMinutos:00; with the defaults 1,
        // 0, 0, a rotation at 15:30 schedules the next for 00:00 the following day.
        Calendar fecha = Calendar.getInstance();
        fecha.add(Calendar.DAY_OF_YEAR, chgDias);
        fecha.set(Calendar.HOUR_OF_DAY, chgHoras);
        fecha.set(Calendar.MINUTE, chgMinutos);
        fecha.set(Calendar.SECOND, 0);

        tiempoCambioLog = fecha.getTime().getTime();
      }
    } catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Null becomes the empty string, so the file names are relative to the working directory.
   */
  public static void setRuta(String rutaT) { if(rutaT == null) rutaT = ""; ruta = rutaT;
  }

  public static void setDelimitador(char del) {
    delimitador = del;
  }
  public static char getDelimitador() {
    return delimitador;
  }

  public static void setChgHoras(int horas) {
    chgHoras = horas;
  }
  public static int getChgHoras() {
    return chgHoras;
  }
  public static void setChgMinutos(int minutos) {
    chgMinutos = minutos;
  }
  public static int getChgMinutos() {
    return chgMinutos;
  }
  public static void setChgDias(int dias) {
    chgDias = dias;
  }
  public static int getChgDias() {
    return chgDias;
  }
 
  // Para ser usados desde afuera
  public static void showMsg(String modulo, String clase, String metodo, String mensaje) {
    // The class field becomes modulo, delimiter, clase, so file output shows it as two fields;
    // messages are sent as LOG at LOG_MIN and so pass through the filter.
    log(mensaje, new StringBuffer(String.valueOf(modulo)).append(delimitador).append(clase).toString(), metodo, Log.LOG, Log.LOG_MIN);
  }
  public static void showErr(Exception ex, String modulo, String clase, String metodo, String mensaje) {
    // Goes through the String overload of error, so the instance is 000000.
    error(ex, mensaje, new StringBuffer(String.valueOf(modulo)).append(delimitador).append(clase).toString(), metodo);
  }

  /**
   * Demo that enables LOG at LOG_MIN, logs two messages both under MAXLINEA, writes a trace, then
   * throws to run error before exiting.
   */
  public static void main(String[] arg) {
    try {
      setNivelLog(Log.LOG, Log.LOG_MIN);
      setTipoLog(Log.LOG);

      StringBuffer b = new StringBuffer();
      b.append("abc");

      String s1=b.toString(), s2;
      log(s1, Log.class, "metodox", LOG, LOG_MIN);

      b = new StringBuffer();
      b.append("1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
      s1=b.toString();
      log(s1, Log.class, "metodox log", LOG, LOG_MIN);

      s2=b.toString();
      traza(s2, Log.class, "metodox traza", LOG, LOG_MIN);

      throw new Exception("DEMO");
    } catch(Exception e) { 
      e.printStackTrace();
      error(e, "en main", Log.class, "main");
      System.exit(0);
    }
  }
}
