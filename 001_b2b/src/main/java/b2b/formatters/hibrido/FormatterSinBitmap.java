package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.platform.base.IFormatter;
import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.Util;
import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import electric.xml.Document;
import electric.xml.Element;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.InitialContext;

/**
 * Formatter:	Engine xml para b2b.
 * Version: 1.4
 */
public class FormatterSinBitmap implements IFormatter, IBase {
	/**
	 * root holds the loaded XML, while decFields and xTable are rewritten by every decode, so one
	 * instance should not decode frames concurrently.
	 */
	Element root = null;
	XTable xTable = null;	// Solo hace referencia a si el b2b decide usar el mismo XTable entre los Decoder.
	ArrayList decFields = null;
	private HiResTimer timer = new HiResTimer();

	static {
		Log.log("Cargando FormatterSinBitmap version: " + version, FormatterSinBitmap.class, "static", FORMATTER, TRAZA);
	}

	/**
	* Paso 1: Crea un XMLDocument con base al nombre de archivo y al método que se le
	* debería especificar al b2b.
	* Primero se busca el nombre en el contexto JNDI; si no se encuentra, se usa
	* directamente como nombre del recurso.
	*
	**/
    public void setXMLFile(String xmlFile) throws Exception {
	final String METODO = "setXMLFile";

        Log.traza(new StringBuffer("parametro recibido (String) [").append(xmlFile).append("]").toString(), this, METODO, TRAZA, 2048);

        String source = null;

        // A failed or empty JNDI lookup is only logged; the name itself is then treated as a
        // resource path.
        try {
            InitialContext ctx = new InitialContext();

            source = (String) ctx.lookup(xmlFile);

            Log.traza(new StringBuffer("conseguido en ambiente [").append(source).append("]").toString(), this, METODO, TRAZA, 2048);

        } catch (Exception e) {
            //asumir que nos pasaron un nombre de archivo.
            Log.error(e, new StringBuffer("buscando en el contexto a ").append(xmlFile).toString(), this, METODO);
        }

        if(source == null){
            source = xmlFile;
        }

        Log.traza(new StringBuffer("tratando de cargar documento xml [").append(source).append("]").toString(), this, METODO, TRAZA, 2048);

       try (InputStream in = Util.getInputStreamFromResource(source)) {
           root = new Document(in).getRoot();
       }

   }

    /**
     * Paso 1 (opción 2): Crea un XMLDocument con base a un objeto File y al método que se
     * especifique al b2b.
     *
     **/
    public void setXMLFile(File xmlFile) throws Exception {
        final String METODO = "setXMLFile";


	try{
        Log.traza(new StringBuffer("parametro recibido (File) [").append(xmlFile).append("]").toString(), this, METODO, TRAZA, 2048);
	
	root = new Document(xmlFile).getRoot();
	}catch(Throwable e){
	  System.out.println(new StringBuffer("OJJJJOOOOO: ").append(e).toString());
	  e.printStackTrace(System.err);	
	  throw (e instanceof Exception) ? (Exception) e : new Exception(e);
	}
	

    }

    /**
     * Paso 1 (opción 3): Crea un XMLDocument con base a un InputStream y al método que se
     * especifique al b2b.
     *
     **/
    public void setXMLFile(InputStream xmlFile) throws Exception {
        final String METODO = "setXMLFile";
        Log.traza(new StringBuffer("parametro recibido (InputStream) [").append(xmlFile).append("]").toString(), this, METODO, TRAZA, 2048);
        root = new Document(xmlFile).getRoot();
    }

 public byte[] encode(IsoCmd cmd, String msgId) throws Exception{
 // msgId is stored in the caller's command, so it stays there after encoding.
 cmd.addField("msgId", msgId);
 return encode(cmd);   
 }
    /**
     * Paso 2: Programas el envío de la trama
     *
     * En este paso se procesa el IsoCmd para conseguir cada uno de los campos que deben
     * viajar en la trama maestra.
     *
     **/
    public byte[] encode(IsoCmd ic) throws Exception {
       final String METODO = "encode";
       double dStart = 0;
       try {
           if (root == null && xTable == null)
               throw new B2BException("Debe especificar el archivo XML usando setXMLFile.");

           String msgId = ic.getString("msgId");
           if (msgId == null)
               throw new B2BException("El IsoCmd no contiene el msgId.");

           XMessage msg = new XMessage(root);
           msg.getxMsgId(msgId);

           if (msg == null) {
               Log.log("Mensaje no soportado.", this, METODO, FORMATTER, TRAZA);
               throw new B2BException(new UnsupportMsg("Mensaje no soportado."));
           }
	   ic.addField("ProtocolName",msg.getProtocolName());
           // Determina cuál campo no va a viajar en la trama
           String TransactionId = msg.getTransactionId();	
			
	  // TransactionId and terminalId in the XML name fields of the command; the value of that
	  // field is what gets copied.
	  if (TransactionId != null) {
            ic.setTransactionId(ic.getString(TransactionId));
       } 
	

	String terminalID = msg.getTerminalId();
        if (terminalID != null) {
               ic.setTerminalId(ic.getString(terminalID));
          }  
	
          
	   
	   
	  Log.log(new StringBuffer("msgResponse: ").append(msg.getResponse()).toString(), this, METODO, FORMATTER, TRAZA);
           
	   ic.setMsgIdResponse(msg.getResponse());

           int maxLen = 0;

           /** Checar que se haya definido... **/
           try {
               // maxLen sizes the output buffer; a missing or non-numeric value aborts encoding.
               maxLen = Integer.parseInt(msg.getMaxLen());
           } catch (Exception e) {
               throw new B2BException("XML Error: maxLen deberia ser un entero.", e);
           }

           /** Se verifica que el campo $k de los parámetros, que se haya especificado los que hacían falta **/
           HashMap kFields = msg.getKFields();
           // Defaults from the message definition fill only keys the command lacks; values already
           // present win.
           Iterator it = kFields.keySet().iterator();
           while (it.hasNext()) {
               String key = (String) it.next();
               if (ic.getString(key) == null) {
                   ic.addField(key, (String) kFields.get(key));
               }
           }
           Log.log("Parametros para construir la trama de salida: " + ic.toString(), this, METODO, FORMATTER, DEBUG);

           Buffer buff = null;

           // The header hex string is written first, ahead of the encoded body.
           if (msg.getHeader() != null) {
                buff = new Buffer(maxLen);
               buff.add(BcdLib.hexStr_bytes(msg.getHeader()));
            }

            String superBitmap = msg.getBitmap();
            // With no bitmap in the XML one is built from the command's keys. Every key must be a
            // String of at least two characters, since each is cut at index 2 before filtering.
            if(superBitmap == null) 
            {
              Hashtable ht = ic.getHashtable();
             // Sorting lists the fields in ascending order; the resulting bitmap does not depend
             // on order.
             TreeSet ts = new TreeSet(ht.keySet()); //ordena el arreglo para no trabajar otra lista
             Iterator i = ts.iterator();  
             String strCampos = "";
             while(i.hasNext()) 
            { 
                    Object key = i.next(); 
            Object value = ht.get(key);
            String it1 = (String)key;
            String campoBitmap = (String)key;
            campoBitmap = campoBitmap.substring(2,campoBitmap.length());
            // Only keys of b plus three characters count, except b012 and b013; the last two
            // characters are the field number, e.g. b042 gives 42.
            if(it1.substring(0,1).equals("b") && it1.length() == 4 && !it1.equals("b012") && !it1.equals("b013") ) {
              strCampos = strCampos+","+campoBitmap;
              Log.log("1-*-*-*-*-*-*-*-*- iterator["+it1+"] "+"   subs: "+it1.substring(0,1) + "   it:"+it1+"    campoBitmap: "+campoBitmap+"   strCampos: "+strCampos , this, METODO, FORMATTER, DEBUG);
            }
            
            }//end while
Log.log("Encode -*-*-*-*-*-*-*-*-  strCampos: C"+getBitmap(strCampos.substring(1,strCampos.length())), this, METODO, FORMATTER, DEBUG);            
          // At least one qualifying key is required: with none, strCampos is empty and
          // substring(1, 0) throws. For fields 2 and 3 this yields C6000000000000000.
          superBitmap ="C"+ getBitmap(strCampos.substring(1,strCampos.length()));
                                   
          } // if bitmap de la trama es nulo
      
	// Timing starts only when statistics logging is on; the finally block uses dStart != 0 to tell
	// whether it ran.
	if ((Log.activado(FORMATTER, STATISTIC))) {
                dStart = timer.start();
            }


           // Without header or trailer the encoder output is returned as is; otherwise it follows
           // the header, and the trailer, if any, comes last.
           if (msg.getHeader() == null && msg.getTrailer() == null) {
               return (new Encoder(root, ic, maxLen)).ejecuta(new XTable(root, msg.getTableId()), superBitmap);
           } else {
               if (buff == null)
                   buff = new Buffer(maxLen);
               buff.add((new Encoder(root, ic, maxLen)).ejecuta(new XTable(root, msg.getTableId()), superBitmap));
            if (msg.getTrailer() != null)
                   buff.add(BcdLib.hexStr_bytes(msg.getTrailer()));
               return buff.getData();
           }
        } catch (Exception e) {
            // Every failure, including a B2BException, is wrapped once more in a B2BException.
            throw new B2BException(e);
        } finally {
            if ((Log.activado(FORMATTER, STATISTIC)) && dStart != 0)
                   Log.traza(new StringBuffer("|<BODY>|método recursivo|").append(timer.end(dStart)).toString(), this, METODO, FORMATTER, STATISTIC);
        }
    }

    /**
     * Paso 3: El b2b procesa la trama
     *
     * En este paso se procesan los datos y se llena el IsoCmd y de esto se encarga
     * el b2b; Este IsoCmd lo debe retornar y de ahí lo toma para el resto del proceso
     * del mensaje.
     *
     **/
    public IsoCmd decode(byte[] trama) throws Exception {
	// A null msgId makes decode read the message type from the frame itself.
	String msgId = null;
        return decode(trama,msgId);
    }


    /**
     * Paso 3: El b2b procesa la trama (versión 2).
     *
     * En este método se procesan los datos y se llena el IsoCmd un método dado.
     *
     **/
    public void decode(byte[] trama, IsoCmd ic) throws Exception {
	String msgId = null;
        // Decoded fields are merged into the given command instead of being returned.
        ic.addIsoCmd(decode(trama,msgId));
    }
    /**
     * Paso 3: El b2b procesa la trama (versión 3).
     *
     * En este método se procesan los datos y se llena el IsoCmd un método dado.
     *
     **/
    public void decode(byte[] trama, IsoCmd ic, String msgId) throws Exception {
        ic.addIsoCmd(decode(trama,msgId));
    }

    /**
     * Paso 3: El b2b procesa la trama (versión 4).
     *
     * En este método se procesan los datos y se llena el IsoCmd de acuerdo 
     * con los datos pasados como parámetro por lo que no es necesario
     * procesar el encabezado.
     *
     **/
    public IsoCmd decode(byte[] trama, String msgId) throws Exception {
	final String METODO = "decode";
        double dStart = 0;
	// decFields is cleared so split pieces from an earlier frame are never reused; it is
	// refilled only on the separator path.
	decFields = null;

        if (root == null && xTable == null)
            throw new B2BException("Debe especificar el archivo XML usando setXMLFile.");

        // Localiza la sección que define la trama de este mensaje.
        XTrama xtrm = new XTrama(root);
        if (xtrm == null)
            throw new B2BException("XML Error: Falta la sección que describe la trama.");

        String strMsgType = null;
        XMessage msg = null;

	// Without msgId the type is read from the frame and looked up by type; with it the type bytes
	// are never read.
	if(msgId == null){
	   strMsgType = getMsgType(xtrm, trama);
           Log.log(new StringBuffer("MsgType obtenido de la trama: ").append(strMsgType).toString(), this, METODO, FORMATTER, DEBUG);
	   msg = new XMessage(root);
           msg.getxMsgType(strMsgType);
	}else{
            Log.log(new StringBuffer("MsgId especificado como parámetro: ").append(msgId).toString(), this, METODO, FORMATTER, DEBUG);
           msg = new XMessage(root);
           msg.getxMsgId(msgId);

           if (msg == null) {
                Log.log("Mensaje no soportado.", this, METODO, FORMATTER, TRAZA);
               throw new B2BException(new UnsupportMsg());
            }
	}

	String bitmap = null;
        if (xtrm.getBitmapPos() != null) {
            Log.log("Obtiene el bitmap de la trama.", this, METODO, FORMATTER, DEBUG);
            int bitmapPos = 0;

            try {
                bitmapPos = Integer.parseInt(xtrm.getBitmapPos());
            } catch (Exception e) {
                throw new B2BException("XML Error: Se espera un número para la posición del BitMap.", e);
            }

            String strBitmapLen = null;

            // A bitmap length on the message overrides the one on the frame definition.
            if ((strBitmapLen = msg.getBitmapLen()) == null) {
                strBitmapLen = xtrm.getBitmapLen();
            }

            if (strBitmapLen == null && decFields == null && xtrm.getSeparator() != null) {
                decFields = (new Buffer(trama)).split(BcdLib.hexStr_bytes(xtrm.getSeparator()));
            }

            /** Si el decFields no es nulo significa que el campo de información ya se tenía leída previamente **/
            if (strBitmapLen == null && decFields != null) {
                if (xtrm.getBitmapFmt() != null && (xtrm.getBitmapFmt().equalsIgnoreCase("n") || xtrm.getBitmapFmt().equalsIgnoreCase("z") || xtrm.getBitmapFmt().equalsIgnoreCase("b64"))) {
                    bitmap = BcdLib.bytes_hexStr((byte[]) decFields.get(bitmapPos));
                } else {
                    bitmap = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr((byte[]) decFields.get(bitmapPos)));
                }
            }
            /** Al definir el atributo separator puede llegar a usarse este tipo de formato binario también **/
            else {
                Buffer buff = new Buffer(trama);

                buff.sub(bitmapPos);
                // For n, z and b64 the length counts hex digits, two per byte: a length of 16
                // reads 8 bytes and yields 16 hex characters. Other formats read that many bytes
                // and convert them back to characters.
                if (xtrm.getBitmapFmt() != null && (xtrm.getBitmapFmt().equalsIgnoreCase("n") || xtrm.getBitmapFmt().equalsIgnoreCase("z") || xtrm.getBitmapFmt().equalsIgnoreCase("b64"))) {
                    bitmap = BcdLib.bytes_hexStr(buff.sub(Integer.parseInt(strBitmapLen) / 2));
                } else {
                    bitmap = BcdLib.hexStr_ascii(BcdLib.bytes_hexStr(buff.sub(Integer.parseInt(strBitmapLen))));
                }
            }

            // evalua los valores del bitmap y los realiza los cambios
            if (msg.hasMask()) {
                bitmap = msg.remap(bitmap);
            } else {
                bitmap = xtrm.remap(bitmap);
            }
	}
	    else{ // no existe el bitmap en la trama, hay que generarlo
		
		Log.log("Obtiene el bitmap del XML a partir del MsgType", this, METODO, FORMATTER, DEBUG);
                 // Si bitmap es NULL,  genera bitmap 
                String[] campos;
		// With no bitmap anywhere, the frame's hex text is split on 1C; the first two pieces are
		// skipped and the first two characters of each later piece give the field number. Every
		// piece needs at least two characters, and at least three pieces are needed or substring
		// throws.
		if(msg.getBitmap() == null) 
                {
                  campos = split(BcdLib.bytes_hexStr(trama).toString() ,"1C");
                  String strCampos="";
                  {
                  for (int i=0;i<campos.length ;i++ ) 
                   { Log.log(" ***************** campo["+i+"] valor:"+BcdLib.hexStr_ascii(campos[i]).substring(0,2), this, METODO, FORMATTER, DEBUG);
                     if (i>1)
                         strCampos=strCampos + "," + BcdLib.hexStr_ascii(campos[i]).substring(0,2); //substring para solo agarrar los 2 valores (se guardaban con 2 ceros 00010203) se recortan 0001
                   } 
                  }
                  Log.log(" * ***************** strCampos: "+strCampos.substring(1,strCampos.length()), this, METODO, FORMATTER, DEBUG);
                  bitmap="C"+getBitmap(strCampos.substring(1,strCampos.length()));
		  }else {         bitmap = msg.getBitmap();}
		
	    }  // finde bitmapPos
	
	Log.log(new StringBuffer("Bitmap a utilizar: ").append(bitmap).toString(), this, METODO, FORMATTER, DEBUG);

	// xTable is replaced on every decode, so it always matches the message just resolved.
	xTable = new XTable(root, msg.getTableId());


        Buffer buff = new Buffer(trama);
        // ajusta el buffer a la posición donde se deberá empezar a extraer los datos
        try {
            // A missing or bad DataPos is only logged; the buffer then stays at the frame's first
            // byte.
            buff.sub(Integer.parseInt(xtrm.getDataPos()));
        } catch(Exception e) {
            Log.error(e, "Problemas con DataPos. Se asumira igual a cero.", this, METODO);
        }

	if ((Log.activado(FORMATTER, STATISTIC))) {
            dStart = timer.start();
        }

	IsoCmd tmp = (new Decoder(root, buff)).ejecuta(xTable, bitmap);

        if ((Log.activado(FORMATTER, STATISTIC))) {
               Log.traza(new StringBuffer("|<BODY>|método recursivo|").append(timer.end(dStart)).toString(), this, METODO, FORMATTER, STATISTIC);
        }			
	
// Mete el identificador de la transacción.
       	   Log.log("Transaction id: " + msg.getTransactionId(), this, METODO, FORMATTER, TRAZA);
	   String TransactionId = msg.getTransactionId();
	  // The transaction and terminal ids are read from fields of the decoded command named by the
	  // XML.
	  if (TransactionId != null) {
               		tmp.setTransactionId(tmp.getString(TransactionId));
       }	
	   Log.log("Transaction tmp id: " + tmp.getTransactionId(), this, METODO, FORMATTER, TRAZA);
	//Mete el TerminalID
	String terminalID = msg.getTerminalId();
	 if (terminalID != null) {
               		tmp.setTerminalId(tmp.getString(terminalID));
	}
	
	Log.log(new StringBuffer("msgResponse: ").append(msg.getResponse()).toString(), this, METODO, FORMATTER, TRAZA);
	//Mete el msgIdResponse
        tmp.setMsgIdResponse(msg.getResponse());

	Log.log(new StringBuffer("getMsgIdResponse: ").append(tmp.getMsgIdResponse()).toString(), this, METODO, FORMATTER, TRAZA);
	//Mete el ProtocolName
	tmp.addField("ProtocolName",msg.getProtocolName());
	
	// regresa el isoCmd resultante
	return tmp;


    }

    /**
     * Reads the message type field. Without TypeLen the frame is split on the separator and
     * TypePos is a piece index; with it TypePos is a byte offset. Only an and ans become UTF-8
     * text; every other format is returned as hex.
     */
    private String getMsgType(XTrama xtrm, byte[] trama) throws Exception {
        int TypePos = 0;
        byte[] MsgType = null;

        /** Checar que se haya definido... **/
        try {
            TypePos = Integer.parseInt(xtrm.getTypePos());
        } catch (Exception e) {
            throw new B2BException("XML Error: TypePos incorrecto.", e);
        }

        // Obtiene e indica el tipo de formato esperado.
        String TypeFmt = xtrm.getTypeFmt();
        if (TypeFmt == null)
            throw new B2BException("XML Error: TypeFmt incorrecto.");

        // Obtiene la longitud que mide el campo, puede ser null si se especifica un separador.
        String strTypeLen = xtrm.getTypeLen();
        if (strTypeLen == null) {
            // En caso de no indicar la longitud del campo, debe especificar un "separator".
            String separator = xtrm.getSeparator();
            if (separator == null)
                throw new B2BException("XML Error: Separator incorrecto.");
            // Particiona la trama para obtener el arreglo decFields.
            decFields = (new Buffer(trama)).split(BcdLib.hexStr_bytes(separator));
            // Intenta obtener el campo de información a partir de la posición TypePos.
            try {
                MsgType = (byte[]) decFields.get(TypePos);
            } catch (Exception e) {
                throw new B2BException("Trama Error: Trama incompleta.", e);
            }
        } else {
            Buffer buff = new Buffer(trama);

            buff.sub(TypePos);
            if (TypeFmt.equalsIgnoreCase("n") || TypeFmt.equalsIgnoreCase("z") || TypeFmt.equalsIgnoreCase("b64")) {
                // n, z and b64 lengths count hex digits, so they are halved to get bytes.
                MsgType = buff.sub(Integer.parseInt(strTypeLen) / 2);
            } else {
                MsgType = buff.sub(Integer.parseInt(strTypeLen));
            }
        }

        // Si el campo es alfanumérico, convertirlo a texto.
        String strMsgType = null;
        if (TypeFmt.equals("an") || TypeFmt.equals("ans")) {
            strMsgType = new String(MsgType, "UTF-8");
        }
        // En caso contrario conservar el formato Hexadecimal.
        else if (TypeFmt.equals("n") || TypeFmt.equals("b64") || TypeFmt.equals("z")) {
            strMsgType = BcdLib.bytes_hexStr(MsgType);
        } else {
                strMsgType = BcdLib.bytes_hexStr(MsgType);
        }

        return strMsgType;
    }
	/**
	 * Splits on every occurrence of token at an even offset, so hex text is cut on byte
	 * boundaries, growing the array by 10 as needed. Always returns at least one piece: AA1CBB
	 * gives AA and BB, 31C3 is not cut, an empty source gives one empty string, and a trailing
	 * token gives a trailing empty piece.
	 */
	public String[] split(String source, String token) {
		String dest[] = new String[10];
		int start = 0, index = 0, count = 0;
		while((index = source.indexOf(token, index)) != -1) {
			if(index % 2 != 0) {
				index++;
				continue;
			}
			dest[count] = source.substring(start, index);
			count++;
			start = index + token.length();
			index = start;
			if(count == dest.length) {
				String ndest[] = new String[count+10];
				System.arraycopy(dest, 0, ndest, 0, count);
				dest = ndest;
			}
		}
		dest[count++] = source.substring(start);
		String ndest[] = new String[count];
		System.arraycopy(dest, 0, ndest, 0, count);
		return ndest;
	}
	
    /**
     * Sets bit 64 - n for each field number n in a comma list, so field 1 is the top bit of 64.
     * Leading zero digits are dropped: field 64 alone gives 1. Numbers above 64 make the bit index
     * negative and setBit throws, as does a non-numeric token.
     */
    public String getBitmap(String strCampos){
      BigInteger num1 = new BigInteger("0");
      int bits = 64;
      StringTokenizer st = new StringTokenizer(strCampos,",");
      while (st.hasMoreTokens()) {
         num1 = num1.setBit(bits - (Integer.valueOf(st.nextToken()).intValue()));
      }
      return num1.toString(16).toUpperCase() ; }
}
