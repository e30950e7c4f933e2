package b2b.platform.interfaces;

import b2b.platform.base.B2BException;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.log.Log;

import com.megasoft.ikernel.MSGenSocketServer;
import com.megasoft.ikernel.MSIActionFactory;

import electric.xml.Element;

/**
 * Clase Servidor de Interfaz de comunicación con el frontEnd. Es creado por InterfaceMaster para aceptar requerimientos del frontEnd por socket TCP y sockets SSL
 */
public class InterfaceServer extends Server {
    protected MSGenSocketServer server; //servidor genérico con manejo de multithreads de interfaz con el frontend 

    /**
     * Forma de iniciar el Servidor desde el &lt;master&gt;
     */
    public void setConfig(Element root)
        throws Exception {
        super.setConfig(root);

        try {
            clase = Util.getString("classInterface",root);

            if(clase.length()==0) { //no se puso classInterface entonces buscar classFactory
                factoryName = Util.getString("classFactory", root);

                if(factoryName.length()<1) {
                    Log.log("Error! interfaz mal definido <classFactory>", this, "setConfig", 16, 4194304);
                        throw new B2BException("Error! interfaz mal definida <classFactory>");
                    }

                factory = (MSIActionFactory) Class.forName(factoryName).newInstance();
                }

            creaServer(root, "Interfaz (" + getNombre() + ")");

            Log.traza("Iniciando interfaceServer con " + clase, this, "setConfig", 16, 8388608);
            }
        catch(Exception ex) {
            Log.error(ex, "Iniciando Servidor", this, "setConfig");

            throw new B2BException("Iniciando Servidor", ex);
            }
        }

    protected void creaServer(Element root, String name)
        throws Exception {
        int port=0;
        String puerto = Util.getString("port", root);

        if((puerto == null) || (puerto.length() < 1)) {
            Log.log("Error! interfaz mal definida no existe puerto de escucha", this, "creaServer", 16, 4194304);
            throw new B2BException("Error! interfaz mal definida, no existe puerto de escucha");
            }

        port = Integer.parseInt(puerto);

        Log.traza("Puerto de interfaz " + port, this, "creaServer", 16, 8388608);

        String keystoreFile=Util.getString("keystore-file", root);
        String keystorePass=Util.getString("keystore-pass", root);

        Log.traza("KeyStore File: [" + keystoreFile + "]", this, "creaServer", 16, 8388608);
        server=new MSGenSocketServer(keystoreFile, keystorePass, port, this, _min, _max, _max, name,null);
        }
    }
