package b2b.util.xmldb;

/**
 * Title:        xFileDb
 * Description:  Pareja nombre/valor de un query leido por XMLquery.
 */
public class XPair
{
  protected String name;
  protected String value;

  public XPair( String name, String value )
  {
    this.name = name;
    this.value = value;
  }

  /** El texto del query. */
  public String getValue()
  {
    return value;
  }

  /** El nombre del query. */
  public String toString()
  {
    return name;
  }
}
