package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.platform.base.B2BException;
import b2b.platform.base.IFormatter;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.ISource;
import b2b.util.ISourceFactory;
import b2b.util.TimeOutException;
import b2b.util.Util;
import b2b.util.log.Log;

import electric.xml.Element;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.rmi.server.UID;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Connector que lee datos desde un ConnectorSocketBiAsynch de forma asincrona
 * permitiendo recibir paquetes cada vez que el origen los envie.
 * <P>
 * Para permitir asincronia, se utiliza una hebra dedicada a proteger la
 * conexion y a recibir los paquetes. Las hebras que requieren enviar una
 * transaccion esperan su respuesta leyendo desde un hashtable compartido,
 * donde la hebra dedicada ha dejado guardadas las transacciones recibidas.
 * 
 */

public class ConnectorSocketBiAsynchReceiver extends Thread
{
	public static int contadorx=0;
	public static ISource server = null;	
	protected static IFormatter fmt = null;

	protected static volatile boolean blEjecutar = false;
	protected static boolean runningOK = false;

	protected static String formatterName = null;
	protected static String formatterClass = null;
	protected static String formatterXMLFile = null;	
	
	public static boolean connectionStarted = false;
	
	public static Socket socketAsynch = null;
	
	/* Mapa de threads activos (hebras clientes) que podrian
	* estar esperando por data de respuesta.
	* Sirve como semaforo para proteger la creacion y cierre del
	* Thread que monitorea la conexion.
	*/
	public static Hashtable activeThreads = new Hashtable();
	/* Mapa donde se depositan las respuestas temporalmente.
	* Se indexa con el sequencial de la transaccion.
	* Cada thread cliente debe encargarse de limpiar su respuesta.
	*/
	public static Hashtable storedResponse = new Hashtable();
	/* Mapa donde se depositan la relacion entre el sequencial
	* de la transaccion y su MsgID/NetWorkDataCode
	* Cada thread cliente debe encargarse de borrar su entrada.
	*/
	public static Hashtable storedMsgid = new Hashtable();

	/* Mapa donde se depositan el momento en que cada transaccion
	* fue recibida y agregada al mapa de respuestas
	* Cada thread cliente debe encargarse de borrar su entrada.
	*/
	public static Hashtable storedResponseTime = new Hashtable();
	/* Tiempo en segundos con que expira una entrada
	* al mapa de respuestas
	*/
	public static int storedResponseTimeout = 20;
	/* Guarda cada cuantos segundos se busca en el mapa de respuestas
	* las entradas antiguas, para despues removerlas.
	*/
	public static int storedResponseCleanup = 50;

	/* Transaccion de largo mas bajo a recibir desde el socket */
	public static int trxMinLength = 10;

	/* Transaccion de largo mas alto a recibir desde el socket */
	public static int trxMaxLength = 2048;

	/* Identificador unico de este Transaction Processor
	   usado para ponerlo en los log para poder discriminar
	   */
	String processorID = getUniqueID();

	static Class lockClass;

	public ConnectorSocketBiAsynchReceiver()
	{

	}
	
	/**
	 * Sets up the single socket connection shared by all instances. The formatter settings are
	 * read only while still null, so they keep their first values across reconnects. Any failure
	 * is logged with the call count and rethrown as B2BException.
	 */
	public void setConfig(Element config, String addressServer, int portServer) throws Exception
	{
		try
		{
			// While run() runs, every later call returns here without doing anything. The end of
			// run() or cleanUp() clears runningOK again.
			if(runningOK)
				return;

		    	debug(">>>!!!!!!!!------SET CONFIG INI--------!!!!!!!!");
			Class lock;
	
			// The Class object is looked up lazily and used as the monitor for all instances. If
			// two threads both load it, they still get the same Class object and lock on the same
			// monitor.
			if((lock = lockClass) == null)    
			{
				try
				{
					lockClass = lock = 
						Class.forName("b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver");
				}
				catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			synchronized (lock)
			{
		
				Log.traza("Asynch: connectionStarted="+connectionStarted,this,
			                  "setConfig",16,1024);

				if (!connectionStarted )
				{

					if(formatterName==null)
					{
						formatterName= 	Util.getString("formatter/name", config).trim();
					}
						Log.traza("Asynch: formatterName="+ formatterName,this,
					                  "setConfig",32,256);
					if(formatterClass==null)
					{
						formatterClass= 	Util.getString("formatter/class", config).trim();
					}
						Log.traza("Asynch: formatterClass="+ formatterClass,this,
					    			  "setConfig",32,256);
					if (formatterXMLFile==null)
					{
						formatterXMLFile=	 Util.getString("formatter/file", config).trim();
					}
						Log.traza("Asynch: formatterXMLFile usado para buscar en JNDI="+formatterXMLFile,
				    	    	    		this,"setConfig",32,256);
					// The formatter is created once. A later config naming another class is
					// ignored while fmt is non-null.
					if(formatterClass!=null && formatterClass.length()>0 && fmt==null)
					{
					
						fmt = (IFormatter)Class.forName(formatterClass).newInstance();
						fmt.setXMLFile(formatterXMLFile);
					}
	
				    	debug(">>>!!!!!!!!--------------!!!!!!!!");


						Log.traza("Asynch: Opening Static Connection ...", this,"setConfig",
										16, 128);

						// connectionStarted is set only after the socket opens. If the constructor
						// throws, the flag stays false and the next setConfig tries again.
						socketAsynch = new Socket(addressServer, portServer);

						Log.traza("Asynch: Opened Connection ...", this, "setConfig",
								  16, 128);

						connectionStarted = true;

				  	  	Log.traza("Asynch: connectionStarted="+connectionStarted,
				    	    	    		this,"setConfig",16,128);

						// configServer must run before server.open, because it is what creates
						// server from "factory-class".
						try
						{
							configServer(config);

							server.open(socketAsynch);
						}
						catch(Exception e)
						{
							try { socketAsynch.close(); } catch (IOException ce) { }
							connectionStarted = false;
							throw e;
						}

				}
			}
			// Counts only calls that got past the runningOK check without failing.
			contadorx=contadorx+1;
		}
		catch(Exception ex)
		{
  	    	    	Log.error(ex,"Configurando Connector. Total de ejecuci\u00f3n de setConfig:"+contadorx, this, "setConfig");	
			throw new B2BException("Configurando Connector",ex);
		}
	}
	
	/**
	 * Every caller writes through the same static server. Each write is followed by a 10 ms pause.
	 */
	public static void enviaDatos(byte[] trama) throws Exception
	{
		
		debug("Asynch: ConnectorSocketBiAsynchReceiver Sincronized writing...Executing");
		server.write(trama);
		debug("Asynch: ConnectorSocketBiAsynchReceiver Sincronized writing...Done.");

		Thread.sleep(10);
	}

	protected String getKey(ITransaction cmd)
	{
		String key = "";
		
		ConnectorGetKey cgk; 
		cgk=new ConnectorGetKey();
		key=cgk.getKey(cmd);

		Log.traza("clave calculada es "+key,this,"getKey", 
			      16, 1024);
		return key;		
	}

	/**
	 * Sets runningOK so that setConfig stops reconnecting while this loop runs. Any Throwable ends
	 * the loop. The finally block closes the server and clears connectionStarted and runningOK, so
	 * the next setConfig opens a new socket.
	 */
	public void run()
	{
		runningOK = true;
		blEjecutar = true;
		try
		{
			Log.traza("Asynch: Starting Asynch Garbage Collector...(Only Once! PID="+ processorID +")",this,
			    	    	    	"setConfig",16, 128);

			MonitorAsynchResTimeOut cleaner = new MonitorAsynchResTimeOut(this);
			cleaner.setDaemon(true);
			cleaner.setName("ConnectorAsynchBi-Cleaner");
			cleaner.start();


			Log.traza("Asynch: Starting MonitorAsynch.run()..",this,"run", 16, 1024);

			while(blEjecutar)
			{
				try
				{
					IsoCmdTransport res = null;

					res = recibeDatosThread();

					// null covers a read timeout, a frame that is too short and a bad trace
					// number. The loop simply reads again.
					if(res==null) continue;

					// saca la clave para guardar la respuesta
					String key = getKey(res);

					Log.traza("Asynch:(PID="+ processorID +") Storing ISOCmd Response under key="+ key,
					          this,"run",
					          16, 1024);

					// The response is stored before its time entry, so the cleaner never sees a
					// time without a response. A second response with the same key replaces the
					// first.
					storedResponse.put(key, res);
					storedResponseTime.put(key, new Long(new Date().getTime()));

				}
				catch(Throwable ex)
				{
					// This includes the B2BException raised for an IOException, so a broken socket
					// ends the receiver.
					Log.error(new Exception(ex.getMessage()), "En run de clase MonitorAsynch", this,"run");
					break;
				}
			}
			return;
		}
		finally
		{
			try { server.close(); } catch (Exception e) { }
			connectionStarted = false;
			runningOK = false;
			activeThreads = new Hashtable();
			Log.traza("Ending run() on MonitorAsynch Thread..", this, "run",
				  32, 64);
		}
	}

	/**
	 * Example with the defaults: it wakes every 50 s (50000 ms) and drops responses older than 20
	 * s. An unclaimed response can therefore stay for up to about 70 s.
	 */
	private static class MonitorAsynchResTimeOut extends Thread
	{
		final ConnectorSocketBiAsynchReceiver outer;

		private MonitorAsynchResTimeOut(ConnectorSocketBiAsynchReceiver receiver)
		{
			outer = receiver;
		}
		public void run()
		{
			try
			{
				long waitP = ConnectorSocketBiAsynchReceiver.storedResponseCleanup * 1000;
				String keyR;
				long currentTime;
				Long trxTime;

				Log.traza("Asynch: Starting MonitorAsynchResTimeOut.run()..",this,
				    	"run", 16, 1024);

				while(ConnectorSocketBiAsynchReceiver.blEjecutar)
				{
					try
					{
						currentTime = (new Date()).getTime();
						trxTime = new Long(0);

						Log.traza("Asynch: MonitorAsynchResTimeOut. Checking every "+ waitP +
			    				  " sec. Total Responses="+ ConnectorSocketBiAsynchReceiver.storedResponseTime.size(),
			    			this,"run",16, 1024);

						Enumeration e = ConnectorSocketBiAsynchReceiver.storedResponseTime.keys();

						// Ver si alguna transaccion en la respuesta ya
						// quedo fuera de tiempo y hay que removerla
						while (e.hasMoreElements())
						{
							try
							{
								keyR = (String)e.nextElement();

								Log.traza("Asynch: MonitorAsynchResTimeOut. keyR="+ keyR, this, "run",
				    						  16, 1024);

								trxTime = ((Long)ConnectorSocketBiAsynchReceiver.storedResponseTime.get(keyR));
								// Example: stored at t=1000 ms, so it expires once currentTime
								// passes 21000 ms.
								if ( (trxTime.longValue() + (ConnectorSocketBiAsynchReceiver.storedResponseTimeout * 1000)) < currentTime )
								{
									removeStoredResponse(keyR);
								}
							}
							catch (Exception ex1)
							{
								// si el dato no se puede leer como Long se registra el error y se sigue
								Log.error(new Exception(ex1.getMessage()), "No se pudo convertir el Key de storedResponseTime a Long - MonitorAsynchResTimeOut", this,"run");
							}
						}
						Thread.sleep(waitP);
					}
					catch(Throwable ex)
					{
						Log.error(new Exception(ex.getMessage()), "En run de clase MonitorAsynchResTimeOut", this,"run");
						break;
					}
				}
				return;
			}
			finally
			{
		  		// activeThreads is also replaced when the cleaner stops, not only when run() ends.
		  		ConnectorSocketBiAsynchReceiver.activeThreads = new Hashtable();
				Log.traza("Ending run() on MonitorAsynchResTimeOut Thread..", this, "run", 32, 64);
			}
		}

		/**
		 * Removes only the response and its time entry. storedMsgid is not touched. A null key is
		 * ignored.
		 */
		public void removeStoredResponse(String key)
		{
			// encontrar y borrar los datos relacionados a la respuesta
			if(key != null)
			{
				if (ConnectorSocketBiAsynchReceiver.storedResponse.containsKey(key))
					ConnectorSocketBiAsynchReceiver.storedResponse.remove(key);
				if (ConnectorSocketBiAsynchReceiver.storedResponseTime.containsKey(key))
					ConnectorSocketBiAsynchReceiver.storedResponseTime.remove(key);
			}
		}
	}

	/**
	 * Waits up to 10000 ms for one frame. It returns null for a timeout, an interrupted read, a
	 * short frame or a bad trace number. Only an IOException is rethrown.
	 */
	protected IsoCmdTransport recibeDatosThread() throws Exception
	{

		try
		{

			Log.traza(" PID(" + processorID + ") Read Sincronizado. storedResponse.size()=" +
				  ConnectorSocketBiAsynchReceiver.storedResponse.size(),
		    		this,"recibeDatosThread",16,1024);

			byte[] trama = server.read(10000);

			Log.traza(" PID(" + processorID + ") leida trama ["+
		    		  BcdLib.bytes_hexStr(trama)+"]",this,
		    		  "recibeDatosThread", 16, 1024);
				
			// la trama debe contener al menos hasta el trace number (21 bytes)
			if (trama == null || trama.length < 21)
			{
				Log.error(new Exception("Trama recibida de largo insuficiente: " + (trama == null ? 0 : trama.length)),
					  "recibida trama incompleta, se descarta", this, "recibeDatosThread");
				return null;
			}

			String msgIdResp = null;
			
			//the trx ID is get from the received data
			String tid = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(trama).substring(12,34)).trim();
			
			//the trace number
			int stn;
			// Offsets count hex characters, two per byte. Characters 12-33 (bytes 6-16) hold the
			// tid and 34-41 (bytes 17-20) the trace number, which is why frames under 21 bytes are
			// dropped.
			try
			{
				stn = Integer.parseInt(BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(trama).substring(34,42)).trim());
			}
			catch (NumberFormatException nfe)
			{
				Log.error(nfe, "recibida trama con trace number invalido, se descarta", this, "recibeDatosThread");
				return null;
			}
			
			// Key form is "<trace number>=<tid>". parseInt drops leading zeros, so a trace of
			// "0123" gives "123=...".
			String key = String.valueOf(stn) + "="+ tid;
			
			//get the MsgID and then delete the entry			
			if(storedMsgid.containsKey(key))
			{
				msgIdResp = (String)storedMsgid.get(key);
				// The entry is removed on the first match, so a repeated response with the same
				// key decodes without a MsgID.
				storedMsgid.remove(key);
			}
			//se tiene que preparar el IsoCmdTrasnport
			IsoCmdTransport res = decode(trama,null,msgIdResp);

			Log.traza(" PID(" + processorID + ") Recibida transaccion "+res,this,
				  "recibeDatosThread", 16, 1024);

			return res;
		}
		catch(TimeOutException e)
		{
			// sin datos dentro del tiempo de espera; se devuelve null
		}
		catch ( InterruptedIOException ieo )
		{
			Log.error(ieo,"recibida InterruptedIOException mientras esperaba datos",this,"recibeDatosThread");
		}
		catch(IOException io)
		{
			Log.error(io, "recibida IOException mientras esperaba datos", this,"recibeDatosThread");
			throw new B2BException("Esperando por datos del socket",io);
		}
		return null;
	}

	/**
	 * Replaces the shared server on every call. An empty "factory-class" is rejected.
	 */
	public void configServer(Element config) throws Exception
	{
	    	
		// obtener el source
		String source = Util.getString("entrada-salida/factory-class", config).trim();
	
		if(source == null || source.length() == 0)
		{
			throw new Exception("Asynch elemento \"factory-class\" no existe en configuracion");
		}
	
		Log.traza("Asynch elemento \"factory-class\"="+ source, this, "setConfig",
		    	  32,256);
	
		// crear instancia
		ISourceFactory fac = (ISourceFactory)Class.forName(source).newInstance();
	
		server = fac.getSource(config);
	    return;
	    	
	}


	/**
	 * Needs the static fmt created by setConfig.
	 */
	protected byte[] encode(IsoCmdTransport cmd) throws Exception
	{
		Log.traza("IsoCmd para generar la trama "+cmd,this,"encode",
			  16, 1024);
		cmd.setFormatterOutputName(formatterName);

		byte[] trama = fmt.encode(cmd);		
		return trama;
	}

	// TODO: revisar si este metodo se puede optimizar, para no preparar
	// el IsoCmdTransport nuevamente
	protected IsoCmdTransport decode(byte[] trama,IsoCmdTransport target,String msgId)
		throws Exception
	{
		// With a target, the target is filled in place and returned. Otherwise a new
		// IsoCmdTransport is built. A non-null msgId selects the decode overload that takes it.
		IsoCmdTransport result;
	
		if(target!=null)
		{
			//Esto esta mal!! porque el formatter pudo haber generado
			// los campos dentro del isocmd y simplemente asignarlos desde otro
			// Bean es un PARCHE!!!
			if(msgId == null)
				fmt.decode(trama,target);
			else
				fmt.decode(trama,target,msgId);

			result = target;
		}
		else
		{
			result = new IsoCmdTransport((msgId==null?fmt.decode(trama):fmt.decode(trama,msgId)));

			result.setFormatterInputName(formatterName);
		}
		Log.traza("IsoCmd generado a partir de trama "+result,this,"decode",
			  16, 1024);

		return result;
	}

	/**
	 * Returns a unique identifier for this Transaction Processor.
	 * @return A unique identifier for this Transaction Processor.
	 */
	public static String getUniqueID()
	{
		String guid = null;
		UID uid = new UID();
		guid = uid.toString();
		return guid;
	}

	/**
	 * If server.close() throws, the exception is swallowed and blEjecutar and runningOK keep their
	 * values.
	 */
	public static void cleanUp()
	{
		try
		{
			activeThreads = new Hashtable();
			server.close();
			
			blEjecutar = false;
			runningOK = false;
		}
		catch(Exception e)
		{
		}
	}

	// Registra en el mapa un thread como activo para recibir transacciones
	public static void registerThread(String processID)
	{
		try
		{
			// Used as a set, so the value is always an empty string.
			activeThreads.put(processID, "");
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * No hace nada; se conserva para las llamadas de depuracion.
	 * @param msg Message to be traced.
	 */
	public static void debug(String msg)
	{
	}

}
