/*
 * Wraps a driver result set and adds a trace line, under level (1, 4), only when it is closed. The
 * wrapper keeps no cursor or row state of its own. Position, fetched values, warnings, pending row
 * updates and the last-null flag all live in the driver's object. Calls through this class and
 * calls made directly on that object therefore see the same cursor. Everything the driver hands
 * back, such as the statement, metadata, streams and large objects, comes back unwrapped.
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
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Title:        xFileDB
 * Description:  Clase envoltura de java.sql.ResultSet, como Statement: cada llamada pasa al
 * ResultSet del driver.
 */
public class ResultSet implements java.sql.ResultSet
{
    /**
     * Set once by the constructor and never replaced, so every method works on the same driver
     * cursor. The constructor accepts null, which would then show only as a NullPointerException
     * on the first call.
     */
    protected java.sql.ResultSet rs = null;

    /**
     * r is shared, not copied. Moving or closing r directly moves or closes this wrapper's cursor
     * too, and closing the wrapper closes r.
     */
    public ResultSet( java.sql.ResultSet r )
    {
        rs = r;
    }

    public void close() throws SQLException
    {
        // The trace is written before the driver close, so it appears even if close then throws
        // SQLException. Each call writes it again, even on a result that is already closed.
        Log.traza("cerrando", this, "close", 1, 4);
        rs.close();
    }

    /**
     * absolute, relative, previous, first, last, beforeFirst and afterLast need a scrollable
     * result, one whose getType is not TYPE_FORWARD_ONLY; on a forward-only result the driver
     * answers with SQLException. absolute(1) is the first row and absolute(-1) the last.
     */
    public boolean absolute(int row) throws SQLException { return rs.absolute(row); }
    public void afterLast() throws SQLException { rs.afterLast(); }
    public void beforeFirst() throws SQLException { rs.beforeFirst(); }
    /**
     * Discards the update* changes made to the current row before updateRow. It has no effect once
     * updateRow has run or when nothing was changed.
     */
    public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
    /**
     * After this, getWarnings returns null until the driver reports a new warning on this result.
     */
    public void clearWarnings() throws SQLException { rs.clearWarnings(); }
    /**
     * Removes the current row from the result and from the database at once. It needs
     * getConcurrency to be CONCUR_UPDATABLE and is rejected while on the insert row.
     */
    public void deleteRow() throws SQLException { rs.deleteRow(); }
    /**
     * Maps a label to its index, counted from 1. When two columns share a label the first one
     * wins, so the label getters below also read the first of them.
     */
    public int findColumn(String columnLabel) throws SQLException { return rs.findColumn(columnLabel); }
    public boolean first() throws SQLException { return rs.first(); }
    /**
     * Each getter comes as a label overload and an index overload. Labels are resolved by the
     * driver, as in findColumn, and indexes run from 1 to getMetaData().getColumnCount().
     */
    public Array getArray(String columnLabel) throws SQLException { return rs.getArray(columnLabel); }
    public Array getArray(int columnIndex) throws SQLException { return rs.getArray(columnIndex); }
    /**
     * A stream returned here belongs to the current column of the current row. The next getter
     * call or a cursor move may close it, so read it fully first.
     */
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return rs.getAsciiStream(columnLabel); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { return rs.getAsciiStream(columnIndex); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rs.getBigDecimal(columnLabel); }
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rs.getBigDecimal(columnIndex); }
    /**
     * The scale overloads are deprecated in java.sql.ResultSet and are passed through unchanged.
     */
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return rs.getBigDecimal(columnLabel, scale); }
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return rs.getBigDecimal(columnIndex, scale); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return rs.getBinaryStream(columnLabel); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { return rs.getBinaryStream(columnIndex); }
    public Blob getBlob(String columnLabel) throws SQLException { return rs.getBlob(columnLabel); }
    public Blob getBlob(int columnIndex) throws SQLException { return rs.getBlob(columnIndex); }
    /**
     * As with the other primitive getters, SQL NULL comes back as false or 0. Call wasNull right
     * after to tell a stored zero from a null.
     */
    public boolean getBoolean(String columnLabel) throws SQLException { return rs.getBoolean(columnLabel); }
    public boolean getBoolean(int columnIndex) throws SQLException { return rs.getBoolean(columnIndex); }
    public byte getByte(String columnLabel) throws SQLException { return rs.getByte(columnLabel); }
    public byte getByte(int columnIndex) throws SQLException { return rs.getByte(columnIndex); }
    public byte[] getBytes(String columnLabel) throws SQLException { return rs.getBytes(columnLabel); }
    public byte[] getBytes(int columnIndex) throws SQLException { return rs.getBytes(columnIndex); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return rs.getCharacterStream(columnLabel); }
    public Reader getCharacterStream(int columnIndex) throws SQLException { return rs.getCharacterStream(columnIndex); }
    public Clob getClob(String columnLabel) throws SQLException { return rs.getClob(columnLabel); }
    public Clob getClob(int columnIndex) throws SQLException { return rs.getClob(columnIndex); }
    /**
     * Returns CONCUR_READ_ONLY or CONCUR_UPDATABLE. The update*, insertRow, updateRow and
     * deleteRow calls need the second.
     */
    public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
    public String getCursorName() throws SQLException { return rs.getCursorName(); }
    public Date getDate(String columnLabel) throws SQLException { return rs.getDate(columnLabel); }
    public Date getDate(int columnIndex) throws SQLException { return rs.getDate(columnIndex); }
    /**
     * The Calendar supplies the time zone used to build the value when the database stores none.
     * The overloads without it use the JVM's default zone.
     */
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return rs.getDate(columnLabel, cal); }
    public Date getDate(int columnIndex, Calendar cal) throws SQLException { return rs.getDate(columnIndex, cal); }
    public double getDouble(String columnLabel) throws SQLException { return rs.getDouble(columnLabel); }
    public double getDouble(int columnIndex) throws SQLException { return rs.getDouble(columnIndex); }
    /**
     * Fetch direction and fetch size are hints about how the driver pulls rows. They do not change
     * which rows come back or their order.
     */
    public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
    public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
    public float getFloat(String columnLabel) throws SQLException { return rs.getFloat(columnLabel); }
    public float getFloat(int columnIndex) throws SQLException { return rs.getFloat(columnIndex); }
    public int getHoldability() throws SQLException { return rs.getHoldability(); }
    public int getInt(String columnLabel) throws SQLException { return rs.getInt(columnLabel); }
    public int getInt(int columnIndex) throws SQLException { return rs.getInt(columnIndex); }
    public long getLong(String columnLabel) throws SQLException { return rs.getLong(columnLabel); }
    public long getLong(int columnIndex) throws SQLException { return rs.getLong(columnIndex); }
    /**
     * Returned as the driver gives it. Its column numbers match the index overloads here, so
     * getColumnName(1) names the column that getString(1) reads.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return rs.getNCharacterStream(columnLabel); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { return rs.getNCharacterStream(columnIndex); }
    public NClob getNClob(String columnLabel) throws SQLException { return rs.getNClob(columnLabel); }
    public NClob getNClob(int columnIndex) throws SQLException { return rs.getNClob(columnIndex); }
    public String getNString(String columnLabel) throws SQLException { return rs.getNString(columnLabel); }
    public String getNString(int columnIndex) throws SQLException { return rs.getNString(columnIndex); }
    public Object getObject(String columnLabel) throws SQLException { return rs.getObject(columnLabel); }
    public Object getObject(int columnIndex) throws SQLException { return rs.getObject(columnIndex); }
    /**
     * The Class overloads convert to the given class when the driver supports that conversion. The
     * Map overloads map SQL user-defined type names to Java classes for this one call.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return rs.getObject(columnLabel, type); }
    public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException { return rs.getObject(columnLabel, map); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return rs.getObject(columnIndex, type); }
    public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException { return rs.getObject(columnIndex, map); }
    public Ref getRef(String columnLabel) throws SQLException { return rs.getRef(columnLabel); }
    public Ref getRef(int columnIndex) throws SQLException { return rs.getRef(columnIndex); }
    /**
     * The current row number counted from 1, or 0 when there is no current row, as before the
     * first row or after the last.
     */
    public int getRow() throws SQLException { return rs.getRow(); }
    public RowId getRowId(String columnLabel) throws SQLException { return rs.getRowId(columnLabel); }
    public RowId getRowId(int columnIndex) throws SQLException { return rs.getRowId(columnIndex); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return rs.getSQLXML(columnLabel); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { return rs.getSQLXML(columnIndex); }
    public short getShort(String columnLabel) throws SQLException { return rs.getShort(columnLabel); }
    public short getShort(int columnIndex) throws SQLException { return rs.getShort(columnIndex); }
    /**
     * Returns the driver's statement, not the PreparedStatement wrapper of this package whose
     * executeQuery built this object. Calls made on the returned statement skip that wrapper's
     * tracing and timing.
     */
    public java.sql.Statement getStatement() throws SQLException { return rs.getStatement(); }
    public String getString(String columnLabel) throws SQLException { return rs.getString(columnLabel); }
    public String getString(int columnIndex) throws SQLException { return rs.getString(columnIndex); }
    public Time getTime(String columnLabel) throws SQLException { return rs.getTime(columnLabel); }
    public Time getTime(int columnIndex) throws SQLException { return rs.getTime(columnIndex); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return rs.getTime(columnLabel, cal); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { return rs.getTime(columnIndex, cal); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return rs.getTimestamp(columnLabel); }
    public Timestamp getTimestamp(int columnIndex) throws SQLException { return rs.getTimestamp(columnIndex); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return rs.getTimestamp(columnLabel, cal); }
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return rs.getTimestamp(columnIndex, cal); }
    public int getType() throws SQLException { return rs.getType(); }
    public URL getURL(String columnLabel) throws SQLException { return rs.getURL(columnLabel); }
    public URL getURL(int columnIndex) throws SQLException { return rs.getURL(columnIndex); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return rs.getUnicodeStream(columnLabel); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { return rs.getUnicodeStream(columnIndex); }
    /**
     * Returns only the first warning; later ones are chained from it through getNextWarning.
     */
    public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
    /**
     * Writes the insert row to the database. It is valid only while positioned there after
     * moveToInsertRow, and each non-nullable column must have been given a value with update*
     * first.
     */
    public void insertRow() throws SQLException { rs.insertRow(); }
    public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
    public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
    /**
     * True after close, whether the close came through this wrapper or was made directly on the
     * driver's object.
     */
    public boolean isClosed() throws SQLException { return rs.isClosed(); }
    public boolean isFirst() throws SQLException { return rs.isFirst(); }
    public boolean isLast() throws SQLException { return rs.isLast(); }
    /**
     * isWrapperFor and unwrap answer for the driver's object only. This wrapper's own class is not
     * checked, so unwrap hands out the driver's classes.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return rs.isWrapperFor(iface); }
    public boolean last() throws SQLException { return rs.last(); }
    /**
     * Returns from the insert row to the row the cursor was on when moveToInsertRow was called. It
     * has no effect when the cursor is not on the insert row.
     */
    public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
    /**
     * Moves to a staging row that is filled with update* calls and then written with insertRow.
     * The earlier position is remembered for moveToCurrentRow.
     */
    public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
    /**
     * The cursor starts before the first row, so the first call lands on row 1. The call returns
     * false once no rows remain, including at once on an empty result.
     */
    public boolean next() throws SQLException { return rs.next(); }
    public boolean previous() throws SQLException { return rs.previous(); }
    /**
     * Reloads the current row from the database and drops update* changes not yet sent with
     * updateRow. It is not valid on the insert row.
     */
    public void refreshRow() throws SQLException { rs.refreshRow(); }
    /**
     * relative(0) leaves the cursor where it is, relative(-1) moves like previous and relative(1)
     * like next.
     */
    public boolean relative(int rows) throws SQLException { return rs.relative(rows); }
    /**
     * rowDeleted, rowInserted and rowUpdated report whether the driver has detected such a change
     * to the current row. What they can see depends on what the driver detects.
     */
    public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
    public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
    public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
    public void setFetchDirection(int direction) throws SQLException { rs.setFetchDirection(direction); }
    public void setFetchSize(int rows) throws SQLException { rs.setFetchSize(rows); }
    public <T> T unwrap(Class<T> iface) throws SQLException { return rs.unwrap(iface); }
    /**
     * Every update* call changes only the driver's copy of the current row or of the insert row.
     * Nothing reaches the database until updateRow or insertRow, and moving the cursor to another
     * row before then loses the changes.
     */
    public void updateArray(String columnLabel, Array x) throws SQLException { rs.updateArray(columnLabel, x); }
    public void updateArray(int columnIndex, Array x) throws SQLException { rs.updateArray(columnIndex, x); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { rs.updateAsciiStream(columnLabel, x); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { rs.updateAsciiStream(columnIndex, x); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnLabel, x); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnIndex, x); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { rs.updateBinaryStream(columnLabel, x); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { rs.updateBinaryStream(columnIndex, x); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { rs.updateBlob(columnLabel, x); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { rs.updateBlob(columnLabel, x); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { rs.updateBlob(columnIndex, x); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { rs.updateBlob(columnIndex, x); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBlob(columnLabel, x, length); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBlob(columnIndex, x, length); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { rs.updateBoolean(columnLabel, x); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { rs.updateBoolean(columnIndex, x); }
    public void updateByte(String columnLabel, byte x) throws SQLException { rs.updateByte(columnLabel, x); }
    public void updateByte(int columnIndex, byte x) throws SQLException { rs.updateByte(columnIndex, x); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { rs.updateBytes(columnLabel, x); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { rs.updateBytes(columnIndex, x); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateCharacterStream(columnLabel, x); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateCharacterStream(columnIndex, x); }
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { rs.updateClob(columnLabel, x); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { rs.updateClob(columnLabel, x); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { rs.updateClob(columnIndex, x); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { rs.updateClob(columnIndex, x); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateClob(columnLabel, x, length); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateClob(columnIndex, x, length); }
    public void updateDate(String columnLabel, Date x) throws SQLException { rs.updateDate(columnLabel, x); }
    public void updateDate(int columnIndex, Date x) throws SQLException { rs.updateDate(columnIndex, x); }
    public void updateDouble(String columnLabel, double x) throws SQLException { rs.updateDouble(columnLabel, x); }
    public void updateDouble(int columnIndex, double x) throws SQLException { rs.updateDouble(columnIndex, x); }
    public void updateFloat(String columnLabel, float x) throws SQLException { rs.updateFloat(columnLabel, x); }
    public void updateFloat(int columnIndex, float x) throws SQLException { rs.updateFloat(columnIndex, x); }
    public void updateInt(String columnLabel, int x) throws SQLException { rs.updateInt(columnLabel, x); }
    public void updateInt(int columnIndex, int x) throws SQLException { rs.updateInt(columnIndex, x); }
    public void updateLong(String columnLabel, long x) throws SQLException { rs.updateLong(columnLabel, x); }
    public void updateLong(int columnIndex, long x) throws SQLException { rs.updateLong(columnIndex, x); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateNCharacterStream(columnLabel, x); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateNCharacterStream(columnIndex, x); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnLabel, x, length); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnIndex, x, length); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { rs.updateNClob(columnLabel, x); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { rs.updateNClob(columnLabel, x); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { rs.updateNClob(columnIndex, x); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { rs.updateNClob(columnIndex, x); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateNClob(columnLabel, x, length); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateNClob(columnIndex, x, length); }
    public void updateNString(String columnLabel, String x) throws SQLException { rs.updateNString(columnLabel, x); }
    public void updateNString(int columnIndex, String x) throws SQLException { rs.updateNString(columnIndex, x); }
    /**
     * Sets the column to SQL NULL in the current row or the insert row, with the same deferred
     * write as the other update methods.
     */
    public void updateNull(String columnLabel) throws SQLException { rs.updateNull(columnLabel); }
    public void updateNull(int columnIndex) throws SQLException { rs.updateNull(columnIndex); }
    public void updateObject(String columnLabel, Object x) throws SQLException { rs.updateObject(columnLabel, x); }
    public void updateObject(int columnIndex, Object x) throws SQLException { rs.updateObject(columnIndex, x); }
    /**
     * scaleOrLength is the number of digits after the decimal point for DECIMAL and NUMERIC values
     * and the data length for stream and reader values. Other types ignore it.
     */
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnLabel, x, scaleOrLength); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnIndex, x, scaleOrLength); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { rs.updateRef(columnLabel, x); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { rs.updateRef(columnIndex, x); }
    /**
     * Sends the pending update* changes of the current row to the database. It is rejected on the
     * insert row, where insertRow does that job.
     */
    public void updateRow() throws SQLException { rs.updateRow(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { rs.updateRowId(columnLabel, x); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { rs.updateRowId(columnIndex, x); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { rs.updateSQLXML(columnLabel, x); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { rs.updateSQLXML(columnIndex, x); }
    public void updateShort(String columnLabel, short x) throws SQLException { rs.updateShort(columnLabel, x); }
    public void updateShort(int columnIndex, short x) throws SQLException { rs.updateShort(columnIndex, x); }
    public void updateString(String columnLabel, String x) throws SQLException { rs.updateString(columnLabel, x); }
    public void updateString(int columnIndex, String x) throws SQLException { rs.updateString(columnIndex, x); }
    public void updateTime(String columnLabel, Time x) throws SQLException { rs.updateTime(columnLabel, x); }
    public void updateTime(int columnIndex, Time x) throws SQLException { rs.updateTime(columnIndex, x); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { rs.updateTimestamp(columnLabel, x); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { rs.updateTimestamp(columnIndex, x); }
    /**
     * Reports whether the value read by the last getter was SQL NULL. Every getter reads the same
     * driver object, so call this right after that getter and before reading another column.
     */
    public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
