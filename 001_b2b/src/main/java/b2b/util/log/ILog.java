/*
 * Defines single-bit masks that are OR-ed together into a LogValue, whose set bits GetCampos and
 * GetLogValue convert to and from bit positions.
 */
package b2b.util.log;

public interface ILog
{
	/**
	 * The JDBC_LOG through RESOURCES_LOG group uses bits 0 to 11 and overlaps the I_, C_ and P_
	 * group in value; for example, JDBC_LOG, UTIL and I_LOG are all 1.
	 */
	public static final int UTIL           = 1;
	public static final int JDBC_LOG       = 0x01;
	public static final int JDBC_WARNING   = 0x02;
	public static final int JDBC_TRACE     = 0x04;
	public static final int JDBC_STATISTIC = 0x08;
	public static final int JDBC_SQL_STATISTIC = 0x10;
	public static final int COMM_TRACE     = 0x20;
	public static final int LOG            = 0x40;
	public static final int JNDI_LOG       = 0x80;
	public static final int JNDI_TRAZA     = 0x100;
	public static final int PIPE_TRAZA     = 0x200;
	public static final int PIPE_IO        = 0x400;
	public static final int RESOURCES_LOG  = 0x800;
	/**
	 * The I, C and P prefixes each take six consecutive bits in the order LOG, DEBUG, STATISTIC,
	 * DEBUG_DB, BOOT, ENDED, at bits 0–5, 6–11 and 12–17. For example, C_DEBUG|P_LOG = 0x80+0x1000
	 * = 4224, which is bits 7 and 12.
	 */
	public static final int I_LOG          = UTIL;
	public static final int I_DEBUG        = 0x02;
	public static final int I_STATISTIC    = 0x04;
	public static final int I_DEBUG_DB     = 0x08;
	public static final int I_BOOT         = 0x10;
	public static final int I_ENDED        = 0x20;
	public static final int C_LOG          = 0x40;
	public static final int C_DEBUG        = 0x80;
	public static final int C_STATISTIC    = 0x100;
	public static final int C_DEBUG_DB     = 0x200;
	public static final int C_BOOT         = 0x400;
	public static final int C_ENDED        = 0x800;
	public static final int P_LOG          = 0x1000;
	public static final int P_DEBUG        = 0x2000;
	public static final int P_STATISTIC    = 0x4000;
	public static final int P_DEBUG_DB     = 0x8000;
	public static final int P_BOOT         = 0x10000;
	public static final int P_ENDED        = 0x20000;
}
