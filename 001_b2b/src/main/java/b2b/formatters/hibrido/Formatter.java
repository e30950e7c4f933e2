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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;

/**
 * Implementación de la intefaz IFormatter.
 *
 * @see b2b.platform.base.IFormatter
 */
public class Formatter implements IFormatter,IBase {
  Element root=null;
  XTable xTable=null;
  /**
   * Holds the split fields of the trama being decoded, shared between decode and getMsgType.
   */
  ArrayList decFields=null;
  private HiResTimer timer=new HiResTimer();

  static {
    Log.log("Cargando Formatter version: 1.4",Formatter.class,"static",2,1);
  }

  /**
   * @param xmlFile Nombre del archivo XML que contiene la descripción de los msgs procesados.
   */
  public void setXMLFile(String xmlFile) throws Exception {
    final String METODO="setXMLFile";
    Log.traza("parametro recibido (String) ["+xmlFile+"]",this,METODO,1,2048);
    String source=null;
    try {
      InitialContext ctx =new InitialContext();
      source=(String)ctx.lookup(xmlFile);
      Log.traza("conseguido en ambiente ["+source+"]",this,METODO,1,2048);
    } catch ( Exception e ) {
         Log.error(e,"buscando en el contexto a "+xmlFile,this,METODO);
    }
    // If the context lookup fails or returns nothing, the parameter itself is used as the resource
    // name.
    if ( source==null ) source=xmlFile;
    Log.traza("tratando de cargar documento xml ["+source+"]",this,METODO,1,2048);
    try (InputStream in = Util.getInputStreamFromResource(source)) {
      root=new Document(in).getRoot();
    }
  }

  /**
   * @param xmlFile Objeto File que contiene la descripción de los msgs procesados.
   */
  public void setXMLFile(File xmlFile) throws Exception {
    final String METODO="setXMLFile";
    try {
      Log.traza("parametro recibido (File) ["+xmlFile+"]",this,METODO,1,2048);
      // On failure the error is printed and rethrown, and root keeps its previous value.
      root=new Document(xmlFile).getRoot();
    }catch (Throwable e){
      System.out.println("OJJJJOOOOO: "+e);
      e.printStackTrace(System.err);
      throw new Exception(e);
    } 
  }
  /**
   * @param xmlFile InputStream que contiene la descripción de los msgs procesados.
   */
  public void setXMLFile(InputStream xmlFile) throws Exception {
    final String METODO="setXMLFile";
    Log.traza("parametro recibido (InputStream) ["+xmlFile+"]",this,METODO,1,2048);
    root=new Document(xmlFile).getRoot();
  }
  
  /**
   * Versión de encode que utiliza como parámetro adicional el msgId del mensaje a formatear.
   *
   * @param ic IsoCmd que contiene los campos.
   * @param msgId Identificativo del mensaje a formatear.
   * @return Array de bytes con la trama resultante.
   * @see b2b.platform.base.IFormatter
   */
  public byte[] encode(IsoCmd ic, String msgId) throws Exception {
    // msgId is stored in the caller's IsoCmd and remains there after the call.
    ic.addField("msgId", msgId);
    return encode(ic);
  }
  
  /**
   * @param ic IsoCmd que contiene los campos.
   * @return Array de bytes con la trama resultante.
   * @see b2b.platform.base.IFormatter
   */  
  public byte[] encode(IsoCmd ic) throws Exception {
    final String METODO="encode";
    double dStart=0.0D; // para instrumentacion...
    try{
      String msgId=null; 
      if ( root==null && xTable==null )
      throw new B2BException("Debe especificar el archivo XML usando setXMLFile.");
      if ( (msgId=ic.getString("msgId"))==null )
        throw new B2BException("El IsoCmd no contiene el msgId.");

      XMessage xMsg= new XMessage(root);
      xMsg.getxMsgId( msgId );

      if( xMsg==null ) {
        Log.log("Mensaje no soportado.", this, METODO, 2, 1);
        throw new B2BException(new UnsupportMsg("Mensaje no soportado."));
      }
      // Graba el nombre del protocolo:
      ic.addField( "ProtocolName", xMsg.getProtocolName() );
      String TransactionId=xMsg.getTransactionId();
      // The XML names a field; that field's value becomes the transaction id. The terminal id
      // works the same way.
      if( TransactionId!=null ) ic.setTransactionId( ic.getString(TransactionId) );
      String terminalID=xMsg.getTerminalId();
      if( terminalID!=null ) ic.setTerminalId( ic.getString(terminalID) );
      Log.log("msgResponse: "+xMsg.getResponse(),this,METODO,2,1);
      ic.setMsgIdResponse ( xMsg.getResponse() );

      // maxLen must be an integer in the XML. It sizes the output buffer.
      int maxLen=0;
      try { maxLen = Integer.parseInt( xMsg.getMaxLen() ); } catch (Exception e){
        throw new B2BException("XML Error: maxLen deberia ser un entero.",e);
      }
      
      HashMap kFields= (HashMap)xMsg.getKFields();
      Iterator it=kFields.keySet().iterator();
      String key;
      // kFields act as defaults: a field already present in the IsoCmd keeps its value.
      while( it.hasNext() ) {
        key = (String)it.next();

        if( ic.getString( key )==null ) {
          ic.addField( key, (String)kFields.get(key) );
        }
      }
      // Lo anterior deja el ic como si le hubiesen incluido los kFields...

      Log.log("Parametros para construir la trama de salida: "+ic.toString(),this,METODO,2,2);

      Buffer buff=null;
      // Cabecera opcional, se concatena delante del cuerpo formateado
      if ( xMsg.getHeader() != null ) {
        buff = new Buffer( maxLen );
        buff.add(BcdLib.hexStr_bytes( xMsg.getHeader() ));
      }
      // para capturar en la instrumentación el método recursivo... Id=BODY
      if ( Log.activado(2,32) ) dStart=timer.start(); 
      String bmp="", bmpType=""; 
      if ( xMsg.getMsgBitMapType()!=null ) bmpType= xMsg.getMsgBitMapType();
      // The bitmap comes from the IsoCmd only for IsoFormatter or dynamic bitmaps, and only when
      // primarybitmap is present. Otherwise the fixed bitmap from the XML is used. bmpType
      // defaults to "" so the comparison works when no type is configured.
      if (  ( ic.getString("ProtocolName").equals("IsoFormatter") || bmpType.equals("dynamic") ) && ic.getString("primarybitmap")!=null ) {
        bmp=ic.getString( "primarybitmap" );
        if ( xMsg.hasMask() ) bmp=xMsg.remap( bmp );
      }
      else bmp= xMsg.getBitmap();

      // With no header and no trailer, the encoder output is returned as is, without passing
      // through a Buffer.
      if ( xMsg.getHeader()==null && xMsg.getTrailer()==null )
        return new Encoder(root, ic, maxLen).ejecuta( new XTable(root, xMsg.getTableId()), bmp );
      else {
        if ( buff==null ) buff = new Buffer( maxLen );
        buff.add( new Encoder(root, ic, maxLen).ejecuta( new XTable(root, xMsg.getTableId()), bmp ) );
        if ( xMsg.getTrailer()!=null ) buff.add( BcdLib.hexStr_bytes( xMsg.getTrailer() ) );
        return buff.getData();
      }
  } catch (Exception e){
      // Every failure leaves this method as a B2BException, including ones that already were.
      throw new B2BException(e);
  }
    finally {
        // The timer only starts when logging is active, and this block also runs when an exception
        // stops the method early, so it checks dStart first.
        if ( Log.activado(2,32) && dStart!=0.0D )
          Log.traza( "|<BODY>|m\u00e9todo recursivo|"+timer.end(dStart),this,METODO,2,32);
    }  
  }

  /**
   * @param trama Trama a desformatear.
   * @return IsoCmd con los campos desempaquetados.
   * @see b2b.platform.base.IFormatter
   */
  public IsoCmd decode(byte[] trama) throws Exception {
    String msgId=null;
    // A null msgId makes decode read the message type from the trama itself.
    return decode(trama, msgId);
  }

  /**
   * @param ic IsoCmd donde se almacenarán los campos.
   * @param trama Trama a desformatear.
   * @see b2b.platform.base.IFormatter
   */
  public void decode( byte[] trama, IsoCmd ic ) throws Exception {
    String msgId=null;
    // The decoded fields are merged into the given IsoCmd.
    ic.addIsoCmd( decode(trama, msgId) );
  }

  /**
   * @param ic IsoCmd donde se almacenarán los campos.
   * @param trama Trama a desformatear.
   * @param msgId Identificador del mensaje.
   * @see b2b.platform.base.IFormatter
   */
  public void decode( byte[] trama, IsoCmd ic, String msgId ) throws Exception {
    ic.addIsoCmd( decode(trama, msgId) );
  }

  /**
   * Versión de decode con parámetro adicional msgId.
   *
   * @param msgId Identificador del mensaje.
   * @return IsoCmd con todos lis campos desempaquetados.
   * @see b2b.platform.base.IFormatter
   */
  public IsoCmd decode(byte[] trama, String msgId) throws Exception {
    final String METODO="decode";
    double dStart=0.0D; // para instrumentacion...
    // Reset on every call so a split list from an earlier trama is never used for this one.
    decFields=null; // getMsgType la rellena si la trama usa separador
    if ( root==null && xTable==null )
    throw new B2BException("Debe especificar el archivo XML usando setXMLFile.");
    XTrama xtrm= new XTrama( root );
    if ( xtrm==null )
    throw new B2BException("XML Error: Falta la sección que describe la trama.");
    XMessage xMsg=null;
    if ( msgId==null ) {
      String strMsgType= getMsgType( xtrm, trama );
      Log.log( "MsgType obtenido de la trama: "+strMsgType,this,METODO,2,2);
      xMsg= new XMessage( root );
      xMsg.getxMsgType( strMsgType );
    } else {
      Log.log( "MsgId especificado como parámetro: "+msgId,this,METODO,2,2);
      xMsg= new XMessage( root );
      xMsg.getxMsgId( msgId );
      if( xMsg==null ) {
        Log.log("Mensaje no soportado.", this, METODO, 2, 1);
        throw new B2BException(new UnsupportMsg());
      }
    }
    String bitmap=null; // Obtiene el BitMap:
    if( xtrm.getBitmapPos()!=null ) {
      Log.log("Obtiene el bitmap de la trama.",this,METODO,2,2);
      int bitmapPos=0;
      try { bitmapPos= Integer.parseInt( xtrm.getBitmapPos() ); } catch (Exception e){
        throw new B2BException("XML Error: Se espera un número para la posición del BitMap.",e);
      }

      String strBitmapLen=null;
      // A length given on the message overrides the one on the trama.
      if ( (strBitmapLen=xMsg.getBitmapLen())==null ) strBitmapLen=xtrm.getBitmapLen();
      
      // Without a bitmap length the trama is split on the separator (getMsgType already did when
      // it read the type); with neither, the length parse below throws.
      if ( strBitmapLen==null && decFields==null && xtrm.getSeparator()!=null )
        decFields= new Buffer( trama ).split( BcdLib.hexStr_bytes( xtrm.getSeparator() ) );
      if ( strBitmapLen==null && decFields!=null ) {
        // sin longitud: se toma el campo ya separado
          if (xtrm.getBitmapFmt()!=null && (xtrm.getBitmapFmt().equalsIgnoreCase("n") || xtrm.getBitmapFmt().equalsIgnoreCase("z") || xtrm.getBitmapFmt().equalsIgnoreCase("b64")) )
          bitmap= BcdLib.bytes_hexStr( (byte[])decFields.get(bitmapPos) );
          else bitmap= BcdLib.hexStr_ascii( BcdLib.bytes_hexStr( (byte[])decFields.get(bitmapPos) ) );
        }
      else {
        Buffer buff= new Buffer( trama );
        buff.sub( bitmapPos );
        // For formats n, z and b64 the configured length counts digits packed two per byte, so
        // only half as many bytes are read; a length of 16 reads 8 bytes and yields a 16-character
        // hex string. Other formats read the full length, one byte per character.
        if (xtrm.getBitmapFmt()!=null && (xtrm.getBitmapFmt().equalsIgnoreCase("n") || xtrm.getBitmapFmt().equalsIgnoreCase("z") || xtrm.getBitmapFmt().equalsIgnoreCase("b64")) )
         bitmap= BcdLib.bytes_hexStr( buff.sub( Integer.parseInt(strBitmapLen)/2 ) );
        else bitmap= BcdLib.hexStr_ascii( BcdLib.bytes_hexStr( buff.sub( Integer.parseInt(strBitmapLen) ) ) );
      }
      // A mask on the message takes precedence over the trama's own remapping.
      if( xMsg.hasMask() ) bitmap= xMsg.remap( bitmap );
      else
        bitmap= xtrm.remap( bitmap );
    } else {
        Log.log( "Obtiene el bitmap del XML a partir del MsgType",this,METODO,2,2);
        bitmap= xMsg.getBitmap();
      }
  Log.log( "Bitmap a utilizar: "+bitmap,this,METODO,2,2);
  // de aquí pa'bajo es general para todos los formatos:
  xTable= new XTable( root, xMsg.getTableId() );
  Buffer buff= new Buffer( trama );
  try {
      // If DataPos is missing or not a number, the error is only logged and decoding starts at the
      // first byte.
      buff.sub( Integer.parseInt( xtrm.getDataPos() ) );
    } catch (Exception e){
      Log.error(e,"Problemas con DataPos. Se asumira igual a cero.",this,METODO);
  }
  // para capturar en la instrumentación el método recursivo... Id=BODY
  if ( Log.activado(2,32) ) dStart=timer.start(); 
  IsoCmd tmp=new Decoder( root, buff ).ejecuta( xTable, bitmap );
  if ( Log.activado(2,32) )
    Log.traza( "|<BODY>|m\u00e9todo recursivo|"+timer.end(dStart),this,METODO,2,32);

  // para instrumentar y capturar lo de terminal y transaction id....
  Log.log("Transaction id: "+xMsg.getTransactionId(),this,METODO,2,1);
  String TransactionId=xMsg.getTransactionId();
  if( TransactionId!=null ) tmp.setTransactionId( tmp.getString(TransactionId) );

  Log.log("Transaction tmp id: "+tmp.getTransactionId(),this,METODO,2,1);
  String terminalID=xMsg.getTerminalId();
  if( terminalID!=null ) tmp.setTerminalId( tmp.getString(terminalID) );

  Log.log("msgResponse: "+xMsg.getResponse(),this,METODO,2,1);
  tmp.setMsgIdResponse ( xMsg.getResponse() );
  Log.log("getMsgIdResponse: "+tmp.getMsgIdResponse(),this,METODO,2,1);

  // Graba el nombre del protocolo:
  tmp.addField( "ProtocolName", xMsg.getProtocolName() );
  return tmp;
  }

  /**
   * Obtiene el MsgType de la trama según la descripción de xtrm.
   *
   * @param xtrm Objeto que proviene de la sección que describe la trama del XML (XTrama)
   * @param trama Trama recibida.
   * @return Objeto String con el MsgType.
   */
  private String getMsgType( XTrama xtrm, byte[] trama) throws Exception {
    byte MsgType[]=(byte[])null;
    int TypePos=0;
    try {
      TypePos= Integer.parseInt( xtrm.getTypePos() );
    } catch (Exception e){
        throw new B2BException("XML Error: TypePos incorrecto.",e);
    }
    String TypeFmt= xtrm.getTypeFmt();    
    if ( TypeFmt==null )
      throw new B2BException("XML Error: TypeFmt incorrecto.");
    String strTypeLen=xtrm.getTypeLen();    
    if ( strTypeLen==null ) {
      String separator= xtrm.getSeparator();
      if ( separator==null )
        throw new B2BException("XML Error: Separator incorrecto.");
      // The separator is written as a hex string in the XML. With a separator, TypePos and the
      // bitmap position are field indexes into this list, not byte offsets.
      decFields= new Buffer( trama ).split( BcdLib.hexStr_bytes( separator ) );
      try {
        MsgType= (byte[])decFields.get( TypePos );
      } catch (Exception e){
        throw new B2BException("Trama Error: Trama incompleta.",e);
      }
    } else {
        Buffer buff= new Buffer( trama );
        buff.sub( TypePos );
        // Same digit rule as for the bitmap: with TypeFmt n and TypeLen 4, two bytes are taken and
        // give a 4-character hex string.
        if ( TypeFmt.equalsIgnoreCase("n") || TypeFmt.equalsIgnoreCase("z") || TypeFmt.equalsIgnoreCase("b64") )
          MsgType= buff.sub( Integer.parseInt(strTypeLen)/2 );
        else MsgType= buff.sub( Integer.parseInt(strTypeLen) );
      }
    // Convertir MsgType según el TypeFmt:
    String strMsgType=null;
    // an and ans are read as UTF-8 text; every other format gives a hex string of the bytes.
    if ( TypeFmt.equals("an") || TypeFmt.equals("ans") )
      strMsgType= new String( MsgType, "UTF-8" );
    else if ( TypeFmt.equals("n") || TypeFmt.equals("b64") || TypeFmt.equals("z") )
      strMsgType= BcdLib.bytes_hexStr( MsgType );
    else 
      strMsgType= BcdLib.bytes_hexStr( MsgType );
      
    return strMsgType;
  }

}
