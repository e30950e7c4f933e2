/*
 * Serializes the fields of an IsoCmd into a byte message described by XTable definitions and a hex
 * bitmap. Encoder owns the output Buffer, and ejecuta runs an inner Enc over the top table. Enc
 * walks the bitmap and appends each present field's length indicator, subfield number, data and
 * separator to that shared buffer. Nested tables either recurse through another Enc into the same
 * buffer or, when they carry a master indicator, are built by a separate Encoder so their byte
 * length is known first. nivel tracks the depth for logging.
 */
package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.MyString;
import b2b.util.log.Log;

import electric.xml.Element;

import java.math.BigInteger;

public class Encoder implements IBase
{
    private Element root = null;
    private IsoCmd ic = null;
    private Buffer buff = null;
    private int nivel = 0;


    public Encoder(Element root, IsoCmd ic, int maxSize) throws Exception
    {
	this.root = root;
	this.ic = ic;
	buff = new Buffer(maxSize);
    }

    public byte[] ejecuta(XTable iso, String bitmap) throws Exception
    {
	final String METODO="ejecuta";

	(new Enc(iso, bitmap)).ejecuta();

	// The separator written after the last field is dropped. The separator is a hex string, so its
	// length over 2 is its byte count, and only the bytes before it are returned.
	if(iso.getSeparator() != null){
    	    return buff.sub(buff.getDataSize() - (iso.getSeparator().length()/2));
	}

	return buff.sub(buff.getDataSize());
    }

    //clase interna
    class Enc
    {
	private XTable iso = null;;
	private String bitmap = null;

	public Enc(XTable iso, String bitmap)
	{
	    this.iso = iso;
	    this.bitmap = bitmap;

	    nivel = nivel + 1;
	}

	public void ejecuta() throws Exception
	{
	    final String METODO="ejecuta";

	    String param = null;
	    // Each hex digit holds four fields, and field i is bit bits - i, so field 1 is the
	    // leftmost bit. For bitmap "C0", bits is 8 and fields 1 and 2 are encoded.
	    int bits = 4 * bitmap.length();
	    BigInteger bitmapNum = new BigInteger(bitmap, 16);
	    for(int i = 1; i <= bits; i++){
		if(bits < i) break;
		//Si el bit esta prendido codifica el campo tomado del IsoCmd
		if(bitmapNum.testBit(bits - i)){
		    Log.log("campo: "+i+" nivel: "+nivel, this, METODO, 2, 2);
		    /** si es un bitmap anidado debe mandar la tabla del bitmap al encodeador **/
		    if(iso.getTableId(i) != null){

			String subBitmap = "";
			// A dynamic table takes its bitmap from the IsoCmd value under the encode name; a
			// static one uses the bitmap from the table definition.
			if(iso.getTableType(i).equals("dynamic")){
			    subBitmap = ic.getString(iso.getEncodeName(i));
			}else{
			    subBitmap = iso.getBitmap(i);
			}

		        if(iso.getIndicator(i) > 0){
            		    /** Esto es para tratar el indicador maestro **/
                	    int leni = iso.getIndicator(i);
                	    if(iso.getIndicatorAttr(i) == null) throw new B2BException("XML Error: Debe especificar un attribute para el indicator maestro.");

                	    // The sub-table is built in its own 1024-byte Encoder so its byte length
                	    // can be written as the master indicator ahead of the data.
                	    byte[] subBuff = (new Encoder(root, ic, 1024)).ejecuta(new XTable(root, iso.getTableId(i)), subBitmap);

			    if(subBuff != null){
                    	        Log.log("subBuff: "+BcdLib.bytes_hexStr(subBuff), this, METODO, 2, 2);
			    //AN field dos indicator
			        if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans")){
			            // Text indicators are written as character codes through ANformat; the
			            // others pack the digit string itself as hex nibbles.
			            buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum(subBuff.length, leni))));
			        }else{
			            buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(subBuff.length, leni)));
			        }
                	        buff.add(subBuff);
                	    }else{
                    	        // With no sub-buffer, the indicator is still written with a length
                    	        // of zero.
                    	        Log.log("subBuff: null (subcampos no presentes)", this, METODO, 2, 2);
			    //AN field dos indicator
			        if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans")){
			            buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum(0, leni))));
			        }else{
			            buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(0, leni)));
			        }
		            }
			}else{
			    (new Enc(new XTable(root, iso.getTableId(i)), subBitmap)).ejecuta();

			    // Without a master indicator, the sub-table's fields share this buffer directly,
			    // and the parent table's separator follows them.
			    if(iso.getSeparator() != null){
				buff.add(BcdLib.hexStr_bytes(iso.getSeparator()));
			    }
			}
		    }else{
		    //Para listas de subcampos, datos necesarios (request)
		    /** mapeo de campos... valores de encoding **/
                	String name = null;
                	try{
                            name = iso.getName(i);
                            param = ic.getString(name);
                        }catch(Exception e){
                            throw new B2BException("XML Error: No se encontro un nombre para el campo "+i, e);
                        }

                        // An absent field writes no data, but the separator below is still
                        // appended for it.
                        if(param == null){
                            Log.log("El campo ["+name+"] no se encontro en el IsoCmd.", this, METODO, 2, 2);
                        }else{
				if(iso.doRemap(i)){
				    param = iso.encodeMap(i, param);
                                }

                		Log.log("Antes de formatear: ["+name+"] = ["+param+"]", this, METODO, 2, 2);

                		String strTmp = null;
				// strTmp is always a hex string. divisor turns its length back into a character
				// count for the types where ANformat made two hex digits of each character.
				int divisor = 1;
				if(iso.getAttr(i).equals("an") || iso.getAttr(i).equals("ans")){
				    strTmp = ANformat(ajustaString(param, iso, i));
				    divisor = 2;
				}else if(iso.getAttr(i).equals("xn") || iso.getAttr(i).equals("xns")){
				    strTmp = ajustaString(param, iso, i);
				}else if(iso.getAttr(i).equals("nx") || iso.getAttr(i).equals("nxs")){
				    strTmp = ANformat(ajustaNum(param, iso, i));
				    divisor = 2;
				}else if(iso.getAttr(i).equals("n") || iso.getAttr(i).equals("b64") || iso.getAttr(i).equals("z")){
				    strTmp = ajustaNum(param, iso, i);
				}else if(iso.getAttr(i).equals("track")){
				    strTmp = ajustaTrack(param);
				}else{
				    strTmp = param;
				}

        			Log.log("Despues de formatear: ["+name+"] = ["+strTmp+"]", this, METODO, 2, 2);

	        		if(strTmp != null){
		    		    int leni = iso.getIndicator(i);
				    if(leni > 0){
					int strTmpLength = strTmp.length();
					if(iso.getFieldType(i).equals("dynamic")){
					    // The indicator also counts the two-byte subfield number, which is four
					    // hex digits. An "an" value "AB" gives "4142", so the length is (4 + 4) /
					    // 2 = 4.
					    strTmpLength = strTmpLength + 4;
					}
				        //AN field dos indicator
					if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans")){
					    buff.add(BcdLib.hexStr_bytes(ANformat(MyString.ajustaNum(strTmpLength/divisor, leni))));
			   		}else if(iso.getIndicatorAttr(i).equals("nj")){
					    buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(strTmpLength/2, leni)));
        				}else if(iso.getAttr(i).equals("track")){
					    //Si es un TRACK2, le quitamos el nibble al calcular el indicador.
            				    buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(strTmp.length() - (strTmp.endsWith("F") ? 1 :0), leni)));
					}else{
				            buff.add(BcdLib.hexStr_bytes(MyString.ajustaNum(strTmpLength/divisor, leni)));
				        }
				    }

				    /** Para agregar el número de subcampo **/
				    if(iso.getFieldType(i).equals("dynamic")){
				        // The field number i goes out as two text characters, between the
				        // indicator and the data.
				        buff.add(BcdLib.hexStr_bytes(BcdLib.ascii_hexStr( MyString.ajustaNum(i, 2) )));
				    }

        		    	    buff.add(BcdLib.hexStr_bytes(strTmp));
                		}else{
                    		    // A present value that formats to null aborts the whole encoding.
                    		    throw new B2BException("El campo ["+name+"] con valor ["+param+"] NO pudo ser formateado.");
                                }
        		}

			if(iso.getSeparator() != null){
			    buff.add(BcdLib.hexStr_bytes(iso.getSeparator()));
			}
		    }
		}
	    }
	    nivel = nivel - 1;
	}

	/**
	 * Only fixed-size fields (no indicator and a nonzero size) and dynamic fields are resized to
	 * the defined size; variable-length fields keep their own length.
	 */
	private String ajustaString(String s, XTable iso, int bit)
	{
	    //Para que no ajuste los de tamaño variable.
	    if((iso.getIndicator(bit) == 0 && iso.getSize(bit) != 0) || iso.getFieldType(bit).equals("dynamic")){
		s = MyString.ajustaString(s, iso.getSize(bit));
    	    }
            return s;
	}

	/**
	 * Follows the same size rule as ajustaString, using the numeric formatter.
	 */
	private String ajustaNum(String s, XTable iso, int bit)
	{
	    //Para que no ajuste los de tamaño variable.
	    if((iso.getIndicator(bit) == 0 && iso.getSize(bit) != 0) || iso.getFieldType(bit).equals("dynamic")){
	        s = MyString.ajustaNum(s, iso.getSize(bit));
	    }
	    return s;
	}

	//Cambia = por D y completa con F si la longitud es impar.
	private String ajustaTrack(String s){
	    s = MyString.stringReplace(s, "=", "D");
	    // "1234=56" becomes "1234D56", which is seven digits, so it gets "F" appended to fill the
	    // last byte.
	    if((s.length()%2) == 0) return s;
	    else return s + "F";
	}

	//Pasa cada byte de la cadena a su valor hexadecimal.
	private String ANformat(String s)
	{
	    if(s == null) return null;
	    String tmp = "";
	    byte[] array = s.getBytes();
	    for(int i = 0; i < array.length; i++){
		// OR-ing with 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
		// 0x0A gives "10a" and then "0a". getBytes uses the default charset.
		tmp = tmp + Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1);
	    }
	    return tmp;
	}

	//Convierte una cadena hexadecimal a texto.
	private String NANformat(String s)
	{
		if(s == null) return null;
		byte[] array = new byte[1];
		String str = "";
		// Reads two hex digits per byte, so an odd-length input throws at the last substring.
		for(int i = 0; i < s.length(); i = i + 2){
		    array[0] = Integer.valueOf(s.substring(i, i+2), 16).byteValue();
		    str = str + (new String(array));
		}
		return str;
	}


    }
}
