package acquirer;

import static acquirer.Servidor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import b2b.platform.base.IFormatter;
import b2b.platform.base.IsoCmd;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paths B1 to B3 rest on, with no acquirer stand-in: nothing listens where most connectors
 * point, an acquirer that never answers listens for ConnectorSerial (17101), and one that only
 * reads listens for ConnectorSocketBiAsynch (17105).
 */
public class MerchantServerErrorsTest {
	static String raiz;
	static ServerSocket mudo, asincrono;

	@BeforeClass
	public static void arrancaServidor() throws Exception {
		raiz = configura();
		mudo = new ServerSocket(17101);
		asincrono = new ServerSocket(17105);
		arranca();
	}

	/** An acquirer down: ConnectorSocket and ConnectorSocketTrx can't connect, so the request comes back unanswered. */
	@Test
	public void acquirerDown() throws Exception {
		IFormatter iso = Servidor.iso(raiz);
		IsoCmd r = iso.decode(pide(cabecera(), 17001, iso.encode(compra("1", "1000"))));
		assertEquals("compra", r.getString("msgId"));
		assertNull(r.getString("b039"));
		String linea = "0200|003000|000000001000|000017|CAJA0001|4111111111111111=2912101"; // ConnectorSocketTrx
		assertEquals(linea, new String(pide(linea(), 17002, linea.getBytes())).trim());
	}

	/** The connector's time-out (server/timeout, 1 s here): the request comes back after it, unanswered. */
	@Test
	public void connectorTimeOut() throws Exception {
		long t = System.currentTimeMillis();
		IsoCmd r = objeto(pide(cabecera(), 17005, serial(compra("2", "1000"))));
		assertTrue(System.currentTimeMillis() - t >= 1000);
		assertNull(r.getString("b039"));
	}

	/** The logon frame (trama_sc) goes to the acquirer as soon as the connection opens. */
	@Test
	public void logonFrameOnConnect() throws Exception {
		try (Socket s = asincrono.accept()) {
			byte[] logon = new byte[2 + "LOGON MERCHANT".length()];
			new DataInputStream(s.getInputStream()).readFully(logon);
			assertEquals("\0\16LOGON MERCHANT", new String(logon));
		}
	}
}
