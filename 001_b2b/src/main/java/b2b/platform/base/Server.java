/*
 * Base for a pooled server configured from XML. setConfig reads the initial and maximum thread
 * counts, an optional dependency and the pool timeout, and shuts down any running pool first.
 * creaServer starts an MSGenServer with this object as both the server and the action factory.
 * getRequest hands out items from the internal Cola, and create builds actions that, when they are
 * Components, get this server's config element. finaliza stops the pool and clears the reference,
 * so a later setConfig or creaServer starts clean.
 */
package b2b.platform.base;

import b2b.util.Util;
import b2b.util.log.Log;

import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSIActionFactory;
import com.megasoft.ikernel.MSIClientAction;
import com.megasoft.ikernel.MSIServer;

import electric.xml.Element;

import javax.naming.InitialContext;

public abstract class Server extends Component implements MSIServer, MSIActionFactory
{
	protected String clase;
	protected String factoryName;
	protected MSIActionFactory factory;
	protected Cola queue=new Cola(15);
	protected Master master;
	protected MSGenServer server;
	protected Element config;
	protected int _min, _max;
	protected String __depend;            //dependencia
	/**
	 * Milliseconds, overridable by "pooltimeout"; passed to the pool and doubled for the queue
	 * wait in getRequest.
	 */
	protected int pool_timeout=15000;

	protected boolean ready=false;

     public Server() {
       super();
     }

    public void setConfig(Element config) throws Exception {
		synchronized (this) {
		  // Reconfiguring stops a running pool, so creaServer must be called again afterwards.
		  if (server!=null) finaliza();
		  server =null;
		}

      this.config = config;
	  super.setConfig(this.config);

      // "inicial" and "maximo" are required: a missing or non-numeric value throws
      // NumberFormatException.
      this._min=Integer.parseInt(Util.getString("inicial",this.config));
      Log.traza("Cantidad inicial de hilos " + this._min, this, "setConfig", 16, 4);
      this._max=Integer.parseInt(Util.getString("maximo",this.config));
      Log.traza("Cantidad maxima de hilos " + this._max, this, "setConfig", 16, 4);
      this.__depend = Util.getString("depende",this.config);
      Log.traza( this.getNombre() + " depende de " + this.__depend, this, "setConfig", 16, 4);
      if (this.__depend != null && this.__depend.length() > 0){
         InitialContext ctx = new InitialContext();
         Log.traza("Buscando en contexto a \"QueueManager\"", this, "setConfig", 16, 4);
         QueueManager queueMgr = (QueueManager) ctx.lookup( "QueueManager");
         // No upper bound: setConfig blocks, checking every 5 seconds, until a queue with the
         // dependency's name is in the shared registry.
         while (queueMgr.getCola (this.__depend)== null) {
             Log.traza(this.getNombre() + " esperando por " + this.__depend, this, "setConfig", 16, 4);
             Thread.sleep (5000);
         }
      }
      String strTimeout = Util.getString("pooltimeout", this.config);
      if (strTimeout != null && strTimeout.length() > 0)
        this.pool_timeout = Integer.parseInt(strTimeout);
      Log.traza(this.getNombre() + " pooltimeout de " + this.pool_timeout, this,
                "setConfig", 16, 4);
    };

    /**
     * The nombre argument names the pool; getNombre() is only logged.
     */
    protected void creaServer(Element config, String nombre) throws Exception {
       // Nombre
      String nombre1 = this.getNombre();
      Log.log("Iniciado Server, factory=" + factoryName + ", clase=" + clase + ",min=" + this._min + ",max=" + this._max + ",name=" + nombre1, this, "creaServer", 16, 4 );
      // This object is passed twice, as the MSIServer that supplies requests and as the
      // MSIActionFactory that supplies actions.
      this.server = new MSGenServer(this._min, this._max, this, this, nombre, null );
      this.server.setTimeOut(pool_timeout);
      this.server.start();

	}

	public MSGenServer getServer()
    {
		return this.server;
    };

    public void setMaster(Master m)
    {
	    master=m;
    };


    public Cola getQueue() {
		Log.traza("Retornando instancia de la cola " + this.queue + " de " + this.getNombre(), this, "getQueue", 16, 4);
		return queue;
    }

    // por si la clase hija quiere hacer algo antes de iniciarse
    public void runInicio() throws Exception { Log.traza("Iniciando servidor " + this.getNombre(), this, "runInicio", 16, 4); };

    public Object getRequest() throws Exception
    {
	Log.traza("Esperando por request de cola " + this.queue + " de " + this.getNombre(), this, "getRequest", 16, 16);
	// Example: with pool_timeout 15000 the wait is 30000 ms. A null result is returned as is.
	Object obj = this.queue.removeItem(this.pool_timeout*2);
	if (obj==null) {
		Log.traza("Retornando null request",this, "getRequest", 16, 16);
	} else
		Log.traza("Retornando request",this, "getRequest", 16, 16);
	return obj;
    };

    /**
     * Hook for subclasses; the no-argument finaliza calls it with null before stopping the pool.
     */
    public void finaliza(Exception ex) {
	    Log.traza("Finalizando servidor", this, "finaliza", 16, 8);
    };

    public void finaliza() throws Exception {
	finaliza(null);
	// The null check under the lock means a second call returns without stopping anything.
	synchronized (this) {
		if (this.server==null) return;
		this.server.finaliza();
		this.server=null;
	}
    };
    // MSIActionFactory. Retorna instancia de la accion
    public MSIClientAction create() throws Exception
    {
	    MSIClientAction action=null;
	    // A configured factory takes precedence; otherwise clase is loaded reflectively and needs
	    // a public no-argument constructor.
	    if (factory!=null) {
	        Log.traza("creando instancia Action usando factory " + factory.getClass().getName(), this, "create", 16, 4);
		action= factory.create();
		Log.traza("creada instancia Action usando factory ", this, "create", 16, 4);
	    } else {
		Log.traza("creando instancia Action " + clase, this, "create", 16, 4);
		action= (MSIClientAction) Class.forName(clase).newInstance();
		Log.traza("creada instancia Action " + clase, this, "create", 16, 4);
	    }
	    // This is how a Process gets its timeout, formatter and output settings from the server's
	    // XML.
	    if (action instanceof Component) {
		Log.traza("instancia Action es tipo component llamando a setConfig", this, "create", 16, 4);
	        ((Component)action).setConfig(config);
	    } else
	        Log.traza("instancia Action no es tipo component", this, "create", 16, 4);
	    return action;
    }

  /**
   * Set only through setReady; it is separate from the per-action flag in Process.
   */
  public boolean isReady() { return ready; }

  public void setReady(boolean r){ ready = r; }
} // class
