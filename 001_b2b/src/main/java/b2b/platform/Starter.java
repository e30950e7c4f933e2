/*
 * Starts the platform from an XML configuration file whose path comes from the merchant-config
 * system property, defaulting to ServerConfig.xml. It sets up logging, copies configured
 * properties into system properties, creates a JNDI InitialContext, then builds and initializes up
 * to three Master objects named by class in the config, and may start a scheduler thread. main
 * runs start and then passes the processor and connector masters to a Status object. If start
 * fails, fin finalizes whichever masters were already created before the exception is rethrown.
 * startConnectorsServer and startConnector reread ./config/ServerConfig.xml to start the connector
 * master or give it a single named connector.
 */
package b2b.platform;

import b2b.platform.base.Master;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.jndi.XMLParser;
import b2b.util.log.Log;
import b2b.util.scheduler.MSCScheduler;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InitialContext;

public class Starter {

	/**
	 * Each master stays null when its section has no class element or start failed before reaching
	 * it; fin relies on that null to skip it.
	 */
	protected Master masterConnector = null;
	protected Master masterProcessor = null;
	protected Master masterInterface = null;

	/**
	 * Status is created before start runs, but setStarter is reached only if start returns
	 * normally; otherwise the exception is just printed.
	 */
	public static void main(String[] args) {
    try {
      Starter starter = new Starter();
			Log.traza("creando status", Starter.class, "main", 16, 4);
      Status status = new Status();
			Log.traza("start", Starter.class, "main", 16, 4);
      starter.start(args);
			Log.traza("setstarter", Starter.class, "main", 16, 4);
			// Only the processor and connector masters are handed to Status; masterInterface is
			// not passed.
			status.setStarter(starter, new Master[] { starter.masterProcessor, starter.masterConnector});
			Log.traza("fin", Starter.class, "main", 16, 4);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
  }
	
  /**
   * oneArg and twoArgs are shared by every reflective call below, so each call refills them right
   * before invoke.
   */
  private void start(String[] args) throws Exception {
  	Class clazz = null;
  	Class[] parameterString = new Class[] {String.class};
  	Class[] parameterInteger = new Class[] {int.class, int.class};
  	Class[] parameterInt = new Class[] {int.class};
  	Object[] oneArg = new Object[1];
  	Object[] twoArgs = new Object[2];

    try {
    	String fileConfig = "ServerConfig.xml";
    	// Writing the default back means later readers of merchant-config see the same path even
    	// when none was supplied.
    	if (System.getProperty("merchant-config")!=null) {
      	fileConfig = System.getProperty("merchant-config");
      } else {
      	System.setProperty("merchant-config", fileConfig);
      }
      Document doc = new Document(new File(fileConfig));
      Element root = doc.getRoot();
      Elements eles = root.getElements(new XPath("/ServerConfig/log"));
    	while (eles.hasMoreElements()) {
    		Element logEl = eles.next();
        String driver = Util.getString("driver", logEl);
    		String url = Util.getString("url", logEl);
    		String user = Util.getString("user", logEl);
    		String password = Util.getString("password", logEl);
    		String table = Util.getString("table", logEl);

    		// A non-empty driver sends logging to a database; otherwise the element names a class
    		// whose static setRuta, setNivelLog and setTipoLog methods are called by reflection
    		// with a null target.
    		if (driver.length() > 0) {
    			Log.setDB(driver, url, user, password, table);
    		} else {
		      String file = logEl.getAttributeValue("file");
			    String className = Util.getString("name", logEl);
			    String clas = Util.getString("class", logEl);
			    // A log element missing the file attribute, name or class is reported and skipped,
			    // and the loop moves on to the next one.
			    if (file==null || className.length()==0 || clas.length()==0) {
		      	System.err.println("Error en configuracion del log");
			    	continue;
			    }
			    // A ClassNotFoundException here is not caught locally, so it reaches the outer
			    // catch and aborts the whole startup.
			    clazz = Class.forName(clas.trim());
			    try {
			      Method met = clazz.getMethod("setRuta", parameterString);
			      oneArg[0] = file;
			      met.invoke(null, oneArg);
			    } catch (Exception nsm) {
			      System.err.println("Error invocando metodo setRuta de " + className + " con " + clas.trim() + " " + nsm.getMessage());
			      continue;
			    }
		      // The tipo text and its nivel value are parsed with new Integer, so <tipo>3</tipo>
		      // with nivel 2 calls setNivelLog(3, 2); non-numeric text throws, is caught, and only
		      // that tipo is skipped.
		      Elements els = logEl.getElements(new XPath("tipo"));
		    	while (els.hasMoreElements()) {
		    		Element tipoEl = els.next();
		        String tipo = tipoEl.getTextString();
		        if (tipo!=null) {
		          String nivel = Util.getString("nivel", tipoEl);
		          if (nivel.length()==0) {
		            continue;
		          }
					    try {
					      Method met = clazz.getMethod("setNivelLog", parameterInteger);
			          twoArgs[0] = new Integer(tipo.trim());
			          twoArgs[1] = new Integer(nivel.trim());
					      met.invoke(null, twoArgs);
					    } catch (Exception nsm) {
					      System.err.println("Error invocando metodo setNivelLog de " + className + " con " + clas.trim() + " " + nsm.getMessage());
					      continue;
					    }
		        }
		      }
		      // setTipoLog runs once per logger class after its tipo loop, even if no level was
		      // set.
		      try {
		        Method met = clazz.getMethod("setTipoLog", parameterInt);
		        oneArg[0] = new Integer(0xFFFF);
		        met.invoke(null, oneArg);
		      } catch (Exception nsm) {
		        System.err.println("Error invocando metodo setTipoLog de " + className + " con " + clas.trim() + " " + nsm.getMessage());
		      }
    		}  
      }
      // All three merchant-log properties must be set for this second configuration; they are read
      // before the properties section below is copied, so values set only there do not reach this
      // step.
      String file = System.getProperty("merchant-log-file");
	    String className = System.getProperty("merchant-log-name");
	    String clas = System.getProperty("merchant-log-class");
	    if (file!=null && className!=null && clas!=null) {
		    clazz = Class.forName(clas.trim());
		    try {
		      Method met = clazz.getMethod("setRuta", new Class[] {String.class});
		      oneArg[0] = file;
		      met.invoke(null, oneArg);
		    } catch (Exception nsm) {
		    	System.err.println("Error invocando metodo setRuta de " + className + " con " + clas.trim() + " " + nsm.getMessage());
		    }
		    
	      Properties pro = System.getProperties();
	      Enumeration properties = pro.propertyNames();
	      while (properties.hasMoreElements()) {
		      String keyName = (String) properties.nextElement();
		      // A key merchant-log-tipo-5 with value 2 gives setNivelLog(5, 2); empty values are
		      // skipped, and unlike the XML path setTipoLog follows each successful level.
		      if (keyName.startsWith("merchant-log-tipo-")) {
		        String tipo = keyName.substring("merchant-log-tipo-".length());
		        String nivel = pro.getProperty(keyName);
		        if (nivel.length()==0) {
		          continue;
		        }
			      try {
			        Method met = clazz.getMethod("setNivelLog", parameterInteger);
	            twoArgs[0] = new Integer(tipo.trim());
	            twoArgs[1] = new Integer(nivel.trim());
			        met.invoke(null, twoArgs);
			      } catch (Exception nsm) {
			        System.err.println("Error invocando metodo setNivelLog de " + className + " con " + clas.trim() + " " + nsm.getMessage());
			        continue;
			      }
		        try {
		          Method met = clazz.getMethod("setTipoLog",parameterInt);
		          oneArg[0] = new Integer(0xffff);
		          met.invoke(null, oneArg);
		        } catch (Exception nsm) {
		          System.err.println("Error invocando metodo setTipoLog de " + className + " con " + clas.trim() + " " + nsm.getMessage());
		        }
		      }
		    }  
	    }
      Element propsEl = root.getElement(new XPath("/ServerConfig/properties"));
      Element prop = null;
      if (propsEl!=null) {
	      Elements els = propsEl.getElements(new XPath("property"));
	      while (els.hasMoreElements()) {
	        prop = (Element)els.next();
	        String name = Util.getString("name", prop);
	        // Entries with an empty name are ignored; a repeated name overwrites the earlier value
	        // because entries are applied in document order.
	        if (name.length()!=0) {
		        String value = Util.getString("value", prop);
		        System.setProperty(name.toString(), value.toString());
	        }
	      }
      }
			Log.traza("creando initial context", this, "start", 1, 256);

	    XMLParser config = new XMLParser();
      Hashtable env = config.getEnviroment();
      Log.traza("initial context" + " elementos recibidos " + env.size(), this, "start", 1, 256);
	    // The context is built only for its side effects and is not kept.
	    new InitialContext(env);
      
      Element classEl = null;
			// For each master, the class text is instantiated with its no-argument constructor and
			// receives its whole server element through setConfig before init; the order is
			// interface, connector, processor.
			classEl = root.getElement(new XPath("/ServerConfig/InterfaceServer/class"));
      if (classEl!=null) {
	      String clase = classEl.getTextString();
		    Log.traza("Clase para MasterInterface " + clase, this, "start", 16, 4);
		    masterInterface = (Master)(Class.forName(clase)).newInstance();
	    	masterInterface.setConfig(root.getElement(new XPath("/ServerConfig/InterfaceServer")));
		    masterInterface.init();
	      Log.log("Iniciado servidor master de interfaces", this, "start", 16, 1);
      } else {
	      Log.log("Server de interfaces no definido", this, "start", 16, 2);
      }
      
			classEl = root.getElement(new XPath("/ServerConfig/ConnectorServer/class"));
      if (classEl!=null) {
	      String clase = classEl.getTextString();
		    Log.traza("Clase para MasterConnectors " + clase, this, "start", 16, 4);
		    masterConnector = (Master)(Class.forName(clase)).newInstance();
	    	masterConnector.setConfig(root.getElement(new XPath("/ServerConfig/ConnectorServer")));
		    masterConnector.init();
	      Log.log("Iniciado servidor master de conectores " + clase, this, "start", 16, 1);
      } else {
	      Log.log("Server de conectores no definido", this, "start", 16, 2);
      }
			
      classEl = root.getElement(new XPath("/ServerConfig/ProcessorServer/class"));
      if (classEl!=null) {
	      String clase = classEl.getTextString();
		    Log.traza("Clase para MasterProcessor " + clase, this, "start", 16, 4);
		    masterProcessor = (Master)(Class.forName(clase)).newInstance();
	    	masterProcessor.setConfig(root.getElement(new XPath("/ServerConfig/ProcessorServer")));
		    masterProcessor.init();
	      Log.log("Iniciado servidor master de procesadores", this, "start", 16, 1);
      } else {
	      Log.log("Server de procesadores no definido", this, "start", 16, 2);
      }
      // The scheduler file (a <properties> entry, or -Dscheduler-config) gives Status's
      // cmd=scheduler its tasks.
      String schedulerFile = System.getProperty("scheduler-config");
      if (schedulerFile != null) {
        MSCScheduler scheduler = new MSCScheduler(schedulerFile);
        scheduler.setDaemon(true);
        scheduler.start();
      }
      
    } catch (Exception e) {
      Log.error(e, "Iniciando Servidor en msc.platform.b2b.Starter", this, "start");
      fin();
      // fin has already finalized any masters created before the failure, so main only prints the
      // rethrown exception.
      throw e;
    }
  }

	/**
	 * Finalizes in interface, processor, connector order; masters still null are skipped.
	 */
	public void fin (){
		if (masterInterface!=null) {
			Log.log("finalizando master de interfaces", this, "start", 16, 1);
			masterInterface.finaliza();
		}
		if (masterProcessor!=null) {
			Log.log("finalizando master de processors", this, "start", 16, 1);
			masterProcessor.finaliza();
		}
		if (masterConnector!=null) {
			Log.log("finalizando master de connectors", this, "start", 16, 1);
			masterConnector.finaliza();
		}
	}

  /**
   * Reads the fixed ./config/ServerConfig.xml relative to the working directory rather than
   * merchant-config, replaces masterConnector, and returns null when no connector class is
   * configured.
   */
  public Master startConnectorsServer() throws Exception {
    try {
      String fileConfig = "./config/ServerConfig.xml";
      
      Document doc = new Document(new File(fileConfig));
      Element root = doc.getRoot();
      Element classEl = root.getElement(new XPath("/ServerConfig/ConnectorServer/class"));
      if (classEl!=null) {
	      String clase = classEl.getTextString();
		    Log.traza("Clase para MasterConnectors " + clase, this, "start", 16, 4);
		    masterConnector = (Master)(Class.forName(clase)).newInstance();
	    	masterConnector.setConfig(root.getElement(new XPath("/ServerConfig/ConnectorServer")));
		    masterConnector.init();
	      Log.log("Iniciado servidor master de conectores " + clase, this, "start", 16, 1);
        return masterConnector;
      }      	
      else {
	        return null;
      }
       
    } 
    catch (Exception e) {
        e.printStackTrace();
      // The original stack trace goes to stderr; callers see only a new Exception carrying the
      // original message.
      throw new Exception ("No se pudieron iniciar los Conectores. " + e.getMessage());
    }
  }

  /**
   * Needs masterConnector already set by start or startConnectorsServer, since its servers table
   * is read first.
   */
  public void startConnector(String connectorName) throws Exception {
    try {
        Hashtable servers = masterConnector.getServers();
        Server sv = (Server) servers.get(connectorName);
        Enumeration claves = servers.keys();
        
        // Dumps every server key and each server's getServer value to stderr before the check.
        while (claves.hasMoreElements())
        {
          debug("SRV1:"+(String)claves.nextElement());
        }
        
        Enumeration elementos = servers.elements();
        while (elementos.hasMoreElements())
        {
          debug("SRV2:"+((Server)elementos.nextElement()).getServer());
        }

        // Start is refused only when the named entry exists and its getServer is non-null;
        // otherwise the connector element whose name child equals connectorName is looked up.
        if (servers.containsKey(connectorName) && servers.get(connectorName)!=null && sv.getServer()!=null) {
            throw new Exception ("El Conector "+ connectorName +" se encuentra actualmente Activo. Debe deternerlo primeto antes de Iniciarlo.");
        } else  {
            String fileConfig = "./config/ServerConfig.xml";
            Document doc = new Document(new File(fileConfig));
            Element root = doc.getRoot();
            
            Element conn = root.getElement(new XPath("/ServerConfig/ConnectorServer/connector/name[text()='"+ connectorName  +"']/.." ));
            if (conn==null) {
                throw new Exception ("Conector "+ connectorName +" No encontrado en ServerConfig.xml.");
            }
  					
            // Wrapping the matched connector in a new ConnectorServer root gives setConfig the
            // same shape as the full section but with only this connector, e.g. name X yields a
            // ConnectorServer holding just X's connector element.
            Document docConn = new Document("<ConnectorServer>" + conn.toString() + "</ConnectorServer>");
            Element nodeConn = docConn.getRoot();

            masterConnector.setConfig(nodeConn);
        }       
    }
    catch (Exception e) {
        e.printStackTrace();
      throw new Exception ("No se pudo iniciar el Conector '"+ connectorName +"'. " + e.getMessage());
    }
  }

/**
 * Debug output goes straight to stderr, bypassing Log.
 */
public void debug (String s) {System.err.println(s);}

}
