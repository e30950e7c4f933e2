package b2b.util.xmldb;

import b2b.util.Util;
import b2b.util.log.Log;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Title:        txns
 * Description:  Lee el XML con las querys y devuelve un arreglo
 * con todos los querys necesarios. Cada query se devuelve como un
 * XPair (pareja id/value).
 */
public class XMLquery implements IBase
{
    /** Elemento raiz */
    Element root = null;
    /** archivo de querys para xpath */
    private String fileName;
    /**
       Sintaxis xml de querys
       <pre>
       &lt;sp id="nombre del sp"&gt;
       &lt;querys&gt;
       &lt;query&gt;
       &lt;query-name&gt;Nombre del Query&lt;/query-name&gt;
       &lt;query-value&gt;query completo a ejecutar&lt;/query-value&gt;
       &lt;/query&gt;
       ...
       &lt;/querys&gt;
       &lt;/sp&gt;
       </pre>
     */
    public XMLquery(String path) throws Exception
    {
        Log.traza("parametros (String) path="+path, this, "constructor",
                  MIN_DEBUG, 4);
        // path is resolved as a resource through Util. The XML is parsed once here, and later
        // lookups only search this in-memory tree, so edits to the file are not seen.
        fileName = path;
        try( InputStream in = Util.getInputStreamFromResource(path) )
        {
            root = (new Document(in)).getRoot();
        }
    }

    /**
     * Lee query con archivo xml
     */
    public XMLquery(File xmlFile) throws Exception
    {
        fileName = xmlFile.getAbsolutePath();
        Log.traza("parametros (File) xmlFile="+fileName, XMLquery.class, "constructor",
                  MIN_DEBUG, 4);
        // Parsed once, like the path constructor.
        root = (new Document(xmlFile)).getRoot();
    }

    /**
     * Returns the queries of the sp with the given id. Index 0 holds null, so the i-th query in
     * document order is at index i. For example, an sp with two queries gives a list of size 3.
     * More than one sp with the id throws NonUniqueElement.
     */
    public ArrayList getSp(String spId) throws Exception
    {
        Elements spSet = root.getElements(new XPath("/db/sps/sp[@id='"+spId+"']"));
        if( spSet == null )
            throw new Exception("XML Error: No se encontro el sp "+spId+" archivo " + fileName);
        if( spSet.size() > 1 )
            throw new NonUniqueElement();
        // This check covers the case where the set yields no element.
        Element sp = spSet.next();
        if( sp == null )
            throw new Exception("XML Error: Estructura incorrecta dentro del sp "+spId+" archivo " + fileName);
        Elements qs = sp.getElements(new XPath( "./querys/query" ));
        // An sp with no query elements is rejected, so the list always has at least one XPair
        // after the placeholder.
        if( qs == null || qs.size() < 1 )
            throw new Exception("XML Error: Estructura incorrecta en los querys del "+spId+" archivo " + fileName);
        ArrayList array = new ArrayList();
          // Keeps the query indices starting at 1.
          array.add(null);
        while( qs.hasMoreElements() )
        {
          Element e = qs.next();
          array.add( new XPair( e.getTextString("query-name"), // nombre del query
                                e.getTextString("query-value")) );
          Log.traza("agregando query " + e.getTextString("query-value"),
                    this, "getSp",
                    MIN_DEBUG, 4);
        }
        return array;
    }

    /**
     * Looks under /db/querys, not inside an sp, and returns a single pair. Duplicate ids throw
     * NonUniqueElement.
     */
    public XPair getQuery(String queryId) throws Exception
      {
        String METODO="getQuery";

        Elements qSet = root.getElements( new XPath("/db/querys/query[@id='"+queryId+"']") );
        if( qSet == null )
            throw new Exception("XML Error: No se encontro el query "+queryId+" archivo " + fileName);
        if( qSet.size() > 1 )
            throw new NonUniqueElement();

        Element q = qSet.next();
        if( q == null )
            throw new Exception("XML Error: Estructura incorrecta dentro del query "+queryId+" archivo " + fileName);

        return( new XPair( q.getTextString("query-name"), // nombre del query
                           q.getTextString("query-value")) );
    }


    public String toString()
    {
        return( "XMLquery=" + fileName );
    }
}
