package b2b.util.xmldb;

/**
 * Title:        xFileDb
 * Description:  Ocurre cuando existe mas de un elemento.
 */
public class NonUniqueElement extends Exception
{
  /**
   * Thrown by XMLquery when an id matches more than one element. It carries no message.
   */
  public NonUniqueElement(){ super(); }
}
