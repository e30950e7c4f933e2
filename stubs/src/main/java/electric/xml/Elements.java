// Stand-in for the Elements class of the Electric XML parser (package electric.xml), which no
// registry serves: the elements an XPath selected, walked once in document order.
package electric.xml;

import java.util.List;

public class Elements {
    private final List<Element> list;
    private int pos;

    Elements(List<Element> list) {
        this.list = list;
    }

    public boolean hasMoreElements() {
        return pos < list.size();
    }

    /** The next element, or null once all have been returned (Master and XMLquery loop on it). */
    public Element next() {
        return pos < list.size() ? list.get(pos++) : null;
    }

    public Object nextElement() {
        return next();
    }

    public int size() {
        return list.size();
    }
}
