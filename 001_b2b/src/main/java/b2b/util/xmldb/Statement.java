/*
 * Wraps a driver's java.sql.Statement and forwards nearly every call to it. Each execute variant
 * logs the SQL first and, when Log.activado(1, 16) holds, reads the timer around the call and logs
 * the elapsed value. Result sets from executeQuery and getResultSet come back wrapped in the
 * package's ResultSet, so callers never see the driver's own. The overloads that take
 * generated-key arguments return fixed defaults without reaching the wrapped statement.
 */
package b2b.util.xmldb;

import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import java.sql.Connection;
import java.sql.SQLWarning;

/**
 * Title:        xFileDB
 * Description:  Clase envoltura. Aqui va toda la logica que se desea realizar
 * para cada query que se ejecute.
 */
public class Statement implements java.sql.Statement
{
    /**
     * Stays null with the no-argument constructor until a subclass or package code sets it, and
     * every delegating method dereferences it.
     */
    protected java.sql.Statement stmt = null;
    protected HiResTimer timer = new HiResTimer();

    public Statement( ) {}
    public Statement( java.sql.Statement s )
    {
        stmt = s;
    }

    public java.sql.ResultSet executeQuery(String sql) throws java.sql.SQLException
    {
        Log.traza("procediendo a ejecutar " + '[' + sql + ']',
                  this, "executeQuery", 1,
                  4);
        double dStart = 0;
        // The same check guards both the timer start and the timing log, so when the level is off
        // the timer is never read and dStart stays 0.
        if(Log.activado(1, 16))
            dStart = timer.start();
        // The driver's result set is wrapped before the timing log, so the logged time covers only
        // the execution call.
        java.sql.ResultSet res = new ResultSet(stmt.executeQuery(sql));
        if(Log.activado(1, 16))
            Log.traza("tiempo del query " + '[' + sql + "] "+timer.end(dStart),
                      this, "executeQuery", 1,
                      16);
        return res;
    }

    public int executeUpdate(String sql) throws java.sql.SQLException
    {
        Log.traza("procediendo a ejecutar " + '[' + sql + ']',
                  this, "executeUpdate", 1,
                  4);
        double dStart = 0;
        if(Log.activado(1, 16))
            dStart = timer.start();
        // No wrapping is needed here, because executeUpdate returns the row count as is.
        int res = stmt.executeUpdate(sql);
        if(Log.activado(1, 16))
            Log.traza("tiempo del query " + '[' + sql + "] "+timer.end(dStart),
                      this, "executeUpdate", 1,
                      16);
        return res;
    }

    public void close() throws java.sql.SQLException
    {
        Log.traza("cerrando",
                  this, "close", 1,
                  4);
        // Closes the wrapped statement itself; this class holds no other resources to release.
        stmt.close();
    }

    public int getMaxFieldSize() throws java.sql.SQLException
    {
        return stmt.getMaxFieldSize();
    }
    public void setMaxFieldSize(int max) throws java.sql.SQLException
    {
        stmt.setMaxFieldSize(max);
    }
    public int getMaxRows() throws java.sql.SQLException
    {
        return stmt.getMaxRows();
    }
    public void setMaxRows(int max) throws java.sql.SQLException
    {
        stmt.setMaxRows(max);
    }
    public void setEscapeProcessing(boolean enable) throws java.sql.SQLException
    {
        stmt.setEscapeProcessing(enable);
    }
    public int getQueryTimeout() throws java.sql.SQLException
    {
        return stmt.getQueryTimeout();
    }
    public void setQueryTimeout(int seconds) throws java.sql.SQLException
    {
        stmt.setQueryTimeout(seconds);
    }
    public void cancel() throws java.sql.SQLException
    {
        Log.traza("cancelando",
                  this, "cancel", 1,
                  4);
        stmt.cancel();
    }
    public SQLWarning getWarnings() throws java.sql.SQLException
    {
        return stmt.getWarnings();
    }
    public void clearWarnings() throws java.sql.SQLException
    {
        stmt.clearWarnings();
    }
    public void setCursorName(String name) throws java.sql.SQLException
    {
        stmt.setCursorName(name);
    }
    public boolean execute(String sql) throws java.sql.SQLException
    {
        Log.traza("procediendo a ejecutar " + '[' + sql + ']',
                  this, "execute", 1,
                  4);
        double dStart = 0;
        if(Log.activado(1, 16))
            dStart = timer.start();
        // Unlike executeQuery, the timing log for execute does not repeat the SQL text; it was
        // logged just before the call.
        boolean res = stmt.execute(sql);
        if(Log.activado(1, 16))
            Log.traza("tiempo del query " + timer.end(dStart),
                      this, "execute", 1,
                      16);
        return res;
    }
    public java.sql.ResultSet getResultSet() throws java.sql.SQLException
    {
        // Wrapped the same way as the result of executeQuery; null when there is no result set.
        java.sql.ResultSet rs = stmt.getResultSet();
        return rs == null ? null : new ResultSet(rs);
    }
    public int getUpdateCount() throws java.sql.SQLException
    {
        return stmt.getUpdateCount();
    }
    public boolean getMoreResults() throws java.sql.SQLException
    {
        return stmt.getMoreResults();
    }
    public void setFetchDirection(int direction) throws java.sql.SQLException
    {
        stmt.setFetchDirection(direction);
    }
    public int getFetchDirection() throws java.sql.SQLException
    {
        return stmt.getFetchDirection();
    }
    public void setFetchSize(int rows) throws java.sql.SQLException
    {
        stmt.setFetchSize(rows);
    }
    public int getFetchSize() throws java.sql.SQLException
    {
        return stmt.getFetchSize();
    }
    public int getResultSetConcurrency() throws java.sql.SQLException
    {
        return stmt.getResultSetConcurrency();
    }
    public int getResultSetType() throws java.sql.SQLException
    {
        return stmt.getResultSetType();
    }
    /**
     * Only the added SQL is logged, and nothing runs until executeBatch.
     */
    public void addBatch(String sql) throws java.sql.SQLException
    {
        Log.traza("agregando " + '[' + sql + ']',
                  this, "addBatch", 1,
                  4);
        stmt.addBatch(sql);
    }
    public void clearBatch() throws java.sql.SQLException
    {
        Log.traza("limpiando batch",
                  this, "clearBatch", 1,
                  4);
        stmt.clearBatch();
    }
    public int[] executeBatch() throws java.sql.SQLException
    {
        Log.traza("ejecutando batch",
                  this, "executeBatch", 1,
                  4);
        double dStart = 0;
        if(Log.activado(1, 16))
            dStart = timer.start();
        // The returned per-statement counts come straight from the driver, in the order the
        // statements were added.
        int[] res = stmt.executeBatch();
        if(Log.activado(1, 16))
            Log.traza("tiempo del query " + timer.end(dStart),
                      this, "executeBatch", 1,
                      16);
        return res;
    }
    public Connection getConnection() throws java.sql.SQLException
    {
        Log.traza("retornando conexion",
                  this, "getConnection", 1,
                  4);
        // Returns the driver's connection, not any wrapper the caller may have obtained it
        // through.
        return stmt.getConnection();
    }

    // sin implementar: retornan valores por defecto
    public boolean execute(String sql, int autoGeneratedKeys) throws java.sql.SQLException{
      // The SQL is never passed to stmt, so nothing runs on the database for any of these
      // overloads.
      return false;
    }

    public boolean execute(String sql, int[] columnIndexes) throws java.sql.SQLException{
      return false;
    }

    public boolean execute(String sql, String[] columnNames) throws java.sql.SQLException{
      return false;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws java.sql.SQLException{
      return 0;
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws java.sql.SQLException{
      return 0;
    }

    public int executeUpdate(String sql, String[] columnNames) throws java.sql.SQLException{
      return 0;
    }

    /**
     * Callers that want keys get null here even when execute or executeUpdate produced them on the
     * wrapped statement.
     */
    public java.sql.ResultSet 	getGeneratedKeys() throws java.sql.SQLException{
      return null;
    }

    public boolean 	getMoreResults(int current) throws java.sql.SQLException{
      return false;
    }

    public int 	getResultSetHoldability() throws java.sql.SQLException{
      return 0;
    }

    // JDBC 4: delegados
    public boolean isClosed() throws java.sql.SQLException
    {
        // The remaining JDBC 4 methods report the wrapped statement's state, since this wrapper
        // keeps no state of its own.
        return stmt.isClosed();
    }
    public void setPoolable(boolean poolable) throws java.sql.SQLException
    {
        stmt.setPoolable(poolable);
    }
    public boolean isPoolable() throws java.sql.SQLException
    {
        return stmt.isPoolable();
    }
    public void closeOnCompletion() throws java.sql.SQLException
    {
        stmt.closeOnCompletion();
    }
    public boolean isCloseOnCompletion() throws java.sql.SQLException
    {
        return stmt.isCloseOnCompletion();
    }
    /**
     * Unwrapping goes to the driver's statement. isWrapperFor therefore answers for it, so asking
     * about this wrapper class itself does not return true here.
     */
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException
    {
        return stmt.unwrap(iface);
    }
    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException
    {
        return stmt.isWrapperFor(iface);
    }

}
