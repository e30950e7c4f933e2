/*
 * Runs every test once per printer driver, Bixolon and BMCCamel, each built from a port name. Each
 * port's output is read back from the folder named by printer.dir, which points to a fresh
 * temporary folder before each test. The tests cover a full print, a missing voucher file, a port
 * that fails to open and a rejected line.
 */
package com.bravedex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravedex.printer.bixolon.Bixolon;
import com.bravedex.printer.bmc.BMCCamel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

// P1 (Bixolon over the tfhka stand-in) and P2 (BMCCamel over the BMCNative stand-in):
// each printer's port is the file <port>.txt in the folder printer.dir.
@RunWith(Parameterized.class)
public class FiscalPrinterTest
{
	/**
	 * The first element of each row names the run.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> impresoras()
	{
		Function<String, AbstractFiscalPrinter> bixolon = Bixolon::new, bmc = BMCCamel::new;
		return Arrays.asList(new Object[][] {{"P1 Bixolon", bixolon}, {"P2 BMCCamel", bmc}});
	}

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	private final Function<String, AbstractFiscalPrinter> impresora;

	/**
	 * job only labels the run; the tests use just the factory.
	 */
	public FiscalPrinterTest(String job, Function<String, AbstractFiscalPrinter> impresora)
	{
		this.impresora = impresora;
	}

	@Before
	public void puertos()
	{
		System.setProperty("printer.dir", carpeta.getRoot().getPath());
	}

	@Test
	public void imprimeCadaLineaYCierra() throws Exception
	{
		// Each voucher line reaches the port prefixed with 800, the empty line included, and a
		// single 810 line follows the last one.
		impresora.apply("COM2").print(voucher("COMERCIO DEMO", "", "TOTAL Bs. 125,50"));
		assertEquals(Arrays.asList("800 COMERCIO DEMO", "800 ", "800 TOTAL Bs. 125,50", "810 "), impreso("COM2"));
	}

	@Test
	public void archivoInexistente()
	{
		assertError(new File(carpeta.getRoot(), "no-existe.txt").getPath(), "COM1", "No se encuentra el archivo de voucher");
	}

	@Test
	public void puertoQueNoAbre() throws Exception
	{
		assertError(voucher("HOLA"), "LPT1", "Error al abrir el puerto");
	}

	@Test
	public void lineaRechazada() throws Exception
	{
		// The 41-character line is rejected, so only the line before it is written and no 810 line
		// follows.
		assertError(voucher("PRIMERA", "X".repeat(41), "TERCERA"), "COM3", "Error al imprimir en la impresora");
		assertEquals(Arrays.asList("800 PRIMERA"), impreso("COM3"));
	}

	private void assertError(String archivo, String puerto, String mensaje)
	{
		try
		{
			impresora.apply(puerto).print(archivo);
			// fail throws an AssertionError, which is not an Exception, so it passes through the
			// catch below.
			fail("print should fail");
		}
		catch(Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(mensaje));
		}
	}

	private String voucher(String... lineas) throws Exception
	{
		File archivo = carpeta.newFile();
		Files.write(archivo.toPath(), Arrays.asList(lineas));
		return archivo.getPath();
	}

	private List<String> impreso(String puerto) throws Exception
	{
		return Files.readAllLines(new File(carpeta.getRoot(), puerto + ".txt").toPath());
	}
}
