package b2b.platform.connector.ConnectorAsynch;

import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.ISource;
import b2b.util.MyString;
import b2b.util.TimeOutException;
import b2b.util.log.ILog;
import b2b.util.log.Log;

import java.io.IOException;

/**
 *  Esta clase permite leer cadenas a partir de un ISource que inicien con un
 * header. Este header contiene el tama\u00F1o de la trama a leer.
 * Si el Header ya fue leido pero el Body no, se conserva el largo de la trama
 * para que la siguiente lectura continue con el Body.
 */
public class SourceHeaderAsynch implements ISource, ILog
{

    protected int headerLen = 0;
    protected boolean lenConocida = false;
    protected int tramaLen;
    protected static final int BUFFERSIZE = 2048;
    protected Buffer inBuff = null;
    protected int size = BUFFERSIZE;
    protected ISource source;

    /**
     *  Construye un ISource que leer\u00E1 en formato headerLen
     *
     *  @param  headerLen
     *          numero de bytes a leer; parte de la trama que
     *          identifica el tama\u00F1o del resto.
     *
     */
    public SourceHeaderAsynch(int headerLen) throws Exception
    {
        this(null, headerLen, BUFFERSIZE);
        Log.traza("constructor de SourceHeader con headerLen", this, "SourceHeader", 1, 32);
    }

    /**
     *  Construye un ISource que leer\u00E1 en formato headerLen desde
     *  otro Obj ISource
     *
     *  @param  source
     *          objeto que implemente ISource.
     *  @param  headerLen
     *          numero de bytes a leer; parte de la trama que
     *          identifica el tama\u00F1o del resto.
     *
     */
    public SourceHeaderAsynch(ISource source, int headerLen) throws Exception
    {
        this(source, headerLen, BUFFERSIZE);
        Log.traza("constructor de SourceHeader con source "+source+" y headerLen", this, "SourceHeader", 1, 32);
    }

    /**
     *  Construye un ISource que leer\u00E1 en formato headerLen desde
     *  otro Obj ISource y que tendr\u00E1 un buffer interno de size.
     *
     *  @param  source
     *          objeto que implemente ISource.
     *  @param  headerLen
     *          numero de bytes a leer; parte de la trama que
     *          identifica el tama\u00F1o del resto.
     *  @param  size
     *          tama\u00F1o del buffer interno.
     *
     */
    public SourceHeaderAsynch(ISource source, int headerLen, int size)
    throws Exception
    {
        debug("SourceHeaderAsynch Constructor: source   ="+source);
        debug("SourceHeaderAsynch Constructor: headerLen="+headerLen);
        debug("SourceHeaderAsynch Constructor: size     ="+size);

        this.source = source;
        this.headerLen = headerLen;
        this.size = size;
        inBuff = new Buffer(size);

 	Log.traza("constructor de SourceHeader con source "+source+", headerLen="+headerLen+" y size="+size, this, "SourceHeader", 1, 32);

    }

    /**
     *  Inicializa o abre un ISource gen\u00E9rico con un Obj que pueda
     *  recibir el ISource subyacente
     *
     *  @param  s
     *          Obj que implemente ISource.
     */
    public void open(Object s) throws Exception
    {
        Log.traza("recibido objeto "+s, this, "open", 1, 32);
        source.open(s);
        try
        {
 		// A new buffer discards any bytes left from a previous connection.
 		inBuff = new Buffer(size);
        }
        catch (Exception ex)
        {
            throw(new IOException(ex.getMessage()));
        }
    }

    /**
     *  Lee los datos disponibles - el rango etendido para Asynch
     *
     *  @param  milis
     *          n\u00FAmero de milisegundos durante los cuales se espera por
     *          la trama.
     *
     *  @return el primer rango v\u00E1lido de bytes leidos en el tiempo
     *          especificado
     */
    public byte[] read(int milis) throws Exception
    {
        debug("SourceHeader: READING!!!milis="+milis);

        byte linea[] = (byte[]) null;
        if (lenConocida)
        {
 		linea = readLen(tramaLen, milis);
        }
        else
        {
 		byte[] header = readLen(headerLen, milis);
            // The header bytes are read as one hexadecimal number. With headerLen 2 and bytes 01
            // 2C this gives "012C", which is 300 body bytes; the header itself is not counted.
            tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);
            // This is set before the limit checks and the body read. If the body read times out,
            // the next call goes straight to the body with the same tramaLen.
            lenConocida = true;

            //valida que la trama no sea menor al valor de trxMinLength
		    if(tramaLen<ConnectorSocketBiAsynchReceiver.trxMinLength)
		    {
            Log.traza("Socket Data Read: Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength, this, "readLen", 1, 32);
            lenConocida = false;
            source.close();
            throw new IOException("Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength+": "+tramaLen);
		    }

            //valida que la trama no sea mayor al valor de trxMaxLength
		    if(tramaLen>ConnectorSocketBiAsynchReceiver.trxMaxLength)
		    {
            Log.traza("Socket Data Read: Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength, this, "readLen", 1, 32);
            lenConocida = false;
            source.close();
            throw new IOException("Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength+": "+tramaLen);
		    }


            linea = readLen(tramaLen, milis);
        }
        // This is reset only after a full body arrives, so the next call starts with a header.
        lenConocida = false;
        Log.traza("Bytes leidos (en hex) ["+BcdLib.bytes_hexStr(linea)+"]", this, "read", 1, 32);

        return linea;
    }

    /**
     *  Lee los datos disponibles
     *
     *  @return el primer rango v\u00E1lido de bytes leidos
     *
     */
    public byte[] read() throws Exception
    {
        return read(0);
    }

    /**
     *  Lee externo y devuelve len bytes.
     *
     *  @param  len
     *          cantidad de bytes a leer.
     *
     *  @param  milis
     *          n\u00FAmero de milisegundos durante los cuales se espera por la
     *          trama.
     *
     *  @return el primer rango v\u00E1lido de bytes leidos en el tiempo
     *          indicado.
     */
    protected byte[] readLen(int len, int milis) throws Exception
    {
 	Log.traza("readLen espera por ["+len+"] bytes. inBuff="+inBuff, this, "readLen", 1, 32);

        // Bytes buffered by earlier reads are used first. Null means fewer than len bytes are
        // held.
        byte linea[] = inBuff.sub(len);
        if (linea != null) return linea;
        long t1 = System.currentTimeMillis();
        // With milis 0, as read() passes, it waits with no limit.
        long t2 = t1 + (long) milis;
        do
        {
 		inBuff.add(source.read(milis));
            linea = inBuff.sub(len);
            if (linea != null) return linea;
            t1 = System.currentTimeMillis();
        } while (milis == 0 || t1 < t2);
        throw(new TimeOutException());
    }

    /**
     *  Escribe data pre-encabezado con headerLen
     *
     *  @param  data
     *          datos a escribir.
     *
     */
    public void write(byte[] data) throws Exception
    {
        // The header mirrors what read() parses: the body length in hex, sized to headerLen*2
        // digits. For example, 300 bytes is "12c" before sizing.
        String strHeader = MyString.ajustaNum(Integer.toHexString(data.length), headerLen*2);
        byte[] head = BcdLib.hexStr_bytes(strHeader);
        int largo = head.length;
        byte[] buffer = new byte[largo+data.length];

        System.arraycopy(head, 0, buffer, 0, largo);
        System.arraycopy(data, 0, buffer, largo, data.length);
        Log.traza("Bytes para escribir (en hex): largo data="+data.length+" header=["+BcdLib.bytes_hexStr(head)+"] data=["+BcdLib.bytes_hexStr(data)+"]", this, "write", 1, 32);
        source.write(buffer);
    }

    /**
     *  Cierra el objeto
     *
     */
    public void close() throws Exception
    {
        // After close, open() must run again to create a buffer before reading.
        inBuff = null;
        source.close();
    }

    /**
     *  Devuelve una instancia completa del ISource con el objeto subyacente
     *
     */
    public String toString()
    {
        if (source != null)
            return getClass().getName() + ":" + super.toString() + "->" + source.toString();
        else
            return getClass().getName() + ":" + super.toString();
    }

    /**
     *  Devuelve el ISource subyacente, sin enredo
     *
     */
    public String getSource()
    {
        return (source != null) ? source.getSource() : null;
    }

    //debug
    public void debug(String msg)
    {
    }

}//Asynch Source Class Receiver
