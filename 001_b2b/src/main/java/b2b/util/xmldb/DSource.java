/*
 * Loads a JDBC class by name, builds it reflectively and wraps it as a DataSource. The loaded
 * object is sorted into one of three fields: a pooled-connection source, a plain DataSource, or a
 * Driver. Every later call branches on which field is set. The two-argument constructor can first
 * configure the object by calling its setters from string triples. On the pooled path, each
 * connection handed out closes its physical PooledConnection when the caller closes it.
 */
package b2b.util.xmldb;

import b2b.util.log.Log;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

/**
 * Title:        Txns
 * Description:  Se encarga de crear un datasource con pooling generico
 */
public class DSource  implements DataSource
{
  /**
   * Read only on the Driver path, where it is passed to DriverManager; the DataSource paths ignore
   * it.
   */
  protected String url;
  /**
   * Like password, this is used only by the no-argument getConnection on the Driver path; the
   * other overload takes its own credentials.
   */
  protected String user;
  protected String password;
  protected ConnectionPoolDataSource cpds = null;
  protected DataSource ds = null;
  protected java.sql.Driver d = null;

  public DSource(String driver, String url,
                 String user, String password ) throws Exception
  {
    Log.traza("Cargando driver jdbc [" + driver + "]",
              this, "constructor", 1, 4 );

    // The class needs a public no-argument constructor; any class-loading or instantiation
    // exception propagates out of the constructor.
    Object o = Class.forName(driver).newInstance();

    // At most one of cpds, ds and d is set, because the chain stops at the first match. A class
    // that is both a ConnectionPoolDataSource and a DataSource lands in cpds. A class that is none
    // of the three leaves all three null.
    if( o instanceof ConnectionPoolDataSource )
      this.cpds = (ConnectionPoolDataSource)o;
    else if( o instanceof DataSource )
      this.ds = (DataSource)o;
    else if( o instanceof java.sql.Driver )
      this.d = (java.sql.Driver)o;

    Log.traza("Conectando con url " + url,
              this, "constructor", 1, 4 );

    this.url = url;
    this.user = user;
    this.password = password;
  }

  /**
   * args is read in triples of method name, type code and value. For example, {"setPortNumber",
   * "I", "5000"} calls setPortNumber(int) with 5000 before the object is classified.
   */
  public DSource(String driver, String[] args) throws Exception
  {
    Object o = null;
    Log.traza("Cargando driver [" + driver + "] con " + args.length + " argumentos ",
              this, "constructor", 1, 4 );
    for( int x = 0; x < args.length; x++ )
      Log.traza("argumentos recibidos [" + args[x] + "]", this, "constructor",
                1, 4 );
    o = Class.forName(driver).newInstance();
    Log.traza("instanciando driver=" +driver, this, "constructor",
              1, 4 );
    Method m = null;
    // par and val are reused on every pass; each pass fills them before getMethod and invoke read
    // them.
    Class[] par = new Class[1];
    String metName = null;
    Object[] val = new Object[1];
    String className = null, value = null;
    // los argumentos vienen en tripletas: nombre del metodo, tipo, valor
    for( int x = 0; x < args.length; )
    {
      // Each pass consumes exactly three entries, so args.length must be a multiple of three.
      // Otherwise the type or value read throws ArrayIndexOutOfBoundsException.
      metName = args[x];   // nombre
      Log.traza("nombre del metodo [" + metName + "]", this, "constructor",
                1, 4 );
      className = args[++x]; // tipo
      value = args[++x]; // valor
      ++x; // aumenta
      // These two calls sit outside the try, so an unusable type code or unparsable value aborts
      // the whole constructor rather than skipping one setter.
      par[0] = getClase(className);
      Log.traza("tipo de argumento [" + par[0].getName() + "]",
                this, "constructor",
                1, 4 );
      val[0] = getValor(className, par[0], value);
      Log.traza("valor de argumento [" + val[0] + "]",
                this, "constructor",
                1, 4 );
      // A missing method or a setter that throws is only logged, and the loop goes on with the
      // remaining triples.
      try
      {
        Log.traza("tratando de invocar metodo [" + metName + "]",
                  this, "constructor",
                  1, 4 );
        // getMethod matches the exact parameter type and public methods only. Code "I" finds
        // setX(int) but not setX(Integer), and "Ljava.lang.Integer" finds the reverse.
        m = o.getClass().getMethod(metName,par);
        m.invoke(o,val);
      }
      catch( Exception e )
      {
        Log.error( e, "invocando al metodo " + metName, this, "constructor" );
      }
    }

    // Classification runs after the setters, so the setters are invoked on the raw object whatever
    // interface it turns out to implement.
    if( o instanceof ConnectionPoolDataSource )
      this.cpds = (ConnectionPoolDataSource)o;
    else if( o instanceof DataSource )
      this.ds = (DataSource)o;
    else if( o instanceof java.sql.Driver )
      this.d = (java.sql.Driver)o;

    Log.traza("Creado datasource",
              this, "constructor",
              1, 4 );

    this.user = user;
    this.password = password;
  }

  /** retorna el Object basado en el parametro */
  private Object getValor(String paramType, Class cls,
                          String valor) throws Exception
  {
     Object value = null;
     Constructor con = null;
     Class[] types = new Class[1];
     Log.traza("Tratando de instanciar objeto tipo [" + paramType +
               "] usando [" + valor + "] en su constructor",
               this, "getValor",
               1, 4 );
     // Uses the same first-letter codes as getClase. For example, "I" with "42" gives Integer 42
     // and a non-numeric value throws NumberFormatException. "Z" yields true only for "true" in
     // any case. "C" keeps just the first character and throws on an empty value.
     switch( paramType.charAt(0) )
     {
       case 'B':
         value = new Byte(valor);
         break;
       case 'C':
         value = new Character(valor.charAt(0));
         break;
       case 'D':
         value = new Double(valor);
         break;
       case 'F':
         value = new Float(valor);
         break;
       case 'I':
         value = new Integer(valor);
         break;
       case 'J':
         value = new Long(valor);
         break;
       // The target class needs a public constructor taking one String. For example,
       // "Ljava.math.BigDecimal" with "12.5" gives new BigDecimal("12.5").
       case 'L':
         types[0] = String.class;
         con = cls.getConstructor(types);
         value = con.newInstance(new Object[]{ valor });
         break;
       case 'S':
         value = new Short(valor);
         break;
       case 'Z':
         value = new Boolean(valor);
         break;
       default:
         Log.log("creando objeto", this, "getValor",
                 1, 2 );
         throw new Exception("tipo de objeto incorrecto");
     }
     return value;
  }

  private Class getClase(String paramType) throws Exception
  {
     Class cls = null;
     Log.traza("Tratando de crear clase [" + paramType +
               "]",
               this, "getClase",
               1, 4 );
     // Array types are refused outright, since a code starting with '[' names an array.
     if( paramType.startsWith("[") )
    {
      Log.log("parametro no puede ser un arreglo! " + paramType,
                    this, "getClase", 1,
                    2  );
      throw new Exception("parametro no puede ser un arreglo! " + paramType);

    }

    switch( paramType.charAt(0) )
    {
      case 'B':
        cls = Byte.TYPE;
        break;
      case 'C':
        cls = Character.TYPE;
        break;
      case 'D':
        cls = Double.TYPE;
        break;
      case 'F':
        cls = Float.TYPE;
        break;
      case 'I':
        cls = Integer.TYPE;
        break;
      case 'J':
        cls = Long.TYPE;
        break;
      case 'L':
        // Everything after the 'L' is passed on unchanged, so the name must be a dotted class name
        // with no trailing ';'.
        cls = Class.forName(paramType.substring(1));
        break;
      case 'S':
        cls = Short.TYPE;
        break;
      case 'Z':
        cls = Boolean.TYPE;
        break;
      default:
        Log.log("Tipo de objeto no identificado, debe ser B,C,F,I,J,S,Z,L",
                this, "getClase", 1, 2  );
    }
    return cls;
  }

  public Connection getConnection()  throws java.sql.SQLException {
    Log.traza("get conn", this, "getConnection",
              1, 4 );
    // The Driver is tried first, then the DataSource; the final branch assumes cpds is the field
    // that was set.
    if( d != null )
      return DriverManager.getConnection( url, user, password );
    else if( ds != null )
      return ds.getConnection();
    else  // cpds != null
      return conexion( cpds.getPooledConnection() );
  }

  /**
   * Same dispatch with caller-supplied credentials; the Driver path still uses the stored url.
   */
  public Connection getConnection(String username, String password) throws java.sql.SQLException
  {
    Log.traza("get conn", this, "getConnection",
              1, 4 );
    if( d != null )
      return DriverManager.getConnection( url, username, password );
    else if( ds != null )
      return ds.getConnection(username,password);
    else // cpds != null
      return conexion( cpds.getPooledConnection(username,password) );
  }

  // cierra la conexion fisica cuando se cierra la logica
  private Connection conexion(final javax.sql.PooledConnection pc) throws java.sql.SQLException {
    // Both a normal close and an error close the physical connection, so it is never handed out
    // again. Each call on this path asks cpds for a fresh PooledConnection.
    pc.addConnectionEventListener(new javax.sql.ConnectionEventListener() {
      public void connectionClosed(javax.sql.ConnectionEvent e) { cerrar(pc); }
      public void connectionErrorOccurred(javax.sql.ConnectionEvent e) { cerrar(pc); }
    });
    // If the logical connection can't be obtained, the PooledConnection is closed before
    // rethrowing so it does not stay open with the listener attached.
    try { return pc.getConnection(); }
    catch( java.sql.SQLException e ) { cerrar(pc); throw e; }
  }

  /**
   * Close failures are logged, not thrown, because the listener callbacks that call this cannot
   * throw SQLException.
   */
  private void cerrar(javax.sql.PooledConnection pc) {
    try { pc.close(); }
    catch( java.sql.SQLException e ) { Log.error( e, "cerrando conexion", this, "cerrar" ); }
  }

  /**
   * These four delegate to ds or cpds, and to DriverManager in the driver case.
   */
  public int getLoginTimeout() throws java.sql.SQLException{
    // This checks ds before cpds, unlike getConnection's order, which gives the same result
    // because at most one field is set.
    if( ds != null ) return ds.getLoginTimeout();
    if( cpds != null ) return cpds.getLoginTimeout();
    return DriverManager.getLoginTimeout();
  }

  public PrintWriter getLogWriter() throws java.sql.SQLException {
    if( ds != null ) return ds.getLogWriter();
    if( cpds != null ) return cpds.getLogWriter();
    return DriverManager.getLogWriter();
  }

  /**
   * In the Driver case the timeout is set on DriverManager, which applies to every driver in the
   * JVM, not just this one.
   */
  public void setLoginTimeout(int seconds) throws java.sql.SQLException {
    if( ds != null ) ds.setLoginTimeout(seconds);
    else if( cpds != null ) cpds.setLoginTimeout(seconds);
    else DriverManager.setLoginTimeout(seconds);
  }

  public void setLogWriter(PrintWriter out) throws java.sql.SQLException {
    if( ds != null ) ds.setLogWriter(out);
    else if( cpds != null ) cpds.setLogWriter(out);
    else DriverManager.setLogWriter(out);
  }

  // JDBC 4: delegados al objeto cargado, en el orden de getConnection (d, ds, cpds)
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    // Follows the same d, ds, cpds order as getConnection.
    if( d != null )
      return d.getParentLogger();
    return ( ds != null ) ? ds.getParentLogger() : cpds.getParentLogger();
  }

  /**
   * Answers about the loaded object, not about DSource itself. For example, when the loaded class
   * was a DataSource, unwrap(DataSource.class) returns it, and an unrelated interface throws
   * SQLException.
   */
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
    if( !isWrapperFor(iface) )
      throw new java.sql.SQLException("DSource no envuelve un " + iface.getName());
    return iface.cast( cargado() );
  }

  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
    return iface.isInstance( cargado() );
  }

  /**
   * Returns whichever of the three fields is set, in the order d, ds, cpds, or null when none is.
   */
  private Object cargado() {
    return ( d != null ) ? d : ( ds != null ) ? (Object)ds : cpds;
  }
}
