/*
 * Runs Log's demo main in a child JVM and checks the .log, .out and .err files it leaves in its
 * working folder. Checks that activado combines the enabled-type mask with each type's own level
 * mask. Runs b2b.util.Test's main with stdin and stdout swapped.
 */
package b2b.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** B7: Log's demo main and its level masks; b2b.util.Test's main. */
public class LogTest {

	/**
	 * Reads the first file in dir whose name starts with Log and ends with ext; with no match the
	 * [0] index throws.
	 */
	static String file(File dir, String ext) throws Exception {
		return Files.readString(dir.listFiles((d, n) -> n.startsWith("Log") && n.endsWith(ext))[0].toPath());
	}

	@Test
	public void demoMainWritesItsLogFiles() throws Exception {
		// The child runs with this empty folder as its working directory, so its log files land
		// here and nowhere else.
		File dir = Files.createTempDirectory("log").toFile();
		// its main ends in System.exit: run it as its own program, in its own folder
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), Log.class.getName()).directory(dir).start();
		assertEquals(0, p.waitFor());
		assertTrue(file(dir, ".log").contains("|T1|N1|main|b2b.util.log.Log|metodox|000000|abc|"));
		assertTrue(file(dir, ".out").contains("|metodox traza|000000|1234567890abcdef"));
		assertTrue(file(dir, ".err").contains("|main||en main|Error: DEMO"));
	}

	@Test
	public void levelMaskPerTipoBit() {
		// Two type bits are enabled, LOG and the sign bit, and each gets its own level mask below.
		Log.setTipoLog(Log.LOG | Integer.MIN_VALUE);
		Log.setNivelLog(Log.LOG, Log.LOG_MIN | Log.LOG_MED);
		Log.setNivelLog(Integer.MIN_VALUE, Log.LOG_MAX);
		assertTrue(Log.activado(Log.LOG, Log.LOG_MED));
		assertFalse(Log.activado(Log.LOG, Log.LOG_MAX));
		assertTrue(Log.activado(Integer.MIN_VALUE, Log.LOG_MAX));
		assertFalse(Log.activado(2, Log.LOG_MIN));
	}

	@Test
	public void testMainPrintsGmtTime() throws Exception {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Main is given one empty input line, and the finally block puts the real streams back
		// even if main throws.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			b2b.util.Test.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		// (?s) lets .* span lines: ten digits and a line break first, and the output must end with
		// the comparison sentence and a line break.
		assertTrue(buf.toString(), buf.toString().matches("(?s)\\d{10}\\R.*Fecha de referencia es (mayor|menor)\\R"));
	}
}
