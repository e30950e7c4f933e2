package b2b.util;

import b2b.util.log.ILog;
import b2b.util.log.Log;

import java.io.IOException;

/**
 * Source con delimitadores, recibe delimitadores por parametro.
 * Se trata de una capa sobre otro source. Cada vez que se llama al m&eacute;todo <code>read</code>, efecta todas las lecturas
 * necesarias hasta que recibe por el source una marca delimitadora. El m&eacute;todo <code>write</code>
 * agrega la marca delimitadora. Mientras que <code>open</code> y <code>close</code> simplemente delegan.
 *
 */
public class SourceDelimited implements ILog, ISource {

	// Tama&ntilde;o por defecto del buffer
	protected static final int BUFFERSIZE = 2048;

	// Buffer entrada
	protected Buffer inBuff = null;

	// Marca delimitadora
	protected byte[] marca = null;

	// Source subyacente
	protected ISource source = null;

	// Tama&ntilde;o del buffer
	protected int size = BUFFERSIZE;


	/**
	 * Construye un objeto SourceDelimited sin Source subyacente ni buffer
	 * @param marca
	 * @throws Exception
	 */
	public SourceDelimited(byte[] marca) throws Exception{

		Log.traza("constructor de SourceDelimited con marca", this, "SourceDelimited", 1, 32);

		this.marca = marca;
	}


	/**
	 * Construye un objeto SourceDelimited sin Source subyacente
	 * @param marca
	 * @param size
	 * @throws Exception
	 */
	public SourceDelimited(byte[] marca, int size) throws Exception{
		this((ISource)null, marca, size);

		Log.traza("constructor de SourceDelimited con marca y size", this, "SourceDelimited", 1, 32);
	}


	/**
	 * Construye un objeto SourceDelimited. Si se le pasa source, no hace falta recibirlo con open
	 * @param source
	 * @param marca
	 * @throws Exception
	 */
	public SourceDelimited(ISource source, byte[] marca) throws Exception{
		this(source, marca, BUFFERSIZE);

		Log.traza("constructor de SourceDelimited con source " + source + " y marca", this, "SourceDelimited", 1, 32);
	}


	/**
	 * Construye un objeto SourceDelimited. Si se le pasa source, no hace falta recibirlo con open
	 * @param source
	 * @param marca
	 * @param size
	 * @throws Exception
	 */
	public SourceDelimited(ISource source, byte[] marca, int size) throws Exception{
		super();

		this.source = source;
		this.marca = marca;
		this.size = size;
		inBuff = new Buffer(size);

		Log.traza("constructor de SourceDelimited con source " + source + ", marca y size", this, "SourceDelimited", 1, 32);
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
	 * Se efect&uacute;an todas las lecturas necesarias hasta encontrar la marca, con timeout 0
	 * @return Bloque de bytes recibido
	 */
	public byte[] read() throws Exception{
		return read(0);
	}


	/**
	 * Se efectuan todas las lecturas necesarias hasta encontrar la marca, con timeout.
	 * @param timeout timeout que se pasa al source subyacente en cada lectura
	 * @return Bloque de bytes recibido, o null si el source no devuelve datos
	 */
	public byte[] read(int timeout) throws Exception{

		byte[] linea = null;
		byte[] trama = null;
		int acumBytes = 0;

		inBuff.getData();  // para marcarlo leido

		linea = inBuff.sub(marca);

		while (linea == null){
			trama = source.read(timeout);
			if (trama == null)
				// se acab&oacute; el timeout o llego un EOS
				return null;

			acumBytes = inBuff.add(trama);

			Log.traza("Bytes recibidos (en hex): [" + ((acumBytes != 0)? BcdLib.bytes_hexStr(inBuff.getData()) : "") + "]", this, "read", 1, 32);

			linea = inBuff.sub(marca);
		}

		byte [] data = new byte[linea.length - marca.length];
		System.arraycopy(linea, 0, data, 0, data.length);

		Log.traza("Bytes retornados (en hex): " + "[" + BcdLib.bytes_hexStr(data) + "]", this, "read", 1, 32);

		return data;
	}


	/**
	 * Escribe los datos en el source, seguidos de la marca delimitadora si la hay
	 * @param buffer
	 */
	public void write(byte[] buffer) throws Exception{
		byte[] tmp = null;

		if (marca != null){
		    tmp = new byte[buffer.length + marca.length];

		    System.arraycopy(buffer, 0, tmp, 0, buffer.length);
		    System.arraycopy(marca, 0, tmp,
		                     buffer.length, marca.length);

		    Log.traza("Bytes para escribir (en hex): " + "[" + BcdLib.bytes_hexStr(buffer) + "] delimitador=[" + BcdLib.bytes_hexStr(marca) + "]", this, "write", 1, 32);

			source.write(tmp);

		}
		else{
			Log.traza("Bytes para escribir (en hex): " + "[" + BcdLib.bytes_hexStr(buffer) + "] (no hay delimitador)", this, "write", 1, 32);
			source.write(buffer);
		}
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
