/*
 * Builds an object from an XML element that names a class in res-type and lists its constructor
 * arguments as init-param children, read in document order. Each init-param's param-type decides
 * how its param-value text becomes an argument: a primitive, a primitive or object array, an
 * object built from a String, or a nested object element. A nested object element is built
 * recursively by instancia through creaObj. The Class of each argument is collected beside its
 * value so that a public constructor with exactly those parameter types can be found and invoked.
 * Backslash escapes in string values are expanded by creaString.
 */
package b2b.util.jndi;

import b2b.util.Util;
import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
  * Crea instancias Objetos a partir de parametros especificados en archivo xml.
  */
  
  public class Factory
  {
    
    /**
     * Returns a new instance of res-type: with no init-param it uses the public no-argument
     * constructor, otherwise the constructor matching the argument types gathered in the loop.
     */
    public static Object instancia(Element el) throws Exception
    {
        // Declared outside the try so the catch block can name the class in its log; it is still
        // null if the failure comes before res-type is read.
        String res_type = null;
        try {
            Element   pa      = null;
            Element   value   = null;
            String    valor   = null;
            Object    o       = null;
            Elements  values  = null;
            
            // description and res-ref-name are read only for the trace message.
            String descripcion = Util.getString("description", el); 
            String param_name = Util.getString("res-ref-name", el); 
            
      	    res_type = Util.getString("res-type", el);
            
            Log.traza("creando instancia de clase=" + res_type + 
                " description=" + descripcion + 
                " res_ref_name=" + param_name, 
                Factory.class, "instancia", 1, 256);
            
            Class resClass = Class.forName(res_type);
            Elements params = el.getElements(new XPath("init-param"));
            
            if (params.size() == 0) {
                Log.traza("clase " + res_type + " sin argumentos en el constructor",
                    Factory.class, "instancia", 1, 256);
                return Class.forName(res_type).newInstance();
            }
            
            // arg and objs are filled in step at index x, one slot per init-param, so arg[x] must
            // hold the Class matching objs[x] when getConstructor runs.
            Class[] arg = new Class[params.size()];
            Object[] objs = new Object[params.size()];
            
            Log.traza("cantidad de parametros: " + arg.length, 
                Factory.class, "instancia", 1, 256);
            
            int x = 0;
            while (params.hasMoreElements()) {
                
                pa = params.next();
                // param_name serves only the trace; arguments are matched to the constructor by
                // position, not by name.
                param_name  = Util.getString("param-name", pa); 
                String param_type = Util.getString("param-type", pa); 
                
                Log.traza("obtenido parametro param_name=" + param_name + 
                    " param_type=" + param_type, 
                    Factory.class, "instancia", 1, 256);

                // leo el/los valores de este parametro
                values = pa.getElements(new XPath("param-value"));
                // Array types use a '[' prefix and a one-letter code, as in "[I" for int[]; for
                // "[L" the text after those two characters is loaded as the element class.
                if (param_type.startsWith("[")) {
                    // es array. obtengo la clase de los elementos
                    // y el array de sus valores
                    int size = values.size();
                    Log.traza("parametro es un arreglo con " + size + " valores", 
                        Factory.class, "instancia", 1, 256);
                    switch (param_type.charAt(1)) {
                        case 'I': arg[x] = int.class;           break; // int
                        case 'B': arg[x] = byte.class;          break; // byte
                        case 'S': arg[x] = short.class;         break; // short
                        case 'J': arg[x] = long.class;          break; // long
                        case 'C': arg[x] = char.class;          break; // char
                        case 'D': arg[x] = double.class;        break; // double
                        case 'F': arg[x] = float.class;         break; // float
                        case 'Z': arg[x] = boolean.class;       break; // boolean
                        case 'L': // objeto
                                  arg[x] = Class.forName(param_type.substring(2));
                                  break;
                    }
                    // The array gets one slot per param-value, filled in document order by the
                    // loop below.
                    o = Array.newInstance(arg[x], size);
                    // leo los valores
                    for (int i=0; i<size; i++) {
                        value = (Element)values.next();
                        valor = value.getTextString();
                        switch (param_type.charAt(1)) {
                        	case 'I': Array.set(o, i, new Integer(valor)); break;
                         	case 'B': Array.set(o, i, new Byte(valor)); break;
                         	case 'S': Array.set(o, i, new Short(valor)); break;
                         	case 'J': Array.set(o, i, new Long(valor)); break;
                         	// For char only the first character of the text is used.
                         	case 'C': Array.set(o, i, new Character(valor.charAt(0))); break;
                         	case 'D': Array.set(o, i, new Double(valor)); break;
                         	case 'F': Array.set(o, i, new Float(valor)); break;
                          	case 'Z': Array.set(o, i, new Boolean(valor)); break;
                          	// Object array elements are set from the unescaped text, so the
                          	// element class has to accept a String or Array.set fails.
                          	case 'L': Array.set(o, i, creaString(valor)); break;
                       	}
                    }
                    // Replaces the element class with the array class, e.g. int[].class, which is
                    // what the constructor lookup needs.
                    arg[x] = o.getClass();
                } else {
                    // no es array. obtengo el objeto
                    value   = values.size() > 0 ? (Element) values.nextElement() : null;
                    valor = value != null ? value.getTextString() : null;
                    Log.traza("valor [" + valor + "]", Factory.class, "instancia", 1, 256);
                // The choice rests only on the first character: I, B, S, J, C, D, F and Z select a
                // primitive, and any other first character sends the type to creaObj as a class
                // name.
                switch (param_type.charAt(0)) {
                    case 'I': // int
                      o = new Integer(valor); 
                      arg[x] = int.class;
                      break;
                    case 'B': // byte
                      o = new Byte(valor); 
                      arg[x] = byte.class;
                      break;
                    case 'S': // short
                      o = new Short(valor); 
                      arg[x] = short.class;
                      break;
                    case 'J': // long
                      o = new Long(valor); 
                      arg[x] = long.class;
                      break;
                    case 'C': // char
                      o = new Character(valor.charAt(0)); 
                      arg[x] = char.class;
                      break;
                    case 'D': // double
                      o = new Double(valor); 
                      arg[x] = double.class;
                      break;
                    case 'F': // float
                      o = new Float(valor); 
                      arg[x] = float.class;
                      break;
                    case 'Z': // boolean
                      o = new Boolean(valor);
                      arg[x] = boolean.class;
                      break;
                    default: // objeto
                      Log.traza("creando objeto anidado", 
                        Factory.class, "instancia", 1, 256);
                      // Fetches a fresh enumeration so creaObj starts reading before the first
                      // param-value.
                      values = pa.getElements(new XPath("param-value"));
                      o = creaObj(param_type, values, pa, arg, x);
                      // Overrides what creaObj stored, so the constructor is matched on the
                      // declared type, for example an interface, rather than on the runtime class
                      // of a nested object.
                      arg[x] = Class.forName(param_type);
                      break;
                    } 
                }
                objs[x] = o;
                Log.traza("argumento de clase " + arg[x].getName() +
                    " objeto " + o + " posicion " + x, 
                    Factory.class, "instancia", 1, 256);
                x++;
            }
            
            // getConstructor finds only public constructors whose parameter types equal arg
            // exactly and in init-param order; anything else throws NoSuchMethodException, which
            // the catch block logs and rethrows.
            Constructor con = resClass.getConstructor(arg);
            Object obj = con.newInstance(objs); // instanciar la clase
            Log.traza("retornando objeto " + obj, 
                Factory.class, "instancia", 1, 256);
            return obj;
        } catch (Exception ex) {
            Log.error(ex, "instanciado objeto " + res_type, 
                Factory.class, "instancia");
            throw ex;
        }
    } 
          
    /**
     * Builds one object argument from the param-value children and records its Class in arg[x];
     * instancia later replaces arg[x] with the declared type.
     */
    private static Object creaObj(String param_type, Elements values, Element pa, 
                              Class[] arg, int x) throws Exception
    {   
        String   param_value = null;
        Element  value = null;
        Object   o = null;
        
        // With no param-value the type's public no-argument constructor is used.
        if (values.size() == 0) {
            Log.traza("parametro es simple, tipo " +
                param_type + " y no tiene argumentos en constructor", 
                Factory.class, "creaObj", 1, 256);
            arg[x] = Class.forName(param_type);
            return arg[x].newInstance();
        } 
        
        // Extra values are only logged; just the first one is used.
        if (values.size() > 1) {
            Log.traza("Error: hay mas de una instancia", 
                Factory.class, "creaObj", 1, 256);
        }
        
        value = (Element) values.next();
        Element obj = value.getElement(new XPath("object"));
        // Without a nested object element, the first param-value text, after escape expansion,
        // goes to the type's public one-String constructor, e.g. java.lang.Integer with "42".
        if (obj == null) {
            // parametro de clase String u otra simple
            param_value = Util.getString("param-value", pa);
            Log.traza("parametro es simple, tipo " +
                param_type, Factory.class, "creaObj", 1, 256);
            // obtengo la clase del parametro
            arg[x] = Class.forName(param_type);
            // creo una instancia con el constructor
            Constructor co = arg[x].getConstructor(param_value.getClass());
            // Es una clase comun (uso su string constructor)
            o = co.newInstance(creaString(param_value));
        } else {
            // parametro es un objeto anidado
            Log.traza("argumento anidado tipo objeto " + param_type,
                Factory.class, "creaObj", 1, 256);
            // The nested object element uses the same res-type and init-param layout as the
            // top-level element.
            o = instancia(obj); // ya se encarga de encontrar la instancia
            Log.traza("obtenido objeto " + o + " clase=" +
                o.getClass().getName(), Factory.class, "creaObj", 1, 256);
            arg[x] = o.getClass();
        }
        return o;
    }
    
    /**
     * Expands backslash escapes. A double backslash gives one backslash, and \b, \f, \n, \r and \t
     * give their control characters. A backslash before any other character starts a two-digit hex
     * code, e.g. \41 gives the character with code 0x41. All other characters are copied
     * unchanged.
     */
    private static String creaString(String in) {
        StringBuffer buffer = new StringBuffer();
        boolean esc = false;
        int largo = in.length();
        for (int i=0; i<largo; i++) {
            char c = in.charAt(i);
            if (c == '\\') {
                if (esc) {
                    buffer.append(c);
                    esc = false;
                } else {
                    esc = true;
                }
            } else {
                if (esc) {
                    switch (c) {
                        case 'b': buffer.append('\b'); esc = false; break;
                        case 'f': buffer.append('\f'); esc = false; break;
                        case 'n': buffer.append('\n'); esc = false; break;
                        case 'r': buffer.append('\r'); esc = false; break;
                        case 't': buffer.append('\t'); esc = false; break;
                        default:
                    }
                    // escape hexadecimal de dos digitos
                    if (esc) {
                      // Reads c and the following character as hex through Integer.decode with a
                      // 0x prefix; a non-hex pair throws NumberFormatException, and a backslash
                      // followed by only one final character runs past the end of the string.
                      buffer.append((char)Integer.decode(new String(new char[]{'0', 'x', c, in.charAt(i+1)})).intValue());
                      // Skips the second hex digit, already consumed.
                      i++;
                    }
                    // Resets the escape state after every escaped character, including the hex
                    // case.
                    esc = false;
                } else {
                    buffer.append(c);
                }
            }
        }
        // A lone trailing backslash leaves esc set and adds nothing, so it is dropped.
        return buffer.toString();
    }


}
