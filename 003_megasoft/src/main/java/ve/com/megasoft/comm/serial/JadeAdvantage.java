package ve.com.megasoft.comm.serial;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * Pinpad JadeAdvantage
 */
public class JadeAdvantage extends Pinpad {
    
	public JadeAdvantage(Sistema sistema, String vtId) {
		
		super(sistema,vtId);

		try {
			VPos.logVPos.logMessage("Parámetros Instancia: Datos-" + super.databits + " Parada-" + super.stopbits + " Paridad-" + super.paridad, this.getClass().toString(), "Verifone", 3);
		} catch (VPosException e) {
			super.codigoExcepcion = "";
		}
	}
	
	public JadeAdvantage(Sistema sistema, String vtId, int typeTransaction, String montoRecibido, String montoAvance) {
				
		super(sistema,vtId, typeTransaction, montoRecibido, montoAvance);
		
		try {
			VPos.logVPos.logMessage("Parámetros Instancia: Datos-" + super.databits + " Parada-" + super.stopbits + " Paridad-" + super.paridad, this.getClass().toString(), "Verifone", 3);
		} catch (VPosException e) {
			super.codigoExcepcion = "";
		}
	}
	/**
	 *  <br>Prop&oacute;sito: Mostrar mensaje en POS
	 *  <br> Campos: Longitud del mensaje debe ser entre 1 y 16[string]
	 */
	
    public void idlePrompt(String messagePrint) throws SerialConnectionException, PinpadException {

    	if (messagePrint.length() > 0 && messagePrint.length() <= 16) {
    	
			String command = "" + messagePrint.subSequence(0, messagePrint.length() > 16 ? 16 : messagePrint.length()) + '\u0003';
			command += lrc(command);
	
			try {
				openPort("IdlePrompt");
				outputStream.write(command.getBytes());
		    }
		    catch (IOException e) {
		    	throw new SerialConnectionException("");
		    }
		    catch (SerialConnectionException e) {
		    	throw new SerialConnectionException("");
		    }
		    finally {
			    closePort();
		    }
    	} else 
    		throw new PinpadException("");
    }
    
    /**
     *  <br>Propósito: Muestra en el pinpad el texto de tecla de copia configurado.
     */
    protected void mostrarMensaje() throws SerialConnectionException, PinpadException {

    	String command = "" + sistema.getTextoTeclaCopia() + '\u0003';
		command += lrc(command);

		try {

			openPort("mensajesRotativos");
			outputStream.write(command.getBytes());

		}  catch (IOException e) {
			throw new SerialConnectionException("");
		}
		catch (SerialConnectionException e) {
			throw new SerialConnectionException("");
		}
		finally {

			closePort();
		}

        
    }

    /**
     * <br>Propósito: Muestra el texto de copia configurado y espera por una tecla.
     */
    public void esperarPorTecla() throws SerialConnectionException, PinpadException {
    	
    	mostrarMensaje();
    	
			String command = "" + sistema.getTimeoutTextoCopia() + '\u0003';
			command += lrc(command);
		
			try {

				openPort("esperarPorTecla");
				outputStream.write(command.getBytes());
				timeOutThread = new Thread(this);
				timeOutThread.start();
				readPort();

			}  catch (IOException e) {
				throw new SerialConnectionException("");
			}
			catch (SerialConnectionException e) {
				throw new SerialConnectionException("");
			}
			finally {

				closePort();
			}
    }
    
    
	public Banda obtenerTrack() throws SerialConnectionException, VPosException {

		Banda banda = null;
    	
    	VPos.logVPos.logMessage("obtenerTrack: Entrada", this.getClass().toString(), "obtenerTrack", 1);

		try  {

	            openPort("obtenerTrack");
	            String message = "";
				message += lrc(message);
	            outputStream.write(message.getBytes());
	            timeOutThread = new Thread(this);
	            timeOutThread.start();
	             
	            banda = evaluarRespuesta(readPort(), true);

		} catch (IOException e) {
			
			throw new SerialConnectionException("");
		}
		catch (SerialConnectionException e) {
			
			throw new SerialConnectionException("");
		}
		catch (VPosException e) {
			
			throw new VPosException(e.getMessage());
		}
		finally {

			closePort();
		}
		
		VPos.logVPos.logMessage("obtenerTrack: Salida", this.getClass().toString(), "obtenerTrack", 1);
		
        return banda;
    }
    
	public Banda obtenerTracksEncriptados()
	throws SerialConnectionException, VPosException {

		Banda banda = null;
    	
    	VPos.logVPos.logMessage("obtenerTracksEncriptados: Entrada", this.getClass().toString(), "obtenerTracksEncriptados", 1);

		try  {

	            openPort("obtenerTracksEncriptados");


	            String message = "";

				message += lrc(message);
				
				VPos.logVPos.logMessage("obtenerTracksEncriptados: Request - [" + message + "]", this.getClass().toString(), "obtenerTrack", 3);
				
	            outputStream.write(message.getBytes());
	            timeOutThread = new Thread(this);
	            timeOutThread.start();
	             
	            banda = evaluarRespuesta(readPort(), false);

		} catch (IOException e) {
			
			throw new SerialConnectionException("");
		}
		catch (SerialConnectionException e) {
			
			throw new SerialConnectionException("");
		}
		catch (VPosException e) {
			
			throw new VPosException(e.getMessage());
		}
		finally {

			closePort();
		}
		
		VPos.logVPos.logMessage("obtenerTracksEncriptados: Salida", this.getClass().toString(), "obtenerTracksEncriptados", 1);
		
        return banda;
    }    
    
	/**
     * <br>Propósito: Obtener el Pin Bloqueo, con el mensaje de ingresar el pin y procesando    
     * @param posicion: indice de la Key Maestra
     * @param banda, Objeto que contiene la informacion de las pistas de la tarjeta
     * @param monto
     * @param wk Llave de trabajo enmascarada
     * @return
     * @throws SerialConnectionException
     * @throws PinpadException
     */	
	public String pinBlock(int posicion, Banda banda,String monto,String  wk) throws SerialConnectionException, PinpadException {

		// Inicializar variables
		String retorno=null;
		
		NumberFormat formatter = new DecimalFormat("00");
		
		try {
			
			VPos.logVPos.logMessage("pinBlock: Entrada", this.getClass().toString(), "pinBlock", 1);
			
		} catch (VPosException e1) {
			super.codigoExcepcion = "";
		}
		
		int lenWK = wk.length();
		String montoTxn = formatMonto(monto);

		if (posicion > 0 && posicion < 10) {
			
			try {

				retorno = masterKey(posicion);

				openPort("pinBlock");
								
				if (retorno == null) {

					throw new PinpadException("");
				}
				
		        String comando, pan;
		        
		        
				if(this.sistema.isDatosSensibles()){	
					comando = "";
					pan = banda.getPanEncriptado();

				}else
				{
					
					comando = "";
					pan = banda.getPan();
				}
		
				retorno = null;

				String command = "" + '\u0002' + comando + pan + '\u001c'
				+ wk + formatter.format(sistema.getMinpin()) + formatter.format(sistema.getMaxpin()) + 
				""
				+ mensajePantalla + '\u001c'
				+ ((monto.equals("0")) || (monto.equals("")) ? montoDefault : sistema.getFormatoMonto().format(new Double(montoTxn))) + '\u001c' // Monto de la Operacion.
				+ mensajeProcesando 
				+ (lenWK == 32 ? "" : "")
				+ '\u0003';

				command += lrc(command);
				
				outputStream.write(command.getBytes());
				timeOutThread = new Thread(this);
				timeOutThread.start();
				retorno = readPort();

		        // Verificar respuesta
		        
		        if (retorno.length() < 4) {
		
					command = "";
					command += lrc(command);
					outputStream.write(command.getBytes());
					
						throw new PinpadException("");
		
		        }
		        
		        if (!retorno.substring(pos + 1, pos + 3).equals("71")) {
		
		        	throw new PinpadException("");

		        }
		
		        if (retorno.length() < pos + 26) {
		              
		        	throw new PinpadException("");
		        }
		
		        retorno = retorno.substring(pos + 9,pos + 25);
		        
			} catch (IOException e) {
			
				throw new SerialConnectionException("");
			} 
		    catch (SerialConnectionException e) {
		    	
		    	throw new SerialConnectionException("");
		    }
		    finally {

		    	try {
					
					VPos.logVPos.logMessage("Cerrando el puerto en el finally", this.getClass().toString(), "pinBlock", 3);
					
				} catch (VPosException e) {
					super.codigoExcepcion = "";
				}

		    	closePort();
		    }

	  } else {

	        throw new PinpadException("");
	   }
	  
		try {
			
			VPos.logVPos.logMessage("pinBlock: Salida", this.getClass().toString(), "pinBlock", 1);
			
		} catch (VPosException e1) {
			super.codigoExcepcion = "";
		}
	  return retorno;
	  
    }
	
	
	
	/**  
	 * <br>Propósito: Obtener el Pin Bloqueo, con el mensaje de ingresar el pin y procesando    
     * @param posicion: indice de la Key Maestra
     * @param banda, Objeto que contiene la informacion de las pistas de la tarjeta
     * @param monto
     * @param wk Llave de trabajo enmascarada
	 * @param mensaje para imprimir en el visor del pinpad 
     * @return
     * @throws SerialConnectionException
     * @throws PinpadException
	 * */
	public String pinBlock(int posicion, Banda banda, String monto, String wk, String mensaje) throws SerialConnectionException, PinpadException {
		
		// Declaracion y definicion de variables internas locales al metodo
		String retorno = "";
		
		// Inicializar variables
		mensajePantalla = mensaje;
		mensajeProcesando = "";
		montoDefault  = "";
		
		retorno = pinBlock(posicion, banda,"",wk);
		
		return retorno;
	}

	/** <br>Propósito: Cargar Key Maestra en POS
	    <br>Campos: indice de keys [nro]	
	 **/
	public String masterKey( int posicion ) throws SerialConnectionException
	{
		String retorno = null;

		String command = "" + posicion + '\u000e';
		caracter = 6;

		try {

			openPort("masterKey");
			command += lrc(command);
			outputStream.write(command.getBytes());
			timeOutThread = new Thread(this);
			timeOutThread.start();
			retorno = readPort();
		}
		catch (IOException e) {
		
			throw new SerialConnectionException("Error en Master Key");
		}
		catch (SerialConnectionException e) {
		
			throw new SerialConnectionException("");
		}
		finally {

			closePort();
		}

		caracter = 4;
		return retorno;
	}
	
	public String verificarMaster( int posicion ) throws SerialConnectionException
	{
		return null;	
	}
	

    private Banda evaluarRespuesta(String bandaMag, boolean tipo) throws VPosException {
        
		try {
        

	         int resp;
	         resp = Integer.parseInt(bandaMag.substring(pos + 4, pos + 6));
	         
	         String track1 = null, track2 = null;
	         String panEnmascarado = "";
	         String serviceCode = "";
	         String panEncriptado = "";
	         
		     Banda banda;
		     
		     switch(resp) {	
		       
		     
		       case 70: return new Banda("");
				    
		       case 71: return new Banda("");
				   
		       case 72: return new Banda("");		
				   
		       case 73: return new Banda("");
				    
		
		       case 74: return new Banda("");
				    
		
		       case 0:
		             
		        if (tipo) {
			        if (bandaMag.indexOf("%") > 0 && bandaMag.indexOf("?") > 0) {
			            int indice;
			            indice = bandaMag.indexOf(63);
			            track1 = bandaMag.substring(bandaMag.indexOf(37) + 1, indice);
			            bandaMag = bandaMag.substring(indice + 1);
			        } else {
			            track1 = "0";
			            }
			
			         try {
			             if (bandaMag.indexOf(59) < 0)
			                 throw new VPosException("");
			            bandaMag = bandaMag.substring(bandaMag.indexOf(59));
			            track2 = bandaMag.substring(1, bandaMag.indexOf(63));
			            int indexFecha = track2.indexOf(61);
			            serviceCode = track2.substring(indexFecha + 5, indexFecha + 8);
			         } catch (RuntimeException e) {
							throw new VPosException("");
					} 
		
			        try {
				        	banda = new Banda(track1, track2, sistema, vtId, serviceCode, false);
				        	return banda;
					}
			         catch (VPosException e)
					{
			        	 throw new VPosException (e.getMessage());
					}
					
				
		        } else {
		        	
		        	int fs1, fs2;
		        	fs1 = bandaMag.indexOf(28);
		        	fs2 = bandaMag.substring(fs1 + 1).indexOf(28) + fs1;
		        	panEnmascarado = bandaMag.substring(7, fs1);
		        	panEncriptado = bandaMag.substring(fs1 + 1, fs2 + 1);
		        	
		        	serviceCode = bandaMag.substring (fs2 + 2, fs2 + 5);
		        	String tmp = bandaMag.substring(fs2 + 6);
		        	     
					if (tmp == null) {
						
						throw new VPosException("");
					}
		                 
					int indexTrack;
					
		            if ((indexTrack = tmp.indexOf(59)) >= 0) {
		                
		            	if(indexTrack == 0 ) {
		            		track1 = "0";
		            		
		            	} else {
		            		
		            		track1 = tmp.substring(0, indexTrack);
		            	}
		            	
		                track2 = tmp.substring(indexTrack + 1, tmp.length()-1);
		                return new Banda(track1, track2, sistema, vtId, panEnmascarado,serviceCode,panEncriptado,0);

		            } else {
		            	
		            	throw new VPosException("");
		            }

		        }
		
		        default: return new Banda("");
		     }
                                
		} catch (NumberFormatException e) {
			
			return new Banda("");
		} 
		   catch (RuntimeException e) {
		   
			   return new Banda("");
		} 

    }



	
	/**
	 *  <br>Prop&oacute;sito: Imprime en el pinpad el contenido de un archivo
	 *  <br> Campos: NombreArchivo [string] , Copias [nro]
	 */
	public void printerVoucher( String file, int copias ) throws VPosException, SerialConnectionException {
			
		// Declaracion y definicion de variables internas locales al metodo .
		String registro, lectura = "";
		int cont = 1;
		
		if (file.equals("")) {
			
			throw new VPosException(""); 
		}
	
	  	 if (!ve.com.megasoft.util.Util.existeArchivo(file)) {
			 
	  		throw new VPosException("");
	  	 }
	
		BufferedReader in = null;  

	     try
	     {
			openPort("printerVoucher");
			
			in = new BufferedReader(new FileReader(file));
			
			 while ((registro = in.readLine()) != null) {
	
				 lectura = "";

				 registro = registro.replace(',', '.');
				 
				 String command = "" + ve.com.megasoft.util.Util.stringFormatRight(registro,32).substring(0,32) + '\u0003';
				 command += lrc(command);
			
				 outputStream.write(command.getBytes());
	 	  	     Util.sleep(10);		    		  
	 	  	     
	 	  	     corriendo = true;
	 	  	     indicador = 1;
	 	  	     // Establecer temporizador
	 	  	     timeOutThread = new Thread(this);
	 	  	     timeOutThread.start();
	 	  	     lectura = readIPort();

					
				 if (cont % lineas == 0) {
						 closePort();
					     
					     openPort("printerVoucher");
				 }
												 
				 if( (lectura == null) ) { 
					 throw new VPosException("");
				 }	    	   
	 	  	     cont ++;
			 }
		}catch(IOException e)
		{
				throw new VPosException("");
		} catch (SerialConnectionException e) {
				
			throw new SerialConnectionException("");
		}
		finally{

			closePort();

			try{
				if (in != null)
					in.close();
			}
			catch (IOException e) {
				throw new VPosException("");
			}
		}

	}

	public Banda startEMVTransaction(Banda banda, String monto,
			String montoAvance, int typeTransaction )
			throws SerialConnectionException, VPosException {
		return null;
		
	}

	public String onLineCVMPinBlock(int posicion, Banda banda,
			String monto, String wk)
			throws SerialConnectionException, PinpadException {
		return null;
		
	}

	public String onLineCVMPinBlock(int posicion, Banda banda,
			String monto, String wk, String mensaje)
			throws SerialConnectionException, PinpadException {
		return null;
		
	}

	public Banda finishEMVTransaction(Banda banda, String b039,
			int statusRespCode) throws SerialConnectionException,
			VPosException {
		return null;
		
	}

	public void cargarLlavesPublicasEMV(List listaDeLlaves)
			throws SerialConnectionException, PinpadException {
		
		
	}

	public void solicitarRetiroDeTarjeta() throws SerialConnectionException {
		
		
	}


	
	
}
