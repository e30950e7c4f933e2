/*
 * Runs VPos against device programs on ptys: a second pinpad answering as an Intellect and a
 * cheque reader that sends the line kept in dir/micr. Setup reuses VPosTest's environment, then
 * builds one shared VPos. Tests run in name order and share that VPos and the single vposconf.ini,
 * so any setting a test changes through conf is put back in a finally block before the next test
 * builds its own VPos.
 */
package ve.com.megasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ve.com.megasoft.util.DialogosTest.buscar;
import static ve.com.megasoft.util.DialogosTest.cerrar;
import static ve.com.megasoft.util.DialogosTest.click;
import static ve.com.megasoft.util.DialogosTest.ventana;

import device.ChequeReader;
import pinpad.PinpadStandIn;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ve.com.megasoft.bean.DatosTeclado;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.llavesemv.LlavePublicaEMV;
import ve.com.megasoft.llavesemv.ManejadorDeLlavesEMV;
import ve.com.megasoft.util.DialogosTest;

/**
 * The jobs M2 (Intellect, JadeAdvantage, Ingenico), M5-M7 and M11-M14 on VPosTest's whole, with a
 * second pinpad stand-in answering as an Intellect and the cheque reader stand-in, each on a pty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VPosOtrosTest {
	/**
	 * Track 1 and track 2 of a debit card; m02 checks that the holder name GOMEZ/ANA is read from
	 * it.
	 */
	static final String DEBITO = "%B5890000000000002^GOMEZ/ANA^27121200000000000000?;5890000000000002=27121200000000000000?";
	static Path dir;
	static VPos vpos;

	@BeforeClass
	public static void arranca() throws Exception {
		// Must run first: it creates dir and the first pinpad, and everything below uses that dir.
		VPosTest.arranca();
		dir = VPosTest.dir;
		// The last argument makes this pinpad answer as an Intellect; it reads the card from the
		// same dir/tarjeta file as the first pinpad.
		VPosTest.dispositivo("pinpad2", dev -> PinpadStandIn.main(new String[] {dev, dir + "/tarjeta", "1234", "intellect"}));
		// The MICR file is written before the reader starts, so it has a line to send.
		micr("<00012345>01050123450123456789:");
		VPosTest.dispositivo("cheque", dev -> ChequeReader.main(new String[] {dev, dir + "/micr"}));
		// RXTX opens only the ports named in this colon-separated list, so all three ptys are
		// listed.
		System.setProperty("gnu.io.rxtx.SerialPorts", dir + "/pinpad:" + dir + "/pinpad2:" + dir + "/cheque");
		// Set before the shared VPos is built on the next line, so that VPos reads the cheque
		// reader's port.
		conf("checkread", "puerto", dir + "/cheque");
		vpos = new VPos(dir + "/conf/");
	}

	@AfterClass
	public static void termina() throws Exception {
		VPosTest.termina();
	}

	/** A setting of vposconf.ini, read by the VPos built next (all of them share the file). */
	static void conf(String seccion, String clave, String valor) throws Exception {
		VPosTest.vpos.getSistConfiguracion().getVposConf().setString(seccion, clave, valor);
	}

	static void micr(String linea) throws Exception {
		// Replaces the whole file with one line; the reader sends whatever the file holds.
		Files.writeString(Path.of(dir + "/micr"), linea + "\n");
	}

	/** The call ctas of datosExternos with the card read first, when there is one. */
	static void llamada(VPos v, String pistas, String tipoCuenta, String ctas, String... extra) throws Exception {
		// Null skips the card read, for calls that carry their card data in extra or need none.
		if (pistas != null) {
			VPosTest.tarjeta(pistas);
			v.lecturaBanda("");
		}
		// With no account type the fourth argument is "123"; with one, it is "0".
		v.datosExternos("12345678", "100,00", tipoCuenta, tipoCuenta.equals("") ? "123" : "0", ctas, "", "", "", "", "", "", extra);
		// The message is the ctas code, so a failure names the call that failed.
		assertEquals(ctas, "00", v.getCodRespuesta());
	}

	@Test
	public void m02OtrosPinpads() throws Exception {
		try {
			// Each pair is a pinpad tipo and its port: tipo 2 uses the Intellect on pinpad2, while
			// tipos 3 and 4 use the first pinpad.
			for (String[] p : new String[][] {{"2", "pinpad2"}, {"3", "pinpad"}, {"4", "pinpad"}}) {
				conf("pinpad", "tipo", p[0]);
				conf("pinpad", "puerto", dir + "/" + p[1]);
				VPos v = new VPos(dir + "/conf/");
				VPosTest.tarjeta(DEBITO);
				v.lecturaBanda("");
				assertEquals(p[0], "GOMEZ/ANA", v.getNombreCliente());
				llamada(v, null, "1", "0");
			}
		} finally {
			// Restored even on failure, since every later VPos reads the same file.
			conf("pinpad", "tipo", "1");
			conf("pinpad", "puerto", dir + "/pinpad");
		}
	}

	@Test
	public void m05Consultas() throws Exception {
		for (String ctas : new String[] {"3", "8", "11", "13", "25", "122"})
			llamada(vpos, VPosTest.CREDITO, "", ctas);
		llamada(vpos, DEBITO, "1", "3");
	}

	@Test
	public void m06CardsYLealtad() throws Exception {
		// Loads the loyalty products; the assertion checks that product 001 is known before ctas
		// 17 uses it at 460.
		vpos.loginProductos("");
		assertEquals("ARROZ 1 KG", vpos.getSistConfiguracion().getDescripcionLealtad("001"));
		for (String ctas : new String[] {"12", "14", "15", "16", "26", "29"})
			llamada(vpos, VPosTest.CREDITO, "", ctas);
		llamada(vpos, VPosTest.CREDITO, "", "17", "001", "2");
		llamada(vpos, DEBITO, "1", "28");
		llamada(vpos, null, "", "27", "B4540000000000009^PEREZ/JUAN^27121010000000000000", "4540000000000009=27121010000000000000");
		llamada(vpos, null, "", "185", "1", "2", "3", "4567", "5");
		llamada(vpos, null, "", "205", "REF001", "01");
		llamada(vpos, null, "", "206", "REF002", "01");
	}

	@Test
	public void m07Cheques() throws Exception {
		// The MICR line splits into the cheque number between '<' and '>' (00012345) and the
		// account after it (01050123450123456789).
		vpos.lecturaCheque("");
		assertEquals("00012345", vpos.getNumeroCheque());
		assertEquals("01050123450123456789", vpos.getNumeroCuenta());
		vpos.datosExternos("12345678", "75,00", "", "", "", vpos.getNumeroCheque(), vpos.getNumeroCuenta(), "", "", "", "");
		assertEquals("00", vpos.getCodRespuesta());
		vpos.datosExternos("12345678", "60,00", "", "", "", "00012346", "01340123450123456789", "", "", "", "", new String[] {"1", "2"});
		assertEquals("00", vpos.getCodRespuesta());
		vpos.datosManuales("12345678", "40,00", "00012347", "01050123450123456789", "", new String[0]);
		assertEquals("00", vpos.getCodRespuesta());
		assertTrue(vpos.getRecibo(), vpos.getRecibo().contains("APROBADA"));
	}

	/** A MICR line the reader could not read ('!') is reset and reported, and so is a short account. */
	@Test
	public void m07ChequeIlegibleOCuentaCorta() throws Exception {
		try {
			// The '!' marks an unreadable digit: the call returns with SA in getMensajeError, and
			// no exception is thrown.
			micr("<0001!345>01050123450123456789:");
			vpos.lecturaCheque("");
			assertEquals("SA", vpos.getMensajeError());
			// A 10-digit account must throw GA; fail() catches a call that returns instead.
			micr("<00012345>0105012345:");
			vpos.lecturaCheque("");
			fail();
		} catch (VPosException e) {
			assertEquals("VPOS_ERROR_GA: ERROR EN DATOS DE LA TRANSACCION", e.getMessage());
		} finally {
			// Put back so later tests read a good cheque.
			micr("<00012345>01050123450123456789:");
		}
	}

	@Test
	public void m11ReportesDeMesero() throws Exception {
		llamada(vpos, VPosTest.CREDITO, "", "136", "7");
		// Adds 15,00 to the earlier sale found by its numSeq: 100,00 + 15,00 = 115,00, which
		// getAmount gives as 11500.
		vpos.datosManuales("", "15,00", "", "", "", "", "", "", "181", "" + vpos.getNumSeq(), "", 0);
		assertEquals("11500", vpos.getAmount());
		String detalle = VPosTest.leer(vpos.reporteMeseroDetalle(7, ""));
		assertTrue(detalle, detalle.contains("0007                2635") && detalle.contains("\n15,00                     115,00\n"));
		String resumen = VPosTest.leer(vpos.reporteMeseroResumen(0, ""));
		// The summary must show waiter 0007's 15,00 and must not show the 115,00 total.
		assertTrue(resumen, resumen.contains("\nTOTAL 0007  Bs             15,00\n") && !resumen.contains("115,00"));
	}

	@Test
	public void m12ExtrasDelPinpad() throws Exception {
		llamada(vpos, VPosTest.CREDITO, "", "0");
		vpos.imprimeVoucher(vpos.getNombreVoucher());
		vpos.esperarTecla();
		// Two captures in a row; each must leave a file that ImageIO can read as an image.
		for (int firma = 0; firma < 2; firma++)
			assertNotNull(ImageIO.read(new File(vpos.capturarFirma(""))));
		try {
			// With tipo 4 (Ingenico), printing a voucher on the pinpad must fail with NK.
			conf("pinpad", "tipo", "4");
			new VPos(dir + "/conf/").imprimeVoucher(vpos.getNombreVoucher());
			fail();
		} catch (VPosException e) {
			assertEquals("VPOS_ERROR_NK: DISPOSITIVO NO SOPORTADO", e.getMessage());
		} finally {
			conf("pinpad", "tipo", "1");
		}
	}

	@Test
	public void m13LlavesEMV() throws Exception {
		VPos vpos = new VPos(dir + "/conf/");
		// Call 800 lists the EMV keys: 2 before loading them to the pinpad, and 4 after.
		vpos.datosExternos("", "", "", "", "800", "", "", "", "", "", "");
		List<?> llaves = ManejadorDeLlavesEMV.listaDeLlaves();
		assertEquals(2, llaves.size());
		assertEquals("010001", ((LlavePublicaEMV) llaves.get(1)).getExponente());
		vpos.cargarLlavesAlPINPad();
		vpos.datosExternos("", "", "", "", "800", "", "", "", "", "", "");
		assertEquals(4, ManejadorDeLlavesEMV.listaDeLlaves().size());
	}

	/** The Provimillas sale with [MESSAGEBOX] active=1 on a touch screen: percentage, same card?, balance. */
	@Test(timeout = 120000)
	public void m14Dialogos() throws Exception {
		DialogosTest.pantalla();
		PrintStream salida = System.out;
		ByteArrayOutputStream enviado = new ByteArrayOutputStream();
		StringBuilder saldo = new StringBuilder();
		DialogosTest.Persona p = null;
		try {
			conf("MESSAGEBOX", "active", "1");
			VPos v = new VPos(dir + "/conf/", new DatosTeclado(true, true, false, null));
			p = new DialogosTest.Persona(() -> {
				Window w = ventana(DialogosTest.PROVIMILLAS);
				click(buscar(w, JFormattedTextField.class, null));
				Window teclado = ventana(null);
				// Three Backspaces clear the field, then 0, 0, 5 enters 5 %, which shows up as
				// porc_desc=5 at 572.
				for (String k : new String[] {"Backspace", "Backspace", "Backspace", "0", "0", "5", "Aceptar"})
					click(buscar(teclado, AbstractButton.class, k));
				cerrar(w, "Aceptar");
				cerrar(ventana("Provimillas"), "No");
				Window aviso = ventana("VPOS");
				saldo.append(buscar(aviso, JOptionPane.class, null).getMessage());
				cerrar(aviso, "OK");
			});
			// Captures what VPos prints while the sale runs; the original stream is put back in
			// finally.
			System.setOut(new PrintStream(enviado, true));
			llamada(v, VPosTest.CREDITO, "", "1");
		} finally {
			System.setOut(salida);
			conf("MESSAGEBOX", "active", "0");
			new VPos(dir + "/conf/");
			if (p != null)
				p.fin();
		}
		// What was printed must show payment method 99 and the 5 % discount.
		assertTrue(enviado.toString().matches("(?s).*mediopago=99, .*porc_desc=5, .*"));
		assertEquals("SALDO PENDIENTE POR CANCELAR :  95.0 BS.", saldo.toString()); // 100,00 less the 5 % paid with points
	}
}
