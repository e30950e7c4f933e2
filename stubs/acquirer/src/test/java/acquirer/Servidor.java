package acquirer;

import b2b.formatters.hibrido.Formatter;
import b2b.formatters.hibrido.FormatterSinBitmap;
import b2b.platform.Starter;
import b2b.platform.base.IFormatter;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BinSocketBase;
import b2b.util.ISource;
import b2b.util.SourceDelimited;
import b2b.util.SourceHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Merchant Server of the tests, started in this JVM from the shipped ServerConfig.xml with its
 * ports moved by 10000 (17001..., acquirer 17100..., Status 17999), and its clients.
 */
class Servidor {
	static final int STATUS = 17999;
	static Thread main;

	/**
	 * Writes config/ServerConfig.xml in the working directory: the shipped one, ports + 10000, its
	 * files by absolute path, time-outs of 3 s (interfaces) and 1 s (connectors' servers).
	 */
	static String configura() throws Exception {
		String raiz = new File(System.getProperty("basedir", "."), "../..").getCanonicalPath();
		String s = new String(Files.readAllBytes(new File(raiz, "001_b2b/config/ServerConfig.xml").toPath()),
				StandardCharsets.UTF_8)
				.replaceAll("<port>(7\\d\\d\\d)</port>", "<port>1$1</port>")
				.replace("file:../003_megasoft/", "file:" + raiz + "/003_megasoft/")
				.replace("file:config/", "file:" + raiz + "/001_b2b/config/")
				.replace(">config/scheduler.xml<", ">" + raiz + "/001_b2b/config/scheduler.xml<")
				.replace("<timeout>20000</timeout>", "<timeout>3000</timeout>")
				.replace("<timeout>15000</timeout>", "<timeout>1000</timeout>");
		new File("config").mkdirs();
		new File("logs").mkdirs();
		Files.write(new File("config/ServerConfig.xml").toPath(), s.getBytes(StandardCharsets.UTF_8));
		return raiz;
	}

	/** Starter.main, as the README runs it, until its Status port answers. */
	static void arranca() throws Exception {
		System.setProperty("merchant-config", "config/ServerConfig.xml");
		System.setProperty("status-port", String.valueOf(STATUS));
		main = new Thread(() -> Starter.main(new String[0]));
		main.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", STATUS)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Status no responde");
	}

	/** A Status command, as a browser's request line. */
	static String status(String query) throws Exception {
		try (Socket s = new Socket("127.0.0.1", STATUS)) {
			s.getOutputStream().write(("GET /?" + query + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/** One frame to an interface and its answer. */
	static byte[] pide(ISource src, int port, byte[] trama) throws Exception {
		src.open(new Socket("127.0.0.1", port));
		try {
			src.write(trama);
			return src.read(10000);
		} finally {
			src.close();
		}
	}

	static ISource cabecera() throws Exception {
		return new SourceHeader(new BinSocketBase(), 2);
	}

	static ISource linea() throws Exception {
		return new SourceDelimited(new BinSocketBase(), new byte[] {13, 10});
	}

	static IFormatter iso(String raiz) throws Exception {
		Formatter f = new Formatter();
		f.setXMLFile(new File(raiz, "003_megasoft/config/iso.xml"));
		return f;
	}

	static IFormatter texto(String raiz) throws Exception {
		FormatterSinBitmap f = new FormatterSinBitmap();
		f.setXMLFile(new File(raiz, "001_b2b/config/hibrido/texto.xml"));
		return f;
	}

	/** A purchase as VPos builds it (transaction 141: message compra, private fields 1, 4, 8). */
	static IsoCmdTransport compra(String seq, String monto) {
		IsoCmdTransport ic = new IsoCmdTransport();
		String[] campos = {"msgId", "compra", "PrimaryBitmap", "3020040020800004", "requestPrivateBmp", "91000000",
				"TPDU", "60", "Dest Add", "0182", "Org Add", "0000", "Ib003", "003000", "b004", monto, "SeqNum", seq,
				"Ib022", "5", "b035", "4111111111111111=2912101", "vtid", "CAJA0001", "version_app", "JARI.3.1.2",
				"CID", "V12345678", "CVV2", ""};
		for (int i = 0; i < campos.length; i += 2)
			ic.addField(campos[i], campos[i + 1]);
		return ic;
	}

	static byte[] serial(Object o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			out.writeObject(o);
		}
		return b.toByteArray();
	}

	static IsoCmdTransport objeto(byte[] b) throws Exception {
		return (IsoCmdTransport) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
	}
}
