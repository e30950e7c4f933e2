/*
 * Implements the Pinpad operations for a card terminal on a serial port: idle text, copy-key
 * prompts, card track reading, master key selection, PIN blocks and voucher printing. Each serial
 * exchange opens the port under a label, writes a command followed by its lrc and closes the port
 * in a finally block; when a reply is expected, a thread on this object is started before readPort
 * or readIPort is called. pinBlock runs masterKey first, which opens and closes the port on its
 * own, before opening it again for the PIN request. The EMV and online-CVM operations return null
 * or do nothing.
 */
package ve.com.megasoft.comm.serial;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.bean.Sistema;
import ve.com.megasoft.error.PinpadException;
import ve.com.megasoft.error.SerialConnectionException;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * INTELLECT
 *
 */
public class Intellect extends Pinpad
{
	
	public Intellect(Sistema sistema,String vtId)
	{
		super(sistema, vtId);

		this.condicionPrint = true;
	}
	
	public Intellect(Sistema sistema, String vtId, int typeTransaction, String montoRecibido, String montoAvance)
	{
		super(sistema, vtId, typeTransaction, montoRecibido, montoAvance);

		this.condicionPrint = true;	
	}
	
	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#idlePrompt(java.lang.String)
	 */
	@Override
	public void idlePrompt(String messagePrint) throws SerialConnectionException, PinpadException
	{
		String command;
		// Only text of 1 to 16 characters is sent; empty or longer text raises PinpadException
		// before the port is opened, and null text throws NullPointerException.
		if (messagePrint.length() > 0 && messagePrint.length() <= 16)
		{
			command = "" + messagePrint + (char)3;
			// The lrc is computed over the whole command including the trailing 0x03 and appended
			// last.
			command = command + lrc(command);
			try
			{
				this.openPort("IdlePrompt");
				outputStream.write(command.getBytes());
			}
			catch (IOException e)
			{
				throw new SerialConnectionException("");

			}
			catch (SerialConnectionException e)
			{
				throw new SerialConnectionException("");

			}
			finally
			{
				// closePort runs even when openPort or the write failed.
				this.closePort();
			}
		}
		else
		{
			throw new PinpadException("");
		}
	}
	
	/**
	 * Envia al pinpad el texto de la tecla de copia
	 */
	protected void mensajesRotativos() throws SerialConnectionException,PinpadException
	{
		String command;
		command = sistema.getTextoTeclaCopia() + (char) 0x03;
		command = command + lrc(command);
		try
		{
			this.openPort("mensajesRotativos");
			outputStream.write(command.getBytes());

			try
			{
				// Pauses 200 ms after the write and before the port is closed; an interrupt only
				// sets codigoExcepcion and the method carries on.
				Thread.sleep(200);
			}
			catch (InterruptedException ex)
			{
				codigoExcepcion = "";
				   
			}
			
		}
		catch (IOException e)
		{
			throw new SerialConnectionException("");

		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("");


		}
		finally
		{
			this.closePort();
		}


	}
	
	/**
	 * Muestra el texto de copia y espera la respuesta del pinpad
	 */
	public void esperarPorTecla() throws SerialConnectionException,PinpadException
	{
		String command;
		
		NumberFormat formatter = new DecimalFormat("000");
		// mensajesRotativos opens and closes the port itself, so the copy text is sent before this
		// method reopens the port for the timeout command.
		this.mensajesRotativos();
		// The timeout is formatted with at least three digits: 30 becomes "030", while 1200 stays
		// "1200".
		command = formatter.format(sistema.getTimeoutTextoCopia()) + (char) 0x03;
		command = command + lrc(command);
		try
		{
			this.openPort("esperarPorTecla");
			outputStream.write(command.getBytes());
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			// The reply is discarded; only failures surface, as SerialConnectionException.
			readPort();
		}
		catch (IOException e)
		{
			throw new SerialConnectionException("");


		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("");


		}
		finally
		{
			this.closePort();
		}

		
	}
	
	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#obtenerTrack()
	 */
	@Override
	public Banda obtenerTrack() throws SerialConnectionException
	{
		Banda banda = null;
		try
		{
			this.openPort("obtenerTrack");
			String message = "";
			message = message + lrc(message);
			outputStream.write(message.getBytes());
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			// The raw reply is turned into a Banda by evaluarRespuesta, which never throws for an
			// unknown or non-numeric code.
			banda = this.evaluarRespuesta(readPort());
		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("");

		}
		catch (IOException e)
		{
			throw new SerialConnectionException("");
		}
		finally
		{
			this.closePort();
		}
		return banda;
	}
	
	/**
	 * Procesa la banda
	 * @param bandaMag banda proveniente del pinpad
	 * @return Una instancia asociada a un track de una tarjeta
	 */
	private Banda evaluarRespuesta(String bandaMag)
	{
		int resp = 0;
		int indexFecha = 0;
		int index = 0;
		int indexFs1 = 0;
		int indexFs2 = 0;
		String tmp = null;
		String serviceCode = "";
		String panEncriptado = "";
		String track2 = null, track1 = null;
		String panEnmascarado = "";

		try
		{

			// Characters 2 and 3 of the reply hold the response code: 81 carries tracks in clear,
			// 82 encrypted data; any other or non-numeric code yields a Banda from the
			// single-string constructor.
			resp = Integer.parseInt(bandaMag.substring(2, 4));

			switch (resp)
			{
			case 81:
				// Banda en claro
				track2 = bandaMag.substring(bandaMag.indexOf('.') + 1, bandaMag.indexOf(28));
				// Track 2 lies between the first '.' and the first 0x1C separator; what follows
				// that separator holds track 1.
				bandaMag = bandaMag.substring(bandaMag.indexOf(28) + 1);

				indexFecha = track2.indexOf('=');
				if (indexFecha >= 0)
				{
					// The service code is the three characters after the four-digit expiry that
					// follows '=': for "=2512101" the expiry is 2512 and the service code 101.
					serviceCode = track2.substring(indexFecha + 5, indexFecha + 8);
				}
				
				// Track 1 runs up to 0x03; without a 0x03 after position 0 it is set to "0".
				if (bandaMag.indexOf(3) > 0)
				{
					track1 = bandaMag.substring(0, bandaMag.indexOf(3));
				}
				else
				{
					track1 = "0";
				}

				return new Banda(track1, track2,sistema, vtId, serviceCode,false);
			case 82:
				// Banda encriptada
				indexFs1 = bandaMag.indexOf(28);
				indexFs2 = bandaMag.substring(indexFs1 + 1).indexOf(28);
				// indexFs2 becomes absolute but one short of the second separator, hence the +1,
				// +2 and +6 offsets: with separators at 10 and 30, indexFs2 is 29, the encrypted
				// PAN spans 11 to 29, the service code 31 to 33, and tmp starts at 35.
				indexFs2 += indexFs1;
				panEnmascarado = bandaMag.substring(bandaMag.indexOf('.') + 1, indexFs1);
				panEncriptado = bandaMag.substring(indexFs1 + 1, indexFs2 + 1);
				serviceCode = bandaMag.substring(indexFs2 + 2, indexFs2 + 5);
				tmp = bandaMag.substring(indexFs2 + 6);
				index = tmp.indexOf(28);
				track2 = tmp.substring(0, index);
				if (tmp.substring(index + 1).indexOf(3) > 0)
				{
					track1 = tmp.substring(index + 1, tmp.indexOf(3));
				}
				else
				{
					track1 = "0";
				}

				// This constructor also receives the masked PAN, the encrypted PAN and the service
				// code.
				return new Banda(track1, track2, sistema, vtId, panEnmascarado, serviceCode, panEncriptado, 0);

			default:
				return new Banda("");
			}
		}
		catch (NumberFormatException e)
		{
			return new Banda("");
		}
		catch (VPosException e)
		{
			// A VPosException raised while building a Banda is turned into a Banda carrying its
			// message.
			return new Banda(e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#pinBlock(int, ve.com.megasoft.bean.Banda, java.lang.String, java.lang.String)
	 */
	@Override
	public String pinBlock(int posicion, Banda banda, String monto, String wk) throws SerialConnectionException, PinpadException
	{
		String retorno = null;
		int lenWK=wk.length();
		// Only key positions 1 to 9 are accepted; others raise PinpadException without touching
		// the port.
		if (posicion > 0 && posicion < 10)
		{
			try
			{
				// masterKey returns a non-null value only after the pinpad acknowledges, otherwise
				// it throws, and it closes the port before this method opens it for the PIN
				// exchange.
				retorno = this.masterKey(posicion);
				this.openPort("pinBlock");
				if (retorno == null)
				{
					throw new PinpadException("");
				}
				else
				{
					String mensaje;
					monto = formatMonto(monto);
					String montoTxn = monto;
					String pan;
					// With sensitive data enabled the encrypted PAN is sent with prefix "72.",
					// otherwise the clear PAN with "70.".
					if (sistema.isDatosSensibles())
					{
						mensaje = "72.";
						pan = banda.getPanEncriptado();
					}
					else
					{
						mensaje = "70.";
						pan = banda.getPan();
					}
					
					// Frame: 0x02, prefix, PAN, 0x1C, working key, amount formatted by sistema,
					// 0x03, then the lrc over all of it; an amount that formatMonto leaves
					// non-numeric makes new Double throw NumberFormatException, which is not
					// caught here.
					String command = (char) 0x02 + mensaje + pan + (char) 0x1C + wk + sistema.getFormatoMonto().format(new Double(montoTxn))+((lenWK==32)?"":"")+ (char) 0x03;
					command = command + lrc(command);
					outputStream.write(command.getBytes());
					this.timeOutThread = new Thread(this);
					this.timeOutThread.start();
					retorno = readPort();
					// The reply must carry code "71" at characters 2 and 3 and be at least 27
					// characters long; the PIN block returned is the 16 characters from index 10
					// to 25.
					if (!retorno.substring(2, 4).equals("71"))
					{
						throw new PinpadException("");
					}
					else if (retorno.length() < 27)
					{
						throw new PinpadException("");
					}
					retorno = retorno.substring(10, 26);
				}
			}
			catch (IOException e)
			{
				throw new SerialConnectionException("");

			}
			finally
			{
				this.closePort();
			}
		}
		else
		{
			throw new PinpadException("");
		}
		return retorno;
	}

	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#pinBlock(int, ve.com.megasoft.bean.Banda, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String pinBlock(int posicion, Banda banda, String monto, String wk, String mensaje)throws SerialConnectionException, PinpadException
	{
		
		
		String retorno = "";
		// The screen message is only stored in mensajePantalla before delegating to the
		// four-argument pinBlock.
		this.mensajePantalla=mensaje;
		retorno=this.pinBlock(posicion, banda, monto, wk);
		
		return retorno;
	}

	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#masterKey(int)
	 */
	@Override
	public String masterKey(int posicion) throws SerialConnectionException
	{
		String retorno = null;
		// The command is the position digits then 0x0E, so position 3 sends "3", 0x0E and the lrc.
		String command = "" + posicion + (char) 0x0E;

		try
		{
			this.openPort("masterKey");
			command = command + lrc(command);
			outputStream.write(command.getBytes());
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			// Espera el ACK (0x06) del pinpad mientras no venza el tiempo
			corriendo = true;
			int newData = 0;
			StringBuffer inputBuffer = new StringBuffer();;

			// Busy-waits on available(), collecting bytes until 0x06 arrives or corriendo is set
			// to false from another thread, such as the one started above; with no data and
			// corriendo never cleared, it keeps spinning.
			while (newData != 0x06 && corriendo == true)
			{
				if (inputStream.available() != 0)
				{
					newData = inputStream.read();
					inputBuffer.append((char) newData);
				}
			}

			// Success needs both the ACK and corriendo still true; a timeout is reported as
			// SerialConnectionException.
			if (corriendo && newData == 0x06)
			{
				retorno = "";
			}
			else
			{
				throw new SerialConnectionException("");
			}
		}
		catch (IOException e)
		{
			throw new SerialConnectionException("Error en Master Key");

		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("");

		}
		finally
		{
			this.closePort();
		}
		return retorno;
	}
	
	/**
	 * Imprime en el pinpad el voucher contenido en el archivo
	 * @param file
	 * @param copias
	 */
	public void printerVoucher(String file, int copias) throws VPosException, SerialConnectionException
	{

		String lectura = null, registro = null;
		int cont = 1;
		// An empty path or a missing file raises VPosException before the port is opened.
		if (file.equals(""))
		{
			throw new VPosException("");
		}
		else if (!Util.existeArchivo(file))
		{
			throw new VPosException("");
		}
		else
		{
			BufferedReader in = null;

			try
			{
				String command;
				this.openPort("printerVoucher");
				in = new BufferedReader(new FileReader(file));
				while ((registro = in.readLine()) != null)
				{
					registro.replace(',','.');

					// Each file line is fitted to exactly 32 characters by Util.stringFormatRight
					// and substring before 0x03 and the lrc are added.
					command = "" + Util.stringFormatRight(registro, 32).substring(0, 32) + (char) 0x03;
					command = command + lrc(command);
					
					outputStream.write(command.getBytes());
					
					Util.sleep(10);
					corriendo = true;
					indicador = 1;
					this.timeOutThread = new Thread(this);
					this.timeOutThread.start();
					
					lectura = readIPort();
					
					if(cont%lineas == 0)
					{
						this.closePort();
						this.openPort("printerVoucher");
					}
					
					// A line with no reply from readIPort aborts printing with VPosException.
					if (lectura != null)
					{
						cont++;
					}
					else
					{
						throw new VPosException("");
					}
				}
				command = "";
				outputStream.write(command.getBytes());
				// Only when versionpresto is 3 is a final status read and checked by
				// evaluarImpresionVoucher.
				if (sistema.getVersionpresto() == 3)
				{
						corriendo = true;	
						this.timeOutThread = new Thread(this);
						this.timeOutThread.start();
						lectura = "";
						lectura = this.readIPort();
						this.evaluarImpresionVoucher(lectura);
				}
			}
			catch (IOException e)
			{
				throw new VPosException("");

			}
			catch (VPosException e)
			{
				throw new VPosException(e.getMessage());
			}
			catch (SerialConnectionException e)
			{
				throw new SerialConnectionException("");
			}
			finally
			{
				// The port is closed before the reader; an IOException closing the reader becomes
				// a VPosException that replaces any exception already thrown.
				this.closePort();
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					throw new VPosException("");
				}
			}
		}

	}
	
	/**
	 * Procesa la impresión de los voucher hecha en los presto
	 * @param respuesta
	 * @throws VPosException
	 */
	private void evaluarImpresionVoucher(String respuesta) throws VPosException
	{
		int indice;
		if (respuesta != null)
		{
			// The status digit follows the first '2' found after position 0; only '1' counts as
			// printed, any other digit or a missing '2' raises VPosException, and a null reply
			// passes without error.
			if ((indice = respuesta.indexOf('2')) > 0)
			{
				char tipo = respuesta.charAt(indice + 1);
				switch (tipo)
				{
				case '1':
					break;
				case '2':
					throw new VPosException("");
				case '3':
					throw new VPosException("");
				case '4':
					throw new VPosException("");
				case '5':
					throw new VPosException("");
				default:
					throw new VPosException("");

				}
			}
			else
			{
				throw new VPosException("");

			}
		}
	}
	
	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#verificarMaster(int)
	 */
	@Override
	public String verificarMaster(int posicion) throws SerialConnectionException 
	{
		// Always returns null; no command is sent.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see ve.com.megasoft.comm.serial.Pinpad#obtenerTracksEncriptados()
	 */
	@Override
	public Banda obtenerTracksEncriptados()throws SerialConnectionException,VPosException
	{
		Banda banda = null;
		try
		{
			this.openPort("obtenerTrackEncriptados");
		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("");
		}
		try
		{
			String message = "";
			message = message + lrc(message);
			outputStream.write(message.getBytes());
			this.timeOutThread = new Thread(this);
			this.timeOutThread.start();
			banda = this.evaluarRespuesta(readPort());
		}
		catch (SerialConnectionException e)
		{
			throw new SerialConnectionException("");

		}
		catch (IOException e)
		{
			throw new SerialConnectionException("");

		}
		finally
		{
			this.closePort();
		}
		return banda;
	}


	/**
	 * The EMV and online-CVM operations from here on send nothing to the pinpad: they return null
	 * or have empty bodies.
	 */
	@Override
	public Banda startEMVTransaction(Banda banda, String monto,
			String montoAvance, int typeTransaction)
			throws SerialConnectionException, VPosException
	{
		return null;
	}


	@Override
	public Banda finishEMVTransaction(Banda banda, String b039, int statusRespCode)
			throws SerialConnectionException, VPosException
	{
		return null;
	}
	
	@Override
	public void cargarLlavesPublicasEMV(List listaDeLlaves)throws SerialConnectionException, PinpadException
	{
	}
	
	@Override
	public void solicitarRetiroDeTarjeta()throws SerialConnectionException
	{
	}


	@Override
	public String onLineCVMPinBlock(int posicion, Banda banda, String monto,
			String wk) throws SerialConnectionException, PinpadException 
	{
		return null;
	}


	@Override
	public String onLineCVMPinBlock(int posicion, Banda banda, String monto,
			String wk, String mensaje) throws SerialConnectionException,
			PinpadException 
	{
		return null;
	}

}
