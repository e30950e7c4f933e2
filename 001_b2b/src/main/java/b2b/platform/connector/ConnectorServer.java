package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.log.Log;

import com.megasoft.ikernel.MSIActionFactory;

import electric.xml.Element;

/**
 * Clase para conexion a Servidores via Socket.
 */

public class ConnectorServer extends Server
{

	/**
	 * Carga configuracion especifica del Proceso.
	 *
	 * Este metodo es llamado por el Entorno justo despues de haberse creado el
	 * Proceso.
	 * @param root Elemento XML con la configuracion. Solo contiene la definicion
	 * de este proceso.
         * @exception Exception   Cualquier error
	 */
	public void setConfig(Element root) throws Exception 
	{
		super.setConfig(root);
		try {
			clase=Util.getString("classConnector", root);
			if (clase.length() != 0)
				Log.traza ("Clase del connector "+clase, this, "setConfig", 16, 128); 
			else {
				factoryName = Util.getString("classFactory", root);
				if (factoryName.length() == 0) {
					Log.log("Error! connector mal definido <classFactory>", this, "setConfig", 16, 64);
					throw new Exception ("Error! connector mal definido");
				}
				factory = (MSIActionFactory) Class.forName(factoryName).newInstance();
				Log.traza ("Clase del factory "+factoryName, this, "setConfig", 16, 128); 
			}

//
//	Obtener la configuracion del Servidor. Necesita tener primero el nombre.
//
			creaServer(root, "Connector ("+getNombre()+")");

			Log.traza ("Iniciando ConnectorServer con "+ clase, this, "setConfig", 16, 128); 
			
		}

	      	catch (Exception ex) {
			Log.error (ex, "Iniciando Servidor", this, "setConfig");
			throw new B2BException ("Iniciando Servidor", ex);
	      	}
	}
             
}
