package b2b.platform.base;

import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;

/**
 * Todo puede tener un maestro, claro el componente Master tambien.
 * 
 *     Every component can have a Master; of course, the component Master too.
 * 
 */
public abstract class Master extends Component {
    
    /**
     * Keyed by the <name> text. Hashtable rejects null keys and values, and a repeated name
     * replaces the earlier server, which finaliza then no longer reaches.
     */
    protected Hashtable _servers = new Hashtable();
    
    /**
     * Asigna Server al servidor
     * 
     *     Sets the Server at the Server
     * @param name
     * @param svr
     */
    public void setServer(String name, Server svr) {
        // A null name throws NullPointerException here.
        _servers.put(name.toString(), svr);
    }
    
    /**
     * Retorna la Tabla Hash de Server
     * Returns the Hash Table of all Servers
     * @return
     */
    public Hashtable getServers() {
        return _servers;
    }
    
    /**
     * Crea server y le asigna los componentes.
     * No es estatico.
     * devuelve la cantidad de servers creados
     * Crear mientras exista la siguiente estructura xml:
     *  	<server>
     *  		<name>ISOCMDSplitter</name>
     *  		<class>b2b.platform.base.IsoCmdSplitter</class>
     *      </server>
     *
     *An instance is created and the components are assingned.
     *Not Static. Returns the number of created Servers.
     * The following XML structure must exist in order to perform the create action
     *  	<server>
     *  		<name>ISOCMDSplitter</name>
     *  		<class>b2b.platform.base.IsoCmdSplitter</class>
     *      </server>
     */
    protected int creaServers(Element root, String elemenName) throws Exception {
        // Each element matching elemenName under root needs <name> and <class>, and a missing one
        // aborts with B2BException. Servers built before a failure stay initialised and
        // registered. Returns how many were built.
        Element e1 = null, e2 = null;
        int cuenta=0;
        String nombre, clase;
        Class cmp=null;
        
        Class[] parameterTypes = new Class[1];
        Object[] arrayObj = new Object[1];
        Method m = null;
        
        
        clase = null;
        parameterTypes[0] = Class.forName("electric.xml.Element");        
        
        Elements el = root.getElements(new XPath(elemenName));
        if (el == null) {
            Log.log("Error! no hay "+elemenName+" definidos en el archivo de configuracion", this, "creaServers", 16, 16384);
            throw new B2BException("Error! no hay "+elemenName+" definidos en el archivo de configuracion");
        }
        while ((e1=el.next()) != null) {
            e2=e1.getElement("name");
            if (e2 == null) {
                Log.log("Error! "+elemenName+" mal definido <name>", this, "creaServers", 16, 16384);
                throw new B2BException("Error! "+elemenName+" mal definido <name>");
            }
            nombre = e2.getTextString();
            Log.traza("Nombre del "+elemenName+" "+nombre, this, "creaServers", 16, 32768);
            
            e2=e1.getElement("class");
            if (e2 == null) {
                Log.log("Error! "+elemenName+" mal definido <class>", this, "creaServers", 16, 16384);
                throw new B2BException("Error! "+elemenName+" mal definido <class>");
            }
            clase = e2.getTextString();
            Log.traza("Clase del "+elemenName+" "+clase, this, "creaServers", 16, 32768);
            // The class must be a Server with a public no-argument constructor, or newInstance or
            // the cast below fails.
            cmp = Class.forName(clase);
            // setConfigStatic(Element) is optional and invoked with a null target, so it must be
            // static. Any failure, including an exception thrown inside it, is only traced.
            try {
                m = cmp.getMethod("setConfigStatic", parameterTypes);
                arrayObj[0] = e1;
                
                m.invoke(null, arrayObj);
            }
            catch (Exception nsm) {
                Log.traza("Clase "+clase+" no tiene metodo setConfigStatic",  this, "creaServers", 16, 32768);
            }
            // initStatic is optional, but only its absence is tolerated, and other failures
            // propagate. Both static hooks run once per element, so a class listed twice gets them
            // twice.
            try {
                m = cmp.getMethod("initStatic", null);
                
                m.invoke(null, null);
            }
            catch (NoSuchMethodException nsm) {
                Log.traza("Clase "+clase+" no tiene metodo initStatic",  this, "creaServers", 16, 32768);
            }
            // setMaster and setConfig run before init, and the server is registered only after
            // init returns.
            Server svr = (Server)cmp.newInstance();
            svr.setMaster(this);
            svr.setConfig(e1);
            svr.init();
            setServer(nombre, svr);
            svr.getQueue().setNombre(new String(nombre));
            // QueueManager must already be bound in JNDI. A failed lookup propagates after the
            // server is already in _servers.
            InitialContext ctx = new InitialContext();
			Log.traza("Buscando en contexto a \"QueueManager\"", this, "creaServers", 16, 32768);
            QueueManager queueMgr = (QueueManager)ctx.lookup( "QueueManager" );
            
            queueMgr.put(new String(nombre), svr.getQueue());
            Log.traza("Guardado en manager de colas a "+nombre, this, "creaServers", 16, 32768);
            Log.log("Iniciado "+elemenName+" Server "+nombre+", clase="+clase,  this, "creaServers", 16, 8192);
            cuenta++;
        }
        return cuenta;
    }
    
    
    /**
     * Llama a finaliza a cada server
     * 
     *     Calls to finalize each server
     */
    public void finaliza() {
        Enumeration servers = _servers.elements();
        Server s;
        
        // A failing server is logged and the rest are still finalized. Hashtable enumeration order
        // is unspecified.
        while (servers.hasMoreElements()) {
            s = (Server)servers.nextElement();
            Log.traza("finalizando server "+s.getNombre(),  this, "finaliza", 16, 8);
            try {
                s.finaliza();
            }
            catch(Exception ex) {
                Log.error(ex, "Llamando a finaliza de "+s.getNombre(), this, "finaliza");
            }
        }
    }
    
}
