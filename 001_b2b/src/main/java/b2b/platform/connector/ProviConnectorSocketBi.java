/*
 * Keeps one socket open to a server and matches the frames read on it to client requests written
 * on it. setConfig opens the socket and starts a daemon Monitor thread. procesar stores each
 * request with its ixs array in the static tabla under a transactionId=terminalId key, writes it
 * and returns while the client keeps waiting. Monitor loops reading frames and looks each one up
 * by the same key; a match is copied into the stored command, removed through postProcesar and
 * released to the client, and a frame with no match is forwarded with enviaTransaction. ending
 * stops the loop through blEjecutar, and StatusConnector is updated when the connector starts and
 * when sending or reading fails.
 */
package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.TimeOutException;
import b2b.util.log.Log;

import electric.xml.Element;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.InitialContext;

/**
 * Extiende la clase ConnectorSocket para implementar el trabajo sobre un Socket
 */
public class ProviConnectorSocketBi extends ConnectorSocket {

    /**
     * Pending requests keyed by getKey; the field is static, so all instances in the JVM share it.
     * procesar adds entries, Monitor reads them and postProcesar removes them.
     */
    protected static Hashtable tabla = new Hashtable();

    /**
     * volatile so that the Monitor thread sees the write made by ending and leaves its loop at its
     * next check.
     */
    protected volatile boolean blEjecutar = true;

    private Monitor monitor;

    /**
     * Configura Connector con los datos del elemento XML recibido como parametro.
     * Levanta un thread de la clase Monitor para que atienda los mensajes recibidos.
     *
     * @param element Elemento que contiene los datos necesarios para la configuracion.
     * @exception Exception Cualquier excepcion surgida durante el proceso de inicializacion, es lanzada como Excepcion.
     */
	public void setConfig(Element element) throws Exception
	{
		try
		{
			super.setConfig(element);
			
			if(tabla == null)
			{
				// The class lock stops two instances with the same name from both creating a
				// table; the first stores its table in the JNDI-bound tablaColas map and later
				// instances reuse it.
				synchronized (ProviConnectorSocketBi.class) {
					Log.traza("Buscando en contexto a \"tablaColas\"", this, "setConfig", 16, 128);
        			Hashtable tablaColas = (Hashtable)(new InitialContext()).lookup("tablaColas");
					if (!tablaColas.containsKey(getNombre()))
					{
						tabla = new Hashtable();
						tablaColas.put(getNombre(), tabla);
						Log.traza("Guardado en tabla de colas a " + getNombre() + " " + tabla, this, "setConfig", 16, 128);
					}
					else
					{	
						tabla = (Hashtable)tablaColas.get(getNombre());
						Log.traza("Obtenida de tabla de colas a " + getNombre() + " " + tabla, this, "setConfig", 16, 128);
					}
				}
			}
			// Opens the long-lived socket that enviaDatos writes to and the Monitor reads from; it
			// has to be open before the Monitor starts.
			server.open(new Socket(addressServer, portServer));
			monitor = new Monitor(this);
			// Daemon, so a Monitor that is still running does not keep the JVM alive.
			monitor.setDaemon(true);
			monitor.setName(Thread.currentThread().getName() + "-Monitor");
			monitor.start();
			// Registration happens only after the socket and the Monitor are up, so a failure
			// above leaves the connector unregistered.
			StatusConnector.setConnector(this.getNombre());	
		}
		catch(Exception ex)
		{
			Log.error(ex, "Configurando Connector", this, "setConfig");
			throw new B2BException("Configurando Connector", ex);
		}
	}
	
    /**
     * Recibe y procesa un IsoCmd.
     *
     * @param obj Objeto del que se obtiene el IsoCmd a ser tratado.
     */
    public void action(Object obj)
    {
        try {	
			int[] ixs = new int[1];
            IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);
			Log.traza("IsoCmd recibido del cliente: " + t.toString(), this, "action", 32, 64);
			try {
				t.addOutput(getNombre());
				Log.traza("llamando a preprocesar con TransactionId="+t.getTransactionId(), this, "action", 32, 256);
				if(preProcesar(t)) {
					Exception ex = null;
					try {
						Log.traza("llamando a procesar con TransactionId="+t.getTransactionId(), this, "action", 32, 256);
						// When this succeeds, procesar returns as soon as the request is written,
						// and the client keeps waiting until the Monitor matches the reply.
						procesar(t, ixs);
					}
					catch(Exception ex1) {
						ex = ex1;
						Log.error(ex, "Ejecutando Procesar con TransactionId="+t.getTransactionId(), this);
						// When sending fails, the table entry is dropped and the client is
						// released at once, because no reply can be matched to it any more.
						postProcesar(t, false, ex);
						t.delOutput();
						Log.traza("IsoCmd devuelto al cliente: " + t.toString(), this, "action", 32, 64);
						t.ready(ixs[0]);
					}
				}
				Log.traza("saliendo de action", this, "action", 32, 256);
			}
			catch(RuntimeException rex) {
				Log.error(rex, "Procesando transaccion", this);
				t.delOutput();
				Log.traza("IsoCmd devuelto al cliente: " + t.toString(), this, "action", 32, 64);
				t.ready(ixs[0]);
			}
		}
		catch(Exception e) {
			Log.error(e, "Procesando transaccion", this);
		}
    }
	
	
	public boolean preProcesar(IsoCmdTransport cmd) throws Exception {
		Log.traza("Recibida transaccion ", this, "preProcesar", 16, 1024);
		return true;	
	}
	
	
	public boolean procesar(IsoCmdTransport cmd, int[] ixs) throws Exception {
		byte[] trama = null;
		try {	
			dStart = timer.start();
			Log.traza("Recibida transaccion " + cmd, this, "procesar", 16, 1024);
			trama = encode(cmd);
			// The key comes from the outgoing command, so the server's reply has to carry the same
			// transaction id and terminal id for the Monitor to find it.
			String key = getKey(cmd);
			Log.traza("luego de enncode transaccion " + cmd, this, "procesar", 16, 1024);
			Log.traza("tiempo de encode en connector: " + timer.end(dStart), this, "procesar", 16, 536870912);			
			Log.traza("convertido isocmd a trama para ser enviada[" + BcdLib.bytes_hexStr(trama) + "]", this, "procesar", 16, 1024);
			// A response needs no reply, so it is written without a table entry; a request is
			// stored before enviaDatos so that a reply the Monitor reads right after the write
			// already finds its entry.
			if (cmd.isResponse()) 
			{
				Log.traza("isocmd es respuesta con key " + key, this, "procesar", 16, 1024);
			}
			else
			{
				tabla.put(key, new Wrap(cmd, ixs));
				Log.traza("guardado isocmd, en la tabla transacciones con key " + key, this, "procesar", 16, 1024);
			}
			enviaDatos(trama);
			Log.traza("enviado isocmd, esperando por respuesta", this, "procesar", 16, 1024);
			return true;
		}
		catch(Exception ex) {
			// A failure here lowers this connector's count in StatusConnector before the exception
			// is rethrown.
			StatusConnector.removeConnector(this.getNombre());
			Log.error(ex, "Procesando transaccion", this, "procesar");
			throw new B2BException("Procesando transaccion", ex);
		}
	}
	
	
	public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception {
		Log.traza("en postProcesar con TransactionId="+cmd.getTransactionId(), this, "postProcesar", 16, 1024);
		// Once the entry is removed, a later frame with the same key is treated as unsolicited and
		// forwarded instead of matched.
		tabla.remove(getKey(cmd));
		Log.traza("removiendo transaccion de tabla " + getKey(cmd), this, "postProcesar", 16, 1024);
	}

    /**
     * Envía datos al servidor al que se conecta.
     *
     * @param trama Datos a enviar.
     * @exception Exception Cualquier excepción surgida durante el proceso, es lanzada como Excepción.
     */
    protected void enviaDatos(byte[] trama) throws Exception
    {
		server.write(trama);
    }

    /**
     * No implementado; lanza siempre una B2BException.
     *
     * @param cmd IsoCmd con el que se relaciona la recepcion.
     * @exception Exception Siempre.
     */
    protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception
    {
        throw new B2BException("metodo vacio");
    }

    /**
     * Detiene el bucle del Monitor y finaliza el conector.
     */
    public void ending()
    {
		Log.traza("en ending", this, "ending", 16, 256);
		// The Monitor checks this flag only between reads, so it stops after its current read
		// returns.
		blEjecutar = false;
        super.ending();		
    }

	protected String getKey(ITransaction cmd)
	{
    	StringBuffer buff = new StringBuffer();
    	// Same format that Monitor uses on incoming frames: 42 and " T7 " give "42=T7".
    	buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());
    	String key = buff.toString();
    	Log.traza("clave creada es " + key, this, "getKey", 16, 1024);
    	return key;
	}
	
	private static class Monitor extends Thread 
	{
		/**
		 * Holds the connector as an explicit field because Monitor is a static nested class.
		 */
		final ProviConnectorSocketBi outer;
		
		private Monitor(ProviConnectorSocketBi bi1) 
		{
			this.outer = bi1;
		}
		
		public void run() 
		{
			Exception ex =null;
			boolean resultado=false;
			while(this.outer.blEjecutar)
			{
				try
				{
					IsoCmdTransport transaccionp =this.outer.recibeDatosThread();
					// null means the read timed out or was interrupted; the loop checks blEjecutar
					// again and reads again.
					if(transaccionp==null) continue;
					String key = this.outer.getKey(transaccionp);
					Log.traza("buscando en la tabla transacciones con key " + key, this, "run", 16, 1024);
					Wrap wrap = (Wrap)ProviConnectorSocketBi.tabla.get(key);
					IsoCmdTransport cmd = wrap == null ? null : wrap.cmd;
					int[] ixs = wrap == null ? null : wrap.ixs;
					// With no pending request under this key, the frame is treated as a new
					// message from the server and sent on to the output.
					if (cmd == null) 
					{
						Log.traza("no existe transaccion con esa clave, enviando a " + this.outer.output, this, "run", 16, 1024);
						this.outer.enviaTransaction(transaccionp);
					}
					else
					{
                        try 
                        {
                            resultado=false;
                            try 
                            {
                                Log.traza("llamando a procesarThread con TransactionId="+cmd.getTransactionId(), this, "action", 32, 256);
                                resultado=this.outer.procesarThread(cmd,transaccionp);
                            }
                            catch (Exception ex1)
                            {
                                ex = ex1;
                                Log.error(ex, "Ejecutando Procesar con TransactionId="+cmd.getTransactionId(), this);
                            } 
                            finally {
                                Log.traza("llamando a postProcesar TransactionId="+cmd.getTransactionId(), this, "action", 32, 256);
                                // postProcesar runs in a finally block, so the entry is removed
                                // even when copying the reply fails.
                                this.outer.postProcesar(cmd, resultado, ex);
                            }
                        }
                        catch(RuntimeException rex)
                        {
                            Log.error(rex, "Procesando transaccion", this);
                        }
                        finally {
                            // The waiting client is released only after its entry is gone, on
                            // success and on failure alike.
                            cmd.delOutput();
                            Log.traza("IsoCmd devuelto al cliente: " + cmd.toString(), this, "run", 32, 64);
                            cmd.ready(ixs[0]);
                        }
					}
				}		
				catch(Exception ex1)
				{
					// A checked exception, such as the B2BException that recibeDatosThread throws
					// for an IOException, ends the loop for good: the environment is finalized and
					// the connector's count is lowered.
					Log.error(ex1, "En run de clase Monitor", this, "run");
					Log.traza("llamando a finalizar del entorno", this, "run", 32, 64);
					this.outer.entorno.finalizar();
					StatusConnector.removeConnector(this.outer.getNombre());
					break;					
				}								
			}		
		}
	}
	
	protected IsoCmdTransport recibeDatosThread() throws Exception
	{
		try
		{	
			// A timeout is swallowed and an interrupted read is only logged, and both fall through
			// to return null; other IOExceptions are wrapped and thrown.
			byte[] trama = server.read(10000);
			Log.traza("leida trama [" + BcdLib.bytes_hexStr(trama) + "]", this, "recibeDatosThread", 16, 1024);		
			IsoCmdTransport res = decode(trama, null);
			Log.traza("Recibida transaccion " + res, this, "recibeDatosThread", 16, 1024);
			return res;							
		}	
		catch (TimeOutException to)
		{
		}
		catch(InterruptedIOException ieo)
		{	
			Log.error(ieo, "recibida InterruptedIOException mientras esperaba datos", this, "recibeDatosThread");
		}
		catch(IOException io)
		{
			Log.error(io, "recibida IOException mientras esperaba datos", this, "recibeDatosThread");
			throw new B2BException("Esperando por datos del socket", io);
		}		
		return null;
	}
	
	protected boolean procesarThread(IsoCmdTransport cmd, IsoCmdTransport res) throws Exception 
	{
		try 
		{	
			// Empties the waiting command and fills it from the reply, so the client gets the
			// answer in the same object it sent.
			cmd.clearFields ();
			cmd.addIsoCmd(res);
			return true;
		}
		catch(Exception ex) 
		{
			Log.error(ex, "Procesando transaccion", this, "procesar");
			throw new B2BException("Procesando transaccion", ex);
		}
	}	
	
	/**
	 * Pairs a pending command with the ixs array that ready needs to release its client.
	 */
	class Wrap
	{
		IsoCmdTransport cmd;
		int[] ixs;
		
		public Wrap(IsoCmdTransport c, int[] i)
		{
			this.cmd = c;
			this.ixs = i;
		}
	}	
	
	/**
     * Decodifica una trama, generando un IsoCmd.
     *
     * @param trama Array de bytes con la trama a ser decodificada.
     * @param c IsoCmd con el cual trabaja actualmente.
     * @return Objeto IsoCmdTransport con el resultado de la decodificacion.
     * @exception Exception Cualquier excepción surgida durante el proceso, es lanzada como Excepción.
     */
    protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c) throws Exception
    {	
		return decode(trama,c,null);
	}
	
	protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c, String msgId) throws Exception
	{
        IsoCmdTransport r = null;
        // If c is given, the frame is decoded into c and c is returned; otherwise a new
        // IsoCmdTransport is built and tagged with formatterName. A null msgId selects the
        // fmt.decode overloads that take no id.
        if(c != null)
        {
            if (msgId == null)
            	fmt.decode(trama, c);
            else
            	fmt.decode(trama, c, msgId);            	
            r = c;
        }
        else
        {
        	r = new IsoCmdTransport((msgId == null ? fmt.decode(trama) : fmt.decode(trama, msgId)));
        	r.setFormatterInputName(formatterName);
        }
		Log.traza("IsoCmd generado a partir de trama " + r, this, "decode", 16, 1024);
        return r;
    }
	
}
