/*
 * Reads protocol-wide settings and one selected message definition from an XML protocol
 * description held by the root element. The constructor reads the protocol name, header, trailer
 * and maximum length. A caller then picks a message with getxMsgId or getxMsgType, and both use
 * fill and getKtesFields to load that message's values and its field-id to field-value map into
 * this same object. Each later lookup overwrites the previous message's values, so the message
 * getters reflect only the most recent selection and stay null until one has been made.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * Clase que maneja los mensajes del archivo XML según su ID o msgType.
 */
public class XMessage implements IBase
{
  /**
   * Root element of the protocol document; every lookup below runs an absolute /protocol XPath
   * against it.
   */
  private Element root = null;

  /**
   * Maps each kField's field-id to its field-value for the selected message; a new map is built on
   * each lookup, and it is null before the first one.
   */
  private HashMap hmfields = null;

  public HashMap getKFields() { return hmfields; }

  private String protocolName = null;

  public String getProtocolName() { return protocolName; }

  private String msgHeader = null;

  public String getHeader() { return msgHeader; }

  private String msgTrailer = null;

  public String getTrailer() { return msgTrailer; }

  private String msgTransId = null;

  public String getTransactionId() { return msgTransId; }

  private String msgTerminalId = null;

  public String getTerminalId() { return msgTerminalId; }

  private String msgBitMapType = null;

  public String getMsgBitMapType() { return msgBitMapType; }

  private String msgMaxLen = null;

  public String getMaxLen() { return msgMaxLen; }

  private String msgDesc = null;

  public String getDesc() { return msgDesc; }

  private String msgBitmap = null;

  public String getBitmap() { return msgBitmap; }

  private String msgBitmapLen = null;

  public String getBitmapLen() { return msgBitmapLen; }

  private String msgBitmapMask = null;

  /**
   * A mask is present when the selected message supplied a bitmap-mask value, and remap depends on
   * that value.
   */
  public boolean hasMask() { if (msgBitmapMask != null) return true; else return false; }

  private String msgResponse = null;

  public String getResponse() { return msgResponse; }

  /**
  * Regresa un String que es el bitmap en hex con la máscara del mensaje aplicada (OR).
  * @param bitmap el bitmap 
  * @return un <code>String</code>
  */ 
  public String remap(String bitmap) {
    // Both strings are parsed as hexadecimal, so remap should only be called when hasMask() is
    // true, because a null mask makes the BigInteger constructor throw. Example: bitmap 8000 with
    // mask 0001 gives 8001. Bitmap 0010 with mask 0001 gives 11, because toString drops leading
    // zeros and the result can be shorter than the input.
    BigInteger bitmapNum = new BigInteger(bitmap,16);
    BigInteger mask = new BigInteger(msgBitmapMask,16); 
    
    return bitmapNum.or(mask).toString(16).toUpperCase() ;  
  }

  private String msgType = null;

  private String msgAlias = null;

  /**
   * When the message defines an alias, the alias takes precedence over the declared msg-type.
   */
  public String getType() { if (msgAlias == null) return msgType; else return msgAlias; }

  private String msgTableId = null;

  public String getTableId() { return msgTableId; }

  public XMessage(Element root) throws Exception
  {
    final String METODO = "Constructor";
    this.root = root;
    // A missing protocol name throws here and aborts construction before anything else is read;
    // header, trailer and maxLen are optional.
    getProtoName();
    getMsgsHeader();
    getMsgsTrailer();
    getMsgsMaxLen();
  }

  /**
   * Funcion que obtiene de <code>Element</code> el protocol name.
   */
  private void getProtoName() throws B2BException   
  {
    final String METODO = "getProtoName";
    Element msg = root.getElement(new XPath("/protocol/protocol-name"));
    if (msg == null) throw new B2BException("XML error: Se requiere un Protocol Name que identifique este XML.");
    protocolName = msg.getTextString();
    Log.log("Protocol Name: "+protocolName, this, METODO, 2, 2);
  }

  /**
   * Funcion que obtiene de <code>Element</code> el header de los mensajes.
   */
  private void getMsgsHeader() throws Exception   
  {
    final String METODO = "getHeader";
    Element msg = root.getElement(new XPath("/protocol/messages/hexHeader"));
    // Without a hexHeader element the header stays null, and the trailer below follows the same
    // rule.
    if (msg != null)  msgHeader = msg.getTextString();
    Log.log("hexHeader: "+msgHeader, this, METODO, 2, 2);
  }

  /**
   * Funcion que obtiene de <code>Element</code> el trailer de los mensajes.
   */
  private void getMsgsTrailer() throws Exception   
  {
    final String METODO = "getTrailer";
    Element msg = root.getElement(new XPath("/protocol/messages/hexTrailer"));
    if (msg != null)  msgTrailer = msg.getTextString();
    Log.log("hexTrailer: "+msgTrailer, this, METODO, 2, 2);
  }

  /**
   * Funcion que obtiene de <code>Element</code> el tamaño máximo de un mensaje.
   */
  private void getMsgsMaxLen() throws Exception   
  {
    final String METODO = "getMaxLen";
    Element msg = root.getElement(new XPath("/protocol/messages/maxLen"));
    if (msg != null) msgMaxLen = msg.getTextString(); 
    else msgMaxLen = "1024";
    Log.log("maxLen: "+msgMaxLen, this, METODO, 2, 2);
  }

  /**
   * Funcion que obtiene de <code>Element</code> el mensaje según el id de tipo de mensaje.
   * @param msgId el id del mensaje que se busca.
   */
  public void getxMsgId(String msgId) throws Exception
  {
    final String METODO = "getxMsgID";
    Elements msgs = root.getElements(new XPath("/protocol/messages/message[@id='"+msgId+"']"));
    // Message ids must be unique, so a duplicate id is treated as a configuration error and aborts
    // the lookup.
    if (msgs.size() > 1)
      throw new B2BException(new NonUniqueElement("XML error, m\u00e1s de un Mensaje con msgId: "+msgId));

    Element msg = msgs.next();
    // When no message has this id, msg is null and the lookup fails.
    if (msg == null) throw new B2BException("XML error: Estructura incorrecta en el Mensaje con con msgId: "+msgId);
    Log.log("Mensaje "+msgId+": \n"+msg, this, METODO, 2, 16);
    
    fill(msg);
    getKtesFields(msg);
  }

  /**
   * Funcion que obtiene de <code>Element</code> el mensaje según el tipo de mensaje.
   * @param msgType el tipo de mensaje que se busca.
   */
  public void getxMsgType(String msgType) throws Exception
  {
    final String METODO = "getxMsgType";
    Elements msgs = root.getElements(new XPath("/protocol/messages/message/msg-type[text='"+msgType+"']"));
    // Duplicate types, unlike duplicate ids, are tolerated: the count is logged and the first
    // match is used.
    if (msgs.size() > 1)
    {
      Log.log(msgs.size()+" mensajes con MsgType "+ msgType, this, METODO, 2, 1);
    }

    Element msg = msgs.next();
    if (msg == null) throw new B2BException("XML error: No se encontro un Mensaje con msgType: "+msgType);

    // The XPath matched the msg-type child, so this steps up to the enclosing message element
    // before its values are read.
    Element parent = msg.getElement(new XPath(".."));
    Log.log("Mensaje con MsgType "+ msgType+": \n"+parent, this, METODO, 2, 16);
    fill(parent);
    getKtesFields(parent);
  }

  private void getKtesFields(Element msg)     
  {
    final String METODO = "getKtesFields";
    Elements fields = msg.getElements(new XPath("./kField"));

    // A fresh map per lookup keeps kFields of a previously selected message out of this one; if a
    // field-id repeats, the last value wins.
    hmfields = new HashMap();

    while(fields.hasMoreElements()) {
      Element field = fields.next();
      Log.log("field:\n "+field, this, METODO, 2, 16);
      hmfields.put(field.getTextString("field-id"), field.getTextString("field-value"));
    } 
  }

  private void fill(Element msg)     
  {
    // Every value is reassigned from this message alone, so nothing carries over from an earlier
    // lookup.
    msgType          = msg.getTextString("msg-type");
    msgAlias         = msg.getTextString("msg-alias");
    msgDesc          = msg.getTextString("msg-desc");
    msgTransId       = msg.getTextString("msg-transId");
    msgTerminalId    = msg.getTextString("msg-terminalId");
    msgBitMapType    = msg.getTextString("bmp-type");
    msgResponse      = msg.getTextString("msg-responseId");
    msgBitmap        = msg.getTextString("msg-bitmap");
    msgBitmapLen     = msg.getTextString("bitmap-len");
    msgBitmapMask    = msg.getTextString("bitmap-mask");
    msgTableId       = msg.getTextString("table-id");
  }
}
