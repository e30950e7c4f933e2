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
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Conexion uno a uno, el isocmd va por un lado de la conexion y queda una referencia asociada al identificador.
 * Cuando llega la respuesta se chequea que llego y cual es y se utiliza el identificador para obtener
 * el isocmd asociado, se preguntan los datos necesarios y se termina la transaccion.
 */

public class ConnectorSocketBi extends ConnectorSocket
{
  // Tabla global para las transacciones
  protected static Hashtable tabla = new Hashtable();

  protected volatile boolean blEjecutar = true;
  private Monitor monitor;

	/**
	 * Carga configuracion especifica del Proceso. Este metodo es llamado por el Entorno justo
         * despues de haberse creado el Proceso.
         *
	 * @param element Elemento XML con la configuracion. Solo contiene la definicion de este proceso.
  	 * @exception Exception   any error
	 */
        public void setConfig(Element element) throws Exception
        {
		try 
		{
	                    super.setConfig(element);

			    // Guardar tabla para el connector
			    if (tabla == null) {

				    synchronized (ConnectorSocketBi.class) {
					    Log.traza ("Buscando en contexto a \"tablaColas\"", this, "setConfig", 16, 128);
					    Context ctx = new InitialContext();
					    Hashtable tablaColas = (Hashtable)ctx.lookup("tablaColas");
					    // Si no existe la cola del connector, crearla
					    if (! tablaColas.containsKey(getNombre())) {
						    tabla = new Hashtable();
						    tablaColas.put(getNombre(), tabla);
						    Log.traza ("Guardado en tabla de colas a "+getNombre()+" "+tabla, this, "setConfig", 16, 128);
					    }
					    // Obtenerla
					    else {
						    tabla = (Hashtable)tablaColas.get(getNombre());
						    Log.traza ("Obtenida de tabla de colas a "+getNombre()+" "+tabla, this, "setConfig", 16, 128);
					    }

				    } // synchronized
			    }

				// Enganchar connector se mantiene hasta que se caiga la conexion
				Socket skt = new Socket(addressServer, portServer);
				server.open(skt);
				monitor = new Monitor(this);
				monitor.setDaemon(true);
				monitor.setName(Thread.currentThread().getName()+"-Monitor");
				monitor.start();
				StatusConnector.setConnector(getNombre());

        	}
		catch (Exception ex) 
		{
			Log.error (ex, "Configurando Connector", this, "setConfig");
			throw new B2BException ("Configurando Connector", ex);
		}
	}

	public void action(Object o) {
		try  {
			int[] ix = new int[1];
			IsoCmdTransport t = IsoCmdTransport.getIsoCmd(o, TIMEOUT, ix);

			Log.traza ("IsoCmd recibido del cliente: "+ t.toString(), this, "action", 32, 64); 

			try {
				if( t.getString( "processor_timeout" ) != null ) {
					Date now = new Date();
					long timeactual = now.getTime();
					if( timeactual > t.getlong( "processor_timeout" ) ) {
						Log.traza ( "[" + t.getString( "vtid" ) + ":" + t.getString( "seqnum" ) +
								"] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO", this, "action", 32, 256);
						t.ready(ix[0]);
						throw new Exception( "Connector [" + t.getString( "vtid" ) + ":" + t.getString( "seqnum" ) +
								"] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO" );
					}
				}
				// Destino es el Connector actual
				t.addOutput(getNombre());

				Log.traza ("llamando a preprocesar con TransactionId="+ t.getTransactionId(), this, "action", 32, 256); 
				if (preProcesar(t)) {
					Exception ex = null;
					try {
						Log.traza ("llamando a procesar con TransactionId=" + t.getTransactionId(), this, "action", 32, 256); 
						procesar(t, ix);
					} catch (Exception e) {
						ex = e;
						Log.error (e, "Ejecutando Procesar con TransactionId=" + t.getTransactionId(), this);
						postProcesar (t, false, e);
						// Avisar que la respuesta ya esta lista
						t.delOutput();
						t.ready(ix[0]);
					}
				}
				Log.traza ("saliendo de action", this, "action", 32, 256);
 			} catch (RuntimeException ex)  {
				Log.error (ex, "Procesando transaccion", this);
				// Indicar que esta para llegar el retorno
				t.delOutput();
				Log.traza ("IsoCmd devuelto al cliente: "+ t.toString(), this, "action", 32, 64); 
				// Avisar que la respuesta ya esta lista
				t.ready(ix[0]);
			}
		} catch (Exception ex)  {
			Log.error (ex, "Procesando transaccion", this);
		}
	}

	/**
	 * Recibimiento de una transacci&oacute;n del Flujo de Control para ser enviada por
	 * un socket a un Servidor externo.
	 * @param cmd Comando a enviar.
	 * @return     <CODE>true</CODE>, el cmd fue procesado.
	 *             <CODE>false</CODE>, el cmd no fue procesado e ir&aacute; a la pr&oacute;xima transacci&oacute;n
         * @exception   Exception   Any error
	 */

	public boolean preProcesar(IsoCmdTransport cmd) throws Exception
	{
		Log.traza ("Recibida transaccion ", this, "preProcesar", 16, 1024);

		return true;
	}

	/**
	 * Recibimiento de una transacci&oacute;n del Flujo de Control para ser enviada por
	 * un socket a un Servidor externo.
	 * @param cmd     Comando a enviar.
	 * @return     <CODE>true</CODE>, el cmd fue procesado.
	 *             <CODE>false</CODE>, el cmd no fue procesado e ir&aacute; a la pr&oacute;xima transacci&oacute;n
         * @exception   Exception   Any error
	 */
	public boolean procesar(IsoCmdTransport cmd, int[] ix) throws Exception
        {
		byte trama[] = null;
		try {
		// Tiempo de inicio
                dStart = timer.start();

		Log.traza ("Recibida transaccion "+cmd, this, "procesar", 16, 1024);

		trama = encode(cmd);	
		String key = getKey(cmd);

                Log.traza ("luego de enncode transaccion "+cmd, this, "procesar", 16, 1024);
        	Log.traza ("tiempo de encode en connector: "+timer.end(dStart), this, "procesar", 16, 536870912); 
        	Log.traza ("convertido isocmd a trama para ser enviada["+BcdLib.bytes_hexStr(trama)+"]", this, "procesar", 16, 1024); 

		// Expediente o respuesta ??
		if (cmd.isResponse()) {
			// Recibir
			Log.traza ("isocmd es respuesta con key "+key, this, "procesar", 16, 1024); 
		}
		else {
			tabla.put(key,new Wrap(cmd,ix));
			Log.traza ("guardado isocmd, en la tabla transacciones con key "+key, this, "procesar", 16, 1024); 
		}
     		// Envia los datos por el socket
		enviaDatos(trama);			 			
		Log.traza ("enviado isocmd, esperando por respuesta", this, "procesar", 16, 1024); 
		return true;
		}
	        catch (Exception ex)
        	{
                	Log.error (ex, "Procesando transaccion", this, "procesar"); 
        	        throw new B2BException ("Procesando transaccion", ex); 
        	}
	}	

	/**
	 * Recibimiento de una transacci&oacute;n luego de ser enviada y posteriormente recibido
	 * respuesta
	 * @param cmd              Comando recibido
	 * @param procesado        <CODE>true</CODE>, el procesar fue ejecutado con &eacute;xito
	 *			   <CODE>false</CODE>, no se pudo ejecutar
	 * @param ex               Exception ocurrida, es <CODE>null</CODE> si no hubo error
         * @exception Exception   Cualquier error
	 */
 
	public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception
	{
		// Recibir
		Log.traza ("en postProcesar con TransactionId="+cmd.getTransactionId(), this, "postProcesar", 16, 1024); 
		tabla.remove(getKey(cmd));
		Log.traza ("removiendo transaccion de tabla "+ getKey(cmd), this, "postProcesar", 16, 1024); 
	}

	/*
	 * Envia la trama en un el socket
	 * @param trama Array de bytes a enviar
         * @exception Exception   Cualquier error
	 */
	protected void enviaDatos(byte[] trama) throws Exception {
		server.write(trama);
	}

	/*
	 * Espera la respuesta por un socket.
         * @param cmd  dato de cmd
         * @exception Exception   Cualquier error
	 */
	protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception 
	{
		throw new B2BException( "metodo vacio");
	}
             
	/**
	 * Proceso esta terminando.
	 */
	public void ending() {
		Log.traza ("en ending", this, "ending", 16, 256);
		blEjecutar = false;
		super.ending();
	}

	/**
	 * Genera la clave de la transaccion como TransactionId=TerminalId.
         * @param cmd Transaccion de la que se obtiene la clave
	 */
	protected String getKey(ITransaction cmd) {
		StringBuffer buff = new StringBuffer();
		buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());
		String key = buff.toString();
		Log.traza ("clave creada es "+key, this, "getKey", 16, 1024); 

		return key;
	}

	/**
	 * Hilo que recibe las respuestas del socket y las entrega a su transaccion.
	 * Si se cae la conexion finaliza el entorno.
	 */
	private static class Monitor extends Thread {
		final ConnectorSocketBi owner;
		private Monitor(ConnectorSocketBi bi) {
			owner = bi;
		}

		public void run() {
			IsoCmdTransport cmd;
			IsoCmdTransport res;
			String key;
			Wrap wrap;
			int ix[];
			Exception ex = null;
			boolean resultado = false;
			while(owner.blEjecutar) {
				try {
					// Esperar por un mensaje
					res = owner.recibeDatosThread();
					// Si no llego nada, seguir esperando
					if (res == null)
						continue;

					// Obtener la clave para el isocmd recibido
					key = owner.getKey(res);

					Log.traza ("buscando en la tabla transacciones con key "+key, this, "run", 16, 1024); 

					// Buscar en la tabla el cmd asociado a la respuesta
					wrap = (Wrap) ConnectorSocketBi.tabla.get(key);
					cmd = wrap == null ? null : wrap.cmd;
					ix = wrap == null ? null : wrap.ixs;
					// Si no hay transaccion se envia al output
					if (cmd == null) {
						Log.traza ("no existe transaccion con esa clave, enviando a " + owner.output, this, "run", 16, 1024); 
						owner.enviaTransaction(res);
					}
					else {
						try {
							resultado = false;
							ex = null;
							try {
								Log.traza ("llamando a procesarThread con TransactionId=" + cmd.getTransactionId(), this, "action", 32, 256); 
								resultado = owner.procesarThread(cmd,res);
							} catch (Exception e) {
								ex = e;
								Log.error (e, "Ejecutando Procesar con TransactionId=" + cmd.getTransactionId(), this);
							} finally {
								Log.traza ("llamando a postProcesar TransactionId=" + cmd.getTransactionId(), this, "action", 32, 256); 
								owner.postProcesar (cmd, resultado, ex);
							} 
 						} catch (RuntimeException e) {
							Log.error (e, "Procesando transaccion", this);
						} finally {
							cmd.delOutput();
							Log.traza ("IsoCmd devuelto al cliente: "+ cmd.toString(), this, "run", 32, 64); 
							// Avisar que la respuesta ya esta lista
							cmd.ready(ix[0]);
 						}
					}
				} catch (Exception ie) {
					Log.error (ie, "En run de clase Monitor", this, "run");
					Log.traza ("llamando a finalizar del entorno", this, "run", 32, 64); 
					owner.entorno.finalizar();
					// Si se cayo la conexion se compacta la
					// tabla de conectores vivos
			                StatusConnector.removeConnector(owner.getNombre());
					return;
				}
			}
	        }
	}

	/*
	 * Espera la respuesta por un socket.
         * @return Transaccion recibida, o null si no llego nada
         * @exception Exception   any error
	 */
	protected IsoCmdTransport recibeDatosThread() throws Exception 
	{
		try	{ 
			byte[] trama = server.read(10000);
			Log.traza ("leida trama [" + BcdLib.bytes_hexStr(trama)+"]", this, "recibeDatosThread", 16, 1024); 

		       	IsoCmdTransport res = decode(trama, null);
			Log.traza ("Recibida transaccion "+res, this, "recibeDatosThread", 16, 1024);
			return res;
		}
		catch (TimeOutException e)
		{
			// Hacer nada, sigue esperando
		}
		catch (InterruptedIOException ieo)
		{
			Log.error (ieo, "recibida InterruptedIOException mientras esperaba datos", this, "recibeDatosThread"); 
		}
		catch (IOException io)
		{
			Log.error (io, "recibida IOException mientras esperaba datos", this, "recibeDatosThread");
			throw new B2BException("Esperando por datos del socket", io); 
		}

		return null;
	}
			
	/**
	 * Copia la respuesta recibida en el comando original.
         * @param cmd Comando original
	 * @param res Respuesta recibida
	 */
	protected boolean procesarThread(IsoCmdTransport cmd, IsoCmdTransport res) throws Exception
	{
		try {
			cmd.clearFields();
	      		cmd.addIsoCmd(res);
			return true;
		} 
	        catch (Exception ex)
        	{
                	Log.error (ex, "Procesando transaccion", this, "procesar"); 
        	        throw new B2BException ("Procesando transaccion", ex); 
        	}
	}

	class Wrap {
		IsoCmdTransport cmd;
		int[] ixs;
		public Wrap(IsoCmdTransport c, int[] i) {
			cmd=c;
			ixs=i;
		}
	}
}
