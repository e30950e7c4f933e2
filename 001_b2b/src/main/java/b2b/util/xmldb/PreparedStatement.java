/*
 * Wraps the driver's prepared statement. The query text is traced when it is prepared and each
 * time it runs, and executeQuery and executeUpdate are also timed while trace level (1, 16) is on.
 * The constructor prepares the SQL on the given connection, hands the driver statement to the
 * Statement superclass and keeps the same object, cast, in ps. Parameters bound here and calls
 * inherited from Statement therefore act on one driver statement. executeQuery wraps its rows in
 * this package's ResultSet. The setters and the two metadata calls pass straight to ps and add
 * nothing.
 */
package b2b.util.xmldb;

import b2b.util.log.Log;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Title:        xFileDB
 * Description:  Clase envoltura de java.sql.PreparedStatement. Lo de Statement (traza, tiempos,
 * close, ...) se hereda; aqui se agregan los parametros y las ejecuciones sin sql.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement
{
    /**
     * Typed view of the statement given to super, so the parameter setters and the parameterless
     * executes reach it without a cast on each call.
     */
    protected java.sql.PreparedStatement ps = null;
    /**
     * Used only to name the statement in trace lines. Changing it would not change what runs,
     * since the driver fixed that at prepare time.
     */
    protected String sql;

    /** Prepara sql en la conexion c. */
    public PreparedStatement( Connection c, String sql ) throws SQLException
    {
        // The driver prepares sql here, so a bad statement can raise SQLException before any
        // parameter is bound, and the trace line below is then never written.
        super(c.prepareStatement(sql));
        // This cast relies on the superclass keeping, in stmt, the statement it was given, which
        // is the one prepareStatement returned.
        ps = (java.sql.PreparedStatement)stmt;
        this.sql = sql;
        Log.traza("preparado " + '[' + sql + ']', this, "constructor", 1, 4);
    }

    public java.sql.ResultSet executeQuery() throws SQLException
    {
        Log.traza("procediendo a ejecutar " + '[' + sql + ']', this, "executeQuery", 1, 4);
        // dStart stays 0 while level (1, 16) is off, and the matching check after the query then
        // skips the elapsed-time line. With it on, marks of 1500.25 and 1512.75 would trace 12.5.
        double dStart = 0;
        if(Log.activado(1, 16))
            dStart = timer.start();
        // Como en Statement, las filas tambien pasan por la envoltura.
        java.sql.ResultSet res = new ResultSet(ps.executeQuery());
        if(Log.activado(1, 16))
            Log.traza("tiempo del query " + '[' + sql + "] " + timer.end(dStart), this, "executeQuery", 1, 16);
        return res;
    }

    public int executeUpdate() throws SQLException
    {
        Log.traza("procediendo a ejecutar " + '[' + sql + ']', this, "executeUpdate", 1, 4);
        double dStart = 0;
        if(Log.activado(1, 16))
            dStart = timer.start();
        // The driver's count of affected rows is returned as it comes, with no wrapper, unlike the
        // rows from executeQuery.
        int res = ps.executeUpdate();
        if(Log.activado(1, 16))
            Log.traza("tiempo del query " + '[' + sql + "] " + timer.end(dStart), this, "executeUpdate", 1, 16);
        return res;
    }

    /**
     * Traced under (1, 4) but never timed, unlike the other two executes. Per JDBC the result is
     * true when the first result is a set of rows and false when it is an update count or there is
     * none.
     */
    public boolean execute() throws SQLException
    {
        Log.traza("procediendo a ejecutar " + '[' + sql + ']', this, "execute", 1, 4);
        return ps.execute();
    }

    /**
     * Adds the values bound so far to the driver's batch. They stay bound afterwards, so the next
     * set only needs the values that change.
     */
    public void addBatch() throws SQLException { ps.addBatch(); }
    /**
     * Drops every value bound so far, so each placeholder must be set again before the next
     * execute.
     */
    public void clearParameters() throws SQLException { ps.clearParameters(); }
    /**
     * Column description straight from the driver, not wrapped. JDBC allows null here when the
     * driver cannot tell the columns before execution.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return ps.getMetaData(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { return ps.getParameterMetaData(); }
    /**
     * Every setter numbers placeholders from 1, left to right in sql. An index of 0 or one past
     * the last placeholder is rejected by the driver with SQLException.
     */
    public void setArray(int parameterIndex, Array x) throws SQLException { ps.setArray(parameterIndex, x); }
    /**
     * The driver may read a stream argument only when the statement runs, so the stream must stay
     * open and unread until the execute returns.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { ps.setAsciiStream(parameterIndex, x); }
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { ps.setAsciiStream(parameterIndex, x, length); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { ps.setAsciiStream(parameterIndex, x, length); }
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { ps.setBigDecimal(parameterIndex, x); }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { ps.setBinaryStream(parameterIndex, x); }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { ps.setBinaryStream(parameterIndex, x, length); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { ps.setBinaryStream(parameterIndex, x, length); }
    public void setBlob(int parameterIndex, InputStream x) throws SQLException { ps.setBlob(parameterIndex, x); }
    public void setBlob(int parameterIndex, Blob x) throws SQLException { ps.setBlob(parameterIndex, x); }
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { ps.setBlob(parameterIndex, x, length); }
    public void setBoolean(int parameterIndex, boolean x) throws SQLException { ps.setBoolean(parameterIndex, x); }
    public void setByte(int parameterIndex, byte x) throws SQLException { ps.setByte(parameterIndex, x); }
    public void setBytes(int parameterIndex, byte[] x) throws SQLException { ps.setBytes(parameterIndex, x); }
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { ps.setCharacterStream(parameterIndex, x); }
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { ps.setCharacterStream(parameterIndex, x, length); }
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { ps.setCharacterStream(parameterIndex, x, length); }
    public void setClob(int parameterIndex, Reader x) throws SQLException { ps.setClob(parameterIndex, x); }
    public void setClob(int parameterIndex, Clob x) throws SQLException { ps.setClob(parameterIndex, x); }
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException { ps.setClob(parameterIndex, x, length); }
    public void setDate(int parameterIndex, Date x) throws SQLException { ps.setDate(parameterIndex, x); }
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { ps.setDate(parameterIndex, x, cal); }
    public void setDouble(int parameterIndex, double x) throws SQLException { ps.setDouble(parameterIndex, x); }
    public void setFloat(int parameterIndex, float x) throws SQLException { ps.setFloat(parameterIndex, x); }
    public void setInt(int parameterIndex, int x) throws SQLException { ps.setInt(parameterIndex, x); }
    public void setLong(int parameterIndex, long x) throws SQLException { ps.setLong(parameterIndex, x); }
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { ps.setNCharacterStream(parameterIndex, x); }
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { ps.setNCharacterStream(parameterIndex, x, length); }
    public void setNClob(int parameterIndex, Reader x) throws SQLException { ps.setNClob(parameterIndex, x); }
    public void setNClob(int parameterIndex, NClob x) throws SQLException { ps.setNClob(parameterIndex, x); }
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { ps.setNClob(parameterIndex, x, length); }
    public void setNString(int parameterIndex, String x) throws SQLException { ps.setNString(parameterIndex, x); }
    /**
     * sqlType is a java.sql.Types code, so the driver can send a null of the column's type;
     * typeName adds the name for user-defined and reference types.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException { ps.setNull(parameterIndex, sqlType); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { ps.setNull(parameterIndex, sqlType, typeName); }
    /**
     * Without a target type the driver picks the SQL type from the Java class of x; the overloads
     * below fix it, and scaleOrLength is the decimal digits for DECIMAL or NUMERIC and the data
     * length for streams and readers.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException { ps.setObject(parameterIndex, x); }
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { ps.setObject(parameterIndex, x, targetSqlType); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { ps.setObject(parameterIndex, x, targetSqlType, scaleOrLength); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { ps.setRef(parameterIndex, x); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { ps.setRowId(parameterIndex, x); }
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { ps.setSQLXML(parameterIndex, x); }
    public void setShort(int parameterIndex, short x) throws SQLException { ps.setShort(parameterIndex, x); }
    public void setString(int parameterIndex, String x) throws SQLException { ps.setString(parameterIndex, x); }
    public void setTime(int parameterIndex, Time x) throws SQLException { ps.setTime(parameterIndex, x); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { ps.setTime(parameterIndex, x, cal); }
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { ps.setTimestamp(parameterIndex, x); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { ps.setTimestamp(parameterIndex, x, cal); }
    public void setURL(int parameterIndex, URL x) throws SQLException { ps.setURL(parameterIndex, x); }
    /**
     * Deprecated in java.sql.PreparedStatement and passed through unchanged, like the other
     * setters.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { ps.setUnicodeStream(parameterIndex, x, length); }
}
