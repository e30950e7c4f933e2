/*
 * Sends ISO commands over a socket and matches the responses, which arrive asynchronously, back to
 * the client threads waiting on them. setConfig starts and registers a
 * ConnectorSocketBiAsynchReceiver, starts a Monitor thread and sends an optional logon frame, so
 * it must run before action does any work. action calls preProcesar and then procesar. procesar
 * encodes the command, stores it in tabla under the key "transactionId=terminalId" and writes the
 * frame through the receiver. The Monitor polls the receiver's storedResponse, finds the pending
 * entry with the same key, copies the response into it and releases the client with ready. tabla
 * is the state shared by the client threads and the Monitor thread.
 */
package b2b.platform.connector.ConnectorAsynch;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.platform.connector.ConnectorSocket;
import b2b.platform.connector.StatusConnector;
import b2b.util.BcdLib;
import b2b.util.log.Log;

import electric.xml.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;

public class ConnectorSocketBiAsynch extends ConnectorSocket
{
	/**
	 * Pending requests keyed by getKey, each holding a Wrap. procesar puts entries, the Monitor
	 * reads them, and postProcesar removes them. Hashtable's synchronized methods let these
	 * different threads use it.
	 */
	protected Hashtable tabla = new Hashtable();	
    protected StatusConnector StatusConnector_2 = new StatusConnector();
	/**
	 * The Monitor thread reads this flag on each loop pass and ending clears it from another
	 * thread, so it is volatile to make the change visible.
	 */
	protected volatile boolean blEjecutar = true;
	private Monitor monitor;
	
	/**
	 * Registered with the receiver in setConfig. The Monitor stops itself as soon as this id is
	 * missing from the receiver's activeThreads.
	 */
	public String processorID = ConnectorSocketBiAsynchReceiver.getUniqueID();
	public boolean connectionStarted = false;
      ConnectorSocketBiAsynchReceiver connAsynch = new ConnectorSocketBiAsynchReceiver();
	
	private Date tCreation = new Date();
	
	// Cerrojo de clase compartido por todas las instancias del conector
	static Class connectorClass;
    
	/**
	 * super.setConfig runs first because it sets the inherited addressServer and portServer that
	 * the receiver is configured with. Any failure is logged and rethrown wrapped in a
	 * B2BException.
	 */
	public void setConfig( Element config ) throws Exception
	{
        try 
        {
        	super.setConfig(config);
	    	if ( connectorClass == null )
	    	{
	    		try 
	    		{
	    			connectorClass = Class.forName("b2b.platform.connector.ConnectorAsynch.ConnectorSocketBiAsynch");
	    		} 
	    		catch (ClassNotFoundException e) 
	    		{
	    			// A missing class would mean this class itself cannot be found, so the
	    			// exception is rethrown as an Error rather than a checked exception.
	    			throw new NoClassDefFoundError( e.getMessage() );
	    		}			
	    	}
	    	synchronized (connectorClass)
	    	{				
				// Iniciar conexión es un proceso por clase.
		        Log.traza( "Asynch: connectionStarted="+connectionStarted, this, "setConfig", 16,128);
				// connectionStarted is an instance field that starts false, so this block runs on
				// the first setConfig call of each instance.
				if (!connectionStarted)
				{
                    Log.traza( "Asynch: Starting Asynch Conn Thread ...(Only once! PID="+processorID+")", this, "setConfig", 16,128);				
					// Cargamos el receptor. 
					Log.traza( "Asynch: Loading MonitorAsynch..", this, "setConfig", 16,128);			
					connAsynch = new ConnectorSocketBiAsynchReceiver();
					connAsynch.setConfig(config,addressServer,portServer);			
			        // Daemon status keeps the receiver thread from holding the JVM open at
			        // shutdown.
			        connAsynch.setDaemon( true );
			        connAsynch.setName( Thread.currentThread().getName() + "-" + "MonitorAsynch" );
			        connAsynch.start();				
					// action refuses to run until this flag is true.
					connectionStarted = true;	
                    Log.traza( "Asynch: Loaded Asynch Conn Thread ...(Only once! PID="+processorID+")", this, "setConfig", 16,128);				
				}
				// Runs on every call, outside the guard, because the Monitor's first check ends it
				// unless processorID is present in activeThreads.
				connAsynch.registerThread(processorID);
	    	}
			
	        // Connectors with the same getNombre share one pending table through the JNDI-bound
	        // "tablaColas" map. The first one creates and publishes the table and later ones reuse
	        // it.
	        if( tabla == null ) 
	        {
	        	if ( connectorClass == null )
		    	{
		    		try 
		    		{
		    			connectorClass = Class.forName("b2b.platform.connector.ConnectorAsynch.ConnectorSocketBiAsynch");
		    		} 
		    		catch (ClassNotFoundException e) 
		    		{
		    			throw new NoClassDefFoundError( e.getMessage() );
		    		}			
		    	}
		    	synchronized (connectorClass)
		    	{	        		
		            Log.traza( "Buscando en contexto a \"tablaColas\"", this, "setConfig", 16,128);	            
		            InitialContext initialContext = new InitialContext();
		            Hashtable tablaColas = (Hashtable) initialContext.lookup( "tablaColas" );
		            if ( !tablaColas.containsKey( getNombre() )) 
		            {
		                tabla = new Hashtable();
		                tablaColas.put( getNombre(),tabla );
		                Log.traza( "Guardado en tabla de colas a " + getNombre() + " " + tabla, this, "setConfig", 16,128);	            
		            } 
		            else
		            {
		                tabla = (Hashtable) tablaColas.get( getNombre() );
		                Log.traza( "Obtenida de tabla de colas a " + getNombre() + " " + tabla, this, "setConfig", 16,128);	            
		            }
		    	}
	        }
	        
	        // Started only after registerThread, since its loop stops at once for an unregistered
	        // processorID.
	        monitor = new Monitor( this );
	        monitor.setDaemon( true );
	        monitor.setName( Thread.currentThread().getName() + "-" + "Monitor" );
	        monitor.start();	        	
	        // Sent after the receiver and Monitor are running, because enviaDatos writes through
	        // connAsynch.
	        logon();
	        
	        // enviaDatos checks this status entry to choose its logging branch. The Monitor
	        // removes the entry when it stops on an error.
	        StatusConnector.setConnector(getNombre());
	      }
        catch (Exception e) 
        {
        	Log.error( e, "Configurando Connector", this, "setConfig" );
				throw new B2BException( "Configurando Connector", e );
		}
		
	} 	
	        
	private void logon()throws Exception
	{
		// The logon frame is the bytes of trama_sc in the platform default charset, sent through
		// enviaDatos with no table entry. When it has no text, nothing is sent.
		if (!trama_sc.equalsIgnoreCase(""))
        {			
            Log.traza("EN SETCONFIG (en hex): [" +  BcdLib.bytes_hexStr(trama_sc.getBytes()) +  "]"+ " longitud -- " + trama_sc.getBytes().length , this, "enviaDatos", 16,1024);
            System.out.println("EN SETCONFIG (en hex): [" +  BcdLib.bytes_hexStr(trama_sc.getBytes()) +  "]");
            enviaDatos(trama_sc.getBytes());
        }
        else 
        {
            Log.traza("EN SETCONFIG TRAMA IGUAL A BLANCO " , this, "enviaDatos", 16,1024);
            System.out.println("EN SETCONFIG TRAMA IGUAL A BLANCO " );
        }

	}
	
	public void action( Object obj )
	{   
         // This covers calls before setConfig has started the receiver or after ending. The
         // command is not read and ready is not called.
         if (!connectionStarted)
         {
               System.err.println("Connector Disabled in Action(). Aborting Connection Action(). "+connectorStatus());
               return;
         }
		    IsoCmdTransport t = null;
		
        // One-element holder passed to getIsoCmd. Its first element is later given to ready to
        // release the waiting client, and the same array is stored in the Wrap so the Monitor can
        // do that release.
        int [] ixs =  new int[1];

        try 
        {
        	t = IsoCmdTransport.getIsoCmd( obj , TIMEOUT,ixs );

            Log.traza("IsoCmd recibido del cliente (*PID="+processorID+" - " +tCreation.toString()+"): " +t.toString(), this, "action", 32,64);
		    try 
		    {
		    	// processor_timeout is compared with the current epoch milliseconds as an absolute
		    	// deadline. For example, a deadline of 1000 at now = 1500 logs 500 and releases
		    	// the client. The exception thrown then reaches the outer catch, which only logs
		    	// it.
		    	String timeOut = t.getString("processor_timeout");
		    	if ( timeOut != null) 
		    	{
		    		Date now = new Date();
		    		long timeactual = now.getTime();
		    		if (timeactual > t.getlong("processor_timeout"))	
		    		{
		    			Log.traza("["+t.getString("vtid")+":"+t.getString("seqnum")+"] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO ("+(timeactual-t.getlong("processor_timeout"))+ ")", this, "action", 32,256);
		    			t.ready( ixs[0] );
		    			throw new Exception( "Connector (PID:"+processorID+")"+"["+t.getString("vtid")+":"+t.getString("seqnum")+"] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO" );
		    		}
		    	}	
		
	            t.addOutput(getNombre());
	
				Log.traza("llamando a preprocesar con TransactionId="+t.getTransactionId(),this,"action",32,256);
	            // If preProcesar returns false, nothing else happens here and the client is not
	            // released by this method.
	            if (preProcesar(t)) 
	            {
		            Exception ex = null;           
	                try 
	                {
						Log.traza("llamando a procesar con TransactionId="+t.getTransactionId(),this,"action",32,256);
	                    // On success the client stays blocked. The Monitor calls ready when the
	                    // matching response arrives.
	                    procesar(t,ixs);
	                    
	                }
	                catch (Exception e) 
	                {
	                    ex = e;
					 	Log.error( e, "Ejecutando Procesar con TransactionId="+t.getTransactionId(), this );
					 	// Si el envío falla se retira la transacción; si no, la respuesta la atiende el Monitor
	                    postProcesar(t,false,ex);
	                    t.delOutput();
	                    Log.traza("IsoCmd devuelto al cliente: " +t.toString(), this, "action", 32,64);
	                    // Releases the client right away, because after postProcesar there is no
	                    // table entry left for the Monitor to answer.
	                    t.ready( ixs[0] );
	                }
	            }
		
				Log.traza("saliendo de action", this, "action", 32,256);
		    } catch ( RuntimeException re) 
		    {
					Log.error( re, "Runtime Exception procesando transaccion. PID:"+processorID, this );
	
		            // A RuntimeException from the timeout check, addOutput or preProcesar still
		            // returns the command to the client.
		            t.delOutput();
		            Log.traza("IsoCmd devuelto al cliente: " +t.toString(), this, "action", 32,64);	
		            t.ready( ixs[0] );
		    }
 			
        }
        catch ( Exception e ) 
		{
				// Checked exceptions, including the timeout exception, are only logged. On the
				// timeout path ready has already been called.
				Log.error( e, "Procesando transaccion. PID:"+processorID, this );
		} 
	}
	
	private String connectorStatus()
	{
		return " Name ("+__nombre+") PID("+processorID+") connectionStarted("+connectionStarted+")";
	}
	
	
	/**
	 * Método que serán los procesos previos de la clase
	 * 
	 * @param cmd 	Objeto que contiene los datos de la transacción
	 * @return <br>true en caso que se desee continuar con la llamada el método <b>procesar</b>	<br>
	 * 				 false en caso contrario
	 * @throws Exception
	 */
	public boolean preProcesar (IsoCmdTransport cmd) throws Exception 
	{
		Log.traza("Recibida transaccion (*PID="+processorID+" - " +tCreation.toString()+"): " + "):", this, "preProcesar", 16,1024);
		return true;
	}

	/**
	 * The Wrap is stored before enviaDatos because the receiver may deliver the response before
	 * the send returns, and the Monitor discards responses with no table entry.
	 */
	public boolean procesar( IsoCmdTransport cmd , int [] ixs ) throws Exception
	{
		byte[] trama = null;
		try
		{
			dStart = timer.start();
			Log.traza("Recibida transaccion (**PID="+processorID+" - Connector Time Creation:" +tCreation.toString()+"):"+ cmd, this, "procesar", 16,1024);

			/* Procesamiento de la trama del banco */
			trama = encode(cmd);			
			// Example: transactionId "123" and terminalId " T01 " give the key "123=T01".
			String key = getKey( cmd );
				
			Log.traza("luego de enncode transaccion " + cmd, this, "procesar", 16,1024);
			Log.traza("tiempo de encode en connector: "+timer.end(dStart), this, "procesar", 16,536870912);
			Log.traza("convertido isocmd a trama para ser enviada[" + BcdLib.bytes_hexStr(trama) + "]", this, "procesar", 16,1024);
			
			// Para poder capturar la response con el Thread del cliente.
			if (cmd.isResponse())
				Log.traza("isocmd es respuesta con key " + key, this, "procesar", 16,1024);
			else
			{
				// Commands that are themselves responses are not stored, since no client waits on
				// them.
				tabla.put( key,new Wrap( cmd,ixs ));
				Log.traza("guardado isocmd, en la tabla transacciones con key " + key, this, "procesar", 16,1024);
			}
			
			enviaDatos(trama);
			Log.traza("enviado isocmd, esperando por respuesta", this, "procesar", 16,1024);
				
			return true;
		}
		catch( Exception e ) 
		{
			Log.error( e, "Procesando transaccion", this, "procesar" );
			throw new B2BException( "Procesando transaccion", e );
		}
	}
	
    /**
     * procesado and ex are ignored, and only the table entry is removed. In the Monitor path cmd
     * already holds the response's fields, whose key is the one the entry was found under.
     */
    public void postProcesar( IsoCmdTransport cmd,boolean procesado,Exception ex ) throws Exception
    {
		Log.traza("en postProcesar (***PID="+processorID + " - " +tCreation.toString()+"):" + " con TransactionId=" + cmd.getTransactionId() , this, "postProcesar", 16,1024);
		
    	tabla.remove(getKey(cmd));
    	Log.traza("removiendo transaccion de tabla " + getKey(cmd), this, "postProcesar", 16,1024);
    }
    
    // Enviamos los datos al canal de ida del Socket
	public void enviaDatos(byte[] trama) throws Exception
	{
		// Both branches write the same bytes through connAsynch and differ only in logging.
		if (StatusConnector.getConnectorStatus(getNombre()))
		{
			debug("Asynch: ConnectorSocketBiAsynchReceiver "+connectorStatus()+" Sincronized writing...Executing");
			connAsynch.enviaDatos( trama );
			debug("Asynch: ConnectorSocketBiAsynchReceiver "+connectorStatus()+" Sincronized writing...Done.");
		}
		else
		{		
			String tramaString = new String(BcdLib.bytes_hexStr(trama));
			// For the log only: the decimal byte count followed by the hex dump.
			tramaString = trama.length + tramaString;
			
			Log.traza("EN ENVIA DATOS XX CONCATENADO : [" + tramaString + "]", this, "enviaDatos", 16,1024);
			Log.traza("EN ENVIA DATOS (en hex): [" +  tramaString +  "]", this, "enviaDatos", 16,1024);
			Log.traza("EN ENVIA DATOS (en hex): [" +  trama +  "]", this, "enviaDatos", 16,1024);
			
			debug("Asynch: ConnectorSocketBiAsynchReceiver Sincronized writing...Executing");
    		connAsynch.enviaDatos( trama );
			debug("Asynch: ConnectorSocketBiAsynchReceiver Sincronized writing...Done.");
		}
	}
	
	/**
	 * Responses are never read here. They arrive in the receiver's storedResponse and are handled
	 * by the Monitor.
	 */
	protected IsoCmdTransport recibeDatos( IsoCmdTransport cmd ) throws Exception
	{
			throw new B2BException("metodo vacio");
	}
	
	
	/**
	 * Clearing connectionStarted makes later action calls abort. blEjecutar is cleared outside the
	 * try, so the Monitor stops at its next loop check even if the receiver cleanup fails.
	 */
	public void ending()
	{				
		try				
		{				
			 Log.traza( "Ending Connector. "+connectorStatus(), this, "ending", 16, 256 );				
			 tabla.clear();				
    			// En cuanto finalice la tarea finalizamos también la conexion
    			connAsynch.cleanUp();
    			connectionStarted = false;
		}				
		catch (Exception e)				
		{				
			Log.error( e, "Finalizando Connector", this, "ending" );
		}				
				
		blEjecutar = false;				
		super.ending();				
		Log.traza( "Ending Connector Finalizado."+connectorStatus(), this, "ending", 16, 256 );				
	}				
	 				
    protected String getKey( ITransaction cmd )
    {
        StringBuffer buff = new StringBuffer();
		
		buff.append( cmd.getTransactionId() ).append( '=' ).append(cmd.getTerminalId().trim());
		String key = buff.toString();
		Log.traza("clave calculada es " + key,this,"getKey",16,1024);
		return key;
    }
    
	private static class Monitor extends Thread  
	{
		final ConnectorSocketBiAsynch owner;
		
		private Monitor( ConnectorSocketBiAsynch asynch ) 
		{
			owner = asynch;
		}
		   
		/**
		 * Takes the first key in the Hashtable's enumeration order and returns its value without
		 * removing it. It returns null when nothing is stored.
		 */
		public IsoCmdTransport getAvailableResponse()
		{   
			   Enumeration e = owner.connAsynch.storedResponse.keys();
			   
			   if (e.hasMoreElements())
			   {
				   Log.traza("Response Found..",this,"getKey",16,1024);
				   // Solo se atiende la primera respuesta disponible
			   	   String keyAvailable = (String)e.nextElement();
				   Log.traza("Selecting Available Key="+keyAvailable,this,"getKey",16,1024);
				   Object IsoObj = owner.connAsynch.storedResponse.get(keyAvailable);
					  
				   if (IsoObj!= null)
				   {
					   IsoCmdTransport icx = (IsoCmdTransport)IsoObj;
					   Log.traza("Key using valid ICmd="+icx,this,"getKey",16,1024);
					   return icx;
				   }
			   }
			   return null;
		}
		
        public void run() 
		{
			Exception ex = null;
			boolean resultado = false;
			Object IsoObj = null;
			while ( owner.blEjecutar ) 
			{
				try 
				{
					IsoCmdTransport res = null;
					
					// Revisamos que este conector siga registrado como activo en el receptor.
					if (!owner.connAsynch.activeThreads.containsKey(owner.processorID))						
					{
						// Reaches the outer catch, which finalizes the environment, removes the
						// connector status and ends this thread.
						throw new Exception( "Connector (PID:"+owner.processorID+")"+" FORCED TERMINATION!!!!!");
					}
					
					// The 100 ms poll interval bounds how long a stored response waits before it
					// is picked up.
					Thread.sleep( 100 );
					
					
					res = getAvailableResponse();
					
					// No siempre hay respuesta disponible
					if (res==null)
						continue;
						
					// Matching depends on the response carrying the same transaction id and
					// terminal id as the request.
					String key = owner.getKey(res);
					
					Log.traza("buscando en la tabla transacciones con key " + key + "  (PID:"+owner.processorID+")"+", table contain Key:"+owner.tabla.containsKey( key ), this, "run", 16,1024);
					
					if (!owner.tabla.containsKey( key ))
					{
						Log.traza("Transacción Key="+key+" No encontrada en Tabla de Transacciones. Se elimina la respuesta enviada por el banco. PID:"+owner.processorID, this, "run", 16,1024);
						// Removed so that it is not selected again on every pass ahead of
						// responses that do have a waiting request.
						owner.removeStoredResponse( key );	
						continue;
					}
					
					Wrap wrap = (Wrap)owner.tabla.get( key );
					IsoCmdTransport cmd = wrap.cmd;
					int [] ixs = wrap.ixs;
					Log.traza("removing key from Stored Connector Transaction using key " + key + ", table contain Key:"+owner.tabla.containsKey( key )+ ".  PID:"+owner.processorID, this, "run", 16,1024);
					// Removed before processing so the same response cannot be delivered twice.
					owner.removeStoredResponse( key );				

					if (cmd == null)
					{
						Log.traza("no existe transaccion con esa clave, enviando a " + owner.output, this, "run", 16,1024);							
						// With no waiting command, the response is forwarded through
						// enviaTransaction instead.
						owner.enviaTransaction( res );
					} 
					else
					{	
				        try 
				        {
							resultado = false;
				        	try
				        	{
					    		Log.traza("llamando a procesarThread con TransactionId="+cmd.getTransactionId(),this,"action",32,256);
				                // Copies the response into the waiting command object, which the
				                // client reads once it is released.
				                resultado = owner.procesarThread(cmd,res);
				        	}
			                catch (Exception e) 
			                {
			                    ex = e;
							 	Log.error( e, "Ejecutando Procesar con TransactionId="+cmd.getTransactionId(), this );
			                }
			                finally 
			                {
			            		Log.traza("llamando a postProcesar TransactionId="+cmd.getTransactionId(),this,"action",32,256);
			                    // Kept in finally so the table entry is removed even when
			                    // procesarThread throws.
			                    owner.postProcesar(cmd,resultado,ex);
			                }				        	
				        }
				        catch (RuntimeException re)
				        {
				        	Log.error( re, "Procesando transaccion", this );
				        }
				        finally
				        {
				            // delOutput and ready each have their own try and catch Throwable. A
				            // failure in one cannot block the client's release or kill the Monitor
				            // loop.
				            try 
				            {
				            	cmd.delOutput();
				            	Log.traza("IsoCmd devuelto al cliente: " +cmd.toString(), this, "run", 32,64);
				            } 
				            catch (Throwable ex2222)
				            {
				            	Log.traza("TRAZA POS-CMD.ERROR IN delOutput(). key " + key, this, "run", 16,1024);
				            }
				            try
				            {
				            	cmd.ready( ixs[0] );
				            }
				            catch( Throwable ex1 )
				            {
				            	Log.traza("Excepción en Conector cmd.ready( ixs[ 0 ]) . Controlado. key " + key, this, "run", 16,1024);
				            	ex1.printStackTrace();
				            }
				        	
				        }
					}
				} 
				catch( Exception e ) 
				{
					// Exceptions not handled above, such as the forced termination or an
					// interrupted sleep, end the Monitor permanently.
					Log.error( e, "En run de clase Monitor", this, "run" );
					Log.traza("Excepción. Llamando a finalizar del entorno",this,"run",32,64);
                    owner.entorno.finalizar();
                    StatusConnector.removeConnector(owner.getNombre());
                    return;
				}
			}
		}

	}
	
	/**
	 * Replaces every field of the waiting command with those of the response, so the client thread
	 * sees the reply in its own object. Subclasses can override this to map the response
	 * differently.
	 */
	protected boolean procesarThread( IsoCmdTransport cmd , IsoCmdTransport res ) throws Exception
	{
		try
		{
			cmd.clearFields();
			cmd.addIsoCmd(res);
			return true;
		}
		catch( Exception e ) {
			Log.error( e, "Procesando transaccion", this, "procesar" );
			throw new B2BException( "Procesando transaccion", e );
		}
	}
	
	/**
	 * Pairs a pending command with the ready-index holder from action, so the Monitor thread can
	 * release the right client.
	 */
	class Wrap {
		IsoCmdTransport cmd;
		int [] ixs;
		public Wrap(IsoCmdTransport c , int [] i ) {
			cmd = c;
			ixs = i;
		}
	}
	
	/**
	 * Drops the key from both receiver maps. A null key skips removal but is still logged.
	 */
	public void removeStoredResponse( String key )
	{
		if (key != null)
		{
			if ( connAsynch.storedResponse.containsKey( key ) )				
				connAsynch.storedResponse.remove( key );
			
			if ( connAsynch.storedResponseTime.containsKey( key ) )				
				connAsynch.storedResponseTime.remove( key );
		}			
		Log.traza("Contaniner after removing Key="+key +": "+ connAsynch.storedResponse + ". PID:"+processorID, this, "removeStoredResponse", 16,1024);			
	}
	
	public void debug(String s)
	{
		Log.traza("--PID("+processorID+"):"+s, this, "run", 16,1024);
	}
}
