/*
 * Keeps one binary socket connection open and, on its own thread, reads framed messages, decodes
 * each with a formatter and stores it in a table for other code to fetch. setConfig must run
 * first: it loads the formatter and the ISource factory named in the XML config and opens the
 * socket once. Only after that does start() run the read loop, which also starts a daemon cleaner
 * thread that removes stored responses once they pass their age limit. enviaDatos writes through
 * the same ISource that the loop reads from. When the loop ends, or cleanUp is called, the
 * connection flags and tables are reset so that a later setConfig opens a new connection.
 */
package b2b.platform.connector.ConnectorAsynch;

import b2b.platform.base.B2BException;
import b2b.platform.base.IFormatter;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.BinSocketBase;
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
* <p>Description: Conector para conexion de socket de Comunicaci\u00F3n binaria </p>
*/

public class ConnectorSocketBiAsynchReceiver extends Thread
{

    public static int contadorx=0;    //Cuenta las ejecuciones de setConfig
    /**
     * Built by configServer; the reader thread reads from it, enviaDatos writes to it, and cleanUp
     * and the end of run close it.
     */
    public ISource server = null;
    protected IFormatter fmt = null;
	/**
	 * Volatile because cleanUp, called from another thread, sets it false to stop both the read
	 * loop and the cleaner loop.
	 */
	protected volatile boolean blEjecutar = false; //Usada para validar run.
	protected boolean runningOK = false; //Con setConfig nos ahorramos config generica previas ejecuciones. 

	protected String formatterName = null;
	protected String formatterClass = null;
	protected String formatterXMLFile = null;
    protected String ConnectorName=null;

    public boolean connectionStarted = false;
    public Socket socketAsynch = null;

	/**
	 * Keys come from registerThread with empty values; run's finally, the cleaner's finally and
	 * cleanUp replace the table rather than clear it.
	 */
	public Hashtable activeThreads = new Hashtable();    
    /**
     * storedResponse and storedResponseTime share the same getKey keys; the second holds the
     * arrival time in epoch milliseconds as a Long.
     */
    public Hashtable storedResponse = new Hashtable();	
    public Hashtable storedResponseTime = new Hashtable();            
    /**
     * Example: a response stored at t is removed by the first cleaner pass after t+20000 ms;
     * passes run 50 s apart, so it can stay about 70 s.
     */
    public int storedResponseTimeout = 20;               //Segundos que se conserva una respuesta
    public int storedResponseCleanup = 50;               //Segundos entre cada limpieza
    /**
     * SourceHeaderAsynch compares each frame length from the header with these two limits; a
     * length outside them closes the source and throws IOException.
     */
    public static int trxMinLength = 10;
    public static int trxMaxLength = 2048;
    /**
     * Computed once per instance at construction and used only in log text.
     */
    String processorID = getUniqueID();

    private boolean ssl = false;
    private String keystoreFile = null;
    private boolean sslTrusted = true;


	/**
	 * Connects one receiver to IPAddress:PORT using the config element, and must be called before
	 * start(); any failure is logged and rethrown as B2BException.
	 */
	public void setConfig(Element config, String IPAddress, int PORT) throws Exception
	{
        try{
            // run() sets runningOK and its end or cleanUp() clears it, so while the receiver thread
            // runs, later calls return here without reading config and without counting in
            // contadorx.
            if(runningOK)  return;
		//Class Variable
			ConnectorName = Util.getString("name", config).trim();
            debug("setConfig() INI. IP["+IPAddress+"] Port["+PORT+"]  activeThreads["+activeThreads+"] blEjecutar["+blEjecutar+"]");


		// The lock is the class object, so setConfig calls from all instances take turns through
		// this block.
		synchronized (ConnectorSocketBiAsynchReceiver.class)
		{
			Log.traza("Asynch ("+ConnectorName+") PID("+processorID+"): INI connectionStarted=" + connectionStarted, this, "setConfig", 16, 1024);
			//Valido solo para la primera vez.
            if (!connectionStarted)
            {

                		setParams(config);

                    Log.traza("Asynch: Opening Static Connection ("+ConnectorName+") PID("+processorID+") ..." , this, "setConfig", 16, 128);
                    long t1 = System.currentTimeMillis();
                    try {
                        debug("Receiver: setConfig() Socket Opened."+statusConnector());
                        Log.traza("Asynch: Opened Connection ("+ConnectorName+") PID("+processorID+")...", this, "setConfig", 16, 128);

                        // Must come before the socket is created, because server.open(s) needs the
                        // ISource this builds.
                        configServer(config);
                        Log.traza("XXXX: (" + server.getClass().getName() + ") element(" + config +  ") connectionStarted=" + connectionStarted, this, "setConfig", 16, 128);

                         Socket s = new BinSocketBase().createSocket(IPAddress,PORT, ssl, keystoreFile);
                            server.open(s);
                            connectionStarted = true;
                            Log.traza("Asynch: (" + ConnectorName + ") PID("+processorID+") connectionStarted=" + connectionStarted, this, "setConfig", 16, 128);
                    }catch (Exception e)
                    {
                        debug(">>>!!!!!!!!- OPEN EXCEPTION  ("+ConnectorName+") PID("+processorID+") ---!!!!!!!!");
                        // Closes a half-opened source; connectionStarted stays false, so the next
                        // setConfig tries to connect again.
                        if(server != null) server.close();
                        long t2 = System.currentTimeMillis();
                        // t2 - t1 is the time in ms spent on the failed attempt, including the
                        // connect.
                        throw(new Exception("Asynch Connector Error ("+ConnectorName+") PID("+processorID+") IP["+IPAddress+"] PORT["+PORT+"] TimeoutMetric["+(t2 -t1)+"]ms. "+e.getMessage()));
                    }
            }//if connectionStarted.
		}

        // Reached only when nothing above threw.
        contadorx++;

    }catch (Exception e)
    {
        Log.error(e,"Configurando Connector. Total de ejecución de setConfig:"+contadorx,this,"setConfig");
        throw new B2BException("Configurando Connector",e);
    }

	}

    /**
     * Formatter settings are read only while still null and fmt is built only once, so the first
     * config wins; ssl and keystoreFile are read again on each call.
     */
    private void setParams(Element config) throws Exception
    {
        if (formatterName == null)
        {
            formatterName = Util.getString("formatter/name", config).trim();
        }
        Log.traza("Asynch ("+ConnectorName+") PID("+processorID+"): formatterName=" + formatterName , this, "setConfig", 32, 256);
        if (formatterClass == null)
        {
            formatterClass = Util.getString("formatter/class", config).trim();
        }
        Log.traza("Asynch ("+ConnectorName+") PID("+processorID+"): formatterClass=" + formatterClass , this, "setConfig", 32, 256);

        if (formatterXMLFile == null)
        {
          formatterXMLFile = Util.getString("formatter/file", config).trim();
        }
        Log.traza("Asynch ("+ConnectorName+") PID("+processorID+"): formatterXMLFile usado para buscar en JNDI=" + formatterXMLFile , this, "setConfig", 32, 256);

        if ((formatterClass != null) && (formatterClass.length() > 0) && fmt == null)
        {
            // Loaded by reflection through a no-arg constructor; an empty class name leaves fmt
            // null.
            fmt = (IFormatter)Class.forName(formatterClass).newInstance();
            fmt.setXMLFile(formatterXMLFile);
        }
        // Only the exact lowercase text "true" turns SSL on; any other value turns it off.
        ssl = "true".equals(Util.getString("ssl", config).trim());
		keystoreFile = Util.getString("ssl-keystore-file", config).trim();
        Log.traza("Asynch ("+ConnectorName+") PID("+processorID+"): ssl["+ssl+"] keystoreFile["+keystoreFile+"]" , this, "setConfig", 32, 256);
    }





    //--------------------------------------------------------------------------
    public void enviaDatos(byte[] trama) throws Exception
    {
        // Writes through the same ISource that the reader thread reads; then sleeps 10 ms after
        // each frame.
        debug("Receiver: enviaDatos write() Pre ."+statusConnector()+"Data["+BcdLib.bytes_hexStr(trama)+"]");
            server.write(trama);
        debug("Receiver: enviaDatos write() Post ."+statusConnector()+"Data["+BcdLib.bytes_hexStr(trama)+"]");
        Thread.sleep(10);
    }

	/**
	*  Genera la llave (transactionId=terminalId) con la que se almacena
	*  la respuesta recibida en las hash tables.
	*/
	protected String getKey(ITransaction cmd)
	{
		StringBuffer buff = new StringBuffer();
		// Example: transaction id 123 and terminal id " T01 " give the key "123=T01"; only the
		// terminal id is trimmed.
		buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());
        String key = buff.toString();
		Log.traza("clave creada es "+key, this, "getKey", 16, 1024);
		return key;
	}



/**
 * Read loop: decodes each incoming frame and stores it by key until blEjecutar is false or a read
 * or decode error ends the loop.
 */
public void run()
{
    //---
    runningOK = true;
	blEjecutar = true;
    try{
            Log.traza("Asynch: Starting Asynch Garbage Collector...(Only Once! PID="+processorID+")", this, "setConfig", 16, 128);

            // Made a daemon so it does not keep the JVM alive; it loops on the same blEjecutar
            // flag, which is already true by this point.
            MonitorAsynchResTimeOut cleaner = new MonitorAsynchResTimeOut(this);
            cleaner.setDaemon(true);
			cleaner.setName("ConnectorAsynchBi-Cleaner-"+ConnectorName);
			cleaner.start();

        Log.traza("Asynch: Starting MonitorAsynch.run()..", this, "run", 16, 1024);

		while(blEjecutar)  //Esto es importante para evitar que pase de largo. - Espera  si se para.
        {//while
            try{
                     //Bloque para llamar a recibeDatos no es sincronizado.

                     IsoCmdTransport res;
				     // Null means the read timed out or was interrupted; the loop goes back and
				     // checks blEjecutar again.
				     if (((res = recibeDatosThread()) == null)) continue;

                     String key = getKey(res);
                     Log.traza("Asynch:(PID="+processorID+") Storing ISOCmd Response under key="+key , this, "run", 16, 1024);
                     // A second response with the same key replaces the first and restarts its
                     // age.
                     storedResponse.put(key,res);
                     storedResponseTime.put(key,new Long((new Date()).getTime()));
            }catch(Throwable ex1)
			{
                debug("Receiver: Exception while{}. Broken."+statusConnector());
			        ex1.printStackTrace();
				Log.error(new Exception(ex1.getMessage()), "En run de clase MonitorAsynch", this, "run");
                // Any Throwable, including B2BException from an IOException or a decode failure,
                // ends the loop, and the finally block then closes the source.
                break;
			}

        }
    }catch(Throwable t){

       debug("Receiver: Exit Run() Exception {}."+statusConnector());

    }finally   //FINALLY PRINCIPAL.
    {
          // Resets state so that setConfig reconnects; running again needs a new Thread object,
          // since a finished Thread cannot be restarted.
          try {
                    debug("Receiver: Exit Run() finally {}."+statusConnector());
                    server.close();
                    Log.traza("MonitorAsynch.Run() Closing  Socket Object for Connector["+ConnectorName+"].", this, "run", 32, 64);
                } catch (Exception e){
                    debug("Receiver: Exit Run() finally {} with Exception."+statusConnector());
                    Log.error(new Exception(e.getMessage()), "Cerrando Socket." + server, this, "run");
                }
                //Marco para que se vuelva a inicializar.
                connectionStarted=false;
                runningOK = false;
                activeThreads = new Hashtable();
                Log.traza("Ending run() on MonitorAsynch Thread..", this, "run", 32, 64);
    }

}//Run

//Elimina periodicamente las respuestas almacenadas que superan storedResponseTimeout
private static class MonitorAsynchResTimeOut extends Thread
{
	/**
	 * The receiver whose tables, flag and timing fields this thread reads.
	 */
	final ConnectorSocketBiAsynchReceiver receiver;

	private MonitorAsynchResTimeOut(ConnectorSocketBiAsynchReceiver mn)
	{
		receiver = mn;
	}

	/**
	 * Removes expired responses on each pass, then sleeps for storedResponseCleanup seconds, until
	 * the receiver's blEjecutar turns false.
	 */
	public void run()
	{
        try
        {
             //Intervalo de Busqueda de TimeOuts
		     long waitP = receiver.storedResponseCleanup*1000; // como estan en segundas se multiplica por 1000

		    Log.traza("Asynch: Starting MonitorAsynchResTimeOut.run()..", this, "run", 16, 1024);

            // waitP is computed once at the start, so later changes to storedResponseCleanup do
            // not change the interval of a running cleaner.
            while(receiver.blEjecutar)   //Esto es importante para evitar que pase de largo - Espera  si se para.
            {
    			try
    			{
                              //Tiempo actual
                              long currentTime=(new Date()).getTime();
                              Long trxTime=new Long(0);//Tiempo de Transaccion

                              Log.traza("Asynch: MonitorAsynchResTimeOut. Checking every "+waitP+" sec. Total Responses="+receiver.storedResponseTime.size(), this, "run", 16, 1024);

                              //Recorro 'storedResponseTime' (hora de recepcion de cada respuesta asincronica)
                              Enumeration e=receiver.storedResponseTime.keys();

                                    while (e.hasMoreElements())
                                    {
                                        //Obtengo el tiempo (Long) guardado bajo la keyR
                                        try{
                                            String keyR=(String) e.nextElement();
                                            Log.traza("Asynch: MonitorAsynchResTimeOut. keyR="+keyR, this, "run", 16, 1024);

            				                trxTime=(Long)receiver.storedResponseTime.get(keyR);

                                            //Respuesta vencida
            			                    if ((trxTime+receiver.storedResponseTimeout*1000)<currentTime)
            			                    {
            				                        removeStoredResponse(keyR);
            			                    }
                                        }catch (Exception ex1)
        		                      {
        			                      Log.error(new Exception(ex1.getMessage()), "No se pudo convertir el Key de storedResponseTime a Long - MonitorAsynchResTimeOut", this, "run");
        		                      }

                                    }//while

                      // The first pass runs at once, before any sleep.
                      Thread.sleep(waitP);

    			}catch(Throwable ex1)
    			{
				// Any Throwable, including an interrupt during the sleep, ends the cleaner for
				// good.
				Log.error(new Exception(ex1.getMessage()), "En run de clase MonitorAsynchResTimeOut", this, "run");
                return;
			}
    		}

        }finally   //FINALLY PRINCIPAL.
        {
                receiver.activeThreads = new Hashtable();
                Log.traza("Ending run() on MonitorAsynchResTimeOut Thread..", this, "run", 32, 64);
                receiver.debug("Receiver: Response-Cleaner Finally Done"+receiver.statusConnector());

        }


	}

    /**
     * Removes the key from both tables; a null key does nothing.
     */
    public void removeStoredResponse(String key)
    {
        if(key!=null)
        {
            if(receiver.storedResponse.containsKey(key))
            {
                receiver.storedResponse.remove(key);    //Remueve la respuesta de storedResponse
            }


            if(receiver.storedResponseTime.containsKey(key))
            {
                receiver.storedResponseTime.remove(key);    //Remueve la respuesta de storedResponseTime
            }
        }
    }


}


    //--------------------------------------------------------------------------
	//Esta conexion es Sincronizada
    protected IsoCmdTransport recibeDatosThread() throws Exception
	{
        // Reads and decodes one frame; returns null when no frame came in time.
        try
		 {

             Log.traza(" PID("+processorID+") Read Sincronizado. storedResponse.size()="+storedResponse.size(), this, "recibeDatosThread", 16, 1024);

					// Waits up to 10000 ms; with SourceHeaderAsynch, a header read before a
					// timeout keeps its length, so the next call goes on with the body.
					byte[] trama=server.read(10000); //10 Seg timeout

                    Log.traza(" PID("+processorID+") leida trama ["+BcdLib.bytes_hexStr(trama)+"]", this, "recibeDatosThread", 16, 1024);

                    // With no target command and no message id, decode wraps a new IsoCmdTransport
                    // around fmt.decode(trama).
                    IsoCmdTransport res = decode(trama,null,null);

                    Log.traza(" PID("+processorID+") Recibida transaccion "+res, this, "recibeDatosThread", 16, 1024);

                    return res;

            }catch(TimeOutException e)
			{}
			catch (InterruptedIOException ieo)
			{
		      // This catch must come before the IOException one, since InterruptedIOException is a
		      // subclass; here it leads to a null return, as a TimeOutException does.
		      Log.error(ieo, "recibida InterruptedIOException mientras esperaba datos",this, "recibeDatosThread");

			}catch (IOException io)
			{
              Log.error(io, "recibida IOException mientras esperaba datos",this, "recibeDatosThread");
			  // Any other IOException propagates to run and ends the read loop.
			  throw new B2BException("Esperando por datos del socket", io);
			}

        return null;
	}




    //*******************************************

	public void configServer(Element config) throws Exception
	{
        // Required: an empty value stops configuration with an exception.
        String source = Util.getString("entrada-salida/factory-class", config).trim();

		if ((source == null) || (source.length() == 0)) throw new Exception("Asynch elemento \"factory-class\" no existe en configuracion");

        Log.traza("Asynch elemento \"factory-class\"="+source , this, "setConfig", 32, 256);
		// Built through a no-arg constructor; getSource receives the whole config element to build
		// the ISource.
		ISourceFactory fac = (ISourceFactory)Class.forName(source).newInstance();

		server = fac.getSource(config);

    }


    //-----TABLIZA--
    protected byte[] encode(IsoCmdTransport cmd) throws Exception
    {

       Log.traza("IsoCmd para generar la trama "+cmd, this, "encode", 16, 1024);
       // Sets the output formatter name before encoding.
       cmd.setFormatterOutputName(formatterName);
       byte[] trama = fmt.encode(cmd);
       return trama;
    }



    protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c, String msgId) throws Exception
    {

        IsoCmdTransport r;
        // With c given, the frame is decoded into c in place; otherwise a new command is built and
        // tagged with the input formatter name.
        if (c != null)
        {
            if (msgId == null)
                fmt.decode(trama, c);
            else
                fmt.decode(trama, c, msgId);
            r=c;
        }
        else
        {
            r = new IsoCmdTransport((msgId == null) ?  fmt.decode(trama) : fmt.decode(trama, msgId));
            r .setFormatterInputName(this.formatterName);
        }

        Log.traza("IsoCmd generado a partir de trama "+r, this, "decode", 16, 1024);
        return r;

    }


    //Generar el ID de Cada Proceso
	public static String getUniqueID()
	{
		// A java.rmi UID combined with the current time in ms.
		String s = new UID().toString() + "." + System.currentTimeMillis();
		return s;
	}


    /**
     * Empties both response tables and stops both loops; close runs before the flags are cleared,
     * so if close throws, blEjecutar and runningOK keep their old values.
     */
    public void cleanUp()
    {
        try{

            debug("Receiver CleanUp Pre."+statusConnector());

            storedResponse.clear();
            storedResponseTime.clear();
            activeThreads = new Hashtable();

            server.close();
            blEjecutar = false;
            runningOK = false;
            debug("Receiver CleanUp Post."+statusConnector());
        }catch(Exception e)
        {
            debug("Receiver: CleanUp Exception. "+statusConnector());
        }

    }


    /**
     * Stores pid with an empty value, so a repeated pid only overwrites; any exception, such as a
     * null pid, is ignored.
     */
    public void registerThread(String pid)
    {
        try{
            activeThreads.put(pid, "");
            debug("Receiver: Registered Connector using: "+statusConnector());
        }catch(Exception e)
        {
            return;
        }
    }


    /**
     * Builds a one-line snapshot of the state fields for debug logs.
     */
    public String statusConnector()
    {
        return (" Connector ("+ConnectorName+") PID("+processorID+") runningOK["+runningOK+"] activeThreads["+activeThreads+"] blEjecutar["+blEjecutar+"] ");
    }


    //debug
    public void debug(String msg)
    {
        // Logs through Log.traza with this instance's processorID as a prefix.
        Log.traza("--PID("+processorID+"):"+msg, "ConnectorSocketBiAsynchReceiver", "run", 16, 1024);
    }

}//Asynch Class
