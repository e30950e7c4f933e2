/*
 * Base for a worker action that handles one IsoCmdTransport per call to action. setConfig reads
 * the timeout, formatter, I/O source and output queue name from the processor XML element, and
 * starting must follow it because it builds the formatter from the class name that setConfig
 * stored. action passes each command through the preProcesar, procesar and postProcesar hooks that
 * subclasses override. Once obtained, the command is handed back through t.ready in a finally
 * block. enviaTransaction forwards a command to a named queue through a QueueManager fetched from
 * JNDI.
 */
package b2b.platform.base;

import b2b.util.ISource;
import b2b.util.ISourceFactory;
import b2b.util.Util;
import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSIClientAction;

import electric.xml.Element;

import javax.naming.InitialContext;

public abstract class Process extends Component implements IProcess, MSIClientAction {
  protected MSGenServer svr;
  protected MSGenServer.MSClient entorno;
  protected boolean __isReady = false;
  protected Element config;
  protected IFormatter fmt;
  protected String formatterName,
                   formatterClass,
                   formatterXMLFile;
  protected ISource server;
  protected QueueManager queueMgr;
  protected String output=null;
  /**
   * Milliseconds, overridden by the "timeout" setting; the same value bounds getIsoCmd and the
   * wait in enviaTransaction.
   */
  protected int TIMEOUT=60000;  // por omision tiempo de espera es de 60 segundos
  private HiResTimer timer = new HiResTimer();
  private double dStart=0.0,
                 dStart1=0.0;
  
  public Process() { super(); }

  public void starting(MSGenServer svr, MSGenServer.MSClient entorno) throws Exception {
    try {
      Log.traza("en starting", this, "starting", 32, 256);
      this.svr = svr;
      this.entorno = entorno;
      // de aqui se debe leer lo del formatterClass
      if (this.formatterClass!=null && this.formatterClass.length()>0) {
        // Built reflectively, so the class needs a public no-argument constructor; an empty or
        // absent class name leaves fmt null.
        this.fmt = (IFormatter) Class.forName(this.formatterClass).newInstance();
        this.fmt.setXMLFile(this.formatterXMLFile);
      }
    } catch(Exception ex) {
      Log.error(ex, "En starting", this, "starting");
      throw new B2BException("En starting", ex);   /* se propaga como B2BException */
    }
  }

  public void action(Object obj) {
    try {
		// One-element array lets getIsoCmd return an extra int, which is later given to t.ready.
		int[] ixs = new int[1];
		IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj, this.TIMEOUT, ixs);
		boolean bien=false;
	    Log.traza("IsoCmd recibido del cliente: " + t.toString(), this, "action", 32, 64);
		try {
		  // Paired with delOutput in the finally below, so the name is removed whatever the hooks
		  // do.
		  t.addOutput(getNombre());
		  Log.traza("llamando a preprocesar con TransactionId=" + t.getTransactionId(), this, "action", 32, 256);
		  // When preProcesar returns false, neither procesar nor postProcesar runs, but the
		  // command is still handed back.
		  if (preProcesar(t)) {
	        // Both stay at their defaults when procesar throws: ex holds the exception and bien
	        // stays false, and postProcesar gets both.
	        Exception ex = null;
	        try {
	        	Log.traza("llamando a procesar con TransactionId=" + t.getTransactionId(), this, "action", 32, 256);
	        	bien = procesar(t);
	        } catch(Exception e) {
	        	ex = e;
	        	Log.error(ex, "Ejecutando Procesar con TransactionId=" + t.getTransactionId(), this);
	        } finally {
        		Log.traza("llamando a postprocesar con resultado=" + bien + " y TransactionId=" + t.getTransactionId(), this, "action", 32, 256);
	        	postProcesar(t, bien, ex);
	        }
	      }
	      Log.traza("saliendo de action", this, "action", 32, 256);
		} catch (RuntimeException rte) {
			Log.error(rte, "Procesando transaccion", this);
		} finally {
			t.delOutput();
		    Log.traza("IsoCmd devuelto al cliente: " + t.toString(), this, "action", 32, 64);
		    t.ready(ixs[0]);
		}
    } catch(Exception e) {
    	Log.error(e, "Procesando transaccion", this);
    }
  }

  public void ending() {
    Log.traza("en ending", this, "ending", 32, 256);
  }

  public void ready() {
    Log.traza("en ready", this, "ready", 32, 256);
    __isReady = true;
  }

  public boolean isReady() { return __isReady; }

  public void setConfig(Element processorElement) throws Exception {
    Log.traza("en setConfig ", this, "setConfig", 32, 256);
    config = processorElement;
    super.setConfig(config);
    // Optional; a non-numeric value throws NumberFormatException out of setConfig.
    String strTimeout = Util.getString("timeout", this.config);
    if (strTimeout != null && strTimeout.length() > 0)
      this.TIMEOUT = Integer.parseInt(strTimeout);
    Log.traza("timeout=" + this.TIMEOUT, this, "setConfig", 32, 256);

    this.formatterName = Util.getString("formatter/name", this.config).trim();
    Log.traza("formatterName=" + this.formatterName, this, "setConfig", 32, 256);
    this.formatterClass = Util.getString("formatter/class", this.config).trim();
    Log.traza("formatterClass=" + this.formatterClass, this, "setConfig", 32, 256);
	this.formatterXMLFile = Util.getString("formatter/file", this.config).trim();
    Log.traza("formatterXMLFile usado para buscar en JNDI=" + this.formatterXMLFile, this, "setConfig", 32, 256);

    String source= Util.getString("entrada-salida/factory-class", config).trim();
    // Without a factory class, server stays null.
    if ( source == null || source.length() == 0 ) {
      Log.traza("elemento \"factory-class\" no existe en configuracion", this, "setConfig", 16, 256);
    } else {
  		Log.traza("elemento \"factory-class\"=" + source, this, "setConfig", 32, 256);
      // el ISource se crea desde el factory
  		ISourceFactory fac= (ISourceFactory)Class.forName(source).newInstance();
      // The factory receives the whole processor element and chooses its own settings from it.
      this.server = fac.getSource(config);
    }
    this.output = Util.getString("output", this.config).trim();
    Log.traza("output=" + this.output, this, "setConfig", 16, 4);
  }

  /**
   * The defaults return true, so each command reaches procesar and then postProcesar unless a
   * subclass overrides them.
   */
  public boolean preProcesar(IsoCmdTransport cmd) throws Exception {
	  Log.traza("en preProcesar con TransactionId=" + cmd.getTransactionId(), this, "preProcesar", 32, 256);
	  return true;
  }

  public boolean procesar(IsoCmdTransport cmd) throws Exception {
	  Log.traza("en procesar con TransactionId=" + cmd.getTransactionId(), this, "procesar", 32, 256);
	  return true;
  }

  public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception {
	  Log.traza("en postProcesar con TransactionId=" + cmd.getTransactionId(), this, "postProcesar", 32, 256);
  }

  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx) throws Exception {
    return enviaTransaction(pTx,this.output);
  }

  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output) throws Exception {
    // Fetched once by JNDI name and kept for later calls.
    if (this.queueMgr==null) {
        synchronized (this) {
          Log.traza("Buscando en contexto a \"QueueManager\"", this, "enviaTransaction", 32, 256);
          this.queueMgr = (QueueManager) new InitialContext().lookup("QueueManager");
        }
    } else
      Log.traza("QueueManager ya obtenido", this, "enviaTransaction", 32, 256);

    // Waits up to this process's TIMEOUT, not the QueueManager default.
    return this.queueMgr.enviaTransaction (pTx,output,this.TIMEOUT);
  }

} // class
