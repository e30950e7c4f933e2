// B4: saves one transaction through IsoCmdDB into the Merchant Server database (an insert, then the
// same record again as an update) and reads it back
// with a named query, with the DataSource, the query file and the sequence mode named through JNDI
// (b2b.util.jndi, from -Dmerchant-config) and the log written to the database by Log.setDB.
// java -DDataBase=Merchant1 -cp ... 001_b2b/config/db/DbDemo.java "b002|4111111111111111|...|b041|TERM0001"
import b2b.platform.base.IsoCmdDB;
import b2b.util.Util;
import b2b.util.jndi.XMLParser;
import b2b.util.log.Log;
import b2b.util.xmldb.Jdbc;

import electric.xml.Document;
import electric.xml.Element;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;

class DbDemo {
	public static void main(String[] a) throws Exception {
		String config = System.getProperty("merchant-config", "001_b2b/config/db/ServerConfig.xml");
		System.setProperty("merchant-config", config);
		System.setProperty("java.naming.factory.initial", "b2b.util.jndi.ICFactory");
		new InitialContext(new XMLParser().getEnviroment());
		Element log = new Document(new File(config)).getRoot().getElement("log");
		Log.setDB(Util.getString("driver", log), Util.getString("url", log), Util.getString("user", log),
			Util.getString("password", log), Util.getString("table", log));

		Jdbc db = new Jdbc("jdbc/Merchant1", "querys/Merchant1");
		IsoCmdDB trx = new IsoCmdDB(a[0]);
		trx.save("Batch", null, db);
		System.out.println("IsoCmdDB insert: batchid " + trx.getTableID());
		trx.save("Batch", null, db);
		System.out.println("IsoCmdDB update: batchid " + trx.getTableID());
		Log.log("transaccion guardada, batchid " + trx.getTableID(), "DbDemo", "main", Log.LOG, Log.LOG_MIN);

		PreparedStatement q = db.getPrepareStatement("batchTerminal");
		q.setString(1, trx.getString("b041"));
		ResultSet rs = q.executeQuery();
		while (rs.next()) {
			StringBuilder row = new StringBuilder("Batch:");
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(' ').append(rs.getMetaData().getColumnName(i).toLowerCase()).append('=').append(rs.getString(i));
			System.out.println(row);
		}
		q.close();
		rs = db.executeQuery("querys/Merchant1", "logFilas");
		rs.next();
		System.out.println("Log: " + rs.getInt(1) + " filas");
		db.close();
		Log.unsetDB();
	}
}
