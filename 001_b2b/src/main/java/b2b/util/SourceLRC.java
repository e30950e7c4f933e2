package b2b.util;

import b2b.util.log.ILog;
import b2b.util.log.Log;

import java.io.IOException;

/**
 * Source con c&aacute;lculo de LRC para las trama recibidas/salientes.
 *
 */
public class SourceLRC implements ISource, ILog{

	/**
	 * Source subyacente
	 */
	protected ISource source;

	/**
	 * Constructor sin un Source subyacente
	 */
	public SourceLRC(){
		Log.traza("constructor de SourceLRC", this, "SourceLRC", 1, 32);
	}


	/**
	 * Constructor
	 * @param source
	 */
	public SourceLRC(ISource source){
		this.source = source;

		Log.traza("constructor de SourceLRC con source " + source, this, "SourceLRC", 1, 32);
	}


	/**
	 * @param dispInfo el objeto que el source necesita para iniciar la conexi&oacute;n
	 */
	public void open(Object dispInfo) throws Exception{
		Log.traza("recibido objeto " + dispInfo, this, "open", 1, 32);

		source.open(dispInfo);
	}


	/**
	 * Lee la trama recibida por el source. Se asume que la trama entrante trae el campo LRC por separado
	 * El LRC queda sin analizar, sin calcular
	 * @param timeout
	 * @return Bloque de bytes recibido, descartando el LRC
	 */
	public byte[] read(int timeout) throws Exception{
		byte[] aux = source.read(timeout);
		byte[] trama = new byte[aux.length - 1];
		System.arraycopy(aux, 0, trama, 0, trama.length);

		Log.traza("Bytes leidos (en hex) [" + BcdLib.bytes_hexStr(trama) + "] LRC=[" + BcdLib.bytes_hexStr(new byte[]{aux[aux.length - 1]}) + "]", this, "read", 1, 32);

		return trama;
	}


	/**
	 * Lee la trama recibida por el source
	 * El LRC queda sin analizar, sin calcular
	 * @return Bloque de bytes recibido
	 */
	public byte[] read() throws Exception{
		return read(0);
	}


	/**
	 * @param buffer
	 * Se calcula el LRC, se aplica y envia al source.
	 */
	public void write(byte[] buffer) throws Exception{
		try {
			byte lrc = Util.LRC(buffer);
			byte[] tmp = new byte[buffer.length + 1]; // creo la trama con una posicion mas
			System.arraycopy(buffer, 0, tmp, 0, buffer.length);
			tmp[buffer.length] = lrc; // pongo el lrc en la posicion que corresponde

			Log.traza("Bytes a escribir (en hex) [" + BcdLib.bytes_hexStr(buffer) + "] LRC=[" + BcdLib.bytes_hexStr(new byte[]{lrc}) + "]", this, "write", 1, 32);

			source.write(tmp);
		}
		catch (Exception e) {
			e.fillInStackTrace();

			throw new IOException(e.getMessage());
		}
	}


	/**
	 * Cierra la conexi&oacute;n
	 */
	public void close() throws Exception{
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
