package b2b.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/** B6: the console calculators on typed input, at the edges of their masks and bitmaps. */
public class CalculatorsTest {

	interface Main { void run(String[] a) throws Exception; }

	/** Runs a main on the typed lines and gives back its answer: the text after the last prompt. */
	static String run(Main main, String typed) throws Exception {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			main.run(new String[0]);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		String s = buf.toString().trim();
		return s.substring(s.lastIndexOf(':') + 1).trim();
	}

	@Test
	public void logMaskReadsBitsZeroTo32() throws Exception {
		assertEquals("4294967297", run(b2b.util.log.GetLogValue::main, "0,32\n"));
		assertEquals("0 32", run(b2b.util.log.GetCampos::main, "4294967297\n"));
		assertEquals("1 4294967296", run(b2b.util.log.GetCamposValor::main, "4294967297\n"));
		// bit 33 is past what GetCampos reads
		assertEquals("", run(b2b.util.log.GetCampos::main, "8589934592\n"));
		assertEquals("8589934592", run(b2b.util.log.OnOffLog::main, "1\n0,0,33,1\n"));
	}

	@Test
	public void bitmapFieldsOneToWidth() throws Exception {
		assertEquals("8000000000000001", run(b2b.util.bitmap.GetBitmap::main, "16\n1,64\n"));
		assertEquals("1 64", run(b2b.util.bitmap.GetCampos::main, "8000000000000001\n"));
		// the typed width counts leading zeros
		assertEquals("5", run(b2b.util.bitmap.GetCampos::main, "0800\n"));
		assertEquals("1", run(b2b.util.bitmap.OnOffBitmap::main, "8000\n1,0,16,1\n"));
	}

	@Test(expected = ArithmeticException.class)
	public void bitmapFieldPastWidthFails() throws Exception {
		run(b2b.util.bitmap.GetBitmap::main, "4\n17\n");
	}
}
