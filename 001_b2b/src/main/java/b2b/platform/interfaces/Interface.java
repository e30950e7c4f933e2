/*
 * Serves a client connection each time action is called. It opens the connection, reads a frame,
 * decodes it into an IsoCmdTransport and tags it with this process's name as output and with the
 * server's source. It then hands it to enviaTransaction, encodes the same object and writes it
 * back. decode and encode are the hooks subclasses replace; here they delegate to the inherited
 * formatter fmt. The loop repeats only while connected is true, and the connection is closed on
 * exit whenever server is set.
 */
package b2b.platform.interfaces;

import b2b.platform.base.B2BException;
import b2b.platform.base.IsoCmd;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import com.megasoft.ikernel.MSGenServer;

public class Interface extends b2b.platform.base.Process implements IInterface {
    /**
     * Chooses the read mode and the loop: false, the default here, gives one exchange read with
     * the inherited TIMEOUT; true makes reads pass 0 and keeps serving the same connection.
     */
    protected boolean connected = false;
    protected HiResTimer timer = new HiResTimer();
    /**
     * dStart times each phase and is restarted before encode; dStart1 keeps the moment decoding
     * began so the time before writing and the total transaction time can be measured.
     */
    protected double dStart = 0;
    protected double dStart1 = 0;

    /**
     * Se usa para inicializar los recursos del worker.
     *
     * @param svr El servidor que llamo a este método
     * @param entorno El entorno de este cliente
     * @throws B2BException Algo salio mal al inicializar el Worker
     */
    public void starting(MSGenServer svr, MSGenServer.MSClient entorno)
        throws Exception {
        super.starting(svr, entorno);
        // A null server after the base setup means the configuration gave no usable server, so the
        // worker refuses to start.
        if(server==null)
            throw new B2BException("Configuracion del server incorrecta");
        }
    /**
     * Toda la comunicacion con el cliente se encuentra aqui! Esquivate!
     *
     * @param obj El cliente recibido del Servidor.
     */
    public void action(Object obj) {
        byte[] bResp=(byte[]) null;

        try {
            Log.traza("procediendo a hacer open", this, "action", 16, 67108864);

            server.open(obj); //esto abre el socket en origen, se llama una sola vez
            do {
                Log.traza("procediendo a hacer read", this, "action", 16, 67108864);

                bResp=server.read(connected?0:TIMEOUT);

                Log.traza(">>>>>>>>>>>>>>>>>>", this, "action", 16, 67108864);

                // A null read is treated as end of stream; the finally block still closes the
                // connection.
                if(bResp==null) {
                    Log.log("Del cliente se recibi\u00f3 un EOF!", this, "action", 16, 67108864);

                    return;
                    }

                Log.log("Del cliente se recibi\u00f3 (en hex): " + BcdLib.bytes_hexStr(bResp), this, "action", 16, 67108864);
                Log.log("Del cliente se recibi\u00f3 (en ascii): " + new String(bResp), this, "action", 16, 67108864);

                dStart = timer.start();
                dStart1 = dStart;

                IsoCmdTransport pTx=decode(bResp);

                Log.traza("tiempo de decode en interface: " + timer.end(dStart), this, "action", 16, 536870912);

                //setear el output esperado
                pTx.addOutput(getNombre());
                Log.traza("####### activando source " + server.getSource(), this, "action", 16, 67108864);
                pTx.setSource(server.getSource());

                Log.traza("IsoCmd obtenido a partir del request: " + pTx, this, "action", 16, 67108864);

                // The same pTx is encoded right after this call, so the reply sent is whatever
                // state enviaTransaction leaves in it.
                enviaTransaction(pTx);

                Log.traza("tiempo de respuesta para interface: " + timer.end(dStart), this, "action", 16, 536870912);
                Log.traza("IsoCmd respuesta recibido del procesador " + pTx, this, "encode", 16, 67108864);

                dStart = timer.start();

                bResp=encode(pTx);

                Log.traza("tiempo de encode en interface: " + timer.end(dStart), this, "action", 16, 536870912);

                Log.log("Respuesta para el cliente (en hex): " + BcdLib.bytes_hexStr(bResp), this, "action", 16, 67108864);
                Log.log("Respuesta para el cliente (en ascii): " + new String(bResp), this, "action", 16, 67108864);
                Log.traza("tiempo antes de enviar respuesta de transaccion: " +timer.end(dStart1), this, "action", 16, 536870912);
                server.write(bResp);

                Log.traza("tiempo total de transaccion: " + timer.end(dStart1), this, "action", 16, 536870912);

                //quitar el output
                pTx.delOutput();

                Log.traza("<<<<<<<<<<<<", this, "action", 16, 67108864);
                }
            while (connected);
            }
        catch(Exception ex) {
            // A failure in open, read, decode, processing or write ends this connection; the
            // return still runs the finally block.
            Log.error(ex, ex.getMessage(), this);

            return;
            }
        finally {
            if(server!=null) {
                try {
                    // Close errors are only logged, so an exception here does not replace the
                    // outcome of the exchange.
                    server.close();
                    }
                catch(Exception e) {
                    Log.error(e, "No se pudo cerrar el socket! " + e.getMessage(), this, "action");
                    }
                }
            Log.traza("Este Worker termin\u00f3 su trabajo! ", this, "action", 16, 67108864);
            }
        }

    protected IsoCmdTransport decode(byte[] trama)
        throws Exception {
        // Decoding goes through the inherited formatter, and formatterName is recorded on the
        // transport as the input format.
        IsoCmd ic=fmt.decode(trama);
        IsoCmdTransport pTx=new IsoCmdTransport(ic);

        Log.traza("Formatter usado " + formatterName, this, "decode", 16, 67108864);

        pTx.setFormatterInputName(formatterName);

        return pTx;
        }

    protected byte[] encode(IsoCmdTransport pTx)
        throws Exception {
        // Encoding uses the same formatter as decode, so both directions share one format.
        return fmt.encode(pTx);
        }

    } //fin de Interface
