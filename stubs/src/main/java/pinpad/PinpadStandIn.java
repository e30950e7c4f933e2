// Stand-in for the serial pinpad that VPos drives through ve.com.megasoft.comm.serial.Verifone (and MX870
// for signatures), JadeAdvantage, Ingenico and, given "intellect", Intellect: the device, not its firmware. It opens the far end of a pty pair made by socat (VPos
// opens the other end) with plain file I/O and answers each command as Pinpad reads it back: first an ACK
// for the command, then STX + data + ETX + LRC (XOR of data and ETX), sent again on NAK; a command with no
// data to give back gets ACK + EOT, and a display text gets nothing (VPos does not read after it). A byte
// read after an answer that is no ACK, NAK or EOT (VPos sent none) is kept as the next command's first.
// Commands are told apart by their form, since the pinpads' command prefixes are blank:
//   the bare LRC of an empty command (one 0 byte)  -> card read: status 00 and the tracks it was given
//                                                     (an Intellect: "81.", track 2, FS and track 1);
//                                                     for a card given as "chip:<tracks>" (inserted in
//                                                     the chip reader) status 02, and the EMV start that
//                                                     follows (type digits, MT + amount, MA + amount)
//                                                     gets status 02, chip not answering: VPos cannot
//                                                     take a chip read from this pinpad (its track 2
//                                                     separator literal is blank), so the card falls
//                                                     back to its stripe and the next read gives tracks;
//   a digit and SO                                 -> master key select: ACK + EOT;
//   STX + PAN + FS + key + min/max + text + FS ... -> PIN entry: "71", six characters VPos skips and the
//                                                     ISO 9564 format 0 PIN block, encrypted under the
//                                                     key it came with (DES, or 3DES for 32 hex digits);
//   STX + S03 / S04 (signature screen)             -> ACK;  STX + S00 (capture) -> "S01" and the size of
//                                                     the signature drawn (a TIFF image), then the image
//                                                     in frames STX "S01", Y (more follow) or N, length
//                                                     (4 digits), data, ETX, LRC, each taken with ACK;
//   a 32-character line or lines (printer)         -> ACK;  digits only (key wait) -> ACK + EOT;
//   10 or more hex digits (EMV AID or key load)    -> ACK + EOT.
// Usage: PinpadStandIn <device> <card: track text "%B...?;...=...?" (or track 2 alone, or either after
//        "chip:"), or a file holding it, read at each card read> [PIN, default 1234] [intellect]
package pinpad;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;

public class PinpadStandIn {
	static final char STX = 2, ETX = 3, EOT = 4, ACK = 6, SO = 14, NAK = 21, FS = 28;
	/** The three characters before the status in a card-read answer; VPos skips them. */
	static final String CABECERA = "RSP";

	private final RandomAccessFile dev;
	private final String tarjeta;
	private final String pin;
	private final boolean intellect;
	/** The first byte of the next command, read while waiting for VPos's ACK or NAK; -1 when none. */
	private int siguiente = -1;

	PinpadStandIn(RandomAccessFile dev, String tarjeta, String pin, boolean intellect) {
		this.dev = dev;
		this.tarjeta = tarjeta;
		this.pin = pin;
		this.intellect = intellect;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: PinpadStandIn <device> <card track text or file> [PIN] [intellect]");
			System.exit(2);
		}
		try (RandomAccessFile dev = new RandomAccessFile(args[0], "rw")) {
			System.out.println("pinpad stand-in on " + args[0]);
			new PinpadStandIn(dev, args[1], args.length > 2 ? args[2] : "1234", args.length > 3 && args[3].equals("intellect")).atender();
		}
	}

	void atender() throws Exception {
		boolean insertada = false, caida = false;
		for (String comando; (comando = leerComando()) != null;) {
			System.out.println("<- " + visible(comando));
			String pistas = pistas();
			if (comando.isEmpty() && intellect) {
				responder("81." + pistas.replaceFirst("^(chip:)?(%([^?]*)\\?)?;([^?]*)\\?.*$", "$4" + FS + "$3"));
			} else if (comando.isEmpty()) {
				insertada = pistas.startsWith("chip:") && !caida;
				caida = false;
				responder(CABECERA + (insertada ? "02" : "00" + pistas.replaceFirst("^chip:", "")));
			} else if (insertada && comando.matches("\\d+(MT\\d{12})?(MA\\d{12})?")) {
				insertada = false;
				caida = true;
				responder(CABECERA + "02");
			} else if (comando.length() == 2 && Character.isDigit(comando.charAt(0)) && comando.charAt(1) == SO) {
				escribir("" + ACK + EOT);
			} else if (comando.charAt(0) == STX && comando.indexOf(FS) > 0) {
				responder("71000000" + pinBlock(comando));
			} else if (comando.equals(STX + "S00")) {
				firma();
			} else if (comando.startsWith(STX + "S03") || comando.startsWith(STX + "S04") || comando.matches("(.{32}\n)*.{32}")) {
				escribir("" + ACK);
			} else if (comando.matches("\\d+|[0-9A-F]{10,}")) {
				escribir("" + ACK + EOT);
			}
		}
	}

	/** One command: a lone 0 byte, a digit and SO (each followed by its LRC), or text up to ETX and its LRC. */
	String leerComando() throws IOException {
		int b = leer();
		if (b <= 0)
			return b < 0 ? null : "";
		StringBuilder s = new StringBuilder().append((char) b);
		while ((b = leer()) != ETX && b >= 0) {
			s.append((char) b);
			if (s.length() == 2 && b == SO && Character.isDigit(s.charAt(0)))
				break;
		}
		leer();
		return s.toString();
	}

	int leer() throws IOException {
		int b = siguiente >= 0 ? siguiente : dev.read();
		siguiente = -1;
		return b;
	}

	/** VPos's answer to a frame: ACK, NAK (or EOT), or else the first byte of its next command, kept for leerComando. */
	int acuse() throws IOException {
		int b = dev.read();
		if (b != ACK && b != NAK && b != EOT)
			siguiente = b;
		return b;
	}

	/** ACK, then the data framed with its LRC; the frame again (without the ACK) while VPos answers NAK. */
	void responder(String datos) throws IOException {
		String trama = trama(datos);
		escribir(ACK + trama);
		for (int i = 0; acuse() == NAK && i < 2; i++)
			escribir(trama);
	}

	/** STX, the data, ETX and the LRC (XOR of the data and ETX). */
	static String trama(String datos) {
		char lrc = ETX;
		for (char c : datos.toCharArray())
			lrc ^= c;
		return STX + datos + ETX + lrc;
	}

	/** A signature drawn on the screen, sent as a TIFF image in frames of up to 1000 bytes. */
	void firma() throws IOException {
		BufferedImage imagen = new BufferedImage(240, 80, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = imagen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 80);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		for (int x = 20; x < 220; x += 4)
			g.drawLine(x, 40 + (int) (25 * Math.sin(x / 9.0)), x + 4, 40 + (int) (25 * Math.sin((x + 4) / 9.0)));
		ByteArrayOutputStream tif = new ByteArrayOutputStream();
		ImageIO.write(imagen, "tiff", tif);
		String datos = tif.toString(StandardCharsets.ISO_8859_1);
		responder(String.format("S01%05d", datos.length()));
		for (int i = 0; i < datos.length(); i += 1000) {
			String parte = datos.substring(i, Math.min(i + 1000, datos.length()));
			String trama = trama("S01" + (i + 1000 < datos.length() ? "Y" : "N") + String.format("%04d", parte.length()) + parte);
			do {
				dev.write(trama.getBytes(StandardCharsets.ISO_8859_1));
				System.out.println("-> <02>S01" + trama.charAt(4) + " (" + parte.length() + " bytes of the image)");
			} while (acuse() == NAK);
		}
	}

	void escribir(String s) throws IOException {
		dev.write(s.getBytes(StandardCharsets.ISO_8859_1));
		System.out.println("-> " + visible(s));
	}

	String pistas() throws IOException {
		Path archivo = Path.of(tarjeta);
		String pistas = Files.isRegularFile(archivo) ? Files.readAllLines(archivo).get(0).trim() : tarjeta;
		return pistas.indexOf(';') >= 0 ? pistas : pistas.replaceFirst("^(chip:)?(.*)$", "$1;$2?");
	}

	/** PAN and key from STX + PAN + FS + key + min/max + text + FS + amount + FS + text (an Intellect: STX + "70." + PAN + FS + key + amount). */
	String pinBlock(String comando) throws Exception {
		String[] partes = comando.substring(1).split("" + FS);
		String pan = partes[0];
		String clave = partes[1].replaceFirst("^([0-9A-Fa-f]{32}|[0-9A-Fa-f]{16}|).*$", "$1");
		String bloque = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
		byte[] pinHex = HexFormat.of().parseHex(bloque.substring(0, 16));
		byte[] panHex = HexFormat.of().parseHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++)
			pinHex[i] ^= panHex[i];
		if (!clave.isEmpty()) {
			byte[] k = HexFormat.of().parseHex(clave.length() == 32 ? clave + clave.substring(0, 16) : clave);
			String algoritmo = k.length == 8 ? "DES" : "DESede";
			Cipher des = Cipher.getInstance(algoritmo + "/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, algoritmo));
			pinHex = des.doFinal(pinHex);
		}
		return HexFormat.of().withUpperCase().formatHex(pinHex);
	}

	static String visible(String s) {
		StringBuilder v = new StringBuilder();
		for (char c : s.toCharArray())
			v.append(c < 32 || c > 126 ? String.format("<%02X>", (int) c) : String.valueOf(c));
		return v.toString();
	}
}
