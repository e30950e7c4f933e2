/*
 * Builds an ISource from the XML element that describes it.
 */
package b2b.util;

import electric.xml.Element;

public interface ISourceFactory {
  public ISource getSource(Element source) throws Exception;
}
