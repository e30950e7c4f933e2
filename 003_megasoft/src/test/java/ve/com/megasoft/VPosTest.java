package ve.com.megasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import acquirer.Acquirer;
import b2b.platform.Starter;
import pinpad.PinpadStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ve.com.megasoft.bean.Banda;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

/**
 * The jobs M1-M4 and M8-M10 as the example program joins them: VPos on a copy of the shipped
 * configuration, the pinpad stand-in on a socat pty, the Merchant Server from its shipped
 * ServerConfig.xml (ports + 20000, below the ephemeral range) and the acquirer stand-in, all in this JVM but socat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VPosTest {
	/**
	 * Both Luhn-valid card numbers pass Banco's check, and both tracks give expiry 2712. Any
	 * amount below Banco.LIMITE is approved, which the aprobada assertions rely on.
	 */
	static final String CREDITO = "%B4540000000000009^PEREZ/JUAN^27121010000000000000?;4540000000000009=27121010000000000000?";
	static final String DEBITO = ";5890000000000002=27121200000000000000?";
	static Path dir;
	static final List<Process> socats = new ArrayList<>();
	static VPos vpos;

	@BeforeClass
	public static void arranca() throws Exception {
		// The default "." assumes the module folder is the working directory, so ".." is the root
		// that holds both 003_megasoft and 001_b2b.
		Path raiz = Path.of(System.getProperty("basedir", "."), "..").toRealPath();
		dir = Files.createTempDirectory("vpostest");
		Files.createDirectories(dir.resolve("conf"));
		for (File f : raiz.resolve("003_megasoft/config").toFile().listFiles())
			Files.copy(f.toPath(), dir.resolve("conf").resolve(f.getName()));
		// The arguments are old/new pairs. They move VPos to port 27001 and its data into
		// dir/datos, point the configuration and pinpad paths into dir, and insert a
		// [timerTracker] section with onMode=1 ahead of [EMV], so that tracker() has a file to
		// read.
		edita("conf/vposconf.ini", "port=7001", "port=27001", "/tmp/vpos/", dir + "/datos/", "=003_megasoft/config",
				"=" + dir + "/conf", "/tmp/vpos-pinpad", dir + "/pinpad", "[EMV]", "[timerTracker]\nonMode=1\n\n[EMV]");
		edita("conf/2vposconf.ini", "ConnectTimeout=30000", "ConnectTimeout=3000");
		// RXTX only offers ports named in this property, so without it VPos could not open the
		// socat link at dir/pinpad.
		System.setProperty("gnu.io.rxtx.SerialPorts", dir + "/pinpad");
		tarjeta(CREDITO);
		dispositivo("pinpad", dev -> PinpadStandIn.main(new String[] {dev, dir + "/tarjeta"}));

		// Every <port>7xxx</port> becomes 27xxx, matching VPos's 27001. The relative file: and
		// scheduler paths are made absolute from raiz, because the server runs in this JVM, whose
		// working directory is not 001_b2b.
		String cfg = Files.readString(raiz.resolve("001_b2b/config/ServerConfig.xml"))
				.replaceAll("<port>7(\\d\\d\\d)</port>", "<port>27$1</port>")
				.replace("file:../003_megasoft/", "file:" + raiz + "/003_megasoft/")
				.replace("file:config/", "file:" + raiz + "/001_b2b/config/")
				.replace(">config/scheduler.xml<", ">" + raiz + "/001_b2b/config/scheduler.xml<")
				.replace("<log file=\"logs/\">", "<log file=\"" + dir + "/\">");
		Files.writeString(dir.resolve("ServerConfig.xml"), cfg);
		// The acquirer listens on each connector's port before the Merchant Server starts, so the
		// connectors find their hosts.
		Acquirer.start(dir + "/ServerConfig.xml");
		System.setProperty("merchant-config", dir + "/ServerConfig.xml");
		System.setProperty("status-port", "27999");
		new Thread(() -> Starter.main(new String[0])).start();
		// Polls up to 100 times at 100 ms, about ten seconds, and fails the whole class if nothing
		// answers on 27001.
		for (int i = 0; !escucha(27001); i++)
			if (i < 100)
				Thread.sleep(100);
			else
				fail("el Merchant Server no escucha en 27001");
		vpos = new VPos(dir + "/conf/");
	}

	@AfterClass
	public static void termina() throws Exception {
		for (Process p : socats)
			p.destroyForcibly().waitFor();
		// Reverse order lists children before their folders, so each folder is already empty when
		// it is deleted.
		Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	/**
	 * Each replace covers every occurrence of the literal. An odd number of arguments throws at
	 * cambios[i + 1].
	 */
	static void edita(String archivo, String... cambios) throws Exception {
		String s = Files.readString(dir.resolve(archivo));
		for (int i = 0; i < cambios.length; i += 2)
			s = s.replace(cambios[i], cambios[i + 1]);
		Files.writeString(dir.resolve(archivo), s);
	}

	interface Dispositivo { void abrir(String dev) throws Exception; }

	/** A socat pty pair: dir/nombre for VPos, dir/nombre-dev for the stand-in, run on its own thread. */
	static void dispositivo(String nombre, Dispositivo standIn) throws Exception {
		socats.add(new ProcessBuilder("socat", "pty,link=" + dir + "/" + nombre + ",raw,echo=0",
				"pty,link=" + dir + "/" + nombre + "-dev,raw,echo=0").start());
		while (!Files.exists(dir.resolve(nombre + "-dev")) || !Files.exists(dir.resolve(nombre)))
			Thread.sleep(100);
		Thread t = new Thread(() -> {
			try {
				standIn.abrir(dir + "/" + nombre + "-dev");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static void tarjeta(String pistas) throws Exception {
		Files.writeString(dir.resolve("tarjeta"), pistas + "\n");
	}

	/**
	 * Any failure to connect counts as not listening.
	 */
	static boolean escucha(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String leer(String archivo) throws Exception {
		return Files.readString(Path.of(archivo));
	}

	/** VPos's record of each message it sent and the answer's code (timerTracker on). */
	static String tracker() throws Exception {
		return leer(dir + "/datos/timer/1" + new SimpleDateFormat("ddMMyy").format(new Date()) + ".txt");
	}

	/** A card read, then a sale of it: the example's "lecturaBanda + datosExternos ...". */
	static void venta(String pistas, String monto, String tipoCuenta, String cvv2, String... extra) throws Exception {
		tarjeta(pistas);
		vpos.lecturaBanda("");
		// The fifth argument selects the operation as these tests use it: "0" for a sale, 122 for
		// a query, 171 for a refund, 111 for a reversal, and empty with an original sequence for a
		// void.
		vpos.datosExternos("12345678", monto, tipoCuenta, cvv2, "0", "", "", "", "", "", "", extra);
	}

	static void aprobada() {
		// VPos's message is the assertion text, so a decline shows its reason.
		assertEquals(vpos.getMensajeRespuesta(), "00", vpos.getCodRespuesta());
		assertEquals("APROBADA", vpos.getMensajeRespuesta());
		// Banco draws the authorisation number below 1000000 and pads it to six digits.
		assertEquals(6, vpos.getNumeroAutorizacion().length());
	}

	@Test
	public void m01ConfiguraCarpetasYLog() {
		for (String carpeta : new String[] {"vouchers", "archivosControl", "cierres", "logs"})
			assertTrue(carpeta, dir.resolve("datos").resolve(carpeta).toFile().isDirectory());
		assertTrue(dir.resolve("datos/logs/Vpos" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toFile().exists());
	}

	@Test
	public void m02LeeLaTarjetaEnElPinpad() throws Exception {
		tarjeta(CREDITO);
		vpos.lecturaBanda("");
		assertEquals("PEREZ/JUAN", vpos.getNombreCliente());
		// Only the first six and last four digits of the PAN remain.
		assertEquals("454000******0009", vpos.getNumeroTarjeta());
		assertEquals('C', vpos.getTipoTarjeta());
		assertEquals("2712", vpos.getFechaVencimiento());
	}

	@Test
	public void m03VentaCreditoYEntradaManual() throws Exception {
		venta(CREDITO, "100,00", "", "123");
		aprobada();
		assertTrue(leer(vpos.getNombreVoucher()).contains("MONTO: 100,00"));
		vpos.datosManuales("12345678", "80,00", "123", "PEREZ JUAN", "4540000000000009", "12/27", "", "", "141", "", "", 2);
		aprobada();
		// The control file stores the manual sale's amount with a dot, 80.00, under tag 5.
		assertTrue(leer(dir + "/datos/archivosControl/CAJA0001.txt").contains("<5>80.00</5>"));
	}

	/** The financing query (122) keeps the card's band in its control file encrypted, as setTarjeta reads it. */
	@Test
	public void m03bConsultaDeFinanciamiento() throws Exception {
		tarjeta(CREDITO);
		vpos.lecturaBanda("");
		vpos.datosExternos("12345678", "100,00", "", "123", "122", "", "", "", "", "", "");
		aprobada();
		String banda = Util.tagMessage(leer(dir + "/datos/archivosControl/CAJA0001_consulta_financiamiento.txt"), "6");
		// Read raw, the band must not reveal the PAN. Only decoding through Util's two steps
		// yields a Banda carrying it.
		assertFalse(new String(Base64.getMimeDecoder().decode(banda.replace("<SALTO/>", "")), StandardCharsets.ISO_8859_1).contains("4540000000000009"));
		assertEquals("4540000000000009", ((Banda) Util.decode64(Util.decode(banda))).getPan());
	}

	@Test
	public void m04VentaDebitoConPin() throws Exception {
		venta(DEBITO, "50,00", "1", "0");
		aprobada();
		assertTrue(tracker().contains(" 0151 00 "));
	}

	@Test
	public void m08AnulaDevuelveYReversa() throws Exception {
		venta(CREDITO, "30,00", "", "123");
		// The sale's sequence number is the reference for both the void (empty amount) and the
		// 10,00 refund (171).
		int original = vpos.getNumSeq();
		vpos.lecturaBanda("");
		vpos.datosExternos("12345678", "", "", "123", "", "", "", "" + original, "", "", "");
		aprobada();
		vpos.lecturaBanda("");
		vpos.datosExternos("12345678", "10,00", "", "123", "171", "", "", "" + original, "", "", "");
		aprobada();
		int devolucion = vpos.getNumSeq();
		// Reverses the refund by its own sequence number without reading a card. Afterwards no tag
		// 8 in the control file holds that number.
		vpos.datosExternos("", "", "", "", "111", "", "", "" + devolucion, "", "", "");
		assertEquals("00", vpos.getCodRespuesta());
		assertFalse(leer(dir + "/datos/archivosControl/CAJA0001.txt").contains("<8>" + devolucion + "</8>"));
	}

	@Test
	public void m09PrecierreYCierre() throws Exception {
		vpos.voucherPrecierre("");
		String reporte = leer(vpos.getArchivoCierre());
		// Three credit purchases, 100,00 + 80,00 (m03) + 30,00 (m08) = 210,00, and m08's void of
		// -30,00.
		assertTrue(reporte, reporte.contains("CREDITO\nCompras     0003          210,00\nAnulaciones 0001          -30,00"));
		// With every field empty the call performs the closing. Its report must match the
		// pre-close report from CONCILIADO onward, and the control file is gone.
		vpos.datosExternos("", "", "", "", "", "", "", "", "", "", "");
		String cierre = leer(vpos.getArchivoCierre());
		assertEquals(reporte.substring(reporte.indexOf("CONCILIADO")), cierre.substring(cierre.indexOf("CONCILIADO")));
		assertFalse(dir.resolve("datos/archivosControl/CAJA0001.txt").toFile().exists());
	}

	@Test
	public void m10PruebasDeComunicacion() throws Exception {
		vpos.testMerchant("");
		assertEquals("00", vpos.getCodRespuesta());
		vpos.testPayments("");
		assertTrue(leer(vpos.getArchivoTest()).contains("BANCODEMO\nIni:  "));
		assertTrue(leer(vpos.getArchivoTest()).contains("  OK"));
	}

	@Test
	public void ventaNegadaPorMonto() throws Exception {
		// 10.000,00 is 1000000 cents, equal to Banco.LIMITE, and codigo declines amounts >= LIMITE
		// with 51, so no authorisation number is returned.
		venta(CREDITO, "10.000,00", "", "123");
		assertEquals("51", vpos.getCodRespuesta());
		assertEquals("FONDOS INSUFICIENTES", vpos.getMensajeRespuesta());
		assertEquals("", vpos.getNumeroAutorizacion());
	}

	@Test
	public void ventaSinMonto() throws Exception {
		try {
			venta(CREDITO, "", "", "123");
			fail();
		} catch (VPosException e) {
			assertEquals("VPOS_ERROR_GA: ERROR EN DATOS DE LA TRANSACCION", e.getMessage());
		}
	}

	/** A sale through the server on that port, which ends in VS; then the port is the stand-in's again. */
	static void ventaSinConexion(int puerto) throws Exception {
		try {
			// The finally block restores 27001 even when the expected VS does not come, so later
			// tests reach the real server again.
			vpos.getSistConfiguracion().getVposConf().setInt("server", "port", puerto);
			VPos otra = new VPos(dir + "/conf/");
			tarjeta(CREDITO);
			otra.lecturaBanda("");
			otra.datosExternos("12345678", "20,00", "", "123", "0", "", "", "", "", "", "");
			fail();
		} catch (VPosException e) {
			assertEquals("VPOS_ERROR_VS: NO HAY CONEXION CON EL SERVIDOR", e.getMessage());
		} finally {
			vpos.getSistConfiguracion().getVposConf().setInt("server", "port", 27001);
		}
	}

	/** A server that takes the sale and never answers; the next sale first reverses it (111). */
	@Test
	public void servidorQueNoRespondeYReversoAntesDeLaVenta() throws Exception {
		// Port 0 takes any free port. The socket's backlog accepts the connection, but nothing
		// ever reads or answers it.
		try (ServerSocket mudo = new ServerSocket(0)) {
			ventaSinConexion(mudo.getLocalPort());
		}
		// The unanswered sale leaves 141 recorded for CAJA0001. That is why the next sale's
		// tracker lines show 0111 answered 00 before 0141 answered 00.
		assertEquals(141, vpos.getSistConfiguracion().getCodigo("CAJA0001"));
		// Only the lines appended after this length belong to the next sale.
		int antes = tracker().length();
		venta(CREDITO, "20,00", "", "123");
		aprobada();
		String enviados = tracker().substring(antes);
		assertTrue(enviados, enviados.matches("(?s).* 0111 00 .* 0141 00 .*"));
	}

	/** A server that announces a 100-byte answer and hangs up after 5: no answer, not a short one. */
	@Test
	public void servidorQueCortaLaTrama() throws Exception {
		try (ServerSocket corta = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = corta.accept()) {
					s.getInputStream().read(new byte[4096]);
					// The first two bytes, 0 and 100, announce the length, and only five bytes
					// follow before the socket closes.
					s.getOutputStream().write(new byte[] {0, 100, 0x60, 0, 1, 0, 0});
				} catch (Exception e) {
				}
			}).start();
			ventaSinConexion(corta.getLocalPort());
		}
	}
}
