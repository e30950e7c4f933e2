// Stand-in for the Document class of the Electric XML parser (package electric.xml), which no
// registry serves: the parsing is handed to the JDK's DOM. Only the members the callers use.
package electric.xml;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public class Document {
    private final org.w3c.dom.Document doc;

    public Document(File file) {
        this(new InputSource(file.toURI().toString()));
    }

    public Document(InputStream in) {
        this(new InputSource(in));
    }

    /** Parses the XML text itself (Starter re-parses an Element's toString this way). */
    public Document(String xmlText) {
        this(new InputSource(new StringReader(xmlText)));
    }

    private Document(InputSource src) {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src);
        } catch (Exception e) {
            // The callers declare no parser exception, so a bad or missing file is unchecked.
            throw new RuntimeException("XML no valido: " + e.getMessage(), e);
        }
    }

    public Element getRoot() {
        return new Element(doc.getDocumentElement());
    }
}
