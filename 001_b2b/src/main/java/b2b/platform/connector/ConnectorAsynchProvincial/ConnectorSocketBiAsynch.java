package b2b.platform.connector.ConnectorAsynchProvincial;

import b2b.platform.base.B2BException;
import b2b.platform.base.ITransaction;
import b2b.platform.base.IsoCmdTransport;
import b2b.platform.connector.ConnectorSocket;
import b2b.platform.connector.StatusConnector;
import b2b.util.BcdLib;
import b2b.util.log.Log;

import electric.xml.Element;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;

/**
 * Connector que realiza comunicacion asincronica con el socket y que maneja un
 * thread que monitorea todos los msg-response que va obteniendo del socket y
 * que busca el transId en la tabla de trx a ver si tiene uno congruente para
 * devolvèrselo al ConnectorSocket en ese ambiente o discarta la trx.
 * */
public class ConnectorSocketBiAsynch extends ConnectorSocket {

   /**
    * Static, so every instance shares one request table keyed by getKey; values are Wrap objects.
    */
   protected static Hashtable tabla = new Hashtable(); // Tabla de transacciones
   protected volatile boolean blEjecutar = true;
   private Monitor monitor;
   protected StatusConnector StatusConnector = new StatusConnector();
   /**
    * This ID is registered with the receiver; the Monitor stops once it is no longer in
    * activeThreads.
    */
   String processorID = ConnectorSocketBiAsynchReceiver.getUniqueID(); // Procesadora
                                                          // Actual
   public static boolean connectionStarted = false;
   private Date tCreation = new Date();

   public void setConfig( Element element ) throws Exception {

      try {
         super.setConfig( element );

         // The class lock and static flag make sure only one receiver thread exists, however many
         // instances are configured.
         synchronized( ConnectorSocketBiAsynch.class ) {

            Log.traza( "Asynch: connectionStarted="  + connectionStarted , this, "setConfig", 16, 128 );

            if ( connectionStarted == false ) {
               Log.traza( "Asynch: Starting Asynch Conn Thread ...(Only once! PID=" + processorID + ")", this, "setConfig", 16, 128 );

               Log.traza( "Asynch: Loading MonitorAsynch..", this, "setConfig", 16, 128 );
               ConnectorSocketBiAsynchReceiver connAsynch = new ConnectorSocketBiAsynchReceiver();

               connAsynch.setConfig( element, this.addressServer, this.portServer );

               connAsynch.setDaemon( true );
               connAsynch.setName( Thread.currentThread().getName() + "-MonitorAsynch" );
               connAsynch.start();

               // Set only after the receiver starts; if its setConfig throws, the flag stays false
               // and the next instance tries again.
               connectionStarted = true;
               Log.traza( "Asynch: Loaded Asynch Conn Thread ...(Only once! PID=" + processorID + ")", this, "setConfig", 16, 128 );
            }
            // Every instance registers, even when the receiver is already running, or its Monitor
            // would end on its first pass.
            ConnectorSocketBiAsynchReceiver.registerThread( processorID ); //para comunicarles a los otros componentes que estoy OK
         }// Fin Creando Singleton

         if( tabla == null ) {
            synchronized( ConnectorSocketBiAsynch.class ) {
               Log.traza( "Buscando en contexto a \"tablaColas\"", this, "setConfig", 16, 128 );
               InitialContext initialContext = new InitialContext();
               java.util.Hashtable tablaColas = (java.util.Hashtable)initialContext.lookup( "tablaColas" );

               if( tablaColas.containsKey( getNombre() ) == false ) {
                  tabla = new java.util.Hashtable();
                  tablaColas.put( getNombre(), tabla );
                  Log.traza( "Guardado en tabla de colas a " + getNombre() + " " + tabla, this, "setConfig", 16, 128 );
               } else {
                  tabla = (Hashtable)tablaColas.get( this.getNombre() );
                  Log.traza( "Obtenida de tabla de colas a " + getNombre() + " " + tabla, this, "setConfig", 16, 128 );
               }
            }
         }

         // un monitor de respuestas por cada instancia del connector
         monitor = new Monitor( this );
         monitor.setDaemon( true );
         monitor.setName( Thread.currentThread().getName() + "-Monitor" );
         monitor.start();
         StatusConnector.setConnector( getNombre() );

      } catch( Exception ex ) {
         Log.error( ex, "Configurando Connector", this, "setConfig" );
         throw new B2BException( "Configurando Connector", ex );
      }

   }


   /**
    * Si connectionStarted es false, aborta la accion sin procesar el mensaje.
    * */
   public void action( Object obj ) {
      // The message is dropped without calling ready, so the caller gets no reply from this path.
      if (  !connectionStarted ) {
         System.err.println( "Connector Disabled in Action(). Aborting Connection Action(). " + connectorStatus() );
         return;
      }

      IsoCmdTransport t = null;
      // One-element holder filled by getIsoCmd; procesar stores it in Wrap so the Monitor can
      // later call ready with the same index.
      int ixs[] = new int[ 1 ];
      try {
         t = IsoCmdTransport.getIsoCmd(obj, TIMEOUT, ixs);
         Log.traza( "IsoCmd recibido del cliente " + "(*PID=" + processorID + " - " + tCreation.toString() + "): " + t.toString(), this, "action", 32, 64 );
         try {
            // processor_timeout is read as an absolute time in epoch milliseconds and compared
            // with the current clock.
            if( t.getString( "processor_timeout" ) != null ) { //si existe el timeot para procesadora
               Date now = new Date();
               long timeactual = now.getTime();
               if( timeactual > t.getlong( "processor_timeout" ) ) {
                  Log.traza( "[" + t.getString( "vtid" ) + ":" + t.getString( "seqnum" ) + "] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO", this, "action", 32, 256 );
                  // The caller is released first: this is a checked exception, so it skips the
                  // RuntimeException handler below and is only logged by the outer catch.
                  t.ready( ixs[ 0 ] );
                  throw new Exception( "Connector (PID:" + processorID + ")" + "[" + t.getString( "vtid" ) + ":" + t.getString( "seqnum" ) + "] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO" );
               }
            }
            t.addOutput( this.getNombre() );
            Log.traza( "llamando a preprocesar con TransactionId=" + t.getTransactionId(), this, "action", 32, 256 );
            if( preProcesar( t ) ) {
               Exception ex = null;
               try {
                  Log.traza( "llamando a procesar con TransactionId=" + t.getTransactionId(), this, "action", 32, 256 );
                  procesar( t, ixs );
               } catch( Exception ex1 ) {
                  ex = ex1;
                  Log.error( ex, "Ejecutando Procesar con TransactionId=" + t.getTransactionId(), this );
                  // Removing the entry on failure keeps a late response from being paired with a
                  // request that was never sent.
                  postProcesar( t, false, ex );
                  t.delOutput();
                  Log.traza( "IsoCmd devuelto al cliente: " + t.toString(), this, "action", 32, 64 );
                  t.ready( ixs[ 0 ] );
               }
            }
            Log.traza( "saliendo de action", this, "action", 32, 256 );
         } catch( RuntimeException e ) {
            Log.error( e, "Runtime Exception procesando transaccion. PID:" + processorID, this );
            t.delOutput();
            Log.traza( "IsoCmd devuelto al cliente: " + t.toString(), this, "action", 32, 64 );
            t.ready( ixs[ 0 ] );
         }
      } catch( Exception e ) {
         Log.error( e, "Procesando transaccion. PID:" + processorID, this );
      }
   }


   public boolean preProcesar( IsoCmdTransport cmd ) throws Exception {
      Log.traza( "Recibida transaccion " + "(*PID=" + processorID + " - " + tCreation.toString() + "): " + "):", this, "preProcesar", 16, 1024 );

      return true;
   }


   /**
    * Returns right after sending; the reply is filled in and released later by the Monitor thread.
    */
   public boolean procesar( IsoCmdTransport cmd, int[] ixs ) throws Exception {
      byte[] trama = null;

      try {
         dStart = timer.start();

         Log.traza( "Recibida transaccion " + "(**PID=" + processorID + " - Connector Time Creation:" + tCreation.toString() + "):" + cmd, this, "procesar", 16, 1024 );
         trama = encode( cmd );
         // Computed from the request so that the response, carrying the same transaction and
         // terminal IDs, yields the same key.
         String key = getKey( cmd ); //calcula la clave para la tabla

         Log.traza( "luego de enncode transaccion " + cmd, this, "procesar", 16, 1024 );
         Log.traza( "tiempo de encode en connector: " + timer.end( dStart ), this, "procesar", 16, 536870912 );
         Log.traza( "convertido isocmd a trama para ser enviada[" + BcdLib.bytes_hexStr( trama ) + "]", this, "procesar", 16, 1024 );

         //las respuestas no se guardan en la tabla de transacciones
         if( cmd.isResponse() ) {
            Log.traza( "isocmd es respuesta con key " + key, this, "procesar", 16, 1024 );
         } else {
            //un request nuevo se guarda en la tabla para asociarle luego su respuesta
            tabla.put( key, new Wrap( cmd, ixs ) );
            Log.traza( "guardado isocmd, en la tabla transacciones con key " + key, this, "procesar", 16, 1024 );
         }

         //este tramo de codigo debe guardar en su tabla asociada el msgid response para ser sacado posteriormente cuando lleguen las respuestas
         ConnectorSocketBiAsynchReceiver.storedMsgid.put( key, cmd.getMsgIdResponse() );

         //envia la trama a traves del receptor asincronico
         enviaDatos( trama );
         Log.traza( "enviado isocmd, esperando por respuesta", this, "procesar", 16, 1024 );

         return true;
      } catch( Exception ex ) {
         Log.error( ex, "Procesando transaccion", this, "procesar" );
         throw new B2BException( "Procesando transaccion", ex );
      }

   }


   public void postProcesar( IsoCmdTransport cmd, boolean procesado, Exception ex ) throws Exception {
      Log.traza( "en postProcesar " + "(***PID=" + processorID + " - " + tCreation.toString() + "): con TransactionId=" + cmd.getTransactionId(), this, "postProcesar", 16, 1024 );
      // A missing key makes this remove do nothing.
      tabla.remove( getKey( cmd ) ); //borra la transaccion de la tabla de transacciones
      Log.traza( "removiendo transaccion de tabla " + getKey( cmd ), this, "postProcesar", 16, 1024 );

   }


   protected void enviaDatos( byte[] trama ) throws Exception {
      // debug has an empty body, so these calls do nothing.
      debug( "Asynch: YYYYYYYYYYYYYYYYYY ConnectorSocketBiAsynchReceiver Sincronized writing...Executing" );
      ConnectorSocketBiAsynchReceiver.enviaDatos( trama );
      debug( "Asynch: YYYYYYYYYYYYYYYYYY ConnectorSocketBiAsynchReceiver Sincronized writing...Executing" );
   }


   protected IsoCmdTransport recibeDatos( IsoCmdTransport cmd ) throws Exception {
      // Replies never come through here; the Monitor reads them from the receiver's container.
      throw new B2BException( "metodo vacio" );
   }


   public void ending() {
      try {
         Log.traza( "Ending Connector PID:" + processorID, this, "ending", 16, 256 );
         // Exceptions are swallowed so blEjecutar is still cleared and super.ending still runs.
         ConnectorSocketBiAsynchReceiver.cleanUp();

         // Clearing the flag lets the next setConfig start a fresh receiver and makes action drop
         // messages meanwhile.
         connectionStarted = false;
      } catch( Exception e ) {
      }

      // Ends this instance's Monitor loop after its current pass.
      blEjecutar = false;
      super.ending();
      Log.traza( "Ending Finalizado PID:" + processorID, this, "ending", 16, 256 );
   }

   /**
    * calcula la clave para guardar en la tabla
    * */
   protected String getKey( ITransaction cmd ) {
      String key = "";
      ConnectorGetKey cgk = new ConnectorGetKey();
      key = cgk.getKey( cmd );
      Log.traza( "clave calculada es " + key, this, "getKey", 16, 1024 );
      return key;
   }

   /**
    * Esto funciona como el thread de respuesta asoc al connector
    * */
   private static class Monitor extends Thread {

      final ConnectorSocketBiAsynch owner;

      private Monitor( ConnectorSocketBiAsynch owner ) {
         this.owner = owner;
      }

      /**
       * Primero En este tramo se debe revisar y coger una de las respuestas 
       * recibidas, sin mantener el orden. de esa forma se puede procesar las 
       * respuestas sin importar los request. Devuelve el isoc con respuesta;
       * */
      public IsoCmdTransport getAvailableResponse() {
         
         // Takes whichever key comes first; Hashtable gives no order, so replies are handled
         // regardless of request order.
         Enumeration e = (Enumeration) ConnectorSocketBiAsynchReceiver.storedResponse.keys();
         String keyAvailable = null;
         if (e.hasMoreElements()) {
            Log.traza("Response Found..", this, "getKey", 16, 1024);
            
            keyAvailable = (String)e.nextElement();
            Log.traza( "Selecting Available Key=" + keyAvailable, this, "getKey", 16, 1024 );
            
            //la respuesta se toma del container de respuestas recibidas, no de la tabla de transacciones
            Object IsoObj = ConnectorSocketBiAsynchReceiver.storedResponse.get( keyAvailable);
            // A key may vanish between keys() and get() when another Monitor takes it, which
            // leaves null here.
            if  (IsoObj != null ) {
	            IsoCmdTransport icx = (IsoCmdTransport) IsoObj;
	            Log.traza( "Key using valid ICmd=" + icx, this, "getKey", 16, 1024 );
	            return icx;
            }
            
         }
         return null;
      }

      public void run() {
         Exception ex = null;
         boolean resultado = false;
         Object IsoObj = null;

         while( owner.blEjecutar ) {
            try {
               IsoCmdTransport res = null, cmd;
               int[] ixs;
               String key;

               // Checked every pass; throwing leads to the outer catch, which ends this Monitor
               // for good.
               if( !ConnectorSocketBiAsynchReceiver.activeThreads.containsKey( owner.processorID ) ) {
                  throw new Exception( "Connector (PID:" + owner.processorID + ")" + " FORCED TERMINATION!!!!!" );
               }

               // With no responses waiting, this sets the polling interval to 100 ms.
               Thread.sleep( 100 ); //sleep por 100ms para darle tiempo a procesar al otro server
              
               res = getAvailableResponse();
               if(res == null )
            	   continue;
               
               key = owner.getKey( res );

               // con la key de la respuesta se busca el request original en la tabla de transacciones
               Log.traza( "buscando en la tabla transacciones con key " + key + "  (PID:" + owner.processorID + "), table contain Key:" + tabla.containsKey( key ), this, "run", 16, 1024 );
               if( ConnectorSocketBiAsynchReceiver.storedResponse.remove( key ) == null ) {
                  continue;
               }
               Wrap wrap = (Wrap) tabla.get( key );
               // An unmatched response is discarded, or every later poll would pick it up again.
               if( wrap == null ) {
                  Log.traza( "Transacción Key=" + key + " No encontrada en Tabla de Transacciones. Se elimina la respuesta enviada por el banco. PID:" + owner.processorID, this, "run", 16, 1024 );
                  owner.removeStoredResponse(key); // remueve de todas formas el task asociado tambien
                  continue;
               }

               cmd = wrap.cmd; //request-original
               ixs = wrap.ixs; //variable que mantiene el controlador de tareas asociada a la conexion
               
               Log.traza( "removing key from Stored Connector Transaction using key " + key + ", table contain Key:" + tabla.containsKey( key ) +".  PID:" + owner.processorID, this, "run", 16, 1024 );
               // Removed before processing so no other Monitor handles the same response.
               owner.removeStoredResponse(key);
               
               if( cmd == null ) {
                  Log.traza( "no existe transaccion con esa clave, enviando a " + owner.output, this, "run", 16, 1024 );
                  //EXCEPCION(deberia arrojarse excepcion y hacer un rollback sobre la transaccion)
                  // si esto es isoCmdTransport en realidad no hay necesidad de convertirlo
                  owner.enviaTransaction( res );
               } else {
                  try {
                     try {
                        resultado = false;
                        try {
                           Log.traza( "llamando a procesarThread con TransactionId=" + cmd.getTransactionId(), this, "action", 32, 256 );
                           resultado = owner.procesarThread( cmd, res );
                        } catch( Exception ex1 ) {
                           ex = ex1;
                           Log.error( ex, "Ejecutando Procesar con TransactionId=" + cmd.getTransactionId(), this );
                        } finally {
                           Log.traza( "llamando a postProcesar TransactionId=" + cmd.getTransactionId(), this, "action", 32, 256 );
                           // Runs whether or not procesarThread succeeded, so the table entry is
                           // always dropped.
                           owner.postProcesar( cmd, resultado, ex );
                        }
                     } catch( RuntimeException e ) {
                        Log.error( e, "Procesando transaccion", this );
                     }
                  } finally {
                     // Each step has its own try so a failing delOutput cannot stop ready from
                     // releasing the caller.
                     try {
                        cmd.delOutput();
                        Log.traza( "IsoCmd devuelto al cliente: " + cmd.toString(), this, "run", 32, 64 );
                     } catch( Throwable exx ) {
                        Log.traza( "TRAZA POS-CMD.ERROR IN delOutput(). key " + key, this, "run", 16, 1024 );
                     }
                     try {
                        cmd.ready( ixs[ 0 ] );
                     } catch( Throwable e ) {
                        Log.traza( "Excepción en Conector cmd.ready( ixs[ 0 ]) . Controlado. key " + key, this, "run", 16, 1024 );
                        e.printStackTrace();
                     }
                  }
               }
            } catch( Exception ex1 ) {
               Log.error( ex1, "En run de clase Monitor", this, "run" );
               Log.traza( "Excepción. Llamando a finalizar del entorno", this, "run", 32, 64 );
               owner.entorno.finalizar();
               owner.StatusConnector.removeConnector( owner.getNombre() );
               break;
            }
         } // end while
      }
   }


   /**
    * Copia la respuesta recibida en el request original
    */
   protected boolean procesarThread( IsoCmdTransport cmd, IsoCmdTransport res ) throws Exception {
      try {
         // Clearing first means fields the response does not carry are gone from the request,
         // which the caller holds and now sees as the reply.
         cmd.clearFields();
         cmd.addIsoCmd( res );
         return true;
      } catch( Exception ex ) {
         Log.error( ex, "Procesando transaccion", this, "procesar" );
         throw new B2BException( "Procesando transaccion", ex );
      }
   }

   // -------------------------------------------------------------------------
   class Wrap {

      IsoCmdTransport cmd;
      int[] ixs;


      public Wrap( IsoCmdTransport c, int[] i ) {
         cmd = c;
         ixs = i;
      }
   }

    
   /**
    * Removes the key from both the response and response-time maps; a null key only logs.
    */
   public void removeStoredResponse(String key) {
		if (key != null) {
			if (ConnectorSocketBiAsynchReceiver.storedResponse.containsKey(key))
				ConnectorSocketBiAsynchReceiver.storedResponse.remove(key);
			if (ConnectorSocketBiAsynchReceiver.storedResponseTime.containsKey(key))
				ConnectorSocketBiAsynchReceiver.storedResponseTime.remove(key);
		}
		Log.traza("Contaniner after removing Key=" + key + ": " + ConnectorSocketBiAsynchReceiver.storedResponse + ". PID:" + this.processorID,
				this, "removeStoredResponse", 16, 1024);
	}
    
   // -------------------------------------------------------------------------
   private String connectorStatus() {
      // Used only when connectionStarted is false, so false is written as a literal.
      return " Name (" + this.__nombre + ") PID(" + this.processorID + ") connectionStarted(" + false + ")";
   }


   // -------------------------------------------------------------------------
   public void debug( String msg ) {
   }


}
