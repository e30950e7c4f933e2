// Stand-in for the cheque reader device (a MICR reader on a serial line, what VPos's Olivetti
// class talks to), not the maker's code. It opens the device end of a pty pair made by socat and
// answers each frame STX <command> ETX LRC (LRC = XOR of STX..ETX) with a frame of the same form:
// "C" (status) and "Z" (reset) get "S0" (ready); "A" (read, sent as A ETB I0) gets the MICR line it
// was given (or the first line of the file it names, read at each read) followed by "S0". A NAK (21)
// gets the last answer again; an ACK (6) is taken and dropped.
// Usage: java device.ChequeReader /tmp/vpos-cheque-dev '<00012345>01020123450123456789:' (or a file)
package device;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChequeReader
{
	private final String micr;
	private byte[] ultima = new byte[0];

	public ChequeReader(String micr)
	{
		this.micr = micr;
	}

	/** Frame for a text: STX text ETX LRC. */
	static byte[] trama(String texto)
	{
		byte[] b = ("\u0002" + texto + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
		byte lrc = 0;
		for (byte x : b)
			lrc ^= x;
		byte[] t = new byte[b.length + 1];
		System.arraycopy(b, 0, t, 0, b.length);
		t[b.length] = lrc;
		return t;
	}

	/** The answer to one command frame (the bytes between STX and ETX). */
	byte[] responder(String comando) throws IOException
	{
		Path archivo = Path.of(micr);
		String linea = Files.isRegularFile(archivo) ? Files.readAllLines(archivo).get(0).trim() : micr;
		return trama(comando.startsWith("A") ? linea + "S0" : "S0");
	}

	/** Serves the line until it closes. */
	public void servir(InputStream in, OutputStream out) throws IOException
	{
		int c;
		while ((c = in.read()) >= 0) {
			if (c == 21) {
				out.write(ultima);
			} else if (c == 2) {
				ByteArrayOutputStream cmd = new ByteArrayOutputStream();
				while ((c = in.read()) >= 0 && c != 3)
					cmd.write(c);
				if (c < 0 || in.read() < 0)
					return;
				ultima = responder(cmd.toString(StandardCharsets.ISO_8859_1));
				out.write(ultima);
			}
			out.flush();
		}
	}

	public static void main(String[] args) throws IOException
	{
		try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
			new ChequeReader(args[1]).servir(in, out);
		}
	}
}
