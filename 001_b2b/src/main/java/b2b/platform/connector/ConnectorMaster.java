package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.Master;
import b2b.util.log.Log;

import electric.xml.Element;

/**
 * Master para los Connector (conexion a Socket en general).
 */

public class ConnectorMaster extends Master
{

	/**
 * Crea los servidores de cada connector definido.
 * Falla si no hay ningun connector definido.
 *
 * @param root Configuracion del connector para este master.
 */
 
	public void setConfig(Element root) throws Exception
	{

//
//	Tomar todos los servidores
//
          if (creaServers(root,"connector") == 0) {
		Log.log("Error! no existen connector definidos", this, "setConfig", 16, 64);
		throw new B2BException ("Error! no existen connector definidos");
          }

	}


}
