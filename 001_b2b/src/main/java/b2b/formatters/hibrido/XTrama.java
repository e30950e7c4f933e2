/*
 * Reads the single trama section of the protocol XML, which gives the positions, lengths and
 * formats of the message type, bitmap and data in a frame. The constructor loads every value once
 * through getTrama, and the getters only read them afterwards. remap ORs a hex bitmap with the
 * trama's bitmap mask.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.math.BigInteger;

/**
 * Clase que maneja la información de la etiqueta <b>trama</b> del archivo XML.
 */
public class XTrama  implements IBase
{
  private Element root = null;

  /**
   * Works like the message-level remap but uses the trama mask, so bitmap-mask must be present.
   * Example: bitmap 00F0 with mask 0100 gives 1F0, with the leading zeros dropped.
   */
  public String remap(String bitmap) {
    BigInteger bitmapNum = new BigInteger(bitmap,16);
    BigInteger mask = new BigInteger(trmBitmapMask,16); 
    
    return bitmapNum.or(mask).toString(16).toUpperCase() ;  
  }

  private String trmBitmapMask = null;

  private String trmTypePos = null;

  public String getTypePos() { return trmTypePos; }

  private String trmSeparator = null;

  public String getSeparator() { return trmSeparator; }

  private String trmTypeLen = null;

  public String getTypeLen() { return trmTypeLen; }

  private String trmTypeFmt = null;

  public String getTypeFmt() { return trmTypeFmt; }

  private String trmBitmapPos = null;

  public String getBitmapPos() { return trmBitmapPos; }

  private String trmBitmapLen = null;

  public String getBitmapLen() { return trmBitmapLen; }

  private String trmBitmapFmt = null;

  public String getBitmapFmt() { return trmBitmapFmt; }

  private String trmDataPos = null;

  public String getDataPos() { return trmDataPos; }
   
  public XTrama(Element root) throws Exception
  {
   final String METODO = "Constructor";
   this.root = root;
   getTrama();
  }

  /**
   * Funcion que obtiene de <code>Element</code> toda la información de la etiqueta trama.
   */
  private void getTrama() throws B2BException  
  {
    final String METODO = "getTrama";

    Elements tramas = root.getElements(new XPath("/protocol/trama"));
    // Only one trama section is allowed, so more than one aborts construction.
    if (tramas.size() > 1)
      throw new B2BException(new NonUniqueElement("XML error, m\u00e1s de una secci\u00f3n con la etiqueta tramas."));

    Element trama = tramas.next();
    Log.traza("trama: \n "+trama, this, METODO, 2, 4);
    // Positions, lengths and formats are stored as the raw XML strings, unparsed; callers convert
    // them as needed.
    trmTypePos = trama.getTextString("type-pos"); 
    trmSeparator = trama.getTextString("hexField-separator"); 
    trmTypeLen = trama.getTextString("type-len"); 
    trmTypeFmt = trama.getTextString("type-fmt"); 
    trmBitmapPos = trama.getTextString("bitmap-pos"); 
    trmBitmapLen = trama.getTextString("bitmap-len"); 
    trmBitmapFmt = trama.getTextString("bitmap-fmt"); 
    trmBitmapMask = trama.getTextString("bitmap-mask"); 
    trmDataPos = trama.getTextString("data-pos"); 
  }
}
