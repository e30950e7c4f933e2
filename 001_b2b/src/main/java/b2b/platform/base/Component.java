/*
 * Base class for configured components. setConfig reads the component name from the "name" child
 * of its XML element. init and finaliza are lifecycle hooks that subclasses can override, and
 * setConfigStatic is an empty static hook.
 */
package b2b.platform.base;

import b2b.util.log.Log;

import electric.xml.Element;

public abstract class Component {
	protected String __nombre;

	public String getNombre() {
		return __nombre;
	}

	public void init() throws Exception {
	}

	 public static void setConfigStatic(Element procElement) throws Exception {
    }

	public void setConfig(Element procElement) throws Exception {
		try {
			Element hijo = procElement.getElement("name");
			if(hijo == null) {
				Log.log("Componente no tiene nombre", this, "setConfig", ILog.SERVER, ILog.SERVER_STARTING);
				throw new Exception("Error! procesador mal definido");
			}
			__nombre = hijo.getTextString();
			Log.traza(new StringBuffer("Nombre del componente ").append(__nombre).toString() ,
					this, "setConfig", ILog.SERVER, ILog.SERVER_STARTING);
		} catch(Exception ex) {
			Log.error(ex, "Iniciando componente", this, "setConfig");
			// Every failure, including the missing-name exception thrown just above, is wrapped
			// here. The resulting message is the cause's text followed directly by "Iniciando
			// componente".
			throw new B2BException("Iniciando componente", ex);
		}
	}

	public void finaliza() throws Exception {
		Log.traza(new StringBuffer("finalizando componente ").append(__nombre).toString(),
			this, "finaliza", ILog.SERVER, ILog.SERVER_ENDING);
	}

};
