/*
 * Reads configuration values, either directly from a Properties store or, when a prefix is set,
 * from the JVM system properties under prefix plus key. With a prefix, entries from a file or a
 * given store are merged into the system properties without overwriting keys already there, and
 * the store becomes the system properties themselves, so every prefixed instance shares one store.
 * Lookups trim strings and parse integers, and return null or 0 when the key is absent.
 */
package b2b.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Esta clase se encarga del manejo de las propiedades de la clase,
 * incluso de las validaciones necesarias.
 *
 */

public class Propiedades implements IBase {

  private Properties    pro = null;
  private String        preFijoID = null;

  public Propiedades(){
    pro = System.getProperties();
    preFijoID = System.getProperty("app.preFijoID");
  }

  /**
   * Without a prefix the given store is used as is; with one, its entries are copied into the
   * system properties under that prefix.
   */
  public Propiedades(Properties pro, String preFijoID) {

    if( preFijoID == null )
    {
      this.pro = pro;
    } else {
      this.preFijoID = preFijoID;
      this.pro = addSystemPro( pro );
    }
  }

  /**
   * The name is resolved against the working directory, so conf.properties under working directory
   * D becomes D, the separator, then conf.properties.
   */
  public Propiedades(String fileName, String preFijoID) {
    String archivo = System.getProperty("user.dir") + File.separator + fileName;

    if( archivo == null )
    {
       Debug.showMsg( MODULO, getClass().getName(), "constructor", "No se encuentra el archivo de propiedades: " + archivo );
    }

    if( preFijoID == null )
    {
      // If loading fails, loadProperties returns null and the store stays null, so later lookups
      // throw, log the exception and rethrow it.
      this.pro = loadProperties( archivo );
    } else {
      this.preFijoID = preFijoID;
      pro = addSystemPro( loadProperties( archivo ) );
    }
  }

  public String getPreFijoID() {
    return( this.preFijoID );
  }

  public Properties getProperties() {
    return( pro );
  }

  public String leeStrPropiedad(String propiedad) throws Exception {
    String res = null;
    try {
      if( preFijoID == null )
        res = pro.getProperty(propiedad);
      else {
        // For example, prefix srv. with key port looks up srv.port.
        res = pro.getProperty(preFijoID + propiedad);
      }
      if( res != null ) res = res.trim();
      return( res );
    } catch( Exception e ) {
      Debug.showErr( e, "", getClass().getName(), "leeStrPropiedad", "argumento invalido" );
      throw(e);
    }
  }


  public int leeIntPropiedad(String propiedad) throws Exception {
    int res = 0;
    String t = null;
    try {
      if( preFijoID == null )
        t = pro.getProperty(propiedad);
      else
        t = pro.getProperty(preFijoID + propiedad);
      // A missing key gives 0. The value is not trimmed, so surrounding spaces or non-digits throw
      // NumberFormatException, which is logged and rethrown.
      if( t != null ) res = Integer.parseInt( t );
      return( res );
    } catch( Exception e ) {
      Debug.showErr( e, "", getClass().getName(), "leeIntPropiedad", "argumento invalido" );
      throw(e);
    }
  }

  public void addProperties(String key, String value){
    // Without a prefix, the key is written into the store itself.
    if( preFijoID == null ) {
      pro.setProperty(key, value);
      return;
    }
    // With a prefix, the key goes into the system properties, where every prefixed instance and
    // System.getProperty can see it.
    Properties SysPro = System.getProperties();
    SysPro.setProperty(preFijoID + key, value);
    pro = System.getProperties();
  }

  /**
   * Tries the name as a resource through Util first and falls back to a plain file only on
   * MalformedURLException. Any other opening failure, or a failure while loading, is logged and
   * yields null.
   */
  private Properties loadProperties(String archivo) {
    Properties filePro = new Properties();
    InputStream is = null;
    try {
      try {
        is = new BufferedInputStream( Util.getInputStreamFromResource( getClass(), archivo ));
      } catch (MalformedURLException e) {
        /*
         * Try to load the file as a regular file. Perhaps the name
         * specified actually corresponds to a file on disk.
         */
        is = new FileInputStream( new File(archivo) );
      } catch( Exception e ) {
        Debug.showErr( e, "main", getClass().getName(),
                       "loadProperties", "cargando propiedades");
        return null;
      }
      // The stream is closed here on success and in the outer handler on failure.
      filePro.load( is );    // getting stream properties
      is.close();
      return( filePro );
    } catch( Exception e ) {
      Debug.showErr( e, "main", getClass().getName(),
                     "loadProperties", "cargando propiedades");
      try { if( is != null ) is.close(); } catch( Exception ex ) { }
      return null;
    }

  }

  /**
   * Also records the prefix as app.preFijoID when none is set yet, so a later default-constructed
   * instance picks it up.
   */
  private Properties addSystemPro(Properties xPro){
	  final String METODO = "addSystemPro";
    Properties SysPro = System.getProperties();

    // Prepara la información de las variables de ambiente.
    String key = null;
    if( SysPro.getProperty("app.preFijoID") == null )
      SysPro.setProperty( "app.preFijoID", preFijoID );
    for( Enumeration e = xPro.propertyNames(); e.hasMoreElements(); ) {
      key = (String)e.nextElement();
      // Existing system values take precedence, so a key already set under the prefix, for example
      // with -D on the command line, keeps its value.
      if( SysPro.getProperty(preFijoID + key) == null ){
        SysPro.setProperty(preFijoID + key,
          (String)xPro.getProperty( key));
      }
    }

    // Returns the live system properties rather than a copy, so this instance's store and the
    // JVM's are the same object.
    return( System.getProperties() );
  }

}
