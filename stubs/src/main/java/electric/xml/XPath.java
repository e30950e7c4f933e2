// Stand-in for the XPath class of the Electric XML parser (package electric.xml), which no
// registry serves: it only holds the expression, which Element hands to javax.xml.xpath.
package electric.xml;

public class XPath {
    final String expression;

    /**
     * The hibrido XMessage asks for msg-type[text='x'] meaning the element whose text is x, so
     * a predicate on "text" is read as text().
     */
    public XPath(String expression) {
        this.expression = expression.replaceAll("\\[\\s*text\\s*=", "[text()=");
    }

    public String toString() {
        return expression;
    }
}
