package b2b.util.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import b2b.util.xmldb.DSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.junit.Test;

/** B8: the shipped database configuration built by XMLParser, its names looked up through ICFactory. */
public class XMLParserTest {

	@Test
	public void shippedResourcesReachIContextMain() throws Exception {
		Hashtable env = new XMLParser().getEnviroment("config/db/ServerConfig.xml");
		assertTrue(env.get("jdbc/Merchant1") instanceof DSource);
		assertEquals("no", env.get("resources/Sequence"));

		System.setProperty("merchant-config", "config/db/ServerConfig.xml");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			IContext.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("valor Merchant1 en H2"));
		// closing one InitialContext leaves the names to the others
		new InitialContext().close();
		assertTrue(new InitialContext().lookup("jdbc/Merchant1") instanceof DSource);
	}
}
