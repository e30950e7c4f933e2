/*
 * Each test builds the shipped schema in an in-memory H2 database, binds a data source, the query
 * file and a Sequence setting in JNDI, and opens a Jdbc on those names. tearDown detaches Log from
 * the database and closes both connections. The tests cover saving a transaction twice, a failed
 * insert, and how Log stores its rows.
 */
package b2b.util.xmldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmdDB;
import b2b.util.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** B4: IsoCmdDB, Jdbc and Log.setDB on the shipped schema and query file, through the SQL Server stand-in over H2. */
public class JdbcTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while the JVM runs, so rows
	 * written through db can be read back through h2.
	 */
	static final String URL = "jdbc:h2:mem:Merchant1;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
	static final String DRIVER = "sqlserver.SqlServerDriver", SQLSERVER = "jdbc:sqlserver:mem:Merchant1;DB_CLOSE_DELAY=-1";
	/**
	 * Pipe-separated name and value pairs; b041 is the terminal that batchTerminal selects on.
	 */
	static final String TRX = "b002|4111111111111111|b004|000000012550|b039|00|b041|TERM0001";
	Connection h2;
	Jdbc db;

	@Before
	public void setUp() throws Exception {
		Log.setRuta("target/");
		h2 = DriverManager.getConnection(URL);
		h2.createStatement().execute("runscript from 'config/schema.sql'");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "b2b.util.jndi.ICFactory");
		Context ctx = new InitialContext();
		ctx.bind("jdbc/test", new DSource(DRIVER, SQLSERVER, "", ""));
		ctx.bind("querys/test", "file:config/querys.xml");
		ctx.bind("resources/Sequence", "no");
		db = new Jdbc("jdbc/test", "querys/test");
	}

	@After
	public void tearDown() throws Exception {
		Log.unsetDB();
		db.close();
		h2.close();
	}

	int nextId() throws Exception {
		ResultSet rs = h2.createStatement().executeQuery("select next_id from sequence_numbers");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void savesNewTransactionThenUpdatesIt() throws Exception {
		IsoCmdDB trx = new IsoCmdDB(TRX);
		assertTrue(trx.save("Batch", null, db));
		// The second save must update the first row, not add one: the check below expects one row
		// with batchid 1 and b039 05.
		trx.replace("b039", "05");
		assertTrue(trx.save("Batch", null, db));

		PreparedStatement ps = db.getPrepareStatement("batchTerminal");
		ps.setString(1, "TERM0001");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("batchid"));
		assertEquals("4111111111111111", rs.getString("b002"));
		assertEquals(12550, rs.getInt("b004"));
		assertEquals("05", rs.getString("b039"));
		assertFalse(rs.next());
	}

	@Test
	public void failedInsertRollsBackItsSequence() throws Exception {
		try {
			// Amount ABC makes the insert fail with H2's data conversion error, which save wraps
			// in a B2BException as both cause and message.
			new IsoCmdDB(TRX.replace("000000012550", "ABC")).save("Batch", null, db);
			fail();
		} catch (B2BException e) {
			assertTrue(e.getCause().getMessage().startsWith("Data conversion error"));
			assertTrue(e.getMessage(), e.getMessage().contains("Data conversion error"));
		}
		// Zero means the sequence step taken for the failed insert was rolled back with it.
		assertEquals(0, nextId());
		assertTrue(IsoCmdDB.stoped);
	}

	@Test
	public void logRowsOf250Characters() throws Exception {
		Log.setDB(DRIVER, SQLSERVER, "", "", "Log");
		// 600 characters are split into rows of 250, 250 and 100, with linea 1 to 3. The trace and
		// the log each store that set, so every linea appears twice.
		Log.log("x".repeat(600), "JdbcTest", "log", Log.LOG, Log.LOG_MIN);
		// the trace's rows, then the log's
		ResultSet rs = db.executeQuery("select linea, length(mensaje) from Log where clase = 'JdbcTest' order by linea");
		for (int[] row : new int[][] {{1, 250}, {1, 250}, {2, 250}, {2, 250}, {3, 100}, {3, 100}}) {
			assertTrue(rs.next());
			assertEquals(row[0], rs.getInt(1));
			assertEquals(row[1], rs.getInt(2));
		}
		h2.createStatement().execute("delete from Log");
		// showErr stores one row: tipo T000, the text and exception message joined by an ERROR
		// marker, and both class names joined by a pipe.
		Log.showErr(new Exception("sin disco"), "B2B", "JdbcTest", "log", "grabando");
		rs = db.executeQuery("select tipo, mensaje, clase from Log where metodo = 'log'");
		assertTrue(rs.next());
		assertEquals("T000", rs.getString(1));
		assertEquals("grabando, @@@@@@@@@@@@ ERROR: sin disco", rs.getString(2));
		assertEquals("B2B|JdbcTest", rs.getString(3));
	}
}
