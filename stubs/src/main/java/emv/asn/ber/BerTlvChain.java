package emv.asn.ber;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;
import java.util.LinkedHashMap;

/**
 * Stand-in for the outside EMV BER-TLV library (not its code): EMV field 55 as its elements,
 * keyed by tag in upper-case hexadecimal and kept in the order they came. A tag added again
 * replaces the value in its place.
 *
 * Two text forms: the host's field 55 (b055) is BER-TLV in hexadecimal, without a length
 * prefix (the ISO formatter writes the field's length). The pinpad's form ("hibrido") gives per
 * element the tag in hexadecimal, the value's byte count as three decimal digits and the value
 * in hexadecimal: "9F2701" + "80" is "9F27001" + "80".
 */
public class BerTlvChain extends LinkedHashMap<String, BerTlv> {
	private static final long serialVersionUID = 1L;

	/** A field 55 without elements, for a finish with no chip data from the host. */
	public static BerTlvChain emptyField55() {
		return new BerTlvChain();
	}

	/** Adds every element of a BER-TLV string in hexadecimal. */
	public void createChain(String hex) {
		ByteArrayInputStream in = new ByteArrayInputStream(HexFormat.of().parseHex(hex));
		while (in.available() > 0)
			addTlv(new BerTlv(in));
	}

	/** The pinpad's form turned into BER-TLV in hexadecimal, for createChain. */
	public String parserStream(String stream) {
		StringBuilder ber = new StringBuilder();
		for (int i = 0; i < stream.length();) {
			int fin = i + 2;
			// Tag bytes as in BerTlv(InputStream).
			if ((Integer.parseInt(stream.substring(i, fin), 16) & 0x1F) == 0x1F) {
				do {
					fin += 2;
				} while ((Integer.parseInt(stream.substring(fin - 2, fin), 16) & 0x80) != 0);
			}
			int len = Integer.parseInt(stream.substring(fin, fin + 3));
			ber.append(stream, i, fin).append(BerTlv.largo(len)).append(stream, fin + 3, fin + 3 + 2 * len);
			i = fin + 3 + 2 * len;
		}
		return ber.toString();
	}

	public BerTlv getTlv(String tag) {
		return get(tag);
	}

	public void addTlv(BerTlv tlv) {
		put(tlv.tag, tlv);
	}

	/** Field 55 for the host (b055): the elements in BER-TLV hexadecimal, one after another. */
	public String getString() {
		StringBuilder s = new StringBuilder();
		for (BerTlv t : values())
			s.append(t);
		return s.toString();
	}

	/**
	 * Field 55 for the pinpad's finish command: the elements in the pinpad's form, after their
	 * character count as three decimal digits, as the pinpad's own answers carry it. Empty gives
	 * "000".
	 */
	public String getFinishField55() {
		StringBuilder s = new StringBuilder();
		for (BerTlv t : values())
			s.append(t.tag).append(String.format("%03d", t.value.length)).append(t.getString());
		return String.format("%03d", s.length()) + s;
	}
}
