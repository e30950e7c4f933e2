package emv.asn.ber;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HexFormat;

/**
 * Stand-in for the outside EMV BER-TLV library (not its code): one tag-length-value element of
 * EMV field 55.
 */
public class BerTlv implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Tag in upper-case hexadecimal, e.g. "9F27". */
	final String tag;
	final byte[] value;

	/**
	 * Reads one BER-encoded element: the tag (a first byte whose low five bits are all set is
	 * followed by more tag bytes, up to one with its high bit clear), the length (one byte under
	 * 0x80, or 0x80 plus the count of length bytes that follow, e.g. 81 C8) and the value.
	 */
	public BerTlv(InputStream in) {
		try {
			int b = leer(in);
			StringBuilder t = new StringBuilder(hex(b));
			if ((b & 0x1F) == 0x1F)
				do {
					t.append(hex(b = leer(in)));
				} while ((b & 0x80) != 0);
			tag = t.toString();
			int len = leer(in);
			if (len > 0x7F) {
				int n = len - 0x80;
				len = 0;
				while (n-- > 0)
					len = (len << 8) | leer(in);
			}
			value = in.readNBytes(len);
			if (value.length < len)
				throw new IllegalArgumentException("TLV " + tag + ": value shorter than " + len);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static int leer(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IllegalArgumentException("TLV cut short");
		return b;
	}

	static String hex(int b) {
		return String.format("%02X", b);
	}

	/** BER length of n value bytes in hexadecimal: 5 gives "05", 200 gives "81C8". */
	static String largo(int n) {
		return n < 0x80 ? hex(n) : n < 0x100 ? "81" + hex(n) : "82" + hex(n >> 8) + hex(n & 0xFF);
	}

	/** The value in upper-case hexadecimal. */
	public String getString() {
		return HexFormat.of().withUpperCase().formatHex(value);
	}

	/** The whole element in upper-case hexadecimal: tag, length and value. */
	public String toString() {
		return tag + largo(value.length) + getString();
	}
}
