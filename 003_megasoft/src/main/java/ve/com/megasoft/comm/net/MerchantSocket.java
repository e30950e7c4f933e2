package ve.com.megasoft.comm.net;

import java.io.IOException;
import java.net.SocketException;

public class MerchantSocket
{
	private String host;
	private int puerto;
	private int timeout;

	private MyBinSocketBase socket;
	private static final int BUFFER_SIZE = 1024;
	private static final int HEADER_SIZE = 2;

	private String keyStoreFile;
	private String keyStorePassword;
	private boolean SSL;

	public MerchantSocket(String host, int puerto, int timeout)
	{
		this.host = host;
		this.puerto = puerto;
		this.timeout = timeout;
	}

	/**
	 * @param host
	 * @param port
	 * @param connectTimeout
	 * @param ssl
	 * @param keyStoreFile
	 * @param keyStorePassword
	 */
	public MerchantSocket(String host, int port, int connectTimeout, boolean ssl, String keyStoreFile, String keyStorePassword)
	{
		this(host, port, connectTimeout);
		this.SSL = ssl;
		this.keyStoreFile = keyStoreFile;
		this.keyStorePassword = keyStorePassword;
	}

	/**
	 * Abre la comunicacion por socket con el switch
	 * @throws SocketException
	 * @return void
	 */
	public void openSocket() throws SocketException
	{
		try
		{
			if (SSL)
				this.socket = new MyBinSocketBase(host, puerto, BUFFER_SIZE, this.SSL, this.keyStoreFile, this.keyStorePassword);
			else
				this.socket = new MyBinSocketBase(host, puerto, BUFFER_SIZE);
		}
		catch (Exception e)
		{
			throw new SocketException("");
		}
	}
	
	/**
	 * Cierra la comunicacion por socket con el switch
	 * @throws SocketException
	 * @return void
	 */
	public void closeSocket() throws SocketException
	{
		if (this.socket != null)
		{
			try
			{
				this.socket.close();
			}
			catch (Exception e)
			{
				throw new SocketException("");
			}
		}
	}
	
	/**
	 * Envia por socket un mensaje al switch
	 * @param datos
	 * @throws IOException
	 * @return void
	 */
	public void writeLine(byte[] datos) throws IOException
	{
		try
		{
			this.socket.write(datos);
		}
		catch (Exception e)
		{
			throw new IOException("");
		}
	}
	
	/**
	 * Lee por socket la respuesta recibida desde el switch
	 * @param milis
	 * @throws SocketException
	 * @return byte[]
	 */
	
	public byte[] readLine(int milis) throws SocketException
	{	byte[] trama = null;
		try
		{
			trama = this.socket.readFull(milis,HEADER_SIZE);
		}
		catch (Exception e)
		{
			throw new SocketException("");
		}
		

		return trama;
	}


	
	/**
	 * Maneja el envio del mensaje al switch
	 * @param request
	 * @throws SocketException
	 * @return byte[]
	 */
	public byte[] enviarMensaje(byte[] request) throws SocketException
	{	byte[] respuesta = null;
		try
		{
			this.openSocket();
			
			this.writeLine(request);
			
			respuesta = this.readLine(this.timeout);
		}
		catch (Exception e)
		{
			throw new SocketException("");

		}
	    finally
		{
	    	this.closeSocket();
		}

		return respuesta;
	}
	
	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

}
