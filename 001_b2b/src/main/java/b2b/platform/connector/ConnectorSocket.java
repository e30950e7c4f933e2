package b2b.platform.connector;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.Util;
import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import electric.xml.Element;

import java.net.Socket;

/**
 * Clase para conexion a servidores v&iacute; socket
 */

public class ConnectorSocket extends Connector
{
	protected HiResTimer timer = new HiResTimer();
	protected double dStart=0;
	protected double dStart1=0;
	protected String addressServer, trama_sc;
	protected int portServer;
	protected int timeOut=0;

	/**
	 * Carga configuracion especifica del Proceso.
	 *
	 * Este metodo es llamado por el Entorno justo despues de haberse creado el
	 * Proceso.
	 *
	 * @param element  Elemento XML con la configuracion. Solo contiene la definicion
	 *              de este proceso.
         * @exception   Exception   Cualquier error
	 */
	public void setConfig(Element element) throws Exception
	{
		super.setConfig(element);
		Log.traza ("en setConfig", this, "setConfig", 16, 1024);
		addressServer=Util.getString("server/address", element);		
   		Log.traza ("addressServer="+addressServer, this, "setConfig", 16, 2048);
		portServer=Integer.parseInt(Util.getString("server/port", element));
   		Log.traza ("portServer="+portServer, this, "setConfig", 16, 2048);
		try {
			timeOut=Integer.parseInt(Util.getString("server/timeout", element));
		} catch (Exception ex) {}
		Log.traza ("timeOut="+timeOut, this, "setConfig", 16, 2048);
		try {
			trama_sc=Util.getString("server/trama_sc", element);
		} catch (Exception ex) {
			trama_sc="";
		}
		Log.traza ("trama_sc="+trama_sc, this, "setConfig", 16, 2048);
	}

	/**
	 * Recibimiento de una transaccion del Flujo de Control para ser enviada por
	 * un socket a un Servidor externo.
	 *
	 * @param cmd     Comando a enviar.
         * @exception Exception   Cualquier error
	 * @return     true, el cmd fue procesado.
	 *             false, el cmd no fue procesado e ir&aacute; a la pr&oacute;xima transacci&oacute;n
	 */

	public boolean preProcesar(IsoCmdTransport cmd) throws Exception
	{
		Socket skt;
		Log.traza ("Recibida transaccion ", this, "preProcesar", 16, 1024);
		skt = new Socket(addressServer, portServer);
		server.open(skt);
		return true;
	}


	/**
	 * Recibimiento de una transaccion del Flujo de Control para ser enviada por
	 * un socket a un Servidor externo.
	 *
	 * @param cmd     Comando a enviar.
	 * @return        true, el cmd fue procesado.
	 *                false, el cmd no fue procesado e ir&aacute; a la pr&oacute;xima transacci&oacute;n
	 * @exception Exception   Cualquier error
	 */

	public boolean procesar(IsoCmdTransport cmd) throws Exception {
		byte trama[] = null;
		try {

			dStart = timer.start();

			Log.traza ("Recibida transaccion "+cmd, this, "procesar", 16, 1024);

			trama = encode(cmd);		
	
        		Log.traza ("tiempo de encode en connector: "+timer.end(dStart), this, "procesar", 16, 536870912); 
        		Log.traza ("convertido isocmd a trama para ser enviada["+BcdLib.bytes_hexStr(trama)+"]", this, "procesar", 16, 1024); 

     		// Envia los datos por el socket

			enviaDatos(trama);
			 			
			Log.traza ("enviado isocmd, esperando por respuesta", this, "procesar", 16, 1024); 

			// Espera por la respuesta y la copia en el cmd original.

			IsoCmdTransport res = recibeDatos(cmd);
			cmd.clearFields();
	      		cmd.addIsoCmd(res);
	
        		Log.traza ("tiempo total en connector: "+timer.end(dStart), this, "procesar", 16, 536870912); 
			return true;

		} 
	        catch (Exception ex)
        	{
                	Log.error (ex, "Procesando transaccion", this, "procesar"); 
        	        throw new B2BException ("Procesando transaccion", ex); 
        	}
}

	/**
	 * Recibimiento de una transaccion luego de ser enviada y posteriormente recibido
	 * respuesta
	 *
	 * @param cmd              Comando recibido
	 * @param procesado        true, el procesar fue ejecutado con &eacute;xito
	 *			   false, no se pudo ejecutar
	 * @param ex               Exception ocurrida, es null si no hubo error
         * @exception Exception   Cualquier error
	 */
 
        public void postProcesar(IsoCmdTransport cmd, boolean procesado, Exception ex) throws Exception
        {
		Log.traza ("en postProcesar con TransactionId="+cmd.getTransactionId(), this, "postProcesar", 16, 1024); 

		if (server != null)
			try { server.close(); } catch (Exception e) { }
        }

	/*
	 * Envia la trama en un el socket
	 * @param trama Array de bytes a enviar
         
         * @exception Exception   Cualquier error
	 */
	protected void enviaDatos(byte[] trama) throws Exception {
		server.write(trama);
	}

	/*
	 * Espera la respuesta por un socket.
         
         * @exception Exception   Cualquier error
	 */
	protected IsoCmdTransport recibeDatos(IsoCmdTransport cmd) throws Exception {
		
		dStart1 = timer.start();

		Log.traza ("tiempo para respuesta: "+timeOut, this, "recibeDatos", 16, 536870912); 
		byte[] trama = server.read(timeOut);
		Log.traza ("tiempo esperando respuesta: "+timer.end(dStart1), this, "recibeDatos", 16, 536870912); 

		Log.traza ("leida trama [" + BcdLib.bytes_hexStr(trama)+"]", this, "recibeDatos", 16, 1024); 

		// Procesa el byte stream recibido del servidor para crear un IsoCmdTransport.
		dStart1 = timer.start();
       		IsoCmdTransport res = decode(trama, (IsoCmdTransport)cmd.clone());	      
		Log.traza ("tiempo de decode: "+timer.end(dStart1), this, "recibeDatos", 16, 536870912);
		       
		return res;
	}


	/**
	 * Convierte un isocmd en un byte[].
	 *
	 * @param cmd     Comando a convertir.
	 * @return     Trama generada.
         * @exception Exception   Cualquier error
	 */
	protected byte[] encode(IsoCmdTransport cmd) throws Exception {
		Log.traza ("IsoCmd para generar la trama "+cmd, this, "encode", 16, 1024); 

      		cmd.setFormatterOutputName(formatterName);
        	byte[] trama = fmt.encode(cmd);
		return trama;
        }

	/**
	 * Convierte una trama a isocmd
	 *
	 * @param trama   Trama que se recibi&oacute; como respuesta.
	 * @param c       Comando que se env&iacute;o antes.
	 * @return     Comando generado.
         * @exception Exception   Cualquier error
	 */
	protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c) throws Exception
        {
            return decode(trama, c, null);
        }
	/**
	 * Convierte una trama a isocmd
	 *
	 * @param trama   Trama que se recibi&oacute; como respuesta.
	 * @param c       Comando que se envi&oacute; antes.
         * @param msgId   Message Id a utilizar
	 * @return     Comando generado.
         * @exception Exception   Todos los errores
	 */
	protected IsoCmdTransport decode(byte[] trama, IsoCmdTransport c, String msgId) throws Exception {
		IsoCmdTransport r; 
		if( c != null ) {
            		if( msgId == null ) {
				fmt.decode(trama, c);   // Decode llena c
            		} else {
			        fmt.decode(trama, c, msgId);
            }
             r = c;
         } else {
               r = new IsoCmdTransport( msgId == null ? fmt.decode(trama) : fmt.decode(trama, msgId) );
                r.setFormatterInputName(formatterName);  // Dejar registrado con qu&eacute; se convirti&oacute; a isocmd
            }
		Log.traza ("IsoCmd generado a partir de trama "+r, this, "decode", 16, 1024); 
		return r;
	}
}
