/*
 * Builds the ISource described by the "entrada-salida" element under the given root, and returns
 * null when that element is absent.
 */
package b2b.platform.base;

import b2b.util.ISource;
import b2b.util.ISourceFactory;
import b2b.util.jndi.Factory;
import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.XPath;

public class FactorySource implements ISourceFactory {

	public FactorySource() {
		Log.traza("creando FactorySource", this, "constructor", 1, 32);
	}

	public ISource getSource(Element root) throws Exception {
		Log.traza("inicio", this, "getSource", 1, 32);
		Element e = root.getElement(new XPath("entrada-salida"));
		if(null==e) {
			return null;
		}
		Log.traza("creando instancia del source", this, "getSource", 1, 32);
		// Factory.instancia creates the object from the element; a result that is not an ISource
		// fails the cast.
		ISource obj = (ISource)Factory.instancia(e);
		Log.traza(new StringBuffer("recibido source ").append(obj).toString(),
			this, "getSource", 1, 32);
		return obj;
	}
	
}
