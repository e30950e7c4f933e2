// Stand-in for an acquirer (bank) host's authorisation, which can't be had here; it is not a
// bank's code. It answers a decoded request from its own fields: the answer's message id, a
// response code it works out from the card and the amount, an authorisation number and a
// reference it generates, and the fields VPos reads (acquirer, card, batch, voucher, working key,
// EMV public keys, Provimillas share and what a Provimillas sale leaves to pay, card products).
package acquirer;

import b2b.platform.base.IsoCmd;
import b2b.util.BcdLib;
import b2b.util.MyString;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Banco {
	public static final String NOMBRE = "BANCODEMO";
	/** Amounts (in cents) from this one up are declined, 51: 10.000,00. */
	public static final long LIMITE = 1000000;
	/** EMV public keys it hands out, one a request (processing code 91...). */
	static final int LLAVES = 2;
	/** Share of a purchase its Provimillas points may pay (inquiry 33...), and the products of its cards (logon 95...). */
	public static final String PORCENTAJE = "010", PRODUCTOS = "001;ARROZ_1_KG,002;HARINA_1_KG";
	/** Fields an answer does not carry back: the card, its entry and its PIN. */
	private static final int[] SIN_ECO = {2, 14, 22, 23, 35, 45, 52, 53, 54, 55};
	/** Private fields (ISO 62, see iso.xml) the answers carry, by number. */
	private static final String[] PRIVADOS = {"authname:3", "Porc_Desc:6", "FechaAdicional:16", "cardname:24", "batchnum:25",
			"voucher:27", "wk:29", "PinPadIdx:30", "monto_dif:32", "productos_disponibles:34", "SeqRemesa:35", "b041:36", "keyValueEMV:37", "keyExpDate:38",
			"keyIndex:39", "keyExponent:40", "keyRid:41", "keyLength:42", "hash:43", "indLlaveCompuesta:44"};

	private static final AtomicLong referencias = new AtomicLong();
	private static final SecureRandom azar = new SecureRandom();
	private static final Map<Integer, RSAPublicKey> llaves = new ConcurrentHashMap<Integer, RSAPublicKey>();

	/** The answer to req: its fields, overwritten and completed. */
	public static IsoCmd responde(String conector, IsoCmd req) throws Exception {
		IsoCmd r = (IsoCmd) req.clone();
		Date ahora = new Date();
		if (req.getMsgIdResponse() != null)
			r.addField("msgId", req.getMsgIdResponse());
		if (req.getString("Dest Add") != null) {
			r.addField("Dest Add", req.getString("Org Add"));
			r.addField("Org Add", req.getString("Dest Add"));
		}
		String proc = MyString.ajustaNum(valor(req, "Ib003"), 6);
		String pan = pan(req);
		String codigo = codigo(pan, vence(req), valor(req, "b004"), ahora);
		String vtid = valor(req, "vtid").trim();
		String lote = fecha("D", ahora);

		r.addField("b012", fecha("HHmmss", ahora));
		r.addField("b013", fecha("MMdd", ahora));
		r.addField("FechaAdicional", fecha("yyyyMMdd", ahora));
		r.addField("b037", fecha("yyDDD", ahora) + MyString.ajustaNum(String.valueOf(referencias.incrementAndGet()), 7));
		r.addField("b039", codigo);
		if (codigo.equals("00"))
			r.addField("b038", MyString.ajustaNum(String.valueOf(azar.nextInt(1000000)), 6));
		r.addField("b041", vtid);
		r.addField("b042", MyString.ajustaNum(String.valueOf(Math.floorMod(vtid.hashCode(), 10000000000L)), 10));
		r.addField("authname", NOMBRE);
		r.addField("cardname", marca(pan));
		r.addField("batchnum", lote);
		r.addField("SeqRemesa", lote);
		if (proc.startsWith("98") || proc.startsWith("01")) { // logon, payment: a new working key
			byte[] wk = new byte[8];
			azar.nextBytes(wk);
			r.addField("wk", BcdLib.bytes_hexStr(wk));
			r.addField("PinPadIdx", "1");
		}
		if (proc.startsWith("91"))
			llaveEMV(r, proc, ahora);
		if (proc.startsWith("33"))
			r.addField("Porc_Desc", PORCENTAJE);
		String porcentaje = valor(req, "Porc_Desc").trim();
		if (codigo.equals("00") && !proc.startsWith("33") && porcentaje.length() > 0) // a Provimillas sale: what its points leave to pay
			r.addField("monto_dif", String.valueOf(monto(req) - monto(req) * Math.min(Integer.parseInt(porcentaje), Integer.parseInt(PORCENTAJE)) / 100));
		if (proc.startsWith("95"))
			r.addField("productos_disponibles", PRODUCTOS);
		if (codigo.equals("00") && pan != null)
			r.addField("voucher", voucher(r, pan, ahora));
		if (req.getString("PrimaryBitmap") != null)
			r.addField("PrimaryBitmap", primario(req.getString("PrimaryBitmap"), codigo.equals("00")));
		r.addField("requestPrivateBmp", privado(r));
		System.out.println("Acquirer [" + conector + "] " + valor(req, "msgId") + " " + vtid + "/" + valor(req, "SeqNum").trim()
				+ " " + proc + " " + valor(req, "b004").trim() + " -> " + valor(r, "msgId") + " " + codigo + " "
				+ valor(r, "b038") + " ref " + valor(r, "b037"));
		return r;
	}

	/** 00, or the decline the request earns: 14 a card number that fails Luhn, 54 an expired card, 51 over LIMITE. */
	static String codigo(String pan, String vence, String monto, Date ahora) {
		if (pan == null)
			return "00"; // no card: network, logon, reversal, payment
		if (!luhn(pan))
			return "14";
		if (vence != null && vence.compareTo(fecha("yyMM", ahora)) < 0)
			return "54";
		if (monto.trim().length() > 0 && Long.parseLong(monto.trim()) >= LIMITE)
			return "51";
		return "00";
	}

	/** The card number: field 2, or track 2 up to its separator; null without a card. */
	static String pan(IsoCmd req) {
		String pan = req.getString("b002");
		String track = req.getString("b035");
		if (pan == null && track != null)
			pan = track.split("[=D]")[0];
		return (pan == null || pan.trim().length() == 0) ? null : pan.trim();
	}

	/** The card's expiry, YYMM: field 14, or the 4 digits after track 2's separator. */
	static String vence(IsoCmd req) {
		String track = req.getString("b035");
		if (req.getString("b014") != null)
			return MyString.ajustaNum(req.getString("b014").trim(), 4);
		String[] partes = (track == null) ? new String[0] : track.split("[=D]");
		return (partes.length > 1 && partes[1].length() >= 4) ? partes[1].substring(0, 4) : null;
	}

	static boolean luhn(String pan) {
		int suma = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			if (d < 0 || d > 9)
				return false;
			suma += (i % 2 == 0) ? d : (d < 5 ? 2 * d : 2 * d - 9);
		}
		return pan.length() >= 12 && suma % 10 == 0;
	}

	static String marca(String pan) {
		if (pan == null)
			return "";
		switch (pan.charAt(0)) {
			case '4': return "VISA";
			case '2': case '5': return "MASTERCARD";
			case '3': return "AMEX";
			case '6': return "MAESTRO";
			default: return "TARJETA";
		}
	}

	/** The request's bitmap without the card's fields, with the answer's. */
	static String primario(String bitmap, boolean aprobada) {
		BigInteger b = new BigInteger(bitmap, 16);
		for (int campo : SIN_ECO)
			b = b.clearBit(64 - campo);
		for (int campo : new int[] {12, 13, 37, 39, 41, 42, 62})
			b = b.setBit(64 - campo);
		if (aprobada)
			b = b.setBit(64 - 38);
		return String.format("%016X", b);
	}

	/** The private bitmap of the answer's fields present. */
	static String privado(IsoCmd r) {
		BigInteger b = BigInteger.ZERO;
		for (String p : PRIVADOS) {
			String[] nc = p.split(":");
			if (r.getString(nc[0]) != null)
				b = b.setBit(64 - Integer.parseInt(nc[1]));
		}
		return String.format("%016X", b);
	}

	/**
	 * EMV key number "91" + part + index asks for: RSA 1984 bits, exponent 65537, whole (part 99);
	 * field 3 ending 01 when more follow. Each value fills its private field (iso.xml pads shorter
	 * ones with blanks, and VPos reads these fields as they come).
	 */
	static void llaveEMV(IsoCmd r, String proc, Date ahora) throws Exception {
		int indice = Integer.parseInt(proc.substring(4)) % LLAVES;
		RSAPublicKey llave = llaves.get(indice);
		if (llave == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(new RSAKeyGenParameterSpec(1984, RSAKeyGenParameterSpec.F4), azar);
			llave = (RSAPublicKey) gen.generateKeyPair().getPublic();
			llaves.put(indice, llave);
		}
		String modulo = BcdLib.bytes_hexStr(llave.getModulus().toByteArray()).substring(2); // without the sign byte
		String rid = "A000000003", idx = String.format("%02X", 0x90 + indice);
		Calendar vence = Calendar.getInstance();
		vence.setTime(ahora);
		vence.add(Calendar.YEAR, 1);
		r.addField("keyValueEMV", modulo);
		r.addField("keyLength", String.valueOf(modulo.length() / 2));
		r.addField("keyRid", rid);
		r.addField("keyIndex", idx);
		r.addField("keyExponent", "010001");
		r.addField("keyExpDate", fecha("ddMMyy", vence.getTime()));
		r.addField("hash", BcdLib.bytes_hexStr(MessageDigest.getInstance("SHA-1")
				.digest(BcdLib.hexStr_bytes(rid + idx + modulo + "010001"))));
		r.addField("indLlaveCompuesta", "99");
		r.addField("Ib003", proc.substring(0, 4) + (indice + 1 < LLAVES ? "01" : "00"));
	}

	static long monto(IsoCmd ic) {
		return valor(ic, "b004").trim().length() == 0 ? 0 : Long.parseLong(valor(ic, "b004").trim());
	}

	static String voucher(IsoCmd r, String pan, Date ahora) {
		long monto = monto(r);
		return "<P1>" + NOMBRE + "<LF>AFILIADO: " + valor(r, "b042") + "  TERMINAL: " + valor(r, "b041")
				+ "<LF>FECHA: " + fecha("dd/MM/yyyy HH:mm:ss", ahora)
				+ "<LF>TARJETA: " + "*".repeat(Math.max(0, pan.length() - 4)) + pan.substring(Math.max(0, pan.length() - 4))
				+ " " + marca(pan) + "<LF>LOTE: " + valor(r, "batchnum") + "  REF: " + valor(r, "b037")
				+ "<LF>APROBACION: " + valor(r, "b038")
				+ "<LF>MONTO: " + String.format("%d,%02d", monto / 100, monto % 100)
				+ "<LF></P1>";
	}

	static String valor(IsoCmd ic, String campo) {
		String v = ic.getString(campo);
		return (v == null) ? "" : v;
	}

	static String fecha(String formato, Date d) {
		return new SimpleDateFormat(formato).format(d);
	}
}
