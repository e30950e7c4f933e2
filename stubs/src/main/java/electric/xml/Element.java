// Stand-in for the Element class of the Electric XML parser (package electric.xml), which no
// registry serves: wraps a JDK DOM element and evaluates XPaths with javax.xml.xpath. Master
// loads this class by name, so it stays electric.xml.Element.
package electric.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element {
    private final org.w3c.dom.Element node;

    Element(org.w3c.dom.Element node) {
        this.node = node;
    }

    /** The first child element with this name, or null. */
    public Element getElement(String name) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                return new Element((org.w3c.dom.Element) n);
        }
        return null;
    }

    /** The first element the path selects, or null. */
    public Element getElement(XPath path) {
        return getElements(path).next();
    }

    /**
     * The elements the path selects from this one, in document order. An absolute path starts
     * at the root of this element's document.
     */
    public Elements getElements(XPath path) {
        NodeList nodes;
        try {
            nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(path.expression, node, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new IllegalArgumentException("XPath no valido: " + path, e);
        }
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                list.add(new Element((org.w3c.dom.Element) nodes.item(i)));
        }
        return new Elements(list);
    }

    /** The text directly inside this element, or null when it holds none. */
    public String getTextString() {
        StringBuilder sb = null;
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (sb == null) sb = new StringBuilder();
                sb.append(n.getNodeValue());
            }
        }
        return sb == null ? null : sb.toString();
    }

    /** The text of the first child with this name, or null when there is no such child. */
    public String getTextString(String name) {
        Element e = getElement(name);
        return e == null ? null : e.getTextString();
    }

    /** The attribute's value, or null when the element does not have it. */
    public String getAttributeValue(String name) {
        return node.hasAttribute(name) ? node.getAttribute(name) : null;
    }

    /** This element as XML text, with no declaration, so it can be parsed again. */
    public String toString() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
