package b2b.platform.connector;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Clase para conexion a servidores vía socket con formato Serial
 */
/** 
 * Esta clase es identica a la clase ConnectorSocket exepto que el encode y el decode
 * los hace utilizando la serializacion de objetos de Java.
 */

public class ConnectorSerial extends ConnectorSocket 
{

	/**
	 * Convierte un isocmd en un byte[].
	 *
	 * @param cmd Comando a convertir.
	 * @return Trama generada.
         * @exception Exception   Cualquier error
	 */

        protected byte[] encode(IsoCmdTransport cmd) throws Exception {
		Log.traza("IsoCmd para generar la trama "+cmd, this, "encode", 16, 1024); 
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		ObjectOutputStream outs = new ObjectOutputStream(bout);
		outs.writeObject(cmd);
		byte[] trama = bout.toByteArray();
		return trama;
        }


	/**
	 * Convierte una trama a isocmd
	 *
	 * @param trama Trama que se recibio como respuesta.
	 * @param c     Comando que se envio antes.
	 * @return Comando generado.
         * @exception Exception   Cualquier error
	 */

        protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c) throws Exception
        {
		ObjectInputStream ins = new ObjectInputStream(new ByteArrayInputStream(trama));
		ins.setObjectInputFilter(IsoCmdTransport.FILTRO);
		IsoCmdTransport pTx = (IsoCmdTransport)ins.readObject();  
	        return pTx;
        }


}
