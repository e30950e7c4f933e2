// Stand-in for the SQL Server JDBC driver, which can't be had here: its connections hand every
// statement on to H2 in MSSQLServer mode (com.h2database:h2 on the class path), changing only what H2
// does not take, the table hint of an INSERT ("insert into t with (rowlock) (...)").
// URL: jdbc:sqlserver:<H2 database>, e.g. jdbc:sqlserver:./001_b2b/target/db/Merchant1 opens
// jdbc:h2:./001_b2b/target/db/Merchant1;MODE=MSSQLServer.
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SqlServerDriver implements Driver {
	static final String PREFIX = "jdbc:sqlserver:";
	static final Pattern INSERT_HINT = Pattern.compile("(?is)^(\\s*insert\\s+into\\s+\\S+)\\s+with\\s*\\(\\s*rowlock\\s*\\)");

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		return (Connection) wrap(DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer", info), Connection.class);
	}

	/** the connection or statement, with the SQL of each call that takes it freed of an INSERT's table hint */
	static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && m.getName().matches("prepare.*|execute.*|addBatch|nativeSQL"))
				args[0] = INSERT_HINT.matcher((String) args[0]).replaceFirst("$1");
			try {
				Object r = m.invoke(target, args);
				return m.getName().equals("createStatement") ? wrap(r, Statement.class) : r;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
