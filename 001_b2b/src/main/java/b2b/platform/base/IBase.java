/*
 * Shared constants: a version string and two integer codes.
 */
package b2b.platform.base;

public interface IBase {
	public final static String version = "1.0";
	public final static int PROCESSOR = 128;
	public final static int XML = 2;
}
