/*
 * Implements a flat, in-memory JNDI Context backed by one Hashtable that holds both environment
 * properties and bound objects. Because of that, bind, rebind, lookup, addToEnvironment, rename
 * and unbind on String names all read and write the same keys. Only String-name operations are
 * supported. Every Name overload and every subcontext, listing, parsing and composition method
 * throws NamingException. The main method boots the context from the XML configuration through
 * ICFactory and looks up one entry.
 */
package b2b.util.jndi;

import b2b.util.log.Log;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class IContext implements Context
{
	/**
	 * Single key space: an environment property and a binding with the same name are one entry.
	 * Hashtable rejects null keys and values, so binding or adding null throws
	 * NullPointerException.
	 */
	protected Hashtable env;

	public IContext()
	{
		super();
		Log.traza("constructor sin parametros",this,"IContext",1,256);
		env = new Hashtable();

	}

	public IContext(Hashtable environment) throws NamingException
	{
		super();
		Log.traza("constructor con parametro",this,"IContext",1,256);
		// Shallow copy: later changes to the caller's table are not seen here, though the stored
		// objects themselves are shared.
		env = (Hashtable)environment.clone();
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		Log.traza("agregando al ambiente objeto clave="+propName,this,"addToEnvironment",1,256);
		// Returns the previous value, or null if the key was absent; the put below overwrites it.
		Object valor = env.get(propName);
		env.put(propName,propVal);
		return valor;
	}

	public void bind(String name, Object obj) throws NamingException
	{
		Log.traza("agregando al ambiente objeto clave="+name,this,"bind",1,256);
		// There is no existence check, so bind replaces an existing entry exactly like rebind
		// instead of throwing NameAlreadyBoundException.
		env.put(name,obj);
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		throw new NamingException("metodo bind no implementado");
	}

	public void close() throws NamingException
	{
		// After close every method that touches env throws NullPointerException. The one instance
		// ICFactory hands out to every InitialContext stays open, as its bindings are the server's.
		if (this == ICFactory.ic) return;
		env.clear();
		env=null;
	}

	public String composeName(String name, String prefix) throws NamingException
	{
		throw new NamingException("metodo composeName no implementado");
	}

	public Name composeName(Name name, Name prefix) throws NamingException
	{
		throw new NamingException("metodo composeName no implementado");
	}

	public Context createSubcontext(String name) throws NamingException
	{
		throw new NamingException("metodo createSubcontext no implementado");
	}

	public Context createSubcontext(Name name) throws NamingException
	{
		throw new NamingException("metodo createSubcontext no implementado");
	}

	public void destroySubcontext(String name) throws NamingException
	{
		throw new NamingException("metodo destroySubcontext no implementado");
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		throw new NamingException("metodo destroySubcontext no implementado");
	}

	public Hashtable getEnvironment() throws NamingException
	{
		// Returns the live table, not a copy, so callers that modify it change lookups and
		// bindings directly.
		return env;
	}

	public String getNameInNamespace() throws NamingException{
		throw new NamingException("metodo getNameInNamespace no implementado");
	}

	public NameParser getNameParser(String name) throws NamingException
	{
		throw new NamingException("metodo getNameParser no implementado");
	}

	public NameParser getNameParser(Name name) throws NamingException
	{
		throw new NamingException("metodo getNameParser no implementado");
	}

	public NamingEnumeration list(String name) throws NamingException
	{
		throw new NamingException("metodo listBindings no implementado");
	}

	public NamingEnumeration list(Name name) throws NamingException
	{
		throw new NamingException("metodo listBindings no implementado");
	}

	public NamingEnumeration listBindings(String name) throws NamingException
	{
		throw new NamingException("metodo listBindings no implementado");
	}

	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		throw new NamingException("metodo listBindings no implementado");
	}

	public Object lookup(String name) throws NamingException
	{
		// An unknown name yields null rather than NameNotFoundException, so callers must check for
		// null.
		return env.get(name);
	}

	public Object lookup(Name name) throws NamingException
	{
		throw new NamingException("metodo lookup no implementado");
	}

	public Object lookupLink(String name) throws NamingException
	{
		throw new NamingException("metodo lookupLink no implementado");
	}

	public Object lookupLink(Name name) throws NamingException
	{
		throw new NamingException("metodo lookupLink no implementado");
	}

	public void rebind(String name, Object obj) throws NamingException
	{
		Log.traza("re-agregando al ambiente objeto clave="+name,this,"bind",1,256);
		env.put(name,obj);
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		throw new NamingException("metodo rebind no implementado");
	}

	public Object removeFromEnvironment(String propName) throws NamingException
	{
		return env.remove(propName);
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		// Hashtable holds no null values, so a null result means oldName was unbound and nothing
		// is moved. Otherwise any existing newName entry is overwritten.
		Object valor = env.remove(oldName);
		if (valor!=null)
		{
			env.put(newName,valor);
		}
	}

	public void rename(Name oldName, Name newName) throws NamingException
	{
		throw new NamingException("metodo rename no implementado");
	}

	public void unbind(String name) throws NamingException
	{
		// Removing an absent name does nothing.
		env.remove(name);
	}

	public void unbind(Name name) throws NamingException
	{
		throw new NamingException("metodo unbind no implementado");
	}




	public static void main(String a[])
	{
		try
		{
			Log.setNivelLog(1,256);
			Log.setTipoLog(1);
			// Defaults the merchant-config property so that XMLParser.getEnviroment(), which reads
			// it, finds a file name.
			String fConfig = "ServerConfig.xml";
			if (System.getProperty("merchant-config")!=null)
			{
				fConfig=System.getProperty("merchant-config");
			}else
			{
				System.setProperty("merchant-config",fConfig);
			}

			System.out.println("en  main de 1");
			System.out.flush();
			// Makes InitialContext instantiate ICFactory, so the context below is the shared
			// IContext filled with the parsed resources.
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY,"b2b.util.jndi.ICFactory");
			System.out.println("en  main de 2");
			System.out.flush();
			Context ic = new InitialContext(new XMLParser().getEnviroment());
			System.out.println("en  main de 5");
			System.out.flush();
			// Succeeds only if the configuration defines a resource-ref named demo whose object is
			// a String. Otherwise null is printed, or a ClassCastException message is printed by
			// the catch.
			String v= (String)ic.lookup("demo");
			System.out.println("en  main de 6");
			System.out.flush();
			System.out.println("valor "+v);
		}catch(Exception ex)
		{
			System.out.println("error="+ex.getMessage());
		}
	}
}
