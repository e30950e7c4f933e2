/*
 * Serves as a JNDI initial-context factory that gives every caller one shared static IContext.
 * When an InitialContext is built with this class named in Context.INITIAL_CONTEXT_FACTORY, JNDI
 * creates an ICFactory and calls getInitialContext. That call merges the caller's environment into
 * the shared context's table and returns the context, so bindings from any caller are visible to
 * all.
 */
package b2b.util.jndi;

import b2b.util.log.Log;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;

public class ICFactory implements InitialContextFactory,InitialContextFactoryBuilder
{
	/**
	 * Created once at class load. IContext.close returns early for this instance, so it lives for
	 * the whole JVM.
	 */
	protected static IContext ic = new IContext();
	private static Object LOCK = new Object();
	protected static Hashtable environment = new Hashtable();

	public ICFactory(Hashtable environment) throws NamingException
	{
		super();
		Log.traza("constructor con parametros",this,"ICFactory",1,256);
		ICFactory.environment.putAll(environment);
	}

	public ICFactory() throws NamingException
	{
		super();
		Log.traza("constructor",this,"ICFactory",1,256);
	}


	public Context getInitialContext(Hashtable environment) throws NamingException
	{
		try
		{
				if (ic!=null)
				{
					Log.traza("retornando initial context del cache",this,"getInitialContext",1,256);
					Log.traza("initial context recibe elementos "+environment.size(),this,"getInitialContext",1,256);
					// Merging overwrites earlier values under the same key but never removes keys,
					// so entries accumulate across contexts.
					ic.env.putAll(environment);
					return ic;
				}
				Log.traza("creado ic "+ic,this,"getInitialContext",1,256);
				return ic;
		}
		catch(Exception ex)
		{
			Log.error(ex,"creado contexto",this,"getInitialContext");
			NamingException ne = new NamingException(ex.getMessage());
			ne.setRootCause(ex);
			throw ne;
		}
	}


	public InitialContextFactory createInitialContextFactory(
																														Hashtable environment
																														) throws NamingException
	{
		return this;
	}
}
