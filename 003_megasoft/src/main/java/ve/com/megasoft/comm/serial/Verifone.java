package ve.com.megasoft.comm.serial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import ve.com.megasoft.VPos;
import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.llavesemv.LlavePublicaEMV;
import ve.com.megasoft.util.IniFile;
import ve.com.megasoft.util.OwnOptionPane;
import ve.com.megasoft.util.Util;

/**
 * comu: Clase que hereda de Pinpad, y trabaja específicamente con el pinpad Verifone
 */
public class Verifone extends Pinpad {

	private static final String E1A = "";
	private static final String CONFIGURACION_POR_COMANDOS = "comandos";

	public Verifone(Sistema sistema, String vtId) throws VPosException {
		super(sistema, vtId);
		
		try 
		{
			VPos.logVPos.logMessage(new StringBuilder("Parámetros Instancia: Datos-")
						   .append(databits).append(" Parada-").append(stopbits)
						   .append(" Paridad-").append(paridad).toString(), getClass()
						   .toString(), "Verifone", 3);
		} catch (VPosException e1) 
		{
			e1.getMessage();
		}
	}

	/**
	 * comu: Constructor que hereda de pinpad
	 * @param sistema Sistema
	 * @param vtId Id Terminal
	 * @param typeTransaccion Tipo de transacción (Compra, Avance, etc)
	 * @param montoRecibido Monto de la transacción
	 * @param montoAvance Monto del Avance (Solo Para transacciones de Avance)
	 */
	public Verifone(Sistema sistema, String vtId, int typeTransaccion, String montoRecibido, String montoAvance) throws VPosException {
		super(sistema, vtId, typeTransaccion, montoRecibido, montoAvance);

		try {
			VPos.logVPos.logMessage(new StringBuilder("Parámetros Instancia: Datos-")
							   .append(databits).append(" Parada-").append(stopbits)
							   .append(" Paridad-").append(paridad).toString(), getClass()
							   .toString(), "Verifone", 3);
			} 
			catch (VPosException e1) 
			{
				e1.getMessage();
			}
			
	}

	@Override
	public void idlePrompt(String messagePrint) throws SerialConnectionException, PinpadException {
		// EL MENSAJE DEBERÁ TENER AL MENOS 1 CARACTER Y COMO MÁXIMO 16
		if (messagePrint.length() > 0 && messagePrint.length() <= 16) {
			String mensajeAEnviar = "";
			//Parsear el mensaje a enviar
			mensajeAEnviar = new StringBuilder("").append(messagePrint).append('\u0003').toString();
			
			//lrc:lrc(mensaje)
			mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();

			try {
				this.openPort("IdlePrompt"); //Abrir puerto
				this.outputStream.write(mensajeAEnviar.getBytes());//Enviar mensaje				
			} 
			catch (IOException e) {
				throw new SerialConnectionException("");
			} catch (SerialConnectionException e) {
				throw new SerialConnectionException("");
			} 
			finally{
				this.closePort();
			}
		} else {
			throw new PinpadException("");
		}
	}
	
	private void showMessage(String msg) throws SerialConnectionException, PinpadException{
		Util.sleep(100);
		
		String mensajeAEnviar = "";
		
		mensajeAEnviar = new StringBuilder("").append(msg).append('\u0003').toString();
		
		mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
		
		try 
		{
			this.openPort("mensajesRotativos");
			this.outputStream.write(mensajeAEnviar.getBytes());
		} 
		catch (IOException e1) 
		{	
			throw new SerialConnectionException("");
		} 
		catch (SerialConnectionException e1) 
		{
			throw new SerialConnectionException("");
		} 
		finally
		{
			this.closePort();
		}
	}
	
	protected void mostrarMensaje() throws SerialConnectionException, PinpadException{
		Util.sleep(100);
		
		String mensajeAEnviar = "";
		
		mensajeAEnviar = new StringBuilder("").append(sistema.getTextoTeclaCopia()).append('\u0003').toString();
		
		mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
		
		try 
		{
			this.openPort("mensajesRotativos");
			this.outputStream.write(mensajeAEnviar.getBytes());
		} 
		catch (IOException e1) 
		{	
			throw new SerialConnectionException("");
		} 
		catch (SerialConnectionException e1) 
		{
			throw new SerialConnectionException("");
		} 
		finally
		{
			this.closePort();
		}
	}


	public void esperarPorTecla() throws SerialConnectionException, PinpadException{

		this.mostrarMensaje();
		Util.sleep(100);
		
		String mensajeAEnviar = "";
		
		mensajeAEnviar = new StringBuilder("").append(sistema.getTimeoutTextoCopia()).append('\u0003').toString();
		
		mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
		
		try 
		{
			this.openPort("esperarPorTecla");
			this.outputStream.write(mensajeAEnviar.getBytes());
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			
			this.readPort();
		} 
		catch (IOException e1) 
		{	
			throw new SerialConnectionException("");
		} 
		catch (SerialConnectionException e1) 
		{
			throw new SerialConnectionException("");
		} 
		finally
		{
			this.closePort();
		}
	}
	
	
	

	/**
	 * @return Objeto Banda correspondientes a los pistas 1 y 2 de la tarjeta
	 */
	@Override
	public Banda obtenerTrack() throws SerialConnectionException, VPosException {
		Banda banda = null;
		VPos.logVPos.logMessage("obtenerTrack: Entrada", getClass().toString(), "obtenerTrack", 1);

		String mensajeAEnviar = "";
		
		try 
		{
			this.openPort("obtenerTrack");
			if (sistema.isEMV()) {				
				
				mensajeAEnviar = E1A;
			} else
				mensajeAEnviar = "";
			
			System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString());
			VPos.logVPos.logMessage(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString(), getClass().getName(), "obtenerTrack", 3);
			mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();

			this.outputStream.write(mensajeAEnviar.getBytes());
			
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();

			String lectura = this.readPort();
			System.out.println(new StringBuilder("LECTURA: ").append(lectura).toString());
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "obtenerTrack", 3);
			banda = this.evaluarRespuesta(lectura, true);

		} catch (IOException e1) {	
			throw new SerialConnectionException("");
		} catch (SerialConnectionException e1) {
			throw new SerialConnectionException("");
		} catch (VPosException e2) {
			e2.printStackTrace();
			throw new VPosException(e2.getMessage());
		} finally{
			this.closePort();
		}

		VPos.logVPos.logMessage("obtenerTrack: Salida", getClass().toString(), "obtenerTrack", 1);
		
		return banda;
	}

	/**
	 * comu: Método que espera la lectura de una tarjeta por el Pinpad Verifone y obtiene la información de dicha tarjeta (pan encriptado, service code, pistas).
	 * @return Objeto Banda
	 */
	@Override
	public Banda obtenerTracksEncriptados() throws SerialConnectionException, VPosException {
		Banda banda = null;
		VPos.logVPos.logMessage("obtenerTracksEncriptados: Entrada", getClass().toString(), "obtenerTracksEncriptados", 1);

		try 
		{
			this.openPort("obtenerTracksEncriptados");
			String mensajeAEnviar;

			if (sistema.isEMV()) {
				mensajeAEnviar = E1A;
			} else
				mensajeAEnviar = "";

			mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
			
			System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString());
			VPos.logVPos.logMessage(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString(), getClass().getName(), "obtenerTracksEncriptados", 3);
			
			this.outputStream.write(mensajeAEnviar.getBytes());
			
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();

			String lectura = this.readPort();
			System.out.println(new StringBuilder("LECTURA: ").append(lectura).toString());
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "obtenerTracksEncriptados", 3);
			
			banda = this.evaluarRespuesta(lectura, false);

		} catch (IOException e1) {
			throw new SerialConnectionException("");
		} catch (SerialConnectionException e1) {
			throw new SerialConnectionException("");
		} catch (VPosException e2) {
			throw new VPosException(e2.getMessage());
		} finally{
			this.closePort();
		}

		VPos.logVPos.logMessage("obtenerTracksEncriptados: Salida", getClass().toString(), "obtenerTracksEncriptados", 1);
		return banda;
	}

	@Override
	public String pinBlock(int posicion, Banda banda, String monto, String wk) throws SerialConnectionException, PinpadException {
		String retorno = null;

		NumberFormat formatox = new DecimalFormat("00");
		try {
			
			VPos.logVPos.logMessage("pinBlock: Entrada", getClass().toString(), "pinBlock", 1);
			
		} catch (VPosException e1) {
			e1.getMessage();
		}
		
		int lenWK = wk.length();
		String montoTxn = formatMonto(monto);//Formatea el monto a enviar
		
		// LA POSICIÓN DE LA LLAVE MAESTRA DEBE ESTAR ENTRE 1 Y 9
		if (posicion > 0 && posicion < 10) {
			try
			{
				retorno = masterKey(posicion);
				this.openPort("pinBlock");
				if (retorno == null) {
					throw new PinpadException("");
				} else {
					String indicadorEncriptacion = "", data = "";
					if (sistema.isDatosSensibles()) {
						indicadorEncriptacion = E1A;
						data = banda.getPanEncriptado();
					} else {
						indicadorEncriptacion = E1A;
						data = banda.getPan();
					}
					
					retorno = null;

					String mensajeAEnviar = new StringBuilder(String.valueOf('\u0002')).append(indicadorEncriptacion).append(data)
					.append('\u001c').append(wk).append(formatox.format(sistema.getMinpin()))
					.append(formatox.format(sistema.getMaxpin()))
					.append(E1A).append(mensajePantalla).append('\u001c')
					.append((monto.equals("0") || monto.equals(""))?montoDefault:sistema.getFormatoMonto().format(new Double(montoTxn)))
					.append('\u001c').append(mensajeProcesando)
					.append((lenWK == 32)?E1A:"").append('\u0003').toString();
					//lrc:LRC(byte 2 al campo del mensaje de procesamiento)
					
					mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
					
					System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar).toString());
					
					this.outputStream.write(mensajeAEnviar.getBytes()); //Envío el PinBlock al PinPad
					
					this.timeOutThread = new Thread(this);
					this.timeOutThread.start();
					
					retorno = this.readPort();
					
					System.out.println(new StringBuilder("LECTURA: ").append(retorno).toString());
					
					if (retorno.length() < 4) {
						throw new PinpadException("");
					}
					if (!retorno.substring(pos + 1, pos+3).equals("71")) {
						throw new PinpadException("");
					}
					if (retorno.length() < pos+26) {
						throw new PinpadException("");
					} else {
						retorno = retorno.substring(pos + 9, pos +25);
					}
				}

			} 
			catch (IOException e1)
			{
				e1.printStackTrace();
				try {
					this.outputStream.write(4);
				} catch (Throwable e) {
					throw new SerialConnectionException("");
				}
				throw new SerialConnectionException("");
			} 
			catch (SerialConnectionException e2)
			{
				e2.printStackTrace();
				try {
					this.outputStream.write(4);
				} catch (Throwable e3) {
					throw new SerialConnectionException("");
				}
				throw new SerialConnectionException("");
			}
			finally
			{
				try {
					VPos.logVPos.logMessage("Cerrando el puerto en el finally", getClass().toString(), "pinBlock", 3);
				} catch (VPosException e) {
					e.getMessage();
				}
				this.closePort();
			}
		} else
			throw new PinpadException("");
		
		try {
			VPos.logVPos.logMessage("pinBlock: Salida", getClass().toString(), "pinBlock", 1);
		} catch (VPosException e1) {
			e1.getMessage();
		}
		return retorno;
	}

	/**
	 * comu: Método que captura el PIN del usuario y retorna el Pinblock de este
	 * @param posicion Posición de la llave maestra
	 * @param banda Objeto banda
	 * @param monto Monto (no se envía; se usa el monto por defecto)
	 * @param wk Llave de Trabajo
	 * @param mensaje Mensaje a Mostrar en el Pinpad
	 * @return Pinblock Devuelve el string con el pinblock
	 */
	@Override
	public String pinBlock(int posicion, Banda banda, String monto, String wk, String mensaje) throws SerialConnectionException, PinpadException {
		String retorno = E1A;
		this.mensajePantalla = mensaje;
		this.mensajeProcesando = E1A;
		retorno = pinBlock(posicion, banda, E1A, wk);
		return retorno;
	}

	@Override
	public String masterKey(int posicion) throws SerialConnectionException {
		String retorno = null;
		String mensajeAEnviar = "";
		
		mensajeAEnviar = new StringBuilder("").append(posicion).append('\u000e').toString();

		try {
			VPos.logVPos.logMessage("masterKey: Entrada", getClass().toString(),  "masterKey", 1);
			try {
				this.openPort("masterKey");
				mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
				VPos.logVPos.logMessage(new StringBuilder("masterKey: Request - [").append(mensajeAEnviar).append("]").toString(), getClass().toString(), 
						"masterKey", 3);
				System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar).toString());
				this.outputStream.write(mensajeAEnviar.getBytes());
				
				this.timeOutThread = new Thread(this);
				this.timeOutThread.start();
				
				retorno = this.readPort();
				System.out.println(new StringBuilder("LECTURA: ").append(retorno).toString());
				VPos.logVPos.logMessage("masterKey: Salida", getClass().toString(), "masterKey", 1);
			}
			catch (IOException e1)
			{
				throw new SerialConnectionException("Error en Master Key");
			}
			catch (SerialConnectionException e3)
			{
				throw new SerialConnectionException("");
			}
		} catch (VPosException e2) {
			e2.printStackTrace();
		}
		finally
		{
			this.closePort();
		}
		return retorno;
	}


	@Override
	public String verificarMaster(int posicion) throws SerialConnectionException {
		String retorno = null;
		try {
			VPos.logVPos.logMessage("masterKey: Entrada", getClass().toString(),  "masterKey", 1);
			this.openPort("verificarMaster");
			String mensajeAEnviar = "";
			
			mensajeAEnviar = new StringBuilder("").append(posicion).append('\u000e').toString();
			
			mensajeAEnviar = new StringBuilder(String.valueOf(mensajeAEnviar)).append(lrc(mensajeAEnviar)).toString();
			VPos.logVPos.logMessage(new StringBuilder("masterKey: Request - [").append(mensajeAEnviar).append("]").toString(), getClass().toString(),
				      	"masterKey", 3);
				System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar).toString());
				this.outputStream.write(mensajeAEnviar.getBytes());
				
				this.timeOutThread = new Thread(this);
				this.timeOutThread.start();
				
				retorno = this.readPort();
				System.out.println(new StringBuilder("LECTURA: ").append(retorno).toString());
				VPos.logVPos.logMessage("masterKey: Salida", getClass().toString(),  "masterKey", 1);
			}
			catch (IOException e1)
			{
				throw new SerialConnectionException("Error en Master Key");
			}
			catch (SerialConnectionException e3)
			{
				throw new SerialConnectionException("");
			}
			catch (VPosException e2)
			{
				e2.getMessage();
			}
			finally
			{
				this.closePort();
			}
			return retorno;
	}

	private Banda evaluarSwipe(String str, boolean tipo) throws VPosException {
		try
		{
			int resp = Integer.parseInt(str.substring(pos + 4, pos + 6));
			Banda banda;
			switch(resp)
			{
				case 2: //SWIPE Y EMV
				case 0:
					String pistatres = null;
					String pistados = null;
					String pan = E1A;
					String serviceCode = E1A;
					String pan_encriptado = E1A;					
					
					if (tipo) {
						if (str.indexOf("%") > 0 && str.indexOf("?") > 0){ //Evaluación para saber si viene información de Track1
							int fin = str.indexOf('?');
							pistatres = str.substring(str.indexOf('%')+1, fin);
							str = str.substring(fin+1);							
						} else {
							pistatres = "0"; //Si viene pistados, forzar pistatres a cero. De esto depende otra validación más adelante
						}
						
						if (pistatres == null)
							pistatres = E1A;

						if (pistatres.equals(E1A))
							pistatres = "0";
						
						//Obtener Track2 en limpio
						boolean transaccionEMV;
						try
						{
							if (str.indexOf(';') < 0) {
								throw new VPosException("");
							}
							
							str = str.substring(str.indexOf(';'));
							pistados = str.substring(1, str.indexOf('?'));
							int indX = pistados.indexOf('=');
							serviceCode = pistados.substring(indX + 5, indX + 8);
							transaccionEMV = (resp == 2);
						} catch (RuntimeException re) {
							throw new VPosException("");
						}
						
						try
						{
							banda = new Banda(pistatres, pistados, sistema, vtId, serviceCode, transaccionEMV);
						} catch (VPosException e) {
							throw new VPosException(e.getMessage());
						}
					} else {
						int pos1 = str.indexOf('\u001c');//Posición del primer separador de campo
						int pos2 = str.substring(pos1 + 1).indexOf('\u001c')+pos1; //Posición del segundo separador de campo
						pan = str.substring(7, pos1); //PAN Enmascarado
						pan_encriptado = str.substring(pos1 + 1, pos2 + 1); //PAN Encriptado
						serviceCode = str.substring(pos2 + 2, pos2 + 5); //Servicecode
						String extra = str.substring(pos2+6); //Información parcial adicional que se utiliza para las pistas
						if (extra == null)
							throw new VPosException("");
						
						pos1 = extra.indexOf(';');
						if (pos1 >= 0) {
							pistatres = (pos1 == 0)?"0":extra.substring(0,pos1);//Track 1
							pistados = extra.substring(pos1+1, extra.length()-1);//Track 2
						} else
							throw new VPosException("");
						
						//Construcción del Objeto Banda
						banda =  new Banda(pistatres, pistados, sistema, vtId, pan, serviceCode, pan_encriptado, resp);
						return banda;
					} break;
				case 70: //Error en Formato
					return new Banda("");
				case 71: //Timeout del Pinpad
					return new Banda("");
				case 72: //Cancelación del Usuario
					return new Banda("");
				case 73: //El comando es inválido en el estado actual
					return new Banda("");
				case 74: //Pinpad no está en modo de operación normal o mantenimiento
					return new Banda("");
				default:
					return new Banda("");
			}
			return banda;
		}
		catch (NumberFormatException ne)
		{
			return new Banda("");
		}
		catch (RuntimeException re)
		{
			return new Banda("");
		}
	}


	private Banda evaluarChip(String str, Banda banda) throws VPosException {
		
		try 
		{
			if (str == null || str.length() <= 0)
				throw new VPosException("");
			
			banda = new Banda(null);
			
			str = str.substring(2);
			String tipoRespuesta = str.substring(0,3);
			String campoEstado = str.substring(3,5);
			
			if (sistema.isPositive("verifone", campoEstado)) { //Respuesta Positiva
						
						int longCV = Integer.valueOf(str.substring(5,8));
						String Field55 = str.substring(8,8+longCV);
						banda.createField55(Field55, true);
						
						String pistados = Util.replace(banda.getElementValue("57"), E1A, "=");
						int indX = pistados.indexOf('=');
						String serviceCode = pistados.substring(indX + 5, indX + 8);
						
						banda = new Banda("0", pistados, sistema, vtId, serviceCode, true);
						banda.createField55(Field55, true);

						if (tipoRespuesta.equalsIgnoreCase("")) {
							banda.setPinblockEMV(true);
						} else 
							banda.setPinblockEMV(false);
						
			} else if (sistema.isFallBack("verifone", campoEstado)) {
				if (Sistema.isMessageBox())
					OwnOptionPane.showMessageDialog(null,
						sistema.getMessageError("verifone", campoEstado),
						"Vpos Universal", 2);
				banda.setFallback(true);
				
			} else if (sistema.isFail("verifone", campoEstado)) {
				throw new VPosException(sistema.getMessageError("verifone", campoEstado));
			} else {
				throw new VPosException("");
			}
			
			return banda;
		}
		catch (NumberFormatException ne)
		{
			throw new VPosException("");
		}
		catch (RuntimeException re)
		{
			throw new VPosException("");
		}
	}

	public void printerVoucher(String file, int copias) throws VPosException, SerialConnectionException {
		int contLineas = 0;
		int cont = 1;
		
		if (file.equals(""))
			throw new VPosException("");	
		
		if (!Util.existeArchivo(file))
			throw new VPosException("");

		boolean haMasComus = false;
		BufferedReader buffReader = null;
		
		try {
			int maxLineas = sistema.getMaxLineasVoucher();
			this.openPort("printerVoucher");
					
			buffReader = new BufferedReader(new FileReader(file));

			String str;
			
			while  ((str=buffReader.readLine())!=null) 
			{
				String multilinea = "";
				String data = E1A;
				
				haMasComus = false;
				
				str.replace(',', '.');
				
				if (maxLineas == 1) 
				{
					
					str = new StringBuilder("").append(Util.stringFormatRight(str, 32)
							   .substring(0, 32)).append('\u0003').toString();
				} 
				else 
				{
					contLineas = 1;
					multilinea = new StringBuilder(String.valueOf(multilinea))
									.append(Util.stringFormatRight(str, 32)
											    .substring(0, 32)).toString();
					
					while ((!haMasComus) && (contLineas < maxLineas)) 
					{
						if ((str=buffReader.readLine())==null) 
						{
							haMasComus = true;
						} 
						else 
						{
							contLineas += 1;
							multilinea = new StringBuilder(String.valueOf(multilinea)).append('\n')
											.append(Util.stringFormatRight(str, 32)
													.substring(0, 32)).toString();
						}
					}
					
					str = new StringBuilder("").append(multilinea).append('\u0003').toString();
				}
				
				str = new StringBuilder(String.valueOf(str)).append(lrc(str)).toString();

				this.outputStream.write(str.getBytes());
				
				Util.sleep(10);

				this.corriendo = true;
				indicador = 1;
				this.timeOutThread = new Thread(this);
				this.timeOutThread.start();
				
				data = readIPort();
				
				if (cont%lineas == 0)
				{
					this.closePort();
					this.openPort("printerVoucher");
				}
				
				if (data == null)
					throw new VPosException("");
				
				cont++;
			} 
			
		} catch (IOException e1) 
		  {
			throw new VPosException("");
		  } catch (SerialConnectionException e2)
		  {
			throw new SerialConnectionException("");
		  } finally
		  {
			this.closePort();

			try {
				if (buffReader != null) buffReader.close();
				} 
			catch (IOException e3) 
			{
				throw new VPosException("");
			}
		  }
	}

	
	
	/**
	 * comu: Este es el método de evaluación de la respuesta recibida de una transacción, filtrando
	 * el tipo de respuesta entre Swipe, EMV y Errores. Esto depende del contenido del Tipo de respuesta. En
	 * base a la información filtrada se construye un objeto Banda y se retorna.
	 * @param bandaMag Respuesta recibida del Pinpad
	 * @param isEncrypted Modo de lectura solicitado (true desde obtenerTrack, false desde obtenerTracksEncriptados)
	 */
	public Banda evaluarRespuesta(String bandaMag, boolean isEncrypted) throws VPosException, SerialConnectionException {
		Banda banda = null;
		int resp = Integer.parseInt(bandaMag.substring(pos + 4, pos + 6));
		switch (resp) {
			case 0: //SWIPE
				if (bandaMag.indexOf(';') == -1)
					return new Banda("");
				
				String extra = bandaMag.substring(bandaMag.indexOf(';')); //Información parcial útil para capturar el PISTADOS
				String pistados = extra.substring(1, extra.indexOf('?'));
				int indX = pistados.indexOf('=');
				String serviceCode = pistados.substring(indX + 5, indX + 8);
				
				if ((serviceCode.startsWith("6") || serviceCode.startsWith("2")) && sistema.isEMV()) { // Tarjeta con chip
					if (Sistema.isMessageBox()) {
						OwnOptionPane.showMessageDialog(null,
								sistema.getTextError(""),
								"Vpos Universal", 0);
					}
					return new Banda("", true);
				}
				banda = evaluarSwipe(bandaMag, isEncrypted);
				break;
			case 2: //EMV 
				if (this.typeTransaction != -1)
				{
					Vector argOptionPane = new Vector(0,1);
					boolean montoOpc = false, avanceOpc = false;
					
					if (this.typeTransaction == 0 && (this.montoRecibido == null || this.montoRecibido.length() == 0))
					{
						argOptionPane.add("Ingrese el monto de la compra:");
						montoOpc = true;
					}
					else if ((this.typeTransaction == 9 || this.typeTransaction == 1) && (this.montoRecibido == null 
							   || this.montoRecibido.length() == 0 || this.montoAvance == null 
							   || this.montoAvance.length() == 0))
					{
						if (this.montoRecibido == null || this.montoRecibido.length() == 0)
						{
							argOptionPane.add("Ingrese el monto de la compra:");
							montoOpc = true;
						}
						
						if (this.montoAvance == null || this.montoAvance.length() == 0)
						{
							argOptionPane.add("Ingrese el monto del avance:");
							avanceOpc = true;
						}
						
					}
					
					if (argOptionPane.size() > 0)
					{
						String[] monto = OwnOptionPane.showOptionMultipleDialog(null, 
											(String[])argOptionPane.toArray( new String[argOptionPane.size()]), 
												"Vpos Universal", 1);
						
						if (montoOpc && avanceOpc){
							this.montoRecibido = monto[0];
							this.montoAvance = monto[1];
						} else if (montoOpc){
							this.montoRecibido = monto[0];
						} else if (avanceOpc){
							this.montoAvance = monto[0];
						}
					}					
										
					banda = commandE01(banda, this.montoRecibido, this.montoAvance, this.typeTransaction);

				} else
				{
					boolean transaccionEMV = (resp == 2);
					
					banda = commandE04(isEncrypted, transaccionEMV);
					
					banda.setEmvFinish(true);
					
					if (Sistema.isMessageBox()) {
						OwnOptionPane.showMessageDialog(null,
								"Por favor retire la tarjeta",
								"Vpos Universal", 1);
					}
				}
							
				break;
			case 70: //Error en Formato
				return new Banda("");
			case 71: //Timeout del Pinpad
				return new Banda("");
			case 72: //Cancelación del Usuario
				return new Banda("");
			case 73: //El comando es inválido en el estado actual
				return new Banda("");
			case 74: //Pinpad no está en modo de operación normal o mantenimiento
				return new Banda("");
			case 80: //Fallback
				banda = new Banda(null);
				banda.setFallback(true);
				
				if (Sistema.isMessageBox())
					OwnOptionPane.showMessageDialog(null,
						sistema.getMessageError("verifone", 
								bandaMag.substring(pos + 4, pos + 6)),
						"Vpos Universal", 2);								
				break;
			default:
				return new Banda("");
			}
		return banda;
	}

	@Override
	public Banda finishEMVTransaction(Banda banda, String b039, int statusRespCode)
			throws SerialConnectionException, VPosException {
		try 
		{
			this.openPort("emvCommandE03");			
			StringBuffer mensajeAEnviar = new StringBuffer("");
			
			mensajeAEnviar.append(b039);
			mensajeAEnviar.append(statusRespCode);			
			mensajeAEnviar.append(new StringBuilder(String.valueOf(banda.getFinishEMV())).append('\u0003').toString());
			mensajeAEnviar.append(lrc(mensajeAEnviar.toString()));

			System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString());
			VPos.logVPos.logMessage(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString(), getClass().getName(), "finishEMVTransaction", 3);
			
			this.outputStream.write(mensajeAEnviar.toString().getBytes());
			
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			
			String lectura = this.readPort();
			System.out.println(new StringBuilder("LECTURA: ").append(lectura).toString());
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "finishEMVTransaction", 3);
			lectura = lectura.substring(2);
			
			if (lectura == null || lectura.length() <= 0)
				throw new VPosException("");
			
			int resp = Integer.parseInt(lectura.substring(3, 5));
			
			switch(resp) {
				
				case 0:
				case 10:
				case 8:
					if (resp != 0){
						if (Sistema.isMessageBox())
							OwnOptionPane.showMessageDialog(null,
								sistema.getMessageError("verifone", 
										lectura.substring(3, 5)),
								"Vpos Universal", 2);
					}
					
					int longCV = Integer.valueOf(lectura.substring(5,8));
					banda.createField55(lectura.substring(8,8+longCV), true);
					break;
				case 5: //Transacción Declinada
					throw new SerialConnectionException("");
				case 6: //Transacción Cancelada
					throw new SerialConnectionException("");
				case 70:
					throw new SerialConnectionException("");
				case 73: //El comando es inválido en el estado actual
					throw new SerialConnectionException("");
				default:
					throw new VPosException("");
				}	
		} 
		catch (IOException e1) 
		{
			throw new VPosException("");
		}
		finally
		{
			banda.setEmvFinish(true);
			this.closePort();
		}
		return banda;
	}

	@Override
	public Banda startEMVTransaction(Banda banda, String monto,
			String montoAvance, int typeTransaction)
			throws SerialConnectionException, VPosException {
		return banda;
	}
	
	@Override
	public String onLineCVMPinBlock(int posicion, Banda banda, String monto, String wk) throws SerialConnectionException, PinpadException {
		try 
		{
			this.openPort("emvCommandE02");
			
			NumberFormat formatox = new DecimalFormat("00");	
			String montoTxn = formatMonto(monto);//Formatea el monto a enviar
			
			StringBuffer mensajeAEnviar = new StringBuffer("");
			
			mensajeAEnviar.append(posicion);
			mensajeAEnviar.append(wk);
			mensajeAEnviar.append(formatox.format(sistema.getMinpin()));
			mensajeAEnviar.append(formatox.format(sistema.getMaxpin()));
			mensajeAEnviar.append(E1A);
			mensajeAEnviar.append(new StringBuilder(String.valueOf(mensajePantalla)).append('\u001c').toString());
			mensajeAEnviar.append(new StringBuilder(String.valueOf((monto.equals("0") || monto.equals(""))?montoDefault:sistema.getFormatoMonto().format(new Double(montoTxn)))).append('\u001c').toString());
			mensajeAEnviar.append(mensajeProcesando);
			mensajeAEnviar.append(new StringBuilder(String.valueOf((wk.length() == 32)?E1A:((wk.length() == 16)?E1A:E1A))).append('\u0003').toString());
			mensajeAEnviar.append(lrc(mensajeAEnviar.toString()));

			System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString());
			try {
				VPos.logVPos.logMessage(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString(), getClass().getName(), "finishEMVTransaction", 3);
			} catch (VPosException e3) {
				e3.printStackTrace();
			}
			
			this.outputStream.write(mensajeAEnviar.toString().getBytes());
			
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			
			String lectura = this.readPort();
			System.out.println(new StringBuilder("LECTURA: ").append(lectura).toString());
			try {
				VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "finishEMVTransaction", 3);
			} catch (VPosException e2) {
				e2.printStackTrace();
			}
			
			if(lectura.length()<1) throw new SerialConnectionException("");
			
			String pinBloqueado = E1A;
			
			lectura = lectura.substring(2);
			int resp = Integer.parseInt(lectura.substring(3, 5));
			
			switch(resp) {
				case 0:
					int longCV = Integer.valueOf(lectura.substring(5,8));
					pinBloqueado = lectura.substring(12+longCV,28+longCV);
					System.out.println(new StringBuilder("FIELD 55: ").append(lectura.substring(8,8+longCV)).toString());
					banda.createField55(lectura.substring(8,8+longCV), true);
					break;
				case 5: //Transacción Declinada
					throw new SerialConnectionException("");
				case 70:
					throw new SerialConnectionException("");
				case 73: //El comando es inválido en el estado actual
					throw new SerialConnectionException("");
				default:
					throw new SerialConnectionException("");
				}
			return pinBloqueado;
		} catch (IOException e1) 
		{
			throw new SerialConnectionException(e1.getMessage());
		} catch (SerialConnectionException e2) 
		{
			throw e2; 
		} finally
		{
			this.closePort();
		}
	}

	@Override
	public String onLineCVMPinBlock(int posicion, Banda banda, String monto, String wk, String mensaje) throws SerialConnectionException, PinpadException {
		String retorno = E1A;
		this.mensajePantalla = mensaje;
		this.mensajeProcesando = E1A;
		retorno = onLineCVMPinBlock(posicion, banda, E1A, wk);
		return retorno;
	}
		
	/**
	 * comu: Este comando envía la información de la transacción al pinpad para evaluar la posibilidad de que sea una transacción de tipo EMV. Aquí recibimos la respuesta con que se le pide al pinpad sea ejecutada la tarjeta con chip, esto depende de las pistas de información que el pinpad detecte.
	 * @param banda Objeto banda
	 * @param monto Monto a transaccionar
	 * @param montoAvance Monto del avance (por si es un caso especial)
	 * @param typeTransaction Tipo de transacción a ejecutar (Compra, avance, anulación, etc).
	 * @return Objeto Banda
	 */
	private Banda commandE01(Banda banda, String monto, String montoAvance, int typeTransaction) throws VPosException, SerialConnectionException {
		this.closePort();
		VPos.logVPos.logMessage("startEMVTransaction: Entrada", getClass().toString(), "startEMVTransaction", 1);
		
		try 
		{			
			 this.openPort("emvCommandE01");			
			 StringBuffer mensajeAEnviar = new StringBuffer(new StringBuilder("").append(typeTransaction).toString());
			 
			 if (monto == null)
				 monto = E1A;
			 
			 if (montoAvance == null)
				 montoAvance = E1A;
			 
			 monto = Util.replace(monto.trim(), ".", E1A);
			 monto = Util.replace(monto, ",", E1A);
			 
			 montoAvance = Util.replace(montoAvance.trim(), ".", E1A);
			 montoAvance = Util.replace(montoAvance, ",", E1A);
			 
			 if (monto != null && monto.length() > 0){
				 mensajeAEnviar.append('M');
				 mensajeAEnviar.append('T');
				 while (monto.length() < 12)
					 monto = new StringBuilder("0").append(monto).toString();
				 mensajeAEnviar.append(monto);
			 }
			 
			 if (montoAvance != null && montoAvance.length() > 0){
				 mensajeAEnviar.append('M');
				 mensajeAEnviar.append('A');
				 while (montoAvance.length() < 12)
					 montoAvance = new StringBuilder("0").append(montoAvance).toString();
				 mensajeAEnviar.append(montoAvance);
			 }
			 
			 mensajeAEnviar.append('\u0003');
			 mensajeAEnviar.append(lrc(mensajeAEnviar.toString()));
			
			System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString());			
			VPos.logVPos.logMessage(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString(), getClass().getName(), "finishEMVTransaction", 3);
			this.outputStream.write(mensajeAEnviar.toString().getBytes());

			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			
			String lectura = this.readPort();		
			System.out.println(new StringBuilder("LECTURA: ").append(lectura).toString());			
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "finishEMVTransaction", 3);			
			
			banda = evaluarChip(lectura, banda);
			
		} catch (IOException e1) 
		{
			throw new SerialConnectionException("");
		}catch (SerialConnectionException e2) 
		{
			throw new SerialConnectionException("");
		}catch (VPosException e3) 
		{
			throw new VPosException(e3.getMessage());
		}
				
		VPos.logVPos.logMessage("obtenerTrack: Salida", getClass().toString(), "obtenerTrack", 1);
		return banda;
	}
	
	/**
	 * comu: Método que procesa la información solicitada por el pinpad con el comando E04 y entiende la respuesta mediante el campo estado.
	 * @param tipo
	 * @param transaccionEMV
	 */
	private Banda commandE04(boolean tipo, boolean transaccionEMV) throws SerialConnectionException, VPosException {
		Banda banda;
		try 
		{ 
			this.closePort();
			this.openPort("emvCommandE04");
			StringBuffer mensajeAEnviar = new StringBuffer("");
			
			mensajeAEnviar.append('\u0003');
			mensajeAEnviar.append(lrc(mensajeAEnviar.toString()));

			System.out.println(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString());
			VPos.logVPos.logMessage(new StringBuilder("MENSAJE: ").append(mensajeAEnviar.toString()).toString(), getClass().getName(), "finishEMVTransaction", 3);
			
			this.outputStream.write(mensajeAEnviar.toString().getBytes());
			
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			
			String lectura = this.readPort();
			System.out.println(new StringBuilder("LECTURA: ").append(lectura).toString());
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "finishEMVTransaction", 3);

			if (lectura == null || lectura.length() <= 0 )
				return new Banda("");
			lectura = lectura.substring(2);
			int resp = Integer.parseInt(lectura.substring(3, 5));
			
			switch(resp) {
				case 0:
					int Cv = Integer.valueOf(lectura.substring(5,8));
					String Field55 = lectura.substring(8,8+Cv);
					
					Banda tmp = new Banda(null);
					tmp.createField55(Field55, true);
					String pistados = Util.replace(tmp.getElementValue("57"), E1A, "=");
					
					int indX = pistados.indexOf('=');
					String serviceCode = pistados.substring(indX + 5, indX + 8);
					
					banda = new Banda("0", pistados, sistema, vtId, serviceCode, transaccionEMV);			
					return banda;
				case 5: //Transacción Declinada
					return new Banda("");

				case 6: //Transacción Cancelada					
					return new Banda("");
				case 70:
					return new Banda("");
				case 73: //El comando es inválido en el estado actual
					return new Banda("");
				case 3: //Leer otra Tarjeta
					return new Banda("");
				case 1: //Decline
					return new Banda("");
				case 2:
					return new Banda("");
				default:
					return new Banda("");
				}
		}
		catch (IOException e1)
		{
			return new Banda("");
		}
		catch (SerialConnectionException e2)
		{
			return new Banda("");
		}
	}

	/**
	 * comu:Método que carga las llaves públicas en el configurador del Pinpad.
	 * @param listaDeLlaves Lista de llaves (Objeto LlavePublicaEMV)
	 */
	@Override
	public void cargarLlavesPublicasEMV(java.util.List listaDeLlaves) 
	throws SerialConnectionException, PinpadException {

		IniFile configuracionPinpadVerifone = Sistema.getConfPinpadVerifone();
		String modoDeConfiguracion = configuracionPinpadVerifone.getString("verifone", "modoDeConfiguracion", null);
		
		System.out.println(new StringBuilder("modo de confiug:")
				.append(modoDeConfiguracion).toString());
		if (CONFIGURACION_POR_COMANDOS.equals(modoDeConfiguracion)) {
			this.cargarLlavesPublicasEMVPorComandos(listaDeLlaves);
		} else {
			this.cargarLlavesPublicasEMVPorDescarga(listaDeLlaves);
		}
	}
	
	private void cargarLlavesPublicasEMVPorComandos(java.util.List listaDeLlaves)
        throws PinpadException, SerialConnectionException {
		System.out.println("carga de llaves publicas por comando");
		LlavePublicaEMV ll;
		IniFile configuracionPinpadVerifone = Sistema.getConfPinpadVerifone();

		// Configuraci\u00f3n de las AID EMV
		String aid = E1A;
		int indice = 1;
		String delayString = configuracionPinpadVerifone.getString("verifone",
				"milisegundosEsperaEntreComandos", "500");
		int delay = Integer.parseInt(delayString);
		while (aid != null) {
			aid = configuracionPinpadVerifone.getString("aids", E1A
					+ indice, null);
			System.out.println(new StringBuilder(E1A)
					.append(aid).toString());
			if (aid != null) {
				this.procesarComandoE07(aid);
				Util.sleep(delay);
			}
			indice++;
		}

		// Configuraci\u00f3n de las llaves criptogr\u00e1ficas EMV
		if (!listaDeLlaves.isEmpty()) {
			final Iterator it = listaDeLlaves.iterator();
			while (it.hasNext()) {
				ll = (LlavePublicaEMV) it.next();
				this.procesarComandoE06(ll);
				Util.sleep(delay);
			}
		}

		showMessage("Llaves EMV ok");
		Util.sleep(2500);
		idlePrompt(sistema.getPinpadName());

	}

	private void procesarComandoE07(String aid)
			throws PinpadException, SerialConnectionException {
		String comando = new StringBuilder(E1A).append(aid)
				.append('\u0003').toString();
		comando = new StringBuilder(String.valueOf(comando)).append(
				lrc(comando)).toString();
		System.out.println(new StringBuilder("comandoe07:")
				.append(comando).toString());
		try {
			this.closePort();
			openPort("emvCommandE07");
			VPos.logVPos.logMessage(new StringBuilder("comando: ").append(comando).toString(), getClass().getName(), "procesarComandoE07", 3);
			this.outputStream.write(comando.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			String lectura = this.readPort();
			System.out.println(lectura);
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "procesarComandoE07", 3);
			if (lectura != null && lectura.length() > 0) {
				int estatus = Integer.parseInt(lectura.substring(3, 5));
				switch (estatus) {
				case 70:
					throw new SerialConnectionException(
							"Error en Formato");
				case 13:
					throw new SerialConnectionException(
							"No se puede actualizar el AID en la configuracion de la tabla EST pues ya existen 8 registros en la tabla EST.");
				case 12:
					throw new SerialConnectionException(
							"Error de inicializacion en los datos de la AID en la tabla de configuracion EST de EMV.");
				}
			}
		} catch (IOException e) {
			throw new PinpadException("Error de comunicación", e);
		} catch(VPosException vpe){
			throw new PinpadException("Falla del archivo de log",vpe);
		}
	}

	private void procesarComandoE06(LlavePublicaEMV ll)
			throws SerialConnectionException, PinpadException {
		IniFile configuracionPinpadVerifone = Sistema.getConfPinpadVerifone();

		String longitud = Integer.toString(ll.getModulo().length() / 2);
		switch (longitud.length()) {
		case 1:
			longitud = new StringBuilder("00")
			.append(longitud).toString();
		case 2:
			longitud = new StringBuilder("0")
			.append(longitud).toString();
		}
		String exponente = ll.getExponente();
		if (exponente.length() == 1) {
			exponente = new StringBuilder("0")
			.append(exponente)
			.toString();
		}
		String esquema = configuracionPinpadVerifone.getString(
				"mapaAids-Schema", ll.getRid(), E1A);
		String longitudEsquema = Integer.toString(esquema.length());
		if (longitudEsquema.length() == 1) {
			longitudEsquema = new StringBuilder("0")
			.append(longitudEsquema)
			.toString();
		}
		String hash = ll.getHash();
		if (hash == null || hash.length() != 40
				|| hash.matches("0{40}")) {
			hash = E1A;
		}
		SimpleDateFormat yyyyMMdd = new SimpleDateFormat(E1A);
		String fecha = yyyyMMdd.format(ll
				.getFechaDeExpiracion());
		String tacs = configuracionPinpadVerifone.getString(
				"mapaAids-TAC", ll.getRid(), E1A);
		
		String comando = E1A
				+ ll.getRid() + ll.getIndice() + longitud
				+ ll.getModulo() + exponente + longitudEsquema
				+ esquema + hash + fecha + tacs;

		comando = new StringBuilder(String.valueOf(comando)).append(
				'\u0003').toString();
		comando = new StringBuilder(String.valueOf(comando)).append(
				lrc(comando)).toString();
		System.out.println(new StringBuilder("Comandoe06:")
				.append(comando).toString());
		try {
			this.closePort();
			this.openPort("emvCommandE06");
			VPos.logVPos.logMessage(new StringBuilder("comando: ").append(comando).toString(), getClass().getName(), "procesarComandoE07", 3);
			this.outputStream.write(comando.getBytes());

			timeOutThread = new Thread(this);
			timeOutThread.start();

			String lectura = this.readPort();
			System.out.println(lectura);
			VPos.logVPos.logMessage(new StringBuilder("LECTURA: ").append(lectura).toString(), getClass().getName(), "procesarComandoE07", 3);
			if (lectura != null && lectura.length() > 0) {
				int estatus = Integer.parseInt(lectura.substring(3, 5));
				switch (estatus) {
				case 70:
					throw new SerialConnectionException(
							"Error en Formato");
				case 13:
					throw new SerialConnectionException(
							"No se puede actualizar la CAPK en la configuracion de la tabla EST pues ya existen 8 registros en la tabla EST.");
				case 12:
					throw new SerialConnectionException(
							"Error de inicializacion en los datos de la CAPK en la tabla de configuracion EST de EMV.");
				case 11:
					throw new SerialConnectionException(
							"Llave CAPK que se desea actualizar es invalida por fallas en la validacion del hash.");
				}
			}
		} catch (IOException e) {
			throw new PinpadException("Error de comunicación", e);
		} catch(VPosException ve){
			throw new PinpadException("Falla del archivo de log",ve);
		}
	}

	/**
	 * comu: Método que carga las llaves públicas pero esta vez lo hace por descarga en el Pinpad.
	 */
	public void cargarLlavesPublicasEMVPorDescarga(java.util.List listaDeLlaves)
	throws SerialConnectionException, PinpadException {		

		File directorioDePlantillas = new File(
			sistema.getVposConf().getString("path", "pathtemplatesverifone", E1A));
		
		File directorioDeLlaves = new File(
				sistema.getVposConf().getString("path", "pathllavesemv", E1A));

		File directorioVerix = new File(
			sistema.getVposConf().getString("path", "pathverix", E1A));

		if( !directorioDePlantillas.exists() ){
			throw new PinpadException(new StringBuilder("Directorio no existe:")
				.append(directorioDePlantillas.getAbsolutePath()).toString());
		}
		if(!directorioDeLlaves.exists()){
			throw new PinpadException(new StringBuilder("Directorio no existe:")
				.append(directorioDeLlaves.getAbsolutePath()).toString());
		}
		if(!directorioVerix.exists()){
			throw new PinpadException(new StringBuilder("Directorio no existe:")
				.append(directorioVerix.getAbsolutePath()).toString());
		}

		this.generarArchivosDeLlavesEn(directorioDeLlaves, listaDeLlaves);

		this.generarArchivoDeComandosYCargaEn(directorioDeLlaves,
			listaDeLlaves, directorioDePlantillas);

		this.enviarComandoParaBlanquearElPINPad();

		this.crearElArchivoBat(directorioVerix, directorioDeLlaves);

		this.ejecutarElComandoEn(directorioVerix, directorioDeLlaves);
		
	}

	private void generarArchivosDeLlavesEn(File directorioDeLlaves,
			List listaDeLlaves) throws PinpadException {
		File archivoDeLlaves = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		String nombreArchivoDeLlaves = null;
		for (Iterator it = listaDeLlaves.iterator(); it.hasNext();) {
			LlavePublicaEMV ll = (LlavePublicaEMV) it.next();
			nombreArchivoDeLlaves = new StringBuilder(String.valueOf(ll
					.getRid())).append(".").append(ll.getIndice())
					.toString();
			archivoDeLlaves = new File(directorioDeLlaves,
					nombreArchivoDeLlaves);
			try {
				fw = new FileWriter(archivoDeLlaves);
				pw = new PrintWriter(fw);
				int longitudModulo = ll.getModulo().length() / 2;
				String longitudModuloComoString = Integer
						.toString(longitudModulo);
				if (longitudModulo > 9 && longitudModulo < 100) {
					pw.write("0");
				} else if (longitudModulo < 10) {
					pw.write("00");
				}
				pw.write(longitudModuloComoString);
				pw.write(ll.getModulo());
				String exponente = ll.getExponente();
				if ((exponente.length() % 2) != 0) {
					exponente = new StringBuilder("0")
							.append(exponente).toString();
				}
				int longitudExponente = exponente.length() / 2;
				String longitudExponenteComoString = Integer.toString(longitudExponente);
				if (longitudExponente < 10) {
					pw.write("0");
				}
				pw.write(longitudExponenteComoString);
				pw.write(exponente);
				System.out.println("**DEBUG del exponente");
				System.out.println(new StringBuilder("Exponente:")
						.append(ll.getExponente()).toString());
				System.out.println(new StringBuilder(
						"Exponente trabajado:").append(exponente).toString());
				System.out
						.println(new StringBuilder(
								"longitud del exponente / 2:").append(
								longitudExponente).toString());
				System.out.println(new StringBuilder(
						"La misma longitud como string:").append(
						longitudExponenteComoString).toString());
	
				pw.flush();
			} catch (FileNotFoundException e) {
				throw new PinpadException(e.getLocalizedMessage(), e);
			} catch (IOException e) {
				throw new PinpadException(e.getLocalizedMessage(), e);
			} finally {
				if (pw != null) {
					pw.close();
				}
				pw=null;
			}
		}
	}

	private void generarArchivoDeComandosYCargaEn(File directorioDeLlaves,
			List listaDeLlaves,
		File directorioDePlantillas) throws PinpadException {
		File plantilla = new File(directorioDePlantillas, "");
		File archivoData = new File(directorioDeLlaves, "");
		FileReader fr = null;
		BufferedReader br = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		try {
			String linea = null;
			fr = new FileReader(plantilla);
			br = new BufferedReader(fr);
			fw = new FileWriter(archivoData);
			pw = new PrintWriter(fw);
			if (!listaDeLlaves.isEmpty()) {
				pw.println("-isetgroup.1");
				pw.println("-isetdrive.i");
			}
			Map mapaDeLlavesPorRID = new HashMap(listaDeLlaves.size());
			Stack pilaDeLlavesPorRid = null;
			for (Iterator it = listaDeLlaves.iterator(); it.hasNext();) {
				LlavePublicaEMV ll = (LlavePublicaEMV) it.next();
				String nombreDelArchivo = new StringBuilder(String.valueOf(ll
						.getRid())).append(".").append(ll.getIndice())
						.toString();
				pw.println(new StringBuilder("-iLLAVES\\").append(
						nombreDelArchivo).toString());
				if (mapaDeLlavesPorRID.containsKey(ll.getRid())) {
					pilaDeLlavesPorRid = (Stack) mapaDeLlavesPorRID.get(ll
							.getRid());
				} else {
					pilaDeLlavesPorRid = new Stack();
					mapaDeLlavesPorRID.put(ll.getRid(), pilaDeLlavesPorRid);
				}
				pilaDeLlavesPorRid.push(ll);
			}
			while ((linea = br.readLine()) != null) {
				if (linea.startsWith("")) {
					pw.println(linea);
					String numeroDeRid = linea.substring(3, 4);
					// CAPKF y CAPKD son otros campos del archivo
					if (linea.length() <= 7) {
						continue;
					}
					String rid = linea.substring(6, 16);
					pilaDeLlavesPorRid = (Stack) mapaDeLlavesPorRID.get(rid);
					String etiquetaCAPKF = E1A;
					String etiquetaCAPKD = "CAPKD";
					for (int numeroDeLlave = 1; numeroDeLlave < 16
							&& pilaDeLlavesPorRid != null
							&& pilaDeLlavesPorRid.isEmpty() == false; numeroDeLlave++) {
						if (numeroDeLlave == 10) {
							etiquetaCAPKF = "CAKF";
							etiquetaCAPKD = "CAKD";
						}
						LlavePublicaEMV ll = (LlavePublicaEMV) pilaDeLlavesPorRid
								.pop();
						if (!rid.equals(ll.getRid())) {
							continue; // No deber\u00eda de ocurrir esto a menos
							// que est\u00e9n mal ubicadas las llaves
						}
						pw.print(new StringBuilder("CAPK").append(
								numeroDeLlave).append(numeroDeRid)
								.append("=\"").toString());
						pw.print(ll.getIndiceDecimal());
						pw.println("\"");
						pw.print(new StringBuilder(String
								.valueOf(etiquetaCAPKF)).append(numeroDeLlave)
								.append(numeroDeRid).append("=\"").toString());
						pw.print(ll.getRid());
						pw.print(".");
						pw.print(ll.getIndice());
						pw.println("\"");
						pw.print(new StringBuilder(String
								.valueOf(etiquetaCAPKD)).append(numeroDeLlave)
								.append(numeroDeRid).append("=\"").toString());
						pw.print(ll.getFechaDeExpiracionddMMyy());
						pw.println("\"");
						if( numeroDeLlave > 15 ){ //Maximo numero de llave que soporta el Pinpad
							break;
						}
					}
				} else {
					pw.println(linea);
				}
			}
			String puerto = sistema.getPuerto();
			String variableCompor = null;
			if (E1A.equalsIgnoreCase(puerto)) {
				variableCompor = "2";
			} else if (E1A.equalsIgnoreCase(puerto)) {
				variableCompor = "2";
			} else {
				variableCompor = "3";
			}
			pw.println(new StringBuilder("COMPOR1=\"").append(variableCompor)
					.append("\"").toString());
		} catch (Exception e) {
			throw new PinpadException(e.getLocalizedMessage(), e);
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			listaDeLlaves.clear();
		}
	}

	private void enviarComandoParaBlanquearElPINPad()
			throws SerialConnectionException {
		String command = E1A;
		command = new StringBuilder(String.valueOf(command)).append(
				lrc(command)).toString();
		try {
			this.openPort("test");
			this.closePort();
			openPort(E1A);
			this.outputStream.write(command.getBytes());

		} catch (IOException e3) {
			throw new SerialConnectionException("");
		} catch (SerialConnectionException e) {
			e.printStackTrace();
			throw new SerialConnectionException(E1A);
		}finally {
			this.closePort();
		}
	}

	private void crearElArchivoBat(File directorioVerix,
			File directorioDeLlaves) throws PinpadException {
		PrintWriter pw = null;
		try {
			File archivoBat = new File(directorioVerix, E1A);
			FileWriter fw = new FileWriter(archivoBat);
			pw = new PrintWriter(fw);
			pw.println("@ECHO OFF");
			pw.println(new StringBuilder(E1A)
					.append(directorioVerix.getAbsolutePath()).toString());
			pw.println();
			pw.println("SET DOWN_DIR=.\\down");
			pw.println("SET LANGUAGE=span");
			pw.println();
			pw
					.println("IF EXIST %DOWN_DIR% ERASE /Q /S /F %DOWN_DIR% 1>log.txt");
			pw.println("IF NOT EXIST %DOWN_DIR% MKDIR %DOWN_DIR%");
			pw.println();
			pw.println("IF EXIST .\\FinancialAPP\\1 GOTO :DIRS_OK");
			pw.println();
			pw.println("GOTO :SHOW_WARNING_LABEL");
			pw.println();
			pw.println(":DIRS_OK");
			pw.println("XCOPY /E /Y /Q .\\FinancialAPP\\*.* %DOWN_DIR%");
			pw.println();
			pw
					.println("IF EXIST %DOWN_DIR%\\data.dld ERASE %DOWN_DIR%\\data.dld");
			pw.println();
			pw.println("TYPE .\\Wipe\\Wipe.dld >> %DOWN_DIR%\\data.dld");
			pw
					.println("TYPE .\\FinancialAPP\\data.dld >> %DOWN_DIR%\\data.dld");
			pw.println(E1A);
			pw.println();
			pw
					.println("IF NOT EXIST %DOWN_DIR%\\LLAVES MKDIR %DOWN_DIR%\\LLAVES");
			pw.println("COPY %2\\*.* %DOWN_DIR%\\LLAVES /Y");
			pw
					.println("IF EXIST %DOWN_DIR%\\LLAVES\\data.dld ERASE %DOWN_DIR%\\LLAVES\\data.dld");
			pw.println();
			pw.println("TYPE %2\\data.dld >> %DOWN_DIR%\\data.dld");
			pw.println();
			pw.println(E1A);
			String puerto = sistema.getPuerto();
			puerto = puerto.substring(puerto.length() - 1, puerto.length());
			pw.println(new StringBuilder(E1A)
					.append(puerto).append(E1A).toString());
			pw.println(E1A);
			pw.println("GOTO :END");
			pw.println();
			pw.println(":SHOW_WARNING_LABEL");
			pw.println("echo Verificar Directorio FinancialApp");
			pw.println("GOTO :END");
			pw.println();
			pw.println(":END");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			throw new PinpadException("AA");
		} catch (IOException e2) {
			throw new PinpadException("AA");
		}finally {
			if( pw != null ){
				pw.close();
			}
		}
	}

	private void ejecutarElComandoEn(File directorioVerix,
		File directorioDeLlaves) {
		File archivoBat = new File(directorioVerix, E1A);
		String[] comando = {
			archivoBat.getAbsolutePath(),
			directorioVerix.getAbsolutePath(),
			directorioDeLlaves.getAbsolutePath() };

		Runtime rt = Runtime.getRuntime();
		try {
			Process proc = rt.exec(comando);
			VaciadorDeStream vaciadorErrorStream = new VaciadorDeStream(proc
					.getErrorStream());
			VaciadorDeStream vaciadorOutputStream = new VaciadorDeStream(proc
					.getInputStream());
			vaciadorErrorStream.start();
			vaciadorOutputStream.start();
			int valorDeRetorno = proc.waitFor();
			String errores = vaciadorErrorStream.toString();
			String salida = vaciadorOutputStream.toString();
			System.out.println("Ejecuci\u00f3n dl.bat carga llaves pinpad verifone:");
			System.out.println(valorDeRetorno);
			System.out.println(errores);
			System.out.println(salida);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private static final class VaciadorDeStream extends Thread {

		private InputStream stream = null;
		private final StringWriter buffer = new StringWriter();

		public VaciadorDeStream(InputStream is) {
			this.stream = is;
		}

		@Override
		public void run() {
			BufferedReader br = null;
			String linea = null;
			PrintWriter pw = new PrintWriter(this.buffer);
			try {
				br = new BufferedReader(new InputStreamReader(this.stream));
				while ((linea = br.readLine()) != null) {
					pw.println(linea);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public String toString() {
			return this.buffer.toString();
		}
	}

	@Override
	public void solicitarRetiroDeTarjeta() throws SerialConnectionException {
	}

}
