/*
 * Converts between IsoCmd objects and byte arrays in both directions, optionally by alias.
 * Decoding can create a new IsoCmd or fill a given one, and the converter is set up from an XML
 * file.
 */
package b2b.platform.base;

import java.io.File;

public interface IFormatter {
	public byte[] encode(IsoCmd iso) throws Exception;
	public byte[] encode(IsoCmd iso, String alias) throws Exception;
	public IsoCmd decode(byte[] msg) throws Exception;
	public IsoCmd decode(byte[] msg, String alias) throws Exception;
	public void decode(byte[] msg, IsoCmd iso) throws Exception;
	public void decode(byte[] msg, IsoCmd iso, String alias) throws Exception;
	public void setXMLFile(String archivo) throws Exception;
	public void setXMLFile(java.io.File archivo) throws Exception;
}
