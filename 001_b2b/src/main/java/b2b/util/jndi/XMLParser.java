/*
 * Builds a JNDI environment from an XML configuration file. Each resource-ref element under the
 * root becomes one entry: its key is the res-ref-name text and its value is the object
 * Factory.instancia builds from that element. The no-argument getEnviroment takes the file name
 * from the merchant-config system property, the String overload loads the file, and the Element
 * overload does the parsing.
 */
package b2b.util.jndi;

import b2b.util.Util;
import b2b.util.log.Log;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.util.Hashtable;

public class XMLParser
{
	/**
	 * Accumulates across calls on one instance; a repeated res-ref-name overwrites the earlier
	 * object.
	 */
	protected Hashtable env;

	public XMLParser()
	{
		super();
		env = new Hashtable();
	}


	public Hashtable getEnviroment() throws Exception
	{
		return getEnviroment(System.getProperty("merchant-config"));
	}

	public Hashtable getEnviroment(String fileConfig) throws Exception
	{
		if (fileConfig==null)
		{
			throw new NullPointerException("nombre de archivo de configuracion es null (merchant-config)");
		}
		Log.traza("Leyendo configuracion de "+fileConfig,this,"getEnviroment",1,256);
		Element config = (new Document(new File(fileConfig))).getRoot();
		return getEnviroment(config);
	}

	public Hashtable getEnviroment(Element config)
		throws Exception
	{

		Log.traza("Iniciando parsing ",this,"getEnviroment",1,256);
	  Elements elements = config.getElements(new XPath("resource-ref"));
		while (elements.hasMoreElements())
		{
			Element element = elements.next();
			String nombre   = Util.getString("res-ref-name",element);
			Object obj      = Factory.instancia(element);
			// Hashtable.put throws NullPointerException if the name or the built object is null,
			// which ends the whole parse.
			env.put(nombre,obj);
			Log.traza("Agregando objeto ["+nombre+"] "+Integer.toHexString(obj.hashCode())+" al ambiente",this,"getEnviroment",1,256);
		}
		return env;
	}





	public static void main(String []args)
	{
		try
		{
			Log.setNivelLog(1,256);
			Log.setTipoLog(1);
			Element config = (new Document(new File("ServerConfig.xml"))).getRoot();
			XMLParser x = new XMLParser();
			x.getEnviroment(config);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
