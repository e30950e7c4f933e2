/*
 * Drives a serial check reader through the gnu.io port API. A subclass opens the port, writes a
 * request, starts this object as a timer thread and calls readPort; readPort polls the input until
 * an end-of-text byte, checks the LRC and replies ACK or NAK; the subclass then closes the port.
 * The port handle is static, so all instances share it. The volatile corriendo and indicador flags
 * are shared between the reading thread and the timer in run. Line settings are read from Sistema
 * at construction, and the response offset pos is left for subclasses to parse with.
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

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.BandaCheque;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * <br>Propósito: Clase abstracta para la comunicación serial con el Lector de Cheque
 */
public abstract class LectorCheque implements Runnable {
	
	/**
	 * Static, so every reader instance shares the one port that openPort last opened and closePort
	 * closes.
	 */
	public static CommPortIdentifier comId; 
    public static SerialPort serialPort;
    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;
    protected volatile Thread timeOutThread;
    /**
     * Cleared when the timer in run runs out, which ends the polling loop in readPortIn.
     */
    protected volatile boolean corriendo = true;
    protected int paridad;
    protected int stopbits;
    protected int databits;
    protected String commPort;
    protected Sistema sistema;
    protected String vtId;
    protected boolean nak;
    /**
     * Payload offset set by readPort: 1 when the first read was accepted, 0 after a retry.
     */
    protected int pos;
    /**
     * Byte that ends a read with an empty response instead of a framed one; 4 unless a subclass
     * changes it.
     */
    protected int caracter;
    protected boolean condicionPrint = false;
    protected int lineas;
    protected char finTransmision = 'Y';
    protected int end;
    /**
     * Seconds counted by run, compared against end.
     */
    protected volatile int indicador = 1;
    SimpleDateFormat sdf1 = new SimpleDateFormat("");
   
	/** <br>Propósito: Constructor de la Clase LectorCheque
	    <br>Campos: Instancia de Sistema, Instancia de vtId	
	 **/
    public LectorCheque(Sistema sistema, String vtId) {

    	this.sistema = sistema;
        commPort = sistema.getPuertoLectorCheque();
        this.vtId = vtId;
        caracter = 4;
        // Timer limit in seconds, e.g. a time of 5000 gives 5.
        end = sistema.getTime() / 1000;
        setParametros();
    }
	
   /** <br>Propósito: Abre el puerto de Comunicación con el Lector de Cheque
	    <br>Campos: nombre del proceso que abre el puerto	
	 **/
	public void openPort(String app) throws SerialConnectionException {
	
		try {

			VPos.logVPos.logMessage("openPort: Entrada", this.getClass().toString(), "openPort", 1);
            comId = CommPortIdentifier.getPortIdentifier(commPort);
            // The same configured time is passed as the open timeout.
            serialPort = (SerialPort) comId.open(app, sistema.getTime()); 
            
            try {
            	// If the first attempt to apply the line settings fails, the port is closed before
            	// the error is raised, so it is not left held.
            	serialPort.setSerialPortParams(sistema.getVelocidadLectorCheque(),this.databits, this.stopbits, this.paridad);
            }
            catch (Exception e) {
				serialPort.close();
				throw new SerialConnectionException("");
			}
            serialPort.setSerialPortParams(sistema.getVelocidadLectorCheque(),this.databits, this.stopbits, this.paridad);

            try {
                outputStream = serialPort.getOutputStream();
                inputStream = serialPort.getInputStream();
             } catch(IOException e){
                    serialPort.close();
                    throw new SerialConnectionException("");
           }
            
   		 VPos.logVPos.logMessage("openPort: Salida", this.getClass().toString(), "openPort", 1);

        } catch (NoSuchPortException e) {
        	throw new SerialConnectionException("");
		} catch (PortInUseException e) {
			throw new SerialConnectionException("");
		} catch (UnsupportedCommOperationException e) {
			throw new SerialConnectionException("");			
		} catch (VPosException e1) {
			throw new SerialConnectionException("");			
		}
	
	}
    
    /** <br>Propósito: Cierra el puerto de Comunicación con el Lector de Cheque
     **/
    public void closePort() throws SerialConnectionException {
    	
    	try {
						
			VPos.logVPos.logMessage("closePort: Entrada", this.getClass().toString(), "closePort", 1);

	    	if (serialPort !=  null )
		    	serialPort.close();
			
			VPos.logVPos.logMessage("closePort: Salida", this.getClass().toString(), "closePort", 1);

    	} catch (VPosException e1) {
			throw new SerialConnectionException("");
		}
    	finally {
			
    		// Streams are closed in finally, so they are closed even when logging fails.
    		try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();

			} catch (IOException e1) {
				throw new SerialConnectionException("");
			}
    	}
    	
    }
    
    /** <br>Propósito: Calcula el LRC (XOR de los caracteres) del buffer
     */
	public char lrc(String buffer) {
		
		char[] bufferAux = buffer.toCharArray();
	    // An empty buffer throws here at index 0.
	    char ret = bufferAux[0];
	    
	    try {
	    	
	    	VPos.logVPos.logMessage("LRC: Entrada", this.getClass().toString(), "", 1);

			if (bufferAux.length > 2)
			
				for (int i = 1; i < bufferAux.length; i++)
				
					ret ^= bufferAux[i];
				
    			VPos.logVPos.logMessage("LRC Salida: Resultado: [" + ret + "] - Dec: [" + (int)ret + "]", this.getClass().toString(), "", 1);			

		} 
	    catch (VPosException e) {
	    	e.getMessage();
		}
	
	    return ret;
	    
	}

    /** <br>Propósito: Temporizador que controla el tiempo de espera de lectura
     **/	    
    public void run() {
    
			int contador = 0;
			corriendo = true;
			indicador = 1;

			// The first increment comes after ten 100 ms sleeps and later ones after nine. With
			// end 5, indicador goes from 1 to 5 in about 3.7 s.
			while (indicador < end && corriendo){
	        
	        try {
	          
	            Thread.sleep(100);
	            if(contador == 9)
	            {
	            	indicador ++;
	            	contador = 0;
	            }
	            contador ++;
	        }
	        catch (InterruptedException e) {
	        	e.getMessage();
	        }
	    }
		// Reaching here also tells a pending readPortIn that time is up.
		corriendo = false;
		indicador = 1;
	}

   /** <br>Propósito: Metodo interno que lee el puerto
     **/	
	public String readPortIn()
		throws SerialConnectionException
	{	
		// Declaracion y definicion de variables internas locales al metodo
		String response = null;
		
		try {
			VPos.logVPos.logMessage("readPortIn: Entrada", this.getClass().toString(), "readPortIn", 1);

			corriendo = true;
			indicador = 1;

			try{

				int newData = 0;
				StringBuffer inputBuffer = new StringBuffer();

				// Reading stops at ETX (3), at the caracter byte, or when the timer clears
				// corriendo.
				while (newData != 3 && corriendo && newData != caracter) {
					
					if (inputStream.available() != 0) {
						
						newData = inputStream.read();
						// ETX is appended before the loop test, so the response includes it and
						// the LRC check covers it.
						inputBuffer.append((char)newData);
					}
		
					Util.sleep(sistema.getRetardoLectura());
				}			

				// Obtener la respuesta y verificar su LRC ó condicion de error
				
				if (corriendo && newData == 3) {
			
					// The byte after ETX is taken as the LRC, using a blocking read.
					newData = inputStream.read();
					response = new String (inputBuffer);
					
					if (lrc(response) == newData) {
		
						outputStream.write(6);
						nak = false;
						VPos.logVPos.logMessage("readPortIn: LRC coincide (ACK)", this.getClass().toString(), "readPortIn", 3);

					} else {

							// A mismatch sends NAK (21) and sets nak, so readPort asks for another
							// read.
							outputStream.write(21);
							nak = true;
							VPos.logVPos.logMessage("readPortIn: LRC no coincide (NAK)", this.getClass().toString(), "readPortIn", 3);

					}	

				} else if(newData == caracter){

							// The caracter byte counts as an accepted, empty reply.
							response = "";
							nak = false;

				} else {
							// Reached only when the timer expired before ETX or caracter arrived.
							throw new SerialConnectionException("");
				}

				VPos.logVPos.logMessage("readPortIn: Salida", this.getClass().toString(), "readPortIn", 1);

			} catch (IOException e) {
				VPos.logVPos.logMessage("Salida abrupta: Error de E/S", this.getClass().toString(), "readPortIn", 3);
			
				throw new SerialConnectionException("");
				
			} finally {

          		// Clearing corriendo also ends the timer loop in run.
          		corriendo = false;
          		indicador = 1;
   		 }

	   } catch (VPosException e1) {
				// A logging failure is swallowed, and the method may then return null.
				e1.getMessage();
		} finally {
				corriendo = false;
				indicador = 1;
		}

		return response;
	}

	/** <br>Propósito: Metodo que lee el puerto
     **/	
	protected String readPort() throws SerialConnectionException
	{
		
		// Inicializar variables
		String retorno = null;
		int count = 0;
		pos = 1;
		
		try {
		
			nak = true;
			
			// At most three reads are made, and only while the last one was NAKed.
			while (nak && count < 3) {
				
				VPos.logVPos.logMessage("Transmisión: [" + (count+1) + "]", this.getClass().toString(), "readPort", 3);
	            count++;
				retorno = readPortIn();
				pos = 0;
			}
		
		} catch (VPosException e) {
			
			e.getMessage();
		}
		
		// A reply accepted on the first try keeps offset 1.
		if(count == 1)
			pos = 1;
		
		// Three NAKed replies in a row become a connection error.
		if (count == 3 && nak) {
			throw new SerialConnectionException("");
	    }
		
        return retorno;
	}

   /** <br>Propósito: Metodo que obtiene y alimentan los Parametros de Comunicacion
     **/	
    private void setParametros() {
    
    	char paridad;
    	
		paridad = sistema.getParidadLectorCheque();
		databits = sistema.getBitsDatosLectorCheque();
		stopbits = 1; 

	    // Only 'E' and 'O' select a parity; any other letter means none.
	    this.paridad = (paridad == 'E' ? SerialPort.PARITY_EVEN : paridad == 'O' ? SerialPort.PARITY_ODD : SerialPort.PARITY_NONE);

    }
   
    /** <br>Propósito: Metodo que obtiene los datos del Cheque
     **/	
    public abstract BandaCheque obtenerDatosCheque() throws SerialConnectionException, VPosException ; 
   
    /** <br>Propósito: Metodo interno que obtiene los datos del Cheque
     **/	
    protected abstract BandaCheque datosCheque() throws SerialConnectionException, VPosException ; 
}
