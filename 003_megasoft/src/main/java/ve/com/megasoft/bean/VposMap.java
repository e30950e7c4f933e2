package ve.com.megasoft.bean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.IniFile;
import ve.com.megasoft.util.Util;

public class VposMap implements Serializable
{

	private static final long serialVersionUID = -9026868559288756751L;

	/**
	 * Mapa de las configuraciones de las terminales
	 */
	private Map confMap = new HashMap();

	/**
	 * Variable tipo INI que almacena las propiedades de cada terminal
	 * del sistema
	 */
	private IniFile config;
	
	/**
	 * Variable que almacena la direccion donde se encuentran los
	 * directorios de cada una de las diferentes terminales del sistema
	 */
	private String path;
	
	public VposMap(String path)
	{
		this.path = path;
	}
	/**
	 * @return Devuelve confMap.
	 */
	public Map getConfMap() {
		return confMap;
	}

	/**
	 * @param vtid Identificador de la terminal a registrar en confMap.
	 */
	public void setConfMap(String vtid) throws VPosException {
		// Keys are stored upper-cased, and the IniFile kept is the one crearArchivo last left in
		// config.
		if(!confMap.containsKey(vtid.toUpperCase()))
			if(!crearArchivo(vtid))
				throw new VPosException("AA");
			else
				confMap.put(vtid.toUpperCase(), config);
	}

	/**
	 * The given IniFile is stored as is; no file is created or read.
	 */
	public void setConfMap(String vtid,IniFile conf) throws VPosException {
		if(!confMap.containsKey(vtid.toUpperCase()))
			confMap.put(vtid.toUpperCase(), conf);
	}
	
	private boolean crearArchivo(String vtid)
	{
		// The terminal directory is path + vtid + the platform separator, so path must already end with a separator.
		String file = path + vtid + File.separator;
		boolean resultado = true;
		
		try
		{
			Util.evaluarPath(file);
			file += vtid + ".ini";
			config = new IniFile(file);
		}
		catch(VPosException vpe)
		{
			// When loading fails and the .ini file does not exist, an empty one is created. It is
			// seeded with the multiempresa entries and empty codigo, seqnumber, seqnumberoriginal
			// and pendingAdvice keys for the terminal.
			if(!Util.existeArchivo(file))
			{
				BufferedWriter out;
				try 
				{
					out = new BufferedWriter(new FileWriter(file, false));
					out.close();
					try
					{
						config = new IniFile(file);
						config.setString("multiempresa",vtid,"1");
						config.setString("multiempresa","rif","");
						config.setString(vtid,"codigo","");
						config.setString(vtid,"seqnumber","");
						config.setString(vtid,"seqnumberoriginal","");
						config.setString(vtid,"pendingAdvice","");
						config.flush();
					}
					catch(VPosException vpe1)
					{
						// Returning false makes setConfMap throw VPosException("AA") and leaves
						// the terminal unregistered.
						resultado = false;
					}
				} 
				catch (IOException e)
				{
					resultado = false;
				}
			}
			else
			{
				resultado = false;
			}
		}
		return resultado;
	}
}
