package b2b.util;

import java.util.regex.Pattern;

/**
 * Ajustes de cadenas a un ancho fijo, particion y reemplazo.
 */
public class MyString {

  /** ajustaNum(7, 3) da "007". */
  public static String ajustaNum(int n, int len) {
    return ajustaNum(Integer.toString(n), len);
  }

  /**
   * Rellena con ceros a la izquierda hasta len. Si es mas largo se quedan los len digitos de la
   * derecha (los menos significativos).
   */
  public static String ajustaNum(String s, int len) {
    if (s.length() >= len)
      return s.substring(s.length() - len);
    StringBuffer buf = new StringBuffer(len);
    for (int i = s.length(); i < len; i++)
      buf.append('0');
    return buf.append(s).toString();
  }

  /** Rellena con blancos a la derecha hasta len, o corta a los primeros len caracteres. */
  public static String ajustaString(String s, int len) {
    if (s.length() >= len)
      return s.substring(0, len);
    StringBuffer buf = new StringBuffer(len).append(s);
    while (buf.length() < len)
      buf.append(' ');
    return buf.toString();
  }

  /** Conserva los campos vacios: split("a;;b;", ';') da {"a", "", "b", ""}. */
  public static String[] split(String s, char c) {
    return s.split(Pattern.quote(String.valueOf(c)), -1);
  }

  /** Reemplaza cada aparicion de from por to, de izquierda a derecha y sin solapar. */
  public static String stringReplace(String string, String from, String to)
  {

     // Avoid a possible infinite loop
     if (from.equals("")) return string;

     int index = 0;
     StringBuffer buf = new StringBuffer(2 * string.length());
     int previndex = 0;

     int flen = from.length();
     index = string.indexOf(from, previndex);
     while (index != -1)
     {
       buf.append(string.substring(previndex, index) + to);
       previndex = index + flen;
       index = string.indexOf(from, previndex);
     }
     buf.append(string.substring(previndex));
     return buf.toString();
  }
}
