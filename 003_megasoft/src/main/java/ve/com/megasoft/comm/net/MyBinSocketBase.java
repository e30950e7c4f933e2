/*
 * Reads one length-prefixed binary frame from a socket on top of the connection set up by
 * BinSocketBase. readFull first polls briefly for data, then reads a fixed-size header whose hex
 * rendering gives the body length, then loops reading the body into an array of exactly that size,
 * logging progress through VPos.logVPos. Any failure is rethrown as a plain Exception whose
 * message carries the remote port and address.
 */
package ve.com.megasoft.comm.net;

import b2b.util.BcdLib;
import b2b.util.BinSocketBase;

import java.io.IOException;
import java.net.SocketException;

import ve.com.megasoft.VPos;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

public class MyBinSocketBase extends BinSocketBase
{
	
	/**
	 * Number of polls of sIn.available() before the header read goes ahead whether or not data has
	 * arrived.
	 */
	private final static int REINTENTOS_DE_LECTURA = 5;
	/**
	 * Base pause in milliseconds; the i-th empty poll sleeps TIEMPO_DE_ESPERA*(i+1), so five empty
	 * polls wait 100+200+300+400+500 = 1500 ms in total.
	 */
	private static final int TIEMPO_DE_ESPERA = 100;

	public MyBinSocketBase(String host, int puerto, int bufferSize) throws Exception 
	{
		super(host, puerto, bufferSize);
	}

	/**
	 * @param host
	 * @param puerto
	 * @param bufferSize
	 * @param SSL
	 * @param keyStoreFile
	 * @param keyStorePassword
	 * @throws Exception
	 */
	public MyBinSocketBase(String host, int puerto, int bufferSize, boolean SSL, String keyStoreFile, String keyStorePassword) throws Exception 
	{
		super(host, puerto, bufferSize, SSL, keyStoreFile, keyStorePassword);
	}

	public byte[] readFull(int milis,int headerSize) throws Exception 
	{
		byte[] result = null;
		byte[] buffer = new byte[bufferSize];
		byte[] header;
		int bytesLeidos = 0, count = 0, tramaLen = 0, index = 0;
		StringBuffer tramas;
		try 
		{
			header = new byte[headerSize];
			// The socket read timeout bounds each blocking read below, separately from the polling
			// pauses.
			s.setSoTimeout(milis);

			int i=0;
			while(i<REINTENTOS_DE_LECTURA)
			{
				// Fewer than two available bytes counts as no data yet; after the last retry the
				// loop ends and the blocking header read relies on the socket timeout.
				if(sIn.available() < 2)
				{
					try
					{
						VPos.logVPos.logMessage("NADA DISPONIBLE EN EL BUFFER "+sIn.available(),this.getClass().getName(),"readFull",3);
					}
					catch(VPosException e)
					{
						e.getMessage();
					}
					
					Util.sleep(TIEMPO_DE_ESPERA * (i+1));
					i++;
				}
				else
				{
					try
					{
						VPos.logVPos.logMessage("DATA DISPONIBLE EN EL BUFFER "+sIn.available(),this.getClass().getName(),"readFull",3);
					}
					catch(VPosException e)
					{
						e.getMessage();
					}
					
					break;
				}
			}	
			
			bytesLeidos = sIn.read(header);	
			if(bytesLeidos == -1)
			{
				try
				{
					VPos.logVPos.logMessage("No existe data que leer, Puerto "+s.getPort()+""+s.getInetAddress().toString(),this.getClass().getName(),"readFull",3);
				}
				catch(VPosException ve)
				{
					ve.getMessage();
				}
				throw new Exception("No existe data que leer, Puerto "+s.getPort()+""+s.getInetAddress().toString());
			}
	
			// The header is parsed as a hexadecimal length: a two-byte header rendered as "012C"
			// gives a 300-byte body.
			tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);
			result = new byte[tramaLen];

		}
		catch(Exception e)
		{
			throw new Exception("Falla Proceso de Lectura y calculo del Header, Causa: "+e.getMessage()+" Puerto "+s.getPort()+""+s.getInetAddress().toString());
		}

		try
		{
			tramas = new StringBuffer();
			
			while(count < tramaLen)
			{
				// Each read asks for at most the bytes still missing, so bytes of a following
				// frame are never consumed; with bufferSize 1024 and a 2500-byte body, full reads
				// return 1024, 1024 and 452.
				bytesLeidos = sIn.read(buffer, 0, Math.min(bufferSize, tramaLen - count));
				count+=bytesLeidos;
	
				tramas.append("\n TotalBytesLeidos = "+count+" BytesLeidos = "+bytesLeidos+" Tamaño total Trama = "+tramaLen);
				tramas.append("\n Contenido Parcial= "+ BcdLib.bytes_hexStr(buffer));
				
				if(bytesLeidos == -1)
				{
					throw new IOException("Conexion cerrada antes de los "+tramaLen+" bytes de la trama");
				}
				
				for (int i = 0; i < bytesLeidos; i++) 
				{
					result[index] = buffer[i];
					index++;
				}
				
				// A fresh buffer per chunk keeps the partial-content hex dump from showing bytes
				// left from the previous chunk past bytesLeidos.
				buffer = new byte[bufferSize];
			}

			try
			{
				System.out.println(tramas.toString());
				System.out.println("Tamaño Trama FINAL "+result.length+" Contenido "+BcdLib.bytes_hexStr(result));

				VPos.logVPos.logMessage(tramas.toString(), this.getClass().toString(), "readFull", 3);
				VPos.logVPos.logMessage("Tamaño Trama FINAL "+result.length+" Contenido "+BcdLib.bytes_hexStr(result), this.getClass().toString(), "readFull", 3);
			}
			catch(VPosException e)
			{
				e.getMessage();
			}
		}
		catch (SocketException e) 
		{	
			throw new Exception("Fallo en el socket, Causa: "+e.getMessage()+" Puerto "+s.getPort()+""+s.getInetAddress().toString(), e);
		} 
		catch (IOException e) 
		{
			throw new Exception("Fallo en la lectura de datos, Causa: "+e.getMessage()+" Puerto "+s.getPort()+""+s.getInetAddress().toString(), e);
		}
		catch(Exception e)
		{
			throw new Exception("Fallo en la Inicializacion de Buffer, Causa: "+e.getMessage()+" Puerto "+s.getPort()+""+s.getInetAddress().toString(), e);
		}

		return result;
	}

}
