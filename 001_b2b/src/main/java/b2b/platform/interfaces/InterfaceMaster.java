package b2b.platform.interfaces;

import b2b.platform.base.B2BException;
import b2b.platform.base.Master;
import b2b.util.log.Log;

import electric.xml.Element;

public class InterfaceMaster extends Master {
    /**
     * Configuracion del Master. Crea los servidores de interfaz definidos en el XML de configuracion del Master.<p>
     *
     * @param root El elemento &lt;master&gt; de la configuracion
     */
    public void setConfig(Element root)
        throws Exception {
        //crea los interfaceServers
        if(creaServers(root,"interface")==0)
            {
            Log.log("Error! no existen interfaces definidas", this, "setConfig", 16, 4194304);
            throw new B2BException("Error! no existen interfaces definidas");
            }
        }
    }
