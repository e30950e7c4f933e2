package zenbeMex;

import beans.Message;
import beans.Transaction;

import java.io.File;
import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the outside zenbeMex library (not its code). Reads the message and
 * transaction-code definitions from transcode.xml in the folder given to setRuta, and sets or
 * clears fields of hexadecimal ISO 8583 bitmaps.
 */
public class XMLMessage {
	public static final String ARCHIVO = "transcode.xml";

	private String ruta;

	public void setRuta(String ruta) {
		this.ruta = ruta;
	}

	/** The message that the transaction code is sent in. */
	public Message getMessTranscode(int transcode) throws Exception {
		Element m = buscar("message", "id", transaccion(transcode).getAttribute("message"));
		return new Message(m.getAttribute("id"), m.getAttribute("name"), m.getAttribute("bitmap"),
				m.getAttribute("type"));
	}

	public Transaction getTranscodeInfo(int transcode) throws Exception {
		Element t = transaccion(transcode);
		return new Transaction(t.getAttribute("proccode"), t.getAttribute("private"));
	}

	private Element transaccion(int transcode) throws Exception {
		return buscar("transaction", "code", String.valueOf(transcode));
	}

	private Element buscar(String elemento, String atributo, String valor) throws Exception {
		NodeList nodos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(ruta, ARCHIVO)).getElementsByTagName(elemento);
		for (int i = 0; i < nodos.getLength(); i++) {
			Element e = (Element) nodos.item(i);
			if (e.getAttribute(atributo).equals(valor))
				return e;
		}
		throw new IllegalArgumentException(ARCHIVO + ": no " + elemento + " with " + atributo + "=" + valor);
	}

	/**
	 * Sets field bit; field 1 is the leftmost bit. Fields 65 to 128 go in the secondary bitmap:
	 * a 16-digit bitmap gets 16 more digits, and field 1, which announces the secondary, is set.
	 */
	public static String addBitmapField(String bitmap, int bit) {
		if (bit > 64)
			bitmap = cambiar(bitmap.length() < 32 ? bitmap + "0".repeat(16) : bitmap, 1, true);
		return cambiar(bitmap, bit, true);
	}

	/** Clears field bit; a field beyond the bitmap's digits is already clear. */
	public static String removeBitmapField(String bitmap, int bit) {
		return bit > 4 * bitmap.length() ? bitmap : cambiar(bitmap, bit, false);
	}

	/** Keeps the bitmap's number of digits, in upper case: "0000" with field 4 gives "1000". */
	private static String cambiar(String bitmap, int bit, boolean on) {
		int bits = 4 * bitmap.length();
		BigInteger b = new BigInteger(bitmap, 16);
		String hex = (on ? b.setBit(bits - bit) : b.clearBit(bits - bit)).toString(16).toUpperCase();
		return "0".repeat(bitmap.length() - hex.length()) + hex;
	}
}
