/*
 * Abstract driver for a serial pinpad. It opens the configured port with parameters taken from
 * Sistema, then reads framed replies that end in ETX (3) followed by an LRC byte, and answers each
 * frame with ACK (6) or NAK (21). A timeout thread (run) counts elapsed time in indicador and
 * clears corriendo, which every read loop polls; each read method resets both flags when it
 * finishes. serialPort and comId are static, so all instances share one open port. readPort closes
 * the port when it finishes, so openPort must be called again before the next exchange. Subclasses
 * supply the device commands.
 */
package ve.com.megasoft.comm.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public abstract class Pinpad implements Runnable
{
	/**
	 * Static, so it is shared by every Pinpad instance; a closePort on any instance nulls it for
	 * all of them.
	 */
	public static CommPortIdentifier comId; //Tipo de puerto -> COM o LPT
	public static SerialPort serialPort; //Objeto de puerto serial
	protected OutputStream outputStream=null; //Objeto stream de salida	
	protected InputStream inputStream=null; //Objeto stream de entrada
	protected volatile Thread timeOutThread; //Hilo de verificación de Time Out
	/**
	 * Read loops keep polling only while this is true; the timeout thread and the read methods'
	 * finally blocks set it to false.
	 */
	protected volatile boolean corriendo=true; //Booleano de control del hilo time out
	protected int paridad; //Paridad del puerto serial
	protected int stopbits; //Stop bits del puerto serial
	protected int databits; //Data bits del puerto serial
	protected String commPort; //Puerto serial a usar (COM o LPT)
	protected Sistema sistema;	
	protected String vtId;
	protected boolean nak; //Booleano de control del ACK/NAK
	/**
	 * Start index of the substring passed to lrc in readPortIn. readPort sets it to 1 for the
	 * first attempt and to 0 for retries, so on a first attempt the first two received chars are
	 * left out of the checksum.
	 */
	protected int pos; //Posición de los bytes a obtener para el caso en el que el caracter ENQ estuviera al princio del buffer.
	protected String mensajePantalla; //Mensaje de bienvenida de la pantalla
	protected String mensajeProcesando; //Mensaje de espera de la pantalla
	protected String montoDefault; //Monto default
	/**
	 * readPortIn stops reading when this byte (EOT) arrives and returns an empty response with no
	 * LRC check.
	 */
	protected int caracter; //Caracter a esparar al final de la trama de lectura del pinpad.
	protected boolean condicionPrint=false; //Booleano de control para la impresión 
	protected int lineas; //Cantidad de líneas por impresión
	protected char finTransmision='Y'; //Caracter seguido del lenght
	/**
	 * Whole seconds from the configured millisecond time, e.g. 30000 gives 30; integer division
	 * drops any remainder below 1000.
	 */
	protected int end; //Time out convertido en enteros.
	protected volatile int indicador=1; //valor ejecutar el timeOut 
	SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyy HH:mm:ss:SSS");
	String codigoExcepcion;
	
	protected int typeTransaction;
	protected String montoRecibido;
	protected String montoAvance;
	
	/**
	 * setParametros reads sistema, so it must run after that field is assigned.
	 */
	public Pinpad(Sistema sistema,String vtId)
	{		
		this.sistema=sistema;
		commPort=sistema.getPuerto();		
		this.vtId=vtId;
		mensajePantalla = sistema.getMensaje1();
		mensajeProcesando = sistema.getProcMessage();
		montoDefault ="0,00";
		caracter=4;
		end=sistema.getTime()/1000;
		lineas=sistema.getMaxLineasImpresion();		
		setParametros();
	}
	
	public Pinpad(Sistema sistema,String vtId, int typeTransaction, String montoRecibido, String montoAvance)
	{		
		this.sistema=sistema;
		commPort=sistema.getPuerto();		
		this.vtId=vtId;
		mensajePantalla = sistema.getMensaje1();
		mensajeProcesando = sistema.getProcMessage();
		montoDefault ="0,00";
		caracter=4;
		end=sistema.getTime()/1000;
		lineas=sistema.getMaxLineasImpresion();		
		setParametros();
		this.typeTransaction = typeTransaction;
	    this.montoRecibido = montoRecibido;
		this.montoAvance = montoAvance;
	}

	/**
	 * The error codes map to failures: NG means the port name is unknown, NF means it is in use,
	 * NV means the parameters were rejected, and BD means the streams or logging failed.
	 * sistema.getTime() serves here as the open timeout in milliseconds.
	 */
	public void openPort(String app) throws SerialConnectionException
	{	
		
		try
		{		
			VPos.logVPos.logMessage("openPort: Entrada", this.getClass().toString(),"openPort", 1);		
			comId = CommPortIdentifier.getPortIdentifier(commPort); //Obtener el objeto con el identificador del puerto.
			serialPort = (SerialPort) comId.open(app, sistema.getTime()); //Abrir el puerto con los parametros de (Aplicacion que lo usa,Tiempo de espera para la apertura).
			serialPort.setSerialPortParams(sistema.getVelocidad(),databits, stopbits, paridad); //Seteo de la velocidad, bits de datos, stop bits y paridad.
			try
			{
				outputStream=serialPort.getOutputStream(); //Objeto para enviar datos al dispositivo.
				inputStream=serialPort.getInputStream(); //Objeto para obtener datos del dispositivo.
			}
			catch (IOException e)
			{
				// The port is already open at this point, so it is closed before the error is
				// raised; the NG and NF paths never opened it.
				serialPort.close();
				throw new SerialConnectionException("BD");				
			}	
			VPos.logVPos.logMessage("openPort: Salida", this.getClass().toString(),"openPort", 1);
		}
		catch (NoSuchPortException e)
		{		
			throw new SerialConnectionException("NG");
		}
		catch (PortInUseException e)
		{			
			throw new SerialConnectionException("NF");
		}
		catch (UnsupportedCommOperationException e)
		{			
			// Opening succeeded before the parameters were rejected, so the port must be released
			// here.
			serialPort.close();
			throw new SerialConnectionException("NV");
		}
		catch(VPosException e){
			throw new SerialConnectionException("BD");
		}
			
	}

	public void closePort() throws SerialConnectionException
	{
		try
		{		
			VPos.logVPos.logMessage("closePort: Entrada", this.getClass().toString(),"closePort", 1);
			if (serialPort!=null)
			{
				serialPort.close();
				serialPort=null;
				
			}
			
			VPos.logVPos.logMessage("closePort: Salida", this.getClass().toString(),"closePort", 1);
		}
		catch(VPosException v){
			throw new SerialConnectionException("BG");
		}
		finally
		{
			// The streams are closed even when logging throws; fields are nulled so a repeated
			// call is a no-op.
			try
			{
				if (outputStream!=null)
				{
					outputStream.close();
					outputStream=null;
				}
				if (inputStream!=null)
				{
					inputStream.close();
					inputStream=null;
				}
			}
			catch (IOException e)
			{
				throw new SerialConnectionException("BG");				
			}
		}			
	}
	
	/**
	 * XOR of every char from index 1 on; index 0 is never included, and fewer than two chars give 0.
	 * For "xAB" the result is 0x41^0x42 = 0x03.
	 */
	public char lrc(String buffer)
	{	
		char retorno;
		char[] bufferAux=buffer.toCharArray();
		retorno=bufferAux.length>1 ? bufferAux[1] : 0;
		try{
			
			VPos.logVPos.logMessage("LRC: Entrada", this.getClass().toString(),"LRC", 1);
			if (bufferAux.length>2)
			{
				for (int i=2;i<bufferAux.length;i++)
				{
					retorno=(char)(retorno^bufferAux[i]);
				}
			}
			VPos.logVPos.logMessage("LRC Salida: Resultado: [" + retorno + "] - Dec: [" + (int)retorno + "]", this.getClass().toString(),"LRC", 1);
		}
		catch(VPosException v){
			codigoExcepcion="";
		}
		
		return retorno;
	}
	
	
	/**
	 * Timeout counter thread. indicador advances first after 10 sleeps of 100 ms, then after every
	 * 9 more, because contador restarts at 1. The loop exits when indicador reaches end. For
	 * example, end=3 needs two increments, about 1.9 s. Setting corriendo to false from outside
	 * ends it early; an interrupt does not.
	 */
	public void run()
	{
		int contador=0;
		
		corriendo=true;
		indicador=1;
		while(this.indicador<end && corriendo)
		{
			try
			{
				Thread.sleep(100);
				if (contador==9)
				{
					this.indicador++;
					contador=0;
				}
				contador++;
			}
			catch (InterruptedException e)
			{				
				e.getMessage();
			}
			
		}
		
	    corriendo=false;
	    this.indicador=1;
	}
	
	/**
	 * Reads one frame for readPort. nak tells the caller whether to retry. Returns "" on EOT.
	 * Throws BN if corriendo drops before ETX or EOT arrives. Nothing here starts the timeout
	 * thread, so the loop can time out only while run executes on another thread.
	 */
	public String readPortIn() throws SerialConnectionException
	{
		int newData=0;
		StringBuffer inputBuffer;
		String response=null;
		try
		{		
			VPos.logVPos.logMessage("readPortIn: Entrada", this.getClass().toString(),"readPortIn", 1);
			this.corriendo=true;		
			this.indicador=1;
			try
			{
				newData=0;
				inputBuffer=new StringBuffer();
				// Busy-polls available() and sleeps getRetardoLectura between checks, so a byte is
				// consumed only when one is ready.
				while(newData!=3 && this.corriendo && newData!=caracter)
				{
					if (inputStream.available()!=0)
					{					
						newData=inputStream.read();					
						inputBuffer.append((char)newData);
					}
					
					Util.sleep(sistema.getRetardoLectura());
				}			
				if (this.corriendo && newData==3)//Fin de la transmisión de los datos.
				{
					// The byte right after ETX is the pinpad's LRC; this read blocks until it
					// arrives.
					newData=inputStream.read(); //Obtener el LRC 
					response=new String(inputBuffer);				
					// The checksum covers the buffer from pos up to and including ETX; lrc then
					// skips index 0 of that substring.
					if (lrc(response.substring(pos,response.length()))==newData)
					{
						outputStream.write(6); //Enviar el caracter al Pinpad indicando el recibo correcto del LRC						
						nak=false; 
						VPos.logVPos.logMessage("readPortIn: LRC coincide (ACK)", this.getClass().toString(),"readPortIn", 3);
						// Only the first 15 chars of the frame are logged.
						VPos.logVPos.logMessage("readPortIn: Result ACK: (" + (response.length()>15?response.substring(0,15):response) + ")", this.getClass().toString(),"readPortIn", 3);
						
					}
					else
					{
						
						outputStream.write(21);						
						nak=true;
						VPos.logVPos.logMessage("readPortIn: LRC no coincide (NAK) -> App: (" + lrc(response.substring(pos,response.length())) + ") - Pinpad: (" + newData + ")", 
										this.getClass().toString(),"readPortIn", 3);
						VPos.logVPos.logMessage("readPortIn: Result NAK: (" + (response.length()>15?response.substring(0,15):response) + ")", this.getClass().toString(),"readPortIn", 3);						
						
					}
				}
				else if(newData==caracter)
				{
					response="";
					nak=false;
				}
				else
				{
					throw new SerialConnectionException("BN");						
				}

				VPos.logVPos.logMessage("readPortIn: Salida", this.getClass().toString(),"readPortIn", 1);
				
			}
			catch (IOException e)
			{
				VPos.logVPos.logMessage("Salida abrupta: Error de E/S", this.getClass().toString(),"readPortIn", 3);	                 
				throw new SerialConnectionException("BN");					
			}
			finally
			{
				this.corriendo=false;
				this.indicador=1;
			}		
		}
		catch(VPosException v)
		{
			v.getMessage();
		}
		finally{
			this.corriendo=false;
			this.indicador=1;
		}	
		return response;			
	}
		
	/**
	 * Reads a length-prefixed binary frame. Bytes 0-3 are skipped, byte 4 goes to finTransmision,
	 * and bytes 5-8 are ASCII decimal digits giving payload length N. Then come N data bytes and
	 * one final byte expected to be ETX, followed by the LRC. For example, "0012" makes maxBytes
	 * 22; bytes 9..20 fill the 12-byte datos, and byte 21 ends the frame. The method makes up to 3
	 * attempts.
	 */
	public byte[] readPortBinary() throws SerialConnectionException
	{	
		int newData,cont,maxBytes,j;
		StringBuffer inputBuffer;
		int intentos=0;		
		String response="";
		String maximo;
		boolean control=true;
		byte datos[]=null;		
		try
		{
			VPos.logVPos.logMessage("readPortBinary: Entrada", this.getClass().toString(),"readPortBinary", 1);
			while(intentos<3 && control)
			{
				newData=0;				
				cont=0;
				maxBytes=10;
				j=0;
				
				maximo="";
				corriendo=true;		
				this.indicador=1;
				// The timeout thread is started only on retries and only if none is alive, so the
				// first attempt relies on a thread started elsewhere to end it.
				if (intentos>0 && (timeOutThread==null || !timeOutThread.isAlive()))
				{
					timeOutThread=new Thread(this);
					timeOutThread.start();
				}
				inputBuffer=new StringBuffer();
				datos=null;
				while(corriendo && cont<maxBytes)
				{
					if (inputStream.available()!=0)
					{												
						newData=inputStream.read();				
						inputBuffer.append((char)newData);
						
						if (cont==4)
						{							
							finTransmision=(char)newData;							
						}
						else if(cont>4 && cont<9)
						{
							maximo+=(char)newData;
							if (cont==8)
							{
								// maxBytes starts at 10 for the framing bytes, so adding N here
								// makes room for the payload.
								maxBytes+=Integer.parseInt(maximo);
								datos=new byte[maxBytes -10];															
							}
							
						}	
						else if(cont>=9 && cont<maxBytes-1)
						{							
							datos[j]=(byte)newData;
							j++;
							
						}			
						cont++;
					}					
					Util.sleep(sistema.getRetardoLectura());
				}	
				
				if (corriendo && newData==3)//Fin de la transmisión de los datos.
				{								
					newData=inputStream.read(); //Obtener el LRC 
					response=new String(inputBuffer);
					
					// Unlike readPortIn, the LRC covers the whole buffer; lrc itself skips the
					// first byte.
					if (lrc(response)==newData)
					{
						outputStream.write(6); //Enviar ACK al Pinpad
						control=false;
					}
					else
					{
						outputStream.write(21);
						intentos++;
					}	
				}
				else
				{
					outputStream.write(21);
					intentos++;
				}
			}
			
			// After three NAKed attempts, EOT (4) is sent to the pinpad before failing with BN.
			if (intentos==3)
			{
				outputStream.write(4);
				throw new SerialConnectionException("BN");
			}
			VPos.logVPos.logMessage("readPortBinary: Salida", this.getClass().toString(),"readPortIn", 1);				
		}
		catch(IOException e)
		{
			throw new SerialConnectionException("BN");				
		}
		catch (VPosException e)
		{	
			e.getMessage();
		}
		finally
		{
			this.corriendo=false;
			this.indicador=1;
		}		
		return datos;
	}	

	/**
	 * Retries readPortIn while the LRC fails, up to 3 times. The port is always closed afterwards
	 * and getRetardoEspera is waited out. Throws BN if the third attempt is still NAKed.
	 */
	protected String readPort() throws SerialConnectionException
	{		
		String retorno=null;		
		int count=0;
		pos=1;
		try
		{						
			nak=true;
			while(nak && count<3)
			{
				VPos.logVPos.logMessage("Transmisión: [" + (count+1) +"]", this.getClass().toString(),"readPort", 3);
				count++;
				retorno=readPortIn();	
				// Retries include the first char in the checksum range.
				pos=0;
			}
				
		}
		catch (VPosException e)
		{			
			e.printStackTrace();
		}
		finally
		{
			closePort();
			Util.sleep(sistema.getRetardoEspera());
		}
		if (count==1)
		{
			// After a single successful attempt pos goes back to 1. After retries it stays 0 until
			// the next readPort resets it.
			pos=1;
		}
		if (count==3 && nak)
		{
			throw new SerialConnectionException("BN");
		}
		return retorno;
	}
		
	/**
	 * Inserts a decimal point before the last two digits, e.g. "12345" becomes "123.45". "0" and
	 * "" are returned unchanged; any other input needs at least two chars.
	 */
	protected String formatMonto(String monto)
	{		
		int len;
		String montoTxn=monto;
		if (!monto.equals("0") && !monto.equals(""))
		{
			len=monto.length();			
			montoTxn=monto.substring(0,len-2)+"."+monto.substring(len-2);
		}		
		return montoTxn;
	}
	
	private void setParametros()
	{
		char paridad=sistema.getParidad();
		
		databits=sistema.getBitsDatos();
		stopbits=1;
		// 'E' maps to 2, 'O' to 1 and anything else to 0, matching SerialPort's PARITY_EVEN,
		// PARITY_ODD and PARITY_NONE; stop bits are always 1.
		this.paridad=(paridad=='E' ? 2 : (paridad=='O' ? 1 : 0));		
	}
	
	/**
	 * Returns the raw buffer including its terminator. A timeout yields BN and an I/O failure
	 * yields OA.
	 */
	protected String readIPort() throws SerialConnectionException
	{//Lee del pinpad hasta recibir ACK (o ETX cuando se imprime)
	
		int newData=0;
		StringBuffer inputBuffer;
		String retorno=null;
		
		this.corriendo=true;
		try
		{			
			inputBuffer=new StringBuffer();
			this.corriendo=true;		
			this.indicador=1;
			while(newData!=6 && this.corriendo && !(condicionPrint && newData==3))
			{
				if (inputStream.available()!=0)
				{					
					newData=inputStream.read();					
					inputBuffer.append((char)newData);
				}
				
				Util.sleep(sistema.getRetardoLectura());
			}			
			// corriendo is checked first, so a terminator that arrives after the timeout still
			// counts as a failure.
			if (this.corriendo && (newData==6 || (newData==3 && condicionPrint))) //Fin de la transmisión de los datos.
			{				
				retorno=new String(inputBuffer);
			}
			else
			{
				throw new SerialConnectionException("BN");						
			}
		}			
		catch (IOException e)
		{
			throw new SerialConnectionException("OA");					
		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("BN");					
		}	
		finally
		{
			this.corriendo=false;
			this.indicador=1;
		}	
		
		
		return retorno;
		
	}

	public String getMontoRecibido() {
		return montoRecibido;
	}

	public void setMontoRecibido(String montoRecibido) {
		this.montoRecibido = montoRecibido;
	}

	public String getMontoAvance() {
		return montoAvance;
	}

	public void setMontoAvance(String montoAvance) {
		this.montoAvance = montoAvance;
	}

	/**
	 * Device-specific operations left to each concrete pinpad.
	 */
	public abstract void idlePrompt(String tag) throws SerialConnectionException,PinpadException;
	public abstract Banda obtenerTrack() throws SerialConnectionException,VPosException;
	public abstract Banda obtenerTracksEncriptados() throws SerialConnectionException,VPosException;
	public abstract String masterKey(int type) throws SerialConnectionException;
	public abstract String verificarMaster(int type) throws SerialConnectionException;
	public abstract String pinBlock(int type,Banda banda,String monto,String smTag)throws SerialConnectionException,PinpadException;
	public abstract String pinBlock(int type,Banda banda,String monto,String smTag,String pin)throws SerialConnectionException,PinpadException;
	public abstract Banda startEMVTransaction(Banda banda, String tramaTarjeta,String id_tarjeta,int i) throws SerialConnectionException,VPosException;
	public abstract Banda finishEMVTransaction(Banda banda, String respuesta, int i) throws SerialConnectionException,VPosException;
	public abstract String onLineCVMPinBlock(int type,Banda banda,String monto,String smTag)throws SerialConnectionException,PinpadException;
	public abstract String onLineCVMPinBlock(int type,Banda banda,String monto,String smTag,String pin)throws SerialConnectionException,PinpadException;
	public int getTypeTransaction() {
		return typeTransaction;
	}

	public void setTypeTransaction(int typeTransaction) {
		this.typeTransaction = typeTransaction;
	}
	public abstract void cargarLlavesPublicasEMV(List llavesPublicas)throws SerialConnectionException,PinpadException;
	public abstract void solicitarRetiroDeTarjeta()throws SerialConnectionException;

}
