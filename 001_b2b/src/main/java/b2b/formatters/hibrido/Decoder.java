package b2b.formatters.hibrido;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.MyString;
import b2b.util.log.Log;

import electric.xml.Element;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Decodes the shared buffer into an IsoCmd, guided by an XTable and a hex bitmap. Nested tables
 * are decoded recursively by Dec against the same buffer, so fields are consumed strictly in
 * bitmap order.
 */
public class Decoder implements IBase
{
    private Buffer buff = null;
    private Element root = null;
    private int nivel = 0;

    public Decoder(Element root, Buffer buff)
    {
	this.root = root;
	this.buff = buff;
    }

    public IsoCmd ejecuta(XTable iso, String bitmap) throws Exception
    {
	final String METODO="ejecuta";

	return (new Dec(iso, bitmap)).ejecuta();
    }

    //clase interna.
    class Dec
    {
        private XTable iso = null;
        private String bitmap = null;

	public Dec(XTable iso, String bitmap)
	{
	    this.iso = iso;
	    this.bitmap = bitmap;

	    // nivel is shared by every Dec of this Decoder and is used only in log output. It rises
	    // here and falls when ejecuta returns normally.
	    nivel = nivel + 1;
	}

	public IsoCmd ejecuta() throws Exception
	{
    	    final String METODO="ejecuta";

	    String value = null;
            String dynamicBitmap = "";
            int i = 1;
            try{
                //Construye un IsoCmd
                IsoCmd ic = new IsoCmd();
                // Each hex digit gives 4 bits, and field 1 is the leftmost bit. For example,
                // bitmap "8000" gives 16 bits, and field 1 tests bit 15, which is set.
                int bits = 4 * bitmap.length();
                BigInteger bitmapNum = new BigInteger(bitmap, 16);
                for(; i <= bits; i++){
                    if(bits < i) break;
                    if(bitmapNum.testBit(bits - i)){
            		Log.log("campo: "+i+" nivel: "+nivel, this, METODO, 2, 2);
                	/** si es un bitmap anidado debe mandar la tabla del biltmap al desempaquetador **/
                	if(iso.getTableId(i) != null){
                	    /** Esto es para tratar el indicador maestro **/
                            if(iso.getIndicator(i) > 0){
                                // The master indicator is a length of leni digits. Text attributes
                                // take leni bytes, and the rest are packed two digits per byte:
                                // leni 3 takes 2 bytes.
                                int leni = iso.getIndicator(i);
                                if(iso.getIndicatorAttr(i) == null) throw new B2BException("XML Error: Debe especificar un attribute para el indicator maestro.");

                                if(iso.getTableType(i).equals("dynamic")){
                                    //Procesa el subcampo!
                                    dynamicBitmap = parseaTablaDinamica(buff,leni);
                                    ic.addField(iso.getDecodeName(i),dynamicBitmap);
                                }
                                if(iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs") || iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans")){
                                    Log.log("Remueve el indicator maestro: "+BcdLib.bytes_hexStr(buff.sub(leni)), this, METODO, 2, 2);
                                }else{
                                    Log.log("Remueve el indicator maestro: "+BcdLib.bytes_hexStr(buff.sub((leni%2 == 0) ? (leni/2) : ((leni+1)/2))), this, METODO, 2, 2);
                                }
                            }
                	    if(iso.getTableType(i).equals("dynamic")){
				// "0" means the dynamic table has no subfields, so nothing nested is decoded.
				if(!dynamicBitmap.equals("0")){
				    ic.addIsoCmd((new Dec(new XTable(root, iso.getTableId(i)), dynamicBitmap)).ejecuta());
				}
			    }else{
				ic.addIsoCmd((new Dec(new XTable(root, iso.getTableId(i)), iso.getBitmap(i))).ejecuta());
			    }

		    // A separator after a nested table is consumed and discarded.
		    if(iso.getSeparator() != null) buff.getField(BcdLib.hexStr_bytes(iso.getSeparator()));
                	}else{
			    value = getField(i);

			    if(iso.doRemap(i)){
				value = iso.decodeMap(i, value);
			    }

        		    if(value != null){
			    /** si es un subcampo se addiciona como int al map **/
			        if(iso.getName(i) == null){
			            ic.addField(i, value);
			            Log.log("Se agrego al IsoCmd el key: [b"+MyString.ajustaNum(i, 3)+"] con value: ["+value+"]", this, METODO, 2, 2);
			        }else{
			    /** Si es un elemento de dataelement se addiciona como String al map **/
			            ic.addField(iso.getName(i), value);
			            Log.log("Se agrego al IsoCmd el key: ["+iso.getName(i)+"] con value: ["+value+"]", this, METODO, 2, 2);
			        }
        		    }
                        }
                    }
                }
		nivel = nivel - 1;
                return ic;
            }catch(Exception e){
                Log.error(e, "Error parseando campo "+i, this, METODO);
                throw new B2BException("Error parseando campo "+i, e);
            }
	}

	/**
	 * Reads one field from the buffer. When the table has a separator, the field runs up to it and
	 * any size or indicator is ignored.
	 */
	private String getField(int i) throws Exception
	{
    	    final String METODO="getField";

            try{
                String field = null;
                byte[] bytesField = null;
                String separator = null;
		int longitud = 0;

		if((separator = iso.getSeparator()) != null){
        	    bytesField = buff.getField(BcdLib.hexStr_bytes(separator));
        	}else{
        	    int len = 0;
	            //Si hay indicador lo lee primero para usarlo como longitud
        	    int leni = iso.getIndicator(i);
        	    if(leni != 0){
            		//Esto es para tratar AN y ANS indicators
            	        if(iso.getIndicatorAttr(i).equals("an") || iso.getIndicatorAttr(i).equals("ans") || iso.getIndicatorAttr(i).equals("nx") || iso.getIndicatorAttr(i).equals("nxs")){
            	        	//En an, ans, nx y nxs el indicador viene en texto
            	        	len = Integer.parseInt(new String(buff.sub(leni), "UTF-8"));
		        //Esto es para tratar NJ
        		}else if(iso.getIndicatorAttr(i).equals("nj")){
        		    // With nj the length counts bytes, so it is doubled to digits: "0012" gives 24
        		    // digits, which is 12 bytes.
        		    len = Integer.parseInt(BcdLib.bytes_hexStr(buff.sub((leni%2 == 0) ? (leni/2) : ((leni+1)/2))));
        		    len = len * 2;
            		}else{
            		    len = Integer.parseInt(BcdLib.bytes_hexStr(buff.sub((leni%2 == 0) ? (leni/2) : ((leni+1)/2))));
            		}
            		Log.log("Campo con indicator, longitud: "+len, this, METODO, 2, 2);
		    }else{
			//No hay indicador
			len = iso.getSize(i);
		    }

		    // The length before the dynamic adjustment is kept so that ajustaTrack can tell
		    // whether the track had odd length.
		    longitud = len;

                    if(iso.getFieldType(i).equals("dynamic")){
                        // A dynamic field's length includes the 2-byte subfield number, which is
                        // skipped here.
                        buff.sub(2);    //dynamic fields specifies the number of the field.
                        len = len - 2;
                    }

            	    //En an, ans, nx y nxs cada caracter ocupa un byte
            	    if(iso.getAttr(i).equals("an") || iso.getAttr(i).equals("ans") || iso.getAttr(i).equals("nx") || iso.getAttr(i).equals("nxs")){
			bytesField = buff.sub(len);
		    }else{
			// Packed digits take half a byte each, rounded up: len 5 takes 3 bytes.
			bytesField = buff.sub((len%2 == 0) ? (len/2) : ((len+1)/2));
		    }
		}

		if(bytesField == null) return null;
        	Log.log("bytesField: "+BcdLib.bytes_hexStr(bytesField), this, METODO, 2, 2);

		if(iso.getAttr(i).equals("an") || iso.getAttr(i).equals("ans")){
                    field = new String(bytesField, "UTF-8");
        	}else if(iso.getAttr(i).equals("n") || iso.getAttr(i).equals("b64") || iso.getAttr(i).equals("z")){
                    field = BcdLib.bytes_hexStr(bytesField);
                    try{
                	// Drops leading zeros, so "000123" becomes "123". Values with hex letters or
                	// outside int range keep the raw hex string.
                	field = (new Integer(field)).toString();
                    }catch(Exception e){
                    }//trata de quitarle ceros no significaticos.
                }else if(iso.getAttr(i).equals("nx") || iso.getAttr(i).equals("nxs")){
                    //En nx y nxs el valor viene en texto
                    field = new String(bytesField, "UTF-8");
                    try{
                	field = (new Integer(field)).toString();
                    }catch(Exception e){
                    }//trata de quitarle ceros no significaticos.
        	}else if(iso.getAttr(i).equals("track")){
                    field = ajustaTrack(BcdLib.bytes_hexStr(bytesField), longitud);
        	}else{
            	    field = BcdLib.bytes_hexStr(bytesField);
		}
		return field;
        }catch(Exception e){
            throw new B2BException(e);
        }
	}
    }


    /*
     * Quita el nibble de relleno al final del track2 (F, o 0 si la longitud es impar)
     * y cambia el separador D por =.
     */
    private String ajustaTrack(String s, int longitud){
        if(s.endsWith("F") || s.endsWith("f")){
            s = s.substring(0, s.length() - 1);
        }else if(longitud%2 != 0 && s.endsWith("0")){
    	    s = s.substring(0, s.length() - 1);
        }
        s = MyString.stringReplace(s, "D", "=");
        return s;
    }//ajustaTrack

    //Arma el bitmap de los subcampos presentes en una tabla dinamica.
    private String parseaTablaDinamica(Buffer buffer, int longitud){
        // Works on hex characters. Each subfield holds 4 digits of length in bytes (including the
        // 2-byte number) and 4 hex characters of an ASCII number. For example, "0006" "3031" is
        // subfield 1 with 4 data bytes, and the position advances 8 + 8.
        String campo = BcdLib.bytes_hexStr(buff.getData());
        int longitud_cadena = 0;
        int longitudSubcampo = 0;
        String numeroSubcampoHex = null;
        int posicion = longitud;
        Vector v = new Vector();
        //Longitud del campo variable
        longitud_cadena = Integer.parseInt(campo.substring(0, 4));
        longitud_cadena = longitud_cadena*2;
        if(Integer.parseInt(campo.substring(0, longitud)) ==  0){
            return "0";
        }
        try{
            while(posicion < longitud_cadena){
                longitudSubcampo = Integer.parseInt(campo.substring(posicion, posicion + 4)) - 2;//le restamos 2 para quitar los 2 del número de subcampo
                numeroSubcampoHex = campo.substring(posicion + 4, posicion + 8);

                posicion = posicion + 8 + (longitudSubcampo*2);//4 para la longitud, 4 para el nosubcampo.

                v.add( Integer.toString(Integer.parseInt(BcdLib.hexStr_ascii(numeroSubcampoHex))));
            }

	    return generaBitMap(v);

        }catch (NumberFormatException ne){//Cuando no castearon los datos correctamente a hexadecimal
            Log.error(ne, "Exception: Longitud de campo o subcampo erronea "+ne.getMessage(), "ParseCustomsFields", "parseaTablaDinaMica");
	    return null;
        }catch (Exception e){
            Log.error(e, "Exception: "+e.getMessage(), "ParseCustomsFields", "parseaTablaDinaMica");
	    return null;
        }
    }//parseaTablaDinamica

    //Se obtiene el Bitmap
    private String generaBitMap(Vector v){
        String bitmapBinario = "";
        BigInteger bi;
        String bitmapHex = "";

        for(int i=1; i<65; i++){
            if(v.contains(Integer.toString(i))){
                bitmapBinario += "1";
            }else{
                bitmapBinario += "0";
            }
        }
        bi = new BigInteger(bitmapBinario, 2);
        bitmapHex = bi.toString(16);
        bitmapHex = MyString.ajustaNum(bitmapHex, 16);

        return bitmapHex;
    }//generaBitMap

}//Decoder
