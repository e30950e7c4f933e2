package acquirer;

import static acquirer.Servidor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import b2b.platform.base.IFormatter;
import b2b.platform.base.IsoCmd;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.ISource;
import b2b.util.SourceLRC;
import b2b.util.scheduler.SchedulerTaks;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** B1, B2 and B3 against the server started from the shipped configuration, with the acquirer stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MerchantServerTest {
	static final String[] CONECTORES = {"ConnectorSocket", "ConnectorSerial", "ConnectorSocketBi", "ProviConnectorSocketBi",
			"ConnectorSocketTrx", "ConnectorSocketBiAsynch", "ConnectorAsynch", "ConnectorAsynchProvincial"};
	static String raiz;
	static IFormatter iso;

	@BeforeClass
	public static void arrancaServidor() throws Exception {
		raiz = configura();
		Acquirer.start("config/ServerConfig.xml");
		arranca();
		iso = Servidor.iso(raiz);
	}

	static void aprobada(IsoCmd r) {
		assertEquals(r.toString(), "00", r.getString("b039").trim());
		assertEquals(r.toString(), 6, r.getString("b038").trim().length());
	}

	static IsoCmd vpos(int port, String seq) throws Exception {
		return iso.decode(pide(cabecera(), port, iso.encode(compra(seq, "1000"))));
	}

	/** B1: every interface of the shipped file listens, every connector runs. */
	@Test
	public void b1StartsFromTheShippedConfig() throws Exception {
		for (int port = 17001; port <= 17008; port++)
			new Socket("127.0.0.1", port).close();
		String tabla = status("cmd=status");
		for (String c : CONECTORES)
			assertTrue(c, tabla.contains("<td>" + c + "</td><td>"));
		assertFalse(tabla, tabla.contains("INACTIVO"));
	}

	/** B2: a purchase through each interface and its connector to the acquirer, and back. */
	@Test
	public void b2OneTransactionThroughEachInterfaceAndConnector() throws Exception {
		IsoCmd r = vpos(17001, "1"); // Interface, ConnectorSocket
		aprobada(r);
		assertEquals("0210", r.getString("msgId"));
		assertEquals("BANCODEMO", r.getString("authname").trim());
		assertTrue(r.getString("voucher"), r.getString("voucher").startsWith("<P1>"));

		aprobada(texto(raiz).decode(pide(linea(), 17002, // FormatterSinBitmap, ConnectorSocketTrx
				"0200|003000|000000001000|000002|CAJA0001|4111111111111111=2912101".getBytes())));
		aprobada(iso.decode(pide(new SourceLRC(cabecera()), 17003, iso.encode(compra("3", "1000"))))); // ProviConnectorSocketBi

		ISource conectada = cabecera(); // InterfaceConnected keeps the connection, ConnectorSocketBi
		conectada.open(new Socket("127.0.0.1", 17004));
		for (String seq : new String[] {"4", "5"}) {
			conectada.write(iso.encode(compra(seq, "1000")));
			IsoCmd c = iso.decode(conectada.read(10000));
			aprobada(c);
			assertEquals(seq, c.getString("SeqNum"));
		}
		conectada.close();

		aprobada(objeto(pide(cabecera(), 17005, serial(compra("6", "1000"))))); // SerialInterface, ConnectorSerial
		String dummy = new String(pide(linea(), 17006, // DummyInterface, ConnectorAsynch
				"Ib003|003000|b004|1000|SeqNum|7|vtid|CAJA0001|b035|4111111111111111=2912101|PrimaryBitmap|3020000020800000".getBytes()));
		assertTrue(dummy, dummy.contains("b039=00,"));
		aprobada(vpos(17007, "8")); // ConnectorSocketBiAsynch
		aprobada(vpos(17008, "9")); // ConnectorAsynchProvincial
	}

	/** B2: ConnectorSocketTrx closes the connection it opens for each transaction. */
	@Test
	public void b2ConnectionPerTransactionClosed() throws Exception {
		for (int i = 0; i < 3; i++)
			aprobada(texto(raiz).decode(pide(linea(), 17002, "0200|003000|000000001000|000002|CAJA0001|4111111111111111=2912101".getBytes())));
		Thread.sleep(500);
		long abiertas = 0; // established connections on the acquirer's port 17104
		for (String f : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
			for (String l : Files.readAllLines(Paths.get(f)))
				if (l.contains(String.format(":%04X ", 17104)) && l.trim().split("\\s+")[3].equals("01"))
					abiertas++;
		assertEquals(0, abiertas);
	}

	/** B2: a frame whose body comes in two reads on the kept-open connection, which waits with no limit. */
	@Test
	public void b2FrameBodyInTwoReads() throws Exception {
		byte[] trama = iso.encode(compra("15", "1000"));
		ISource conectada = cabecera();
		Socket s = new Socket("127.0.0.1", 17004);
		conectada.open(s);
		s.getOutputStream().write(new byte[] {(byte) (trama.length >> 8), (byte) trama.length});
		for (int i = 0; i < trama.length; i += trama.length / 2) {
			Thread.sleep(300);
			s.getOutputStream().write(trama, i, Math.min(trama.length / 2, trama.length - i));
		}
		aprobada(iso.decode(conectada.read(10000)));
		conectada.close();
	}

	/** B2: a letter outside ASCII in a text field of the hibrido formatters comes back as sent. */
	@Test
	public void b2TextFieldOutsideAscii() throws Exception {
		IsoCmdTransport c = compra("16", "1000");
		c.addField("CID", "V1234567Ñ");
		assertEquals("V1234567Ñ", iso.decode(iso.encode(c)).getString("CID").trim());
	}

	/** B3: connector-stop and connector-start of all the connectors. */
	@Test
	public void b3ConnectorStopAndStartAll() throws Exception {
		assertTrue(status("cmd=connector-stop").contains("Conectores Detenidos"));
		String tabla = status("cmd=status");
		for (String c : CONECTORES)
			assertTrue(c, tabla.contains("<td>" + c + "</td><td>INACTIVO</td>"));
		assertTrue(status("cmd=connector-start").contains("Connectores Iniciados"));
		assertFalse(status("cmd=status").contains("INACTIVO"));
		aprobada(vpos(17007, "12"));
		aprobada(vpos(17008, "13"));
	}

	/** B3: connector-stop and connector-start of one connector by connector-name. */
	@Test
	public void b3ConnectorStopAndStartOne() throws Exception {
		assertTrue(status("cmd=connector-stop&connector-name=ConnectorSocket").contains("Detenido Conector 'ConnectorSocket'"));
		assertTrue(status("cmd=status").contains("<td>ConnectorSocket</td><td>INACTIVO</td>"));
		assertTrue(status("cmd=connector-start&connector-name=ConnectorSocket").contains("Conector 'ConnectorSocket' Iniciado."));
		aprobada(vpos(17001, "14"));
	}

	/** B3: cmd=scheduler runs a task of the scheduler file the server started. */
	@Test
	public void b3SchedulerRunsATaskOfTheShippedFile() throws Exception {
		SchedulerTaks.counter = 1; // the task's first run sleeps 35 s
		assertTrue(status("cmd=scheduler&id=asdfff").startsWith("TAREA  END!!!!"));
		assertTrue(status("cmd=scheduler&id=nada").contains("Task with ID nada not found"));
	}

	/** B3: a connector name the configuration doesn't have. */
	@Test
	public void b3UnknownConnectorName() throws Exception {
		assertTrue(status("cmd=connector-stop&connector-name=Nada").contains("Conector 'Nada' No Encontrado"));
		assertTrue(status("cmd=connector-start&connector-name=Nada").contains("Conector Nada No encontrado en ServerConfig.xml"));
	}

	/** B3: stop ends the server (last, by name). */
	@Test
	public void zStopEndsTheServer() throws Exception {
		assertTrue(status("cmd=stop").contains("Finalizando servicio"));
		main.join(10000);
		assertFalse(main.isAlive());
		try {
			new Socket("127.0.0.1", STATUS).close();
			throw new AssertionError("Status sigue abierto");
		} catch (ConnectException closed) {
			// ok
		}
	}
}
