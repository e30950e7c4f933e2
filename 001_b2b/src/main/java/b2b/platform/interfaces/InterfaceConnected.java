/*
 * Splits reading and replying for a connection that stays open. action reads frames in a loop,
 * decodes each one, adds this process's name as output and queues it with its start time in
 * inputQueue. iniciaMonitor starts a generic server whose Server pulls those items and whose
 * Monitor workers send each transaction, encode the reply and write it to the same connection.
 * ending, or an end of stream, stops the reader and shuts the worker server down.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IsoCmdTransport;
import b2b.util.BcdLib;
import b2b.util.log.Log;

import com.megasoft.ikernel.MSCola;
import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSIActionFactory;
import com.megasoft.ikernel.MSIClientAction;
import com.megasoft.ikernel.MSIServer;

public class InterfaceConnected extends Interface {
    /**
     * Volatile so that action's loop sees the change made by ending.
     */
    protected volatile boolean blEjecutar = true;
    /**
     * Hand-off between the reader in action and the Monitor workers: encolaTransaction adds
     * stTrans records and Server.getRequest takes them.
     */
    protected MSCola inputQueue = new MSCola();
    protected Server serverMonitor;
    protected MSGenServer genServer;
    private Monitor monitor;

    /**
     * Pairs a decoded transaction with the time its decode started, because the outer dStart field
     * is overwritten by the next read before a worker finishes.
     */
    private class stTrans {
        IsoCmdTransport ic;
        double time;

        stTrans(IsoCmdTransport i, double t) {
            ic = i;
            time = t;
            }
        }

    /**
     * Feeds the worker server: each getRequest takes the next queued item, passing 30000 to
     * removeItem; runInicio and finaliza only log.
     */
    public class Server implements MSIServer {
        public void runInicio() {
            Log.traza("en runInicio", this, "runInicio", 16, 67108864);
            }

        public Object getRequest()
            throws Exception {
            Log.traza("en getRequest", this, "getRequest", 16, 67108864);

            return inputQueue.removeItem(30000);
            }

        public void finaliza(Exception A) {
            Log.traza("en finaliza", this, "finaliza", 16, 16777216);
            }
        }

    /**
     * Worker that completes one queued transaction per action call, from sending it on through
     * writing the encoded reply.
     */
    public class Monitor implements MSIClientAction {
        private stTrans st;
        private double tStart;
        private byte[] trama;
        private MSGenServer.MSClient entornoMonitor;
        private MSGenServer srv;

        public void starting(MSGenServer serv, MSGenServer.MSClient entorno)
            throws Exception {
            Log.traza("en starting de Monitor", this, "starting", 16, 8388608);
            entornoMonitor=entorno;
            srv=serv;
            }

        public void ready() {
            Log.traza("en ready de Monitor", this, "ready", 16, 8388608);
            }

        public void action(Object client) {
            try {
                // Only stTrans records are put into inputQueue, so this cast holds. Timings use
                // the stored start, so they include the time spent queued.
                st=(stTrans) client;
                enviaTransaction(st.ic);

                Log.traza("tiempo de respuesta para interface: " + timer.end(st.time), this, "action", 16, 536870912);
                Log.traza("IsoCmd respuesta recibido del procesador " + st.ic, this, "action", 16, 67108864);

                tStart = timer.start();
                trama = encode(st.ic);

                Log.traza("tiempo de encode en interface: " + timer.end(tStart), this, "action", 16, 536870912);
                Log.log("Respuesta para el cliente (en hex): " + BcdLib.bytes_hexStr(trama), this, "action", 16, 67108864);
                Log.log("Respuesta para el cliente (en ascii): " + new String(trama), this, "action", 16, 67108864);
                Log.traza("tiempo antes de enviar respuesta de transaccion: " +timer.end(st.time), this, "action", 16, 536870912);
                server.write(trama);

                Log.traza("tiempo total de transaccion: " + timer.end(st.time), this, "action", 16, 536870912);
                st.ic.delOutput();
                Log.traza("<<<<<<<<<<<<", this, "action", 16, 67108864);
                }
                catch(Exception e) {
                    Log.error(e,"en action de Monitor",this,"action");
                    Log.traza("finalizando este worker por error en action!",this,"action",16, 4194304);
                    // On failure only this worker's environment is ended; the reader loop keeps
                    // queueing.
                    entornoMonitor.finalizar();
                    }
                }

        public void ending() {
            Log.traza("en ending de Monitor", this, "starting", 16, 16777216);
            }
        }

    public void action(Object obj) {
        byte[] bResp=(byte[]) null;

        try {
            server.open(obj); //esto abre el socket en origen, se llama una sola vez
            iniciaMonitor();

            do {
                // Checked before each read, so a stop requested by ending takes effect on the next
                // iteration.
                if(!blEjecutar)
                    break;

                // Unlike Interface, no timeout argument is passed here.
                bResp=server.read();

                Log.traza(">>>>>>>>>>>>>>>>>>", this, "action", 16, 67108864);

                if(bResp==null) {
                    Log.log("Del frontEnd se recibi\u00f3 un EOF!", this, "action", 16, 67108864);

                    break;
                    }

                Log.log("Del cliente se recibi\u00f3 (en hex): " + BcdLib.bytes_hexStr(bResp), this, "action", 16, 67108864);
                Log.log("Del cliente se recibi\u00f3 (en ascii): " + new String(bResp), this, "action", 16, 67108864);

                dStart = timer.start();

                IsoCmdTransport pTx=decode(bResp);

                Log.traza("tiempo de decode en interface: " + timer.end(dStart), this, "action", 16, 536870912);

                Log.traza("IsoCmd obtenido a partir del request: " + pTx, this, "action", 16, 67108864);

                pTx.addOutput(getNombre());

                // The start time travels with the transaction so the worker can report total time
                // from decode onward.
                stTrans t=new stTrans(pTx,dStart);
                
                Log.traza("llamando encolaTransaction", this, "action", 16, 67108864);
                encolaTransaction(t);
                
               }
            while (true);
            }
        catch(Exception ex) {
            Log.error(ex, "en action", this, "action");
            }
        finally {
            Log.traza("finalizando llamando a genServer.finaliza", this, "action", 16, 67108864);
            // Stopping the worker server here covers the end-of-stream and error exits; ending
            // does the same for an external stop.
            if(genServer!=null)
                genServer.finaliza();
            if(server!=null) {
                try {
                    Log.traza("cerrando server", this, "action", 16, 67108864);
                    server.close();
                    }
                catch(Exception e) {
                    }
                }
            }
        }

    protected void iniciaMonitor()
        throws Exception {
        Log.traza("iniciando monitor", this, "iniciaMonitor", 16, 67108864);
        serverMonitor=new Server();
        // Each create call returns a new Monitor, so Monitor fields are not shared between
        // instances; the server is named after the current reader thread plus -Monitor.
        genServer = new MSGenServer(3,5,serverMonitor,
                                    new MSIActionFactory() {
                                            public MSIClientAction create() {
                                                return new Monitor();
                                                }},
                                                Thread.currentThread().getName() + "-Monitor",
                                    null);
        genServer.start();
        Log.traza("servidor iniciado", this, "iniciaMonitor", 16, 67108864);
        }

    protected void encolaTransaction(stTrans st)
        throws Exception {
        inputQueue.addItem(st);

        int cuenta=inputQueue.getCountObjects();

        Log.traza("agregada transaccion en cola, total transacciones encoladas=" + cuenta, this, "encolaTransaction", 16, 67108864);
        }

    public void ending() {    
        Log.traza("en ending", this, "ending", 16, 16777216);

        // The flag is cleared before stopping the worker server, so the reader loop exits at its
        // next check instead of queueing more work.
        blEjecutar = false;

        Log.traza("cambiado blEjecutar a false, llamando a finaliza de genServer", this, "ending", 16, 16777216);
        if(genServer!=null)
            genServer.finaliza();
        super.ending();
        Log.traza("saliendo de ending", this, "ending", 16, 16777216);
        }
    }
