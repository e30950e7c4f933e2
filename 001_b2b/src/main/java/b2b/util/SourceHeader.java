package b2b.util;

import b2b.util.log.ILog;
import b2b.util.log.Log;

import java.io.IOException;

/**
 * Source con headers de trama. Se trata de una capa sobre otro source. Cada vez que se llama al m&eacute;todo
 * <code>read</code>, calcula el tama&ntilde;o de la trama recibida, toma el header de longitud, y a continuaci&oacute;n
 * efectua las lecturas necesarias para leer el tama&ntilde;o tomado. El m&eacute;todo <code>write</code>
 * env&iacute;a el header con la longitud de la trama y a continuaci&oacute;n la trama. Mientras que <code>open</code>
 * y <code>close</code> simplemente delegan.
 *
 */
public class SourceHeader implements ISource, ILog{

	// Tama&ntilde;o de los headers
	protected int headerLen =  0;

	// Indica si el tama&ntilde;o de la trama es conocido
	protected boolean lenConocida = false;

	// Tama&ntilde;o de la trama
	protected int tramaLen;

	// Tama&ntilde;o por defecto del buffer
	protected static final int BUFFERSIZE = 2048;

	// Buffer de entrada
	protected Buffer inBuff = null;

	// Tama&ntilde;o del buffer
	protected int size = BUFFERSIZE;

	// Source subyacente
	protected ISource source;


	/**
	 * Constructor sin un Source subyacente
	 * @param headerLen
	 * @throws Exception
	 */
	public SourceHeader(int headerLen) throws Exception{
		this((ISource)null, headerLen, BUFFERSIZE);

		Log.traza("constructor de SourceHeader con headerLen", this, "SourceHeader", 1, 32);
	}


	/**
	 * Constructor
	 * @param source
	 * @param headerLen
	 * @throws Exception
	 */
	public SourceHeader(ISource source, int headerLen) throws Exception{
		this(source, headerLen, BUFFERSIZE);

		Log.traza("constructor de SourceHeader con source " + source + " y headerLen", this, "SourceHeader", 1, 32);
	}


	/**
	 * Constructor
	 * @param source
	 * @param headerLen
	 * @param size
	 * @throws Exception
	 */
	public SourceHeader(ISource source, int headerLen, int size) throws Exception{
		super();

		this.source = source;
		this.headerLen = headerLen;
		this.size = size;
		inBuff = new Buffer (size);

		Log.traza("constructor de SourceHeader con source " + source + ", headerLen y size", this, "SourceHeader", 1, 32);
	}


	/**
	 * @param devInfo el objeto que el source necesita para iniciar la conexi&oacute;n
	 */
	public void open(Object devInfo) throws Exception{

		Log.traza("recibido objeto " + devInfo, this, "open", 1, 32);

		source.open(devInfo);

		try {
			inBuff = new Buffer(size);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}


	/**
	 * Efect&uacute;a las lecturas necesarias para leer la trama completa, con timeout 0
	 */
	public byte[] read() throws Exception{

		return read(0);
	}


	/**
	 * Efect&uacute;a las lecturas necesarias para leer la trama completa, con timeout.
	 * @param timeout timeout en milisegundos
	 * @return Bloque de bytes recibido
	 */
	public byte[] read(int timeout) throws Exception{

		byte[] datos = null;
		byte[] header = null;

		if (lenConocida)
			datos = readLen(tramaLen, timeout);
		else{
			header = readLen(headerLen, timeout);
			tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);
			lenConocida = true;

			datos = readLen(tramaLen, timeout);
		}

		lenConocida = false;
		Log.traza("Bytes leidos (en hex) [" + BcdLib.bytes_hexStr(datos) + "]", this, "read", 1, 32);

		return datos;
	}


	/**
	 * Efect&uacute;a las lecturas acumulativas para leer la cantidad exacta de datos, enviada por par&aacute;metro,
	 * devuelve el buffer con el tama&ntilde;o total pedido.
	 * @return Bloque de bytes recibido
	 * @throws TimeOutException si se vence el timeout sin completar la cantidad pedida
	 */
	protected byte[] readLen(int leo, int timeout) throws Exception{

		Log.traza("readLen espera por [" + leo + "] bytes", this, "readLen", 1, 32);
 		byte[] trama = inBuff.sub(leo);
 		if (trama != null)
 			// ya esta en el buffer
 			return trama;
 		else{
 			long start = System.currentTimeMillis();
 			long end = start + timeout;

 			do {
 				byte[] aux = source.read(timeout);
 				inBuff.add(aux);

 				trama = inBuff.sub(leo);
 				if (trama != null)
 					return trama;

 				start = System.currentTimeMillis();
 			} while (timeout == 0 || start < end);
 			throw new TimeOutException();
 		}
	}


	/**
	 * Env&iacute;a al source una trama con su header
	 * @param datos
	 * @throws Exception
	 */
	public void write(byte[] datos) throws Exception{

		String strHeader = MyString.ajustaNum(Integer.toHexString(datos.length), headerLen * 2);
		byte[] head = BcdLib.hexStr_bytes(strHeader);
		int largo = head.length;

		byte[] buffer = new byte[largo + datos.length];
		System.arraycopy(head, 0, buffer, 0, largo);
		System.arraycopy(datos, 0, buffer, largo, datos.length);

		Log.traza("Bytes para escribir (en hex): " + "largo data=" + datos.length + " header=[" + BcdLib.bytes_hexStr(head) + "] data=[" + BcdLib.bytes_hexStr(datos) + "]", this, "write", 1, 32);

		source.write(buffer);
	}


	/**
	 * Cierra la conexi&oacute;n y libera todos los buffer
	 */
	public void close() throws Exception{
		inBuff = null;
		source.close();
	}


	/** @return la identificaci&oacute;n del Source y el Source subyacente, si lo hubiese
	 */
	public String toString(){
		if (source != null)
			return getClass().getName() + ":" + super.toString() + "->" + source.toString();
		else
			return getClass().getName() + ":" + super.toString();
	}


	/** @return el Source subyacente, si lo hubiese
	 */
	public String getSource(){
		if (source != null)
			return source.getSource();
		else
			return null;
	}


}
