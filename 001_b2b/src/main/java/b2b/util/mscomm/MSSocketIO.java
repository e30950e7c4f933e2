/*
 * Wraps one TCP socket in a buffered character reader and writer, opened either around a socket
 * passed in or by connecting to a server name and port. Callers write text that is flushed at
 * once, then read either a whole line or whatever chunk of up to 8192 chars has arrived.
 * readLine(int) sets a read timeout on the socket and then reads through read(). close() shuts the
 * socket, which also ends both buffered streams.
 */
package b2b.util.mscomm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class MSSocketIO {
	private static final int bufferSize = 8192;
	private Socket s = null;
	private BufferedWriter sOut = null;
	private BufferedReader sIn = null;
	private boolean encriptar = false;
	private String llave = "12345678901234567890";

	public MSSocketIO(Socket sI) throws IOException{
		s = sI;
		// InputStreamReader and OutputStreamWriter use the platform default charset, so both ends
		// must agree on it.
		sIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
		sOut = new BufferedWriter (new OutputStreamWriter(s.getOutputStream()));	
	}

	public MSSocketIO(Socket sI, boolean encriptar) throws IOException{
		s = sI;
		this.encriptar = encriptar; 		
		sIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
		sOut = new BufferedWriter (new OutputStreamWriter(s.getOutputStream()));	
	}

	public MSSocketIO(String servidor, int puerto) throws IOException{
		s = new Socket(servidor, puerto);
		sIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
		sOut = new BufferedWriter (new OutputStreamWriter(s.getOutputStream()));	
	}

	public MSSocketIO(String servidor, int puerto, boolean encriptar) throws IOException{
		this.encriptar = encriptar;
		s = new Socket(servidor, puerto);
		sIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
		sOut = new BufferedWriter (new OutputStreamWriter(s.getOutputStream()));
	}

	/**
	 * This raw stream bypasses sOut, so anything written here can overtake text still waiting in
	 * sOut.
	 */
	public OutputStream getOutputStream() throws IOException{
		return s.getOutputStream();
	}

	/**
	 * Bytes that sIn has already buffered are not seen through this raw stream, so mixing the two
	 * readers can lose data.
	 */
	public InputStream getInputStream() throws IOException{
		return s.getInputStream();
	}
	public BufferedReader getBufferedReader() throws IOException{
		return sIn;
	}

	public BufferedWriter getBufferedWriter(){
		return sOut;

	}

	public String readLine() throws IOException{
		String s = sIn.readLine();		
		return s;
	}


	/**
	 * The timeout stays set on the socket for every later read. A timeout or a closed connection
	 * is thrown as an IOException.
	 */
	public String readLine(int milis) throws IOException,InterruptedException{
		String METODO = "readLine";
		int veces = 0;
		/* Espera como maximo 'milis' milisegundos */
		try{
			s.setSoTimeout(milis);
			// This returns whatever single chunk arrives first, so the text may be a partial line
			// or several lines, and it keeps any line break.
			char[] x = read();
			String strX = (x == null) ? null : new String(x);
			if (strX == null) throw new IOException("TimeOut");	
			return strX;
		}catch(Exception e){
			// A SocketTimeoutException is rewrapped here too, and only its message is kept.
			throw new IOException(e.getMessage());
		}
	}

	public char[] read()
	throws IOException
	{
		char[] buffer = new char[bufferSize];
		int bytesLeidos = sIn.read(buffer, 0, bufferSize);
		// BufferedReader.read returns -1 at end of stream, which becomes null.
		if(bytesLeidos<1)
			return null;
		char[] res = new char[bytesLeidos];
		try{
			System.arraycopy(buffer,0,res,0,bytesLeidos);
			return res;
		}catch(Exception e){ throw new IOException(e.getMessage());}
	} 

	public void write(char[] datos) throws IOException{
		sOut.write(datos,0,datos.length);
		sOut.flush();
	}

	public void write(String datos) throws IOException{
		String s=null;
		s = datos;
		sOut.write(s,0,s.length());
		sOut.flush();
	}
	public void close() throws IOException{
		s.close();
	}

	public void writeLine(String datos) throws IOException{
		String s=null;
		s = datos;
		sOut.write(s,0,s.length());
		// newLine writes the platform line separator, not a fixed CR LF.
		sOut.newLine();
		sOut.flush();
	}
}
