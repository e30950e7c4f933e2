/*
 * Starts hsm.HsmLineServer on a free port in a background thread, then drives TcpIpComm against
 * it: a plain line exchange, multi-block requests split on ';', and a null result when nothing
 * answers.
 */
package b2b.util.mscomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** B10: TcpIpComm over MSSocketIO against the HSM line stand-in. */
public class TcpIpCommTest {
	static int port;
	static final String KEY = "0123456789ABCDEF", CIPHER = "3FA40E8A984D4815", CLEAR = "4E6F772069732074";

	@BeforeClass
	public static void startHsm() throws Exception {
		b2b.util.log.Log.setRuta("target/");
		// Port 0 lets the system pick a free port, which is closed again and handed to the server
		// through the hsm.port property.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("hsm.port", String.valueOf(port));
		Thread t = new Thread(() -> {
			try {
				hsm.HsmLineServer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so the server thread does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// Polls up to 50 times, 100 ms apart, and returns at the first connect; if none succeeds,
		// setup ends quietly.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void exchangesLinesWithTheHsm() {
		TcpIpComm c = new TcpIpComm();
		assertEquals("[AOECHO;AKHOLA;]", c.intercambio("[AOECHO;AKHOLA;]", "127.0.0.1", port));
		assertEquals(CLEAR + CLEAR + ";" + CLEAR + ";",
			c.multiBlockHSM(CIPHER + CIPHER + ";" + CIPHER, "127.0.0.1", port, 16, 2, KEY));
	}

	@Test
	public void multiBlockSendsWholeBlocksOnly() {
		TcpIpComm c = new TcpIpComm();
		// 20 digits in blocks of 16: the last 4 are not sent; 8 digits make no block at all
		assertEquals(CLEAR + ";;", c.multiBlockHSM(CIPHER + "ABCD;" + "12345678", "127.0.0.1", port, 16, 2, KEY));
	}

	@Test
	public void noHsmGivesNull() throws Exception {
		int closed;
		// A port that was free and is closed again refuses the connection, so intercambio returns
		// null.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		assertNull(new TcpIpComm().intercambio("[AOECHO;AKHOLA;]", "127.0.0.1", closed));
		// one that hangs up without answering
		try (ServerSocket cuelga = new ServerSocket(0)) {
			// Accepts one connection and closes it without writing anything, so intercambio gets
			// no answer.
			new Thread(() -> {
				try {
					cuelga.accept().close();
				} catch (Exception e) {
				}
			}).start();
			assertNull(new TcpIpComm().intercambio("[AOECHO;AKHOLA;]", "127.0.0.1", cuelga.getLocalPort()));
		}
	}
}
