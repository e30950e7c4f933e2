package b2b.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Conversiones entre bytes, texto hexadecimal (BCD empacado) y texto ascii.
 */
public class BcdLib {

  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  /** Cada byte da dos digitos hex en mayusculas: {0x01, 0x2C} da "012C". null da null. */
  public static String bytes_hexStr(byte[] b) {
    return (b == null) ? null : HEX.formatHex(b);
  }

  /**
   * Acepta mayusculas y minusculas. Con largo impar se rellena con un 0 a la izquierda, como un
   * numero: "012" da {0x00, 0x12}.
   */
  public static byte[] hexStr_bytes(String s) {
    return HEX.parseHex((s.length() % 2 == 0) ? s : "0" + s);
  }

  /** "4E50" da "NP": un caracter por byte. */
  public static String hexStr_ascii(String s) {
    return new String(hexStr_bytes(s), StandardCharsets.ISO_8859_1);
  }

  /** "07" da "3037". */
  public static String ascii_hexStr(String s) {
    return bytes_hexStr(s.getBytes(StandardCharsets.ISO_8859_1));
  }
}
