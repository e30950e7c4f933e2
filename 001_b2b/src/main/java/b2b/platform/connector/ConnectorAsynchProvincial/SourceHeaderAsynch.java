package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.ISource;
import b2b.util.MyString;
import b2b.util.TimeOutException;
import b2b.util.log.ILog;
import b2b.util.log.Log;

import java.io.IOException;

/**
 * Esta clase funciona como un Source de dos fases, donde primero lee e interpreta
 * los primeros n bytes (configurables). El numero que este representado por estos bytes
 * es el largo de bytes a leer a continuacion, almacenado en binario (big-endian).
 *
 * Concretamente, se toma un Source (fuente de datos), luego se abre, se lee una cierta
 * cantidad de bytes "head" y luego una cierta cantidad de bytes "data" (information) que
 * corresponde al largo representado por "head".
 *<p>
 * Por ejemplo, con un header de 2 bytes, los bytes 0x00 0x64 representan el
 * decimal 100. Como 100 es el numero de bytes de la trama restantes a leer, se
 * leen 100 bytes. El resultado es exactamente una trama leida, en este ejemplo,
 * de 100 bytes.
 *
 */
public class SourceHeaderAsynch implements ISource, ILog
{
	//largo en bytes del header de cada trama
	protected int headerLen = 0;
	/**
	 * True between reading a header and reading its body. If the body read times out, tramaLen is
	 * kept and the next read() fetches only the body.
	 */
	protected boolean lenConocida = false;
	protected int tramaLen;
	protected static final int BUFFERSIZE = 2048;
	protected Buffer inBuff = null;
	protected int size = BUFFERSIZE;
	protected ISource source;
	/**
	 * Constructor por defecto
	 * @param headerLen
	 * @throws Exception
	 */
	public SourceHeaderAsynch(int headerLen) throws Exception
	{
		this(null, headerLen, BUFFERSIZE);
		Log.traza("constructor de SourceHeader con headerLen", this, "SourceHeader", 1, 32);
	}
	/**
	 * Constructor definiendo el ISource que se usara para la lectura
	 * @param source fuente de datos
	 * @param headerLen largo del header (en bytes) de cada trama
	 * @throws Exception
	 */
	public SourceHeaderAsynch(ISource source, int headerLen) throws Exception
	{
		this(source, headerLen, BUFFERSIZE);
		Log.traza("constructor de SourceHeader con source "+source+" y headerLen", this, "SourceHeader", 1, 32);
	}
	/**
	 * Constructor definiendo el ISource que se usara para la lectura
	 * @param source fuente de datos
	 * @param headerLen largo del header (en bytes) de cada trama
	 * @throws Exception
	 */
	public SourceHeaderAsynch(ISource source, int headerLen, int size) throws Exception
	{
		debug("SourceHeaderAsynch Constructor: source   =" + source);
		debug("SourceHeaderAsynch Constructor: headerLen=" + headerLen);
		debug("SourceHeaderAsynch Constructor: size     =" + size);
		this.source = source;
		this.headerLen = headerLen;
		this.size = size;
		inBuff = new Buffer(size);
		Log.traza("constructor de SourceHeader con source "+source+", headerLen="+headerLen+" y size="+size,
			  this, "SourceHeader", 1, 32);
	}
	/**
	 * Llama al Open del ISource que uso en esta clase e instancia el buffer de lectura
	 * @param obj
	 * @throws Exception
	 */
	public void open(Object obj) throws Exception
	{
		Log.traza("recibido objeto "+obj, this, "open", 1, 32);
		source.open(obj);
		try
		{
			// Replaces the buffer, dropping any bytes left from before. A Buffer failure is
			// reported as IOException.
			inBuff = new Buffer(size);
		}
		catch(Exception ex)
		{
			throw new IOException(ex.getMessage());
		}
	}
	/**
	 * Lee una trama de la fuente de datos. Se devuelven los bytes de la trama,
	 * sin el header.
	 *
	 * Cuando el metodo retorna hay que decodificar la informacion.
	 * @param milis tiempo de espera en milisegundos
	 * @return arreglo de bytes con el texto leido
	 * @throws Exception
	 */
	public byte[] read(int milis) throws Exception
	{
		debug("SourceHeader: READING!!!milis=" + milis);

		byte[] linea = (byte [])null;

		if (lenConocida)
		{
			linea = readLen(tramaLen,milis);
		}
		else
		{
			byte[] header=readLen(headerLen,milis);
			// The header is read as an unsigned big-endian number. Example: bytes 0x01 0x2C give
			// "012C", which is 300. With headerLen 4, values above 0x7FFFFFFF make parseInt throw.
			tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header),16);

			// This is set before the limit checks, which clear it again when they throw.
			lenConocida = true;

			// Limits come from the receiver's static fields, 10 to 2048 by default.
			if (tramaLen < b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver.trxMinLength)
			{
				Log.traza("Socket Data Read: Transaction Header under limit " + b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver.trxMinLength, this, "readLen", 1, 32);
				lenConocida = false;
				throw new Exception("Socket Data Read: Transaction Header under limit " + b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver.trxMinLength);
			}
			if (tramaLen > b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver.trxMaxLength)
			{
				Log.traza("Socket Data Read: Transaction Header over limit " + b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver.trxMaxLength, this, "readLen", 1, 32);
				lenConocida = false;
				throw new Exception("Socket Data Read: Transaction Header over limit " + b2b.platform.connector.ConnectorAsynchProvincial.ConnectorSocketBiAsynchReceiver.trxMaxLength);
			}

			linea = readLen(tramaLen,milis);
		}
		
		lenConocida = false;
		Log.traza("Bytes leidos (en hex) ["+BcdLib.bytes_hexStr(linea)+"]", this, "read",1, 32);
		return linea;
	}
	/**
	 * Lee una trama sin tiempo de espera (milis = 0).
	 * @return arreglo de bytes con el texto leido
	 * @throws Exception
	 */
	public byte[] read() throws Exception
	{
		return read(0);
	}
	/**
	 * Serves bytes already buffered first. Otherwise it reads from source until len bytes are
	 * available or milis has passed. With milis 0 it waits with no limit. It throws
	 * TimeOutException when time runs out.
	 */
	protected byte[] readLen(int len, int milis) throws Exception
	{
		long t1, t2;

		Log.traza("readLen espera por ["+len+"] bytes. inBuff="+inBuff, this, "readLen", 1, 32);
		byte[] linea = inBuff.sub(len);
		if(linea != null)
			return linea;

		t1 = System.currentTimeMillis();
		t2 = t1 + milis;
		do
		{
			inBuff.add(source.read(milis));
			linea = inBuff.sub(len);
			if(linea != null)
				return linea;
			t1 = System.currentTimeMillis();
		}
		while(milis == 0 || t1 < t2);
		throw new TimeOutException();
	}
	/**
	 * Escribe en la fuente de datos un arreglo de bytes determinado.
	 * las primeras headerLen bytes de este arreglo representan el largo en
	 * bytes del resto del arreglo (sin tomar en cuenta los headerLen bytes.
	 *
	 * Por ejemplo, si lo que se escribe es "Hola mundo" (10 caracteres), los
	 * headerLen primeros bytes que se escriben representan el numero 10.
	 *
	 * @param data arreglo de bytes que se escribe
	 * @throws Exception
	 */
	public void write(byte[] data) throws Exception
	{
		//write header containing the length of data
		String strHeader = MyString.ajustaNum(Integer.toHexString(data.length), headerLen*2);
		// Example: 300 data bytes with headerLen 2 give the hex digits "12c" sized to 4
		// characters. The header must come out as 0x01 0x2C for read() to parse it back.
		byte[] head = BcdLib.hexStr_bytes(strHeader);

		int largo = head.length;

		byte[] buffer = new byte[(largo + data.length)];

		System.arraycopy(head,0,buffer,0,(largo));
		System.arraycopy(data,0,buffer,(largo),(data.length));

		Log.traza("Bytes para escribir (en hex): largo data="+ data.length+ " header=["+ BcdLib.bytes_hexStr(head) +"] data=["+BcdLib.bytes_hexStr(data) + "]",this, "write",1, 32);

		// Header and data go out in one write.
		source.write(buffer);
	}
	public void close() throws Exception
	{
		// Bytes still buffered are dropped. open() creates a new buffer.
		inBuff = null;
		source.close();
	}
	public String toString()
	{
		if(source != null)
			return getClass().getName()+":"+super.toString()+"->"+source.toString();
		else
			return getClass().getName()+":"+super.toString();
	}
	public String getSource()
	{
		if (source!=null)
			return source.getSource();
		else
			return null;

	}

	// No hace nada; se conserva para las llamadas de depuracion.
	public void debug(String msg)
	{
	}

}
