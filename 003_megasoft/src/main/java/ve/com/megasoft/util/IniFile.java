/*
 * Keeps a line-based configuration file in memory as a Vector of raw lines, read once by the
 * constructor and written back only when flush is called. Lookups and edits scan that vector for a
 * "[section]" header, matched without regard to case, and then for a line starting with "key=" up
 * to the next line that starts with '['. Setters, clearKey and clearSection change only the
 * in-memory lines, so a caller must call flush afterwards to persist them. Lines that are neither
 * headers nor keys stay in place and are written back unchanged.
 */
package ve.com.megasoft.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import ve.com.megasoft.VPos;
import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.log.Logging;

public class IniFile implements Serializable
{
    private static final long serialVersionUID = 408736633100289807L;

    /**
     * Path given to FileReader and FileWriter, also shown in error messages and used to pick the
     * log directory when flush fails.
     */
    String fname;
    /**
     * Raw lines of the file in order, without line terminators; headers, key lines, blanks and
     * anything else share this one list.
     */
    Vector lines;
    /**
     * Number of write attempts flush makes before giving up, with a one-second pause after each
     * failed attempt.
     */
    static final int INTENTOS = 4;

    public IniFile(String f) throws VPosException
    {
        lines = new Vector();
        fname = f;
        try
        {
            read();
        }
        catch (VPosException e)
        {
            // Rewraps the failure with only its message, so the caller sees the AD or AE text
            // built in read.
            throw new VPosException(e.getMessage());
        }
    }

    private void read() throws VPosException
    {
        String l = "";
        BufferedReader in = null;
        // Clearing first makes the vector hold only this file's contents.
        lines.clear();
        
        try
        {
            in = new BufferedReader(new FileReader(fname));

            // Reading stops when the reader reports no input ready; each line is stored as
            // readLine returns it, without its terminator.
            while (in.ready())
            {
                l = in.readLine();
                lines.add(l);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported apart from other read errors, with the path appended.
            throw new VPosException("VPOS_ERROR_AD: NO EXISTE ARCHIVO DE CONFIGURACION " + fname);
        }
        catch (Exception e)
        {
            throw new VPosException("VPOS_ERROR_AE: ERROR AL LEER ARCHIVO DE CONFIGURACION " + fname);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                // A failed close is only logged, and only if the shared VPos logger exists, so a
                // completed read is not turned into an error.
                if (VPos.logVPos != null)
                    VPos.logVPos.logMessage("IniFile (" + fname + "): " + e.getMessage(), this.getClass().toString(), "read", 3);
            }
        }
    }

    public void flush() throws VPosException
    {
        BufferedWriter out = null;
        int cantIntentos = 0;
        Throwable ex1 = null;
        
        // OBJETO PARA ALMACENAR EL CONTENIDO DEL INIFILE
        StringBuffer contenido = new StringBuffer();

        // The whole text is built once before the first attempt, each line followed by
        // Util.NEWLINE, so every retry writes the same content.
        for (int i = 0; i < lines.size(); i++)
        {
            contenido.append((String) lines.elementAt(i));
            contenido.append(Util.NEWLINE);
        }

        // REINTENTAR LA ESCRITURA HASTA INTENTOS VECES
        while (cantIntentos < INTENTOS)
        {
            // Reset on each attempt, so only the last attempt's failure decides the outcome.
            ex1 = null;
            
            try
            {
                // FileWriter truncates the file, so each attempt rewrites it from the start.
                out = new BufferedWriter(new FileWriter(fname));
                out.write(contenido.toString());
            }
            catch (Throwable ex)
            {
                ex1 = ex;
            }
            finally
            {
                try
                {
                    if(out != null)
                    {
                        out.close();
                    }
                }
                catch (IOException ex)
                {
                    // A failed close also counts as a failed attempt, because buffered text may
                    // not have reached the file.
                    ex1 = ex;
                    if (VPos.logVPos != null)
                        VPos.logVPos.logMessage("IniFile (IOException Close): " + ex.getMessage(), this.getClass().toString(), "flush", 3);
                }
                finally
                {
                    if(ex1 != null)
                    {
                        if (VPos.logVPos != null)
                            VPos.logVPos.logMessage("IniFile Intento (" + cantIntentos + "): " + ex1.getMessage(), this.getClass().toString(), "flush", 3);
                        // Failure path: count the attempt and wait one second; with INTENTOS at 4
                        // this allows at most four writes and four seconds of sleep.
                        cantIntentos++;
                        Util.sleep(1000);
                    }
                    else
                    {
                        // Success jumps the counter to the limit to leave the loop, and ex1 stays
                        // null so the check below does not fire.
                        cantIntentos = INTENTOS;
                    }
                }
            }
        }

        if (ex1 != null && cantIntentos == INTENTOS)
        {
            // The log directory is fname up to and including its last backslash; when no logger
            // exists or its getLog is below 1, a new Logging is created there so the failure is
            // recorded before "AF" is thrown.
            int index = this.fname.lastIndexOf('\\');
            if ((VPos.logVPos == null) || (VPos.logVPos.getLog() < 1))
                VPos.logVPos = new Logging(3, 2, 0, fname.substring(0, index + 1));

            VPos.logVPos.logMessage("IniFile (AF): " + ex1.getMessage(), this.getClass().toString(), "flush", 3);
            ex1 = null;
            throw new VPosException("AF");
        }
    }

    /**
     * Returns the text after "key=" in the first matching line of the first matching section, or
     * null if either is absent. Example: section "COM" and key "Puerto" build "[COM]" and
     * "Puerto="; the line "PUERTO=9600" matches ignoring case and yields "9600". Blank lines are
     * skipped.
     */
    private String get(String section, String key)
    {
        boolean in_section = false;
        String sectionstr = "[" + section + "]";
        String keystr = key + "=";
        int keystrlen = keystr.length();

        for (int i = 0; i < lines.size(); i++)
        {
            String l = (String) lines.elementAt(i);

            if (l.equals(""))
                continue;

            if (in_section)
            {
                // Only an exact "key=" prefix matches; a line such as "key = x" with spaces does
                // not.
                if (l.length() >= keystrlen && l.substring(0, keystrlen).equalsIgnoreCase(keystr))
                {
                    return l.substring(keystrlen);
                }

                int firstchar = (int) l.charAt(0);
                if (firstchar == (int) '[')
                {
                    // The next header ends the search, so a key of the same name in a later
                    // section is not found.
                    return null;
                }
            }
            else
            {
                if (l.equalsIgnoreCase(sectionstr))
                    in_section = true;
            }
        }
        return null;
    }

    /**
     * Replaces the value of an existing key, or inserts "key=val" into the section, creating the
     * section at the end of the file if it is absent.
     */
    private void set(String section, String key, String val)
    {
        boolean in_section = false;

        String sectionstr = "[" + section + "]";
        String keystr = key + "=";
        int keystrlen = keystr.length();
        for (int i = 0; i < lines.size(); i++)
        {
            String l = (String) lines.elementAt(i);
            if (in_section)
            {
                if (l.length() >= keystrlen && l.substring(0, keystrlen).equalsIgnoreCase(keystr))
                {
                    l = keystr + val;
                    lines.set(i, l);
                    return;
                }
                // Empty lines are checked first because charAt(0) would throw on them.
                if (l.length() > 0)
                {
                    int firstchar = l.charAt(0);
                    if (firstchar == '[')
                    {
                        l = keystr + val;
                        // Key absent from an existing section: the new line goes directly before
                        // the next header, after any blank lines that close the section.
                        lines.add(i, l);
                        return;
                    }
                }
            }
            else
            {
                if (l.equalsIgnoreCase(sectionstr))
                    in_section = true;
            }
        }

        // Section not found: Util.NEWLINE is added as its own element, then the header, then the
        // key. If the section was found but is the last one, the key is just appended.
        if (!in_section)
        {
            lines.add(Util.NEWLINE);
            lines.add(sectionstr);
        }
        String l = keystr + val;
        lines.add(l);
    }

    /**
     * Removes the header and every following line up to, but not including, the next '[' line; an
     * absent section leaves the lines unchanged. The index advances only when a line is kept,
     * because remove shifts the next line into position i.
     */
    public void clearSection(String section)
    {
        boolean in_section = false;
        String sectionstr = "[" + section + "]";
        for (int i = 0; i < lines.size();)
        {
            String l = (String) lines.elementAt(i);
            if (in_section)
            {
                if (l.length() > 0 && l.charAt(0) == '[')
                    break;
                else
                    lines.remove(i);
            }
            else
            {
                if (l.equalsIgnoreCase(sectionstr))
                {
                    in_section = true;
                    lines.remove(i);
                }
                else
                {
                    i++;
                }
            }
        }
    }

    /**
     * Returns a new Vector of the section's raw lines without its header, skipping blanks and
     * lines starting with '*'; an absent section gives an empty Vector.
     */
    public Vector getSection(String section)
    {
        boolean in_section = false;
        String sectionstr = "[" + section + "]";
        Vector section_lines = new Vector();
        for (int i = 0; i < lines.size(); i++)
        {
            String l = (String) lines.elementAt(i);
            if (in_section)
            {
                if (l.equals("") || l.charAt(0) == '*')
                    continue;
                char firstchar = l.charAt(0);
                if (firstchar == '[')
                    break;
                else
                    section_lines.addElement(lines.elementAt(i));
            }
            else
            {
                if (l.equalsIgnoreCase(sectionstr))
                    in_section = true;
            }
        }
        return section_lines;
    }

    /**
     * Removes only the first "key=" line in the section and stops at the next header, so a missing
     * key changes nothing.
     */
    public void clearKey(String section, String key)
    {
        boolean in_section = false;
        String sectionstr = "[" + section + "]";
        String keystr = key + "=";
        int keystrlen = keystr.length();
        for (int i = 0; i < lines.size(); i++)
        {
            String l = (String) lines.elementAt(i);
            if (in_section)
            {
                if (l.length() >= keystrlen && l.substring(0, keystrlen).equalsIgnoreCase(keystr))
                {
                    lines.remove(i);
                    return;
                }
                if (l.length() > 0 && l.charAt(0) == '[')
                    return;
            }
            else
            {
                if (l.equalsIgnoreCase(sectionstr))
                    in_section = true;
            }
        }
    }

    /**
     * Prints every stored line to standard output, in order.
     */
    public void dump()
    {
        for (int i = 0; i < lines.size(); i++)
        {
            String l = (String) lines.elementAt(i);
            System.out.println(l);
        }
    }

    /**
     * A missing key, an empty value or text Integer.parseInt rejects all return def_val; "12"
     * gives 12, "12a" gives def_val.
     */
    public int getInt(String section, String key, int def_val)
    {
        int ret_val = def_val;
        String str_ret_val = get(section, key);
        if (str_ret_val == null)
            return def_val;
        if (str_ret_val.equals(""))
            return def_val;

        try
        {
            ret_val = Integer.parseInt(str_ret_val);
        }
        catch (NumberFormatException e)
        {
            return def_val;
        }
        return ret_val;
    }

    /**
     * An empty value has no separate check, but parseDouble rejects it, so def_val is returned.
     */
    public double getDouble(String section, String key, double def_val)
    {
        double ret_val = def_val;
        String str_ret_val = get(section, key);

        if (str_ret_val == null)
            return def_val;

        try
        {
            ret_val = Double.parseDouble(str_ret_val);
        }
        catch (NumberFormatException e)
        {
            return def_val;
        }

        return ret_val;
    }

    /**
     * An existing key with an empty value returns "" rather than def_val.
     */
    public String getString(String section, String key, String def_val)
    {
        String ret_val = get(section, key);
        if (ret_val == null)
            ret_val = def_val;
        return ret_val;
    }

    /**
     * Stored as decimal text, for example 42 becomes "42"; written to disk only after flush.
     */
    public void setInt(String section, String key, int val)
    {
        set(section, key, Integer.toString(val));
    }

    public void setDouble(String section, String key, double val)
    {
        set(section, key, Double.toString(val));
    }

    public void setString(String section, String key, String val)
    {
        set(section, key, val);
    }

    /**
     * True even when the key's value is empty, since get then returns "" rather than null.
     */
    public boolean existKey(String section, String key)
    {
        String ret_val = get(section, key);
        if (ret_val == null)
            return false;
        return true;
    }
    
    /**
     * Returns the internal vector itself, so changes made through it are written by the next
     * flush.
     */
    public Vector getLinesFile()
    {
        return lines;
    }
}
