/*
 * Sends each client IsoCmd to a remote server over a new short-lived socket and returns the reply
 * in the same IsoCmd object. action takes the command from the incoming object, adds this
 * connector's name to it and calls preProcesar and then procesar, which runs MonitorTrx.run on the
 * same thread. MonitorTrx encodes the command, and recibeDatosThread appends CR LF, writes the
 * frame, reads one reply and decodes it. procesarThread then copies the reply into the command,
 * postProcesar runs, and the client is released through delOutput and ready with the first slot of
 * the ixs array that was passed to getIsoCmd.
 */
package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.BinSocketBase;
import b2b.util.TimeOutException;
import b2b.util.log.Log;

import electric.xml.Element;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

public class ConnectorSocketTrx extends ConnectorSocket {

	protected static Hashtable tabla = new Hashtable();
	
	public void setConfig(Element element) throws Exception
	{
		try
		{
			super.setConfig(element);
		}
		catch(Exception ex)
		{
			Log.error(ex, "Configurando Connector", this, "setConfig");
			// A configuration failure is logged and rethrown as a B2BException that keeps the
			// original exception as its cause.
			throw new B2BException("Configurando Connector", ex);
		}		
	}
	
	public void action(Object obj)
    {
        try {	
			// One-slot array passed to getIsoCmd; its first element is the value that ready later
			// receives when the command is handed back to the client.
			int[] ixs = new int[1];
            IsoCmdTransport t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);
			Log.traza("IsoCmd recibido del cliente: " + t.toString(), this, "action", 32, 64);
			try {
				// Paired with the delOutput calls that come before each ready call below.
				t.addOutput(getNombre());
				Log.traza("llamando a preprocesar con TransactionId="+t.getTransactionId(), this, "action", 32, 256);
				// preProcesar returns true here, so procesar runs; an override that returns false
				// skips the exchange.
				if(preProcesar(t)) {
					Exception ex = null;
					try {
						Log.traza("llamando a procesar con TransactionId="+t.getTransactionId(), this, "action", 32, 256);
						procesar(t, ixs);
					}
					catch(Exception ex1) {
						ex = ex1;
						Log.error(ex, "Ejecutando Procesar con TransactionId="+t.getTransactionId(), this);
						postProcesar(t, false, ex);
					}
				}
				Log.traza("saliendo de action", this, "action", 32, 256);
			}
			catch(RuntimeException rex) {
				// Only runtime exceptions from this block reach here, and the command is still
				// given back to the client through ready.
				Log.error(rex, "Procesando transaccion", this);
				t.delOutput();
				Log.traza("IsoCmd devuelto al cliente: " + t.toString(), this, "action", 32, 64);
				t.ready(ixs[0]);
			}
		}
		catch(Exception e) {
			// Checked exceptions from this block, including any thrown by getIsoCmd, are only
			// logged.
			Log.error(e, "Procesando transaccion", this);
		}
    }
	
	public boolean preProcesar(IsoCmdTransport cmd) throws Exception {
		Log.traza("Recibida transaccion ", this, "preProcesar", 16, 1024);
		return true;	
	}
	
	/**
	 * The whole exchange runs on the calling thread inside MonitorTrx.run. By the time this
	 * returns true, the client has already been released, and after a failure the environment
	 * finalized.
	 */
	public boolean procesar(IsoCmdTransport cmd, int[] ixs) throws Exception {
		byte[] trama = null;
		try {	
			dStart = timer.start();
			MonitorTrx mon= new MonitorTrx();
			mon.run(cmd,ixs);
			
			Log.traza("enviado isocmd, esperando por reAGREGADO 0D0A!!!spuesta", this, "procesar", 16, 1024);
			return true;
		}
		catch(Exception ex) {
			Log.error(ex, "Procesando transaccion", this, "procesar");
			throw new B2BException("Procesando transaccion", ex);
		}
	}
	
	public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception {
		Log.traza("en postProcesar con TransactionId="+cmd.getTransactionId(), this, "postProcesar", 16, 1024);
	}
	
	protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception
	{
		throw new B2BException("metodo vacio");
	}
	
	public void ending()
	{
		Log.traza("en ending", this, "ending", 16, 256);
	}

	/**
	 * Builds the key from the transaction id, '=' and the trimmed terminal id, so id 42 and
	 * terminal " T7 " give "42=T7"; a null terminal id makes trim throw.
	 */
	protected String getKey(ITransaction cmd)
	{
    	StringBuffer buff = new StringBuffer();
    	buff.append(cmd.getTransactionId()).append('=').append(cmd.getTerminalId().trim());
    	String key = buff.toString();
    	Log.traza("clave creada es " + key, this, "getKey", 16, 1024);
    	return key;
	}
	
	private class MonitorTrx 
	{
		public void run(IsoCmdTransport cmd,int[] ixs) 
		{
			Exception ex =null;
			boolean resultado=false;
			try
			{
				byte[] trama1 = encode(cmd);	
				IsoCmdTransport transaccionp =recibeDatosThread(trama1);
				String key = getKey(transaccionp);
				Log.traza("buscando en la tabla transacciones con key " + key, this, "run", 16, 1024);
				Log.traza("cmd="+cmd, this, "run", 16, 1024);
				try 
				{
					// resultado is reset before the call, so if procesarThread throws,
					// postProcesar receives false together with the exception caught in ex.
					resultado=false;
					try 
					{
						resultado=procesarThread(cmd,transaccionp);
					}
					catch (Exception ex1)
					{
						ex = ex1;
						Log.error(ex, "Ejecutando Procesar con TransactionId="+cmd.getTransactionId(), this);
					} 
					finally {
						Log.traza("llamando a postProcesar TransactionId="+cmd.getTransactionId(), this, "action", 32, 256);
						postProcesar(cmd, resultado, ex);
					}
				}
				catch(RuntimeException rex)
				{
					Log.error(rex, "Procesando transaccion", this);
				}
				finally {
					// The client is released after postProcesar whether procesarThread succeeded
					// or failed.
					cmd.delOutput();
					Log.traza("IsoCmd devuelto al cliente: " + cmd.toString(), this, "run", 32, 64);
					cmd.ready(ixs[0]);
				}
			}		
			catch(Exception ex1)
			{
				// Failures in encode, send, decode or getKey land here without reaching the
				// finally above, so the client is released here and the environment is finalized.
				Log.error(ex1, "En run de clase MONITOR_TRX", this, "run");
				cmd.delOutput();
				cmd.ready(ixs[0]);
				Log.traza("llamando a finalizar del entorno", this, "run", 32, 64);
				entorno.finalizar();
			}
		}
	}	
	
	protected IsoCmdTransport recibeDatosThread(byte[] req) throws Exception
	{
		try
		{
			// Añade CR LF al final de la petición
			byte[] req2=new byte[(req.length+2)];
			// A 20-byte encoded request becomes a 22-byte buffer whose last two bytes are 13 and
			// 10.
			System.arraycopy(req,0,req2,0,req.length);
 			req2[req.length]=13;
 			req2[req.length+1]=10;
			// Each call opens its own BinSocketBase, closed once read. The reply read on it can only
			// belong to this request.
			BinSocketBase trx = new BinSocketBase(addressServer, portServer, 1000);
			byte[] data;
			// close is in a finally block, so the socket is closed even when write or read throws.
			try {
				trx.write(req2);
				data = trx.read(10000);
			} finally {
				trx.close();
			}

			// A null or empty read counts as no reply and is thrown as a plain Exception.
			if(data == null || data.length == 0)
				throw new Exception("No existe respuesta a la transacción");
			
			// Descarta los dos últimos bytes de la respuesta
			byte[] trama = null;
			// Replies of 4 bytes or more lose their last two bytes, so 12 bytes read give a
			// 10-byte trama; a reply of 1 to 3 bytes leaves trama null when it reaches decode.
			if(data.length > 3)
			{
		        trama = new byte[data.length - 2];
		        try
		        {
		            System.arraycopy(data, 0, trama, 0, data.length - 2);
		        }
		        catch(RuntimeException re)
		        {
		        	re.fillInStackTrace();
		        	throw new Exception(re.getMessage());
		        }		        
			}
			
			Log.traza("leida trama [" + BcdLib.bytes_hexStr(trama) + "]", this, "recibeDatosThread", 16, 1024);		
			IsoCmdTransport res = decode(trama, null);
			Log.traza("Recibida transaccion " + res, this, "recibeDatosThread", 16, 1024);
			return res;							
		}	
		catch (TimeOutException to)
		{
			// Timeouts, interrupted I/O and other I/O errors are each wrapped in a B2BException;
			// only the last two are logged here.
			throw new B2BException("Timeout esperando por datos del socket", to);
		}
		catch(InterruptedIOException ieo)
		{	
			Log.error(ieo,"recibida InterruptedIOException mientras esperaba datos", this, "recibeDatosThread");
			throw new B2BException("Esperando por datos del socket", ieo);
		}
		catch(IOException io)
		{
			Log.error(io, "recibida IOException mientras esperaba datos", this, "recibeDatosThread");
			throw new B2BException("Esperando por datos del socket", io);
		}		
	}	
	
	protected boolean procesarThread(IsoCmdTransport cmd, IsoCmdTransport res) throws Exception 
	{
		try 
		{	
			// The command is emptied and then filled from the decoded reply, so the client gets
			// the answer in the same object it submitted.
			cmd.clearFields ();
			cmd.addIsoCmd(res);
			return true;
		}
		catch(Exception ex) {
			Log.error(ex, "Procesando transaccion", this, "procesar");
			throw new B2BException("Procesando transaccion", ex);
		}
	}
	
	/**
	 * Pairs a command with its ixs slot array.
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
	
}
