// Stand-in for the essiembre scheduler library's helpers (not served on Maven Central):
// reads the period and delay of a task.
package com.essiembre.library.scheduler;

public class SchedulerUtil {

	private static final String UNITS = "smhd";
	private static final long[] FACTORS = {1000L, 60000L, 3600000L, 86400000L};

	/**
	 * A length of time in milliseconds: a whole number, alone (milliseconds) or followed by
	 * s, m, h or d, e.g. "500", "30s", "5m", "1h", "1d".
	 */
	public static long parseTime(String time) {
		String t = time.trim();
		int unit = t.isEmpty() ? -1 : UNITS.indexOf(Character.toLowerCase(t.charAt(t.length() - 1)));
		if (unit < 0) {
			return Long.parseLong(t);
		}
		return Long.parseLong(t.substring(0, t.length() - 1).trim()) * FACTORS[unit];
	}
}
