/*
 * Declares a byte-oriented source that is opened on some object, read with or without a timeout,
 * written to and closed.
 */
package b2b.util;

public interface ISource {

  public void open (Object source) throws Exception;
  public byte[] read (int timeout) throws Exception;
  public byte[] read () throws Exception;
  public void write (byte[] bytes) throws Exception;
  public void close () throws Exception;
  public String toString ();
  public String getSource();
}
