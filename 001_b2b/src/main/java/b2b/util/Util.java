/*
 * Locates resources on the class path or by URL and returns them as a string, a File or an open
 * stream, and also offers an XPath text lookup and an XOR checksum over a byte array. Each public
 * resource method resolves its path through getURL. The class-based overloads try the given
 * class's loader first. They then fall back to the thread context loader, then the system loader,
 * each with and without a leading slash, and finally parse the path as an absolute URL. Callers
 * own and must close the streams returned by getInputStreamFromResource.
 */
package b2b.util;

import b2b.util.log.Log;

import electric.xml.Element;
import electric.xml.XPath;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * 
 * Proporciona acceso a recursos como archivos.
 */

public class Util
{

    public static String getStringFromResource(String path) throws Exception
    {
        Log.traza("path=" + path, Util.class, "getStringFromResource", 1, 2048);
        return getSTR(getURL(path));
    }
    
    public static String getStringFromResource(Class clase, String path) throws Exception
    {
        Log.traza("clase=" + clase.getName() + " path=" + path, Util.class, "getStringFromResource", 1, 2048);
        return getSTR(getURL(clase, path));
    }

    public static File getFileFromResource(String path) throws Exception
    {
        Log.traza("path=" + path, Util.class, "getFileFromResource", 1, 2048);
        return new File(getURL(path).getFile());
    }
    
    public static File getFileFromResource(Class clase, String path) throws Exception
    {
        Log.traza("clase=" + clase.getName() + " path=" + path, Util.class, "getFileFromResource", 1, 2048);
        return new File(getURL(clase, path).getFile());
    }

    public static InputStream getInputStreamFromResource(String path) throws Exception
    {
        Log.traza("path=" + path, Util.class, "getInputStreamFromResource", 1, 2048);
        return getURL(path).openStream();
    }
    
    public static InputStream getInputStreamFromResource(Class clase, String path) throws Exception
    {
        Log.traza("clase=" + clase.getName() + " path=" + path, Util.class, "getInputStreamFromResource", 1, 2048);
        return getURL(clase, path).openStream();
    }

    /**
     * Reads the whole stream in 1024-byte chunks, turning each chunk into characters with the
     * platform default charset, and closes the stream in the finally block even when reading
     * fails.
     */
    protected static String getSTR(URL url) throws Exception
    {
        Log.traza("url=" + url.getPath(), Util.class, "getSTR", 1, 2048);
        InputStream in = url.openStream();
        try {
            byte[] buf = new byte[1024];
            int leidos = 0;
            StringBuffer strb = new StringBuffer(buf.length);
            while( (leidos = in.read(buf, 0, buf.length)) > 0 ) {
                strb.append(new String(buf, 0, leidos));
            }
            Log.traza("leidos de url " + url.getPath() + " " + strb.length() + " bytes", Util.class, "getSTR", 1,
                2048);
            return strb.toString();
        }
        finally {
            in.close();
        }
    }

    /**
     * Lookup order is thread context loader, system loader, system loader with a leading slash,
     * then the path itself as a URL; a path that is not a valid URL makes new URL throw, and that
     * exception reaches the caller.
     */
    protected static URL getURL(String path) throws Exception
    {
        Log.traza("ruta [" + path + "]", Util.class, "getURL", 1, 2048);
        URL url = getURL(Thread.currentThread().getContextClassLoader(), path);
        if (url == null) url = ClassLoader.getSystemResource(path);
        if (url == null) url = ClassLoader.getSystemResource("/" + path);
        try {
            if (url == null) url = new URL(path);
        }
        catch (Exception mue) {
            throw mue;
        }
        if (url == null) Log.log("path no existe! " + path, Util.class, "getURL", 1, 2048);
        return url;
    }

    protected static URL getURL(Class clase, String path) throws Exception
    {
        Log.traza("clase [" + clase.getName() + "] ruta [" + path + "]", Util.class, "getURL", 1, 2048);
        URL url = getURL(clase.getClassLoader(), path);
        if (url == null) url = getURL(path);
        return url;
    }

    /**
     * Returns null rather than throwing when neither the path nor its slash-prefixed form is
     * found; the loader must not be null, since its class name is logged first.
     */
    protected static URL getURL(ClassLoader loader, String path) throws Exception
    {
        Log.traza("loader [" + loader.getClass().getName() + "] ruta [" + path + "]", Util.class, "getURL", 1,
            2048);
        URL url = loader.getResource(path);
        if (url == null) url = loader.getResource("/" + path);
        if (url == null) {
            Log.log("path no existe! " + path, Util.class, "getURL", 1, 2048);
        }
        return url;
    }

    /**
     * Evaluates name as an XPath relative to e and returns the text of the first match, or an
     * empty string when nothing matches or the text is null, so callers never get null.
     */
    public static String getString(String name, Element e)
    {
        String x = null;
        Element elem = e.getElement(new XPath(name));
        if (elem != null) {
            x = elem.getTextString();
        }
        return x == null ? "" : x;
    }

    /**
     * XORs every byte into one, e.g. {0x02, 0x03, 0x04} gives 0x02^0x03=0x01, then 0x01^0x04=0x05;
     * an empty array yields 0 and null throws NullPointerException.
     */
    public static byte LRC(byte[] b) throws Exception
    {
        byte lrc = 0;
        if (b == null) {
            throw new NullPointerException("buffer recibido es null");
        }
        for (int i = 0; i < b.length; i++) {
            lrc = (byte) (lrc ^ b[i]);
        }
        return lrc;
    }

}
