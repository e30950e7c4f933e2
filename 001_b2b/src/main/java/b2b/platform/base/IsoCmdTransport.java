package b2b.platform.base;

import b2b.util.log.Log;

import com.megasoft.ikernel.TimeOut;

import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.util.Stack;

/**
 * Esta clase se usa en transportes para manejar el IsoCmd.
 * Su objetivo es mantener toda la informacion de los formatos
 * usados por el thread para ser utilizados luego en el retorno.
 *
 * Maneja internamente la pila (Stack) de <i>output</i>, para ser ejecutados
 * por el Formatter antes de depositar el IsoCmd (retorno), en la cola de lectura.
 * 
 *     This class is used on transports to handle the IsoCmd.
 * Its objective is to mantain all the information about the formats
 * used by the thread, in order to use it later on sending.
 * 
 * Handles Stack output, to be executed by the Formatter before
 * putting the IsoCmd at the read queue.
 *
 */
public class IsoCmdTransport extends IsoCmdDB implements Serializable {
    /** The classes a serialised IsoCmdTransport from a client or a host may hold. */
    public static final ObjectInputFilter FILTRO =
        ObjectInputFilter.Config.createFilter("b2b.**;java.util.**;java.math.*;java.lang.*;!*");

    /**
     * Stack of component names to run on return. addOutput pushes and delOutput pops, so the most
     * recently added component is served first. It only ever holds Strings.
     */
    private Stack destinos = new Stack(); //lista de componentes que deben formatear antes de llegar a la cola de lectura
    
    private String formatterInput; //nombre del formatter que corresponde a la capa superior
    private String formatterOutput; //nombre del formatter local a este transporte
    
    private boolean enEspera = false;
    private boolean enProceso = false;
    private boolean procesando = false;
    
    /**
     * Passed from waitTransaction to getIsoCmd. It is set together with enEspera and cleared when
     * getIsoCmd takes it, so non-null means a waiter is registered and not yet picked up.
     */
    private LOCK lock = null;
    /**
     * Slots filled by getIsoCmd and released by ready. This field and index are transient, so
     * after deserialization the array is null and index is 0, and getIsoCmd recreates the array.
     * With twenty slots, storing at index 20 throws ArrayIndexOutOfBoundsException.
     */
    private transient LOCK[] locks = new LOCK[20];
    private transient int index;
    
    /**
     * Constructor
     */
    public IsoCmdTransport() {
        
    }
    
    public IsoCmdTransport(IsoCmd cmd) {
        super(cmd);
        Log.traza("constructor con objeto", this, "IsoCmdTransport", 32, 4);
    }
    
    public IsoCmdTransport(IsoCmdDB cmd) {
        super(cmd);
        Log.traza("constructor con objeto", this, "IsoCmdTransport", 32, 4);
    }
    
    /**
     * Shares the same stack, lock and slot array with cmd rather than copying them, so pushes,
     * pops and releases through either object affect both.
     */
    protected IsoCmdTransport(IsoCmdTransport cmd) {
        super(cmd);
        this.destinos = cmd.destinos;   
        this.formatterInput = cmd.formatterInput;
        this.formatterOutput = cmd.formatterOutput;  
        this.enEspera = cmd.enEspera;
        this.enProceso = cmd.enProceso;
        this.procesando = cmd.procesando;
        this.lock = cmd.lock;
        this.locks = cmd.locks;
        this.index = cmd.index;
        Log.traza("constructor con objeto", this, "IsoCmdTransport", 32, 4);
    }
    
    /**
     * Constructor
     * @param xml
     * @throws Exception
     */
    public IsoCmdTransport(String xml) throws Exception {
        super(xml);
    }
    
    /**
     * Called by the thread that waits for the reply. It has three phases sharing one budget in
     * milliseconds; once the later phases have spent it, they wait 1 ms and time out. First it
     * waits for any earlier waiter to clear enEspera. Then it publishes a
     * new LOCK and waits until getIsoCmd marks enProceso. Last it waits on that LOCK until ready
     * clears esperando. Failures surface as B2BException, except an interrupt in the second phase,
     * which is rethrown as is.
     */
    public void waitTransaction(int timeout) throws TimeOut, InterruptedException, Exception {
        long t1 = System.currentTimeMillis();
        final LOCK lck = new LOCK();
        
        Log.traza("inicio de espera", this, "waitTransaction", 32, 4);
        synchronized(this) {
            // Each wait on this object loops until its own flag is seen or its time is up, as
            // notifyAll also wakes the threads waiting for the other flag. A budget below 1 gives
            // this first wait no time limit.
            long resto, fin = timeout < 1? Long.MAX_VALUE : t1 + timeout;
            try {
                while (this.enEspera && (resto = fin - System.currentTimeMillis()) > 0) {
                    Log.traza("IsoCmd esta en espera "+timeout+" miliseg", this, "waitTransaction", 32, 4);
                    this.wait(resto);
                }
            }
            catch (InterruptedException ie) {
                Log.error(ie, "Esperando por flag enEspera", this, "waitTransaction");
                throw new B2BException("Esperando por flag enEspera", ie);
            }
            
            if (this.enEspera) {
                final TimeOut ex = new TimeOut("Objeto lock no es null");
                Log.error(ex, "Ya hay un componente colocado en espera por este ISOCMD", this, "waitTransaction");
                throw new B2BException("Ya hay un componente colocado en espera por este ISOCMD", ex);
            }

            // Charges elapsed time to the remaining budget. For example, 5000 ms with 1200 ms
            // spent leaves 3800 ms for the later phases.
            timeout -= (int)(System.currentTimeMillis() - t1);
            
            if (this.lock != null) {
                final B2BException ex = new B2BException("Objeto lock no es null");
                Log.error(ex, "Objeto lock no es null", this, "waitTransaction");
                throw ex;
            }
            
            this.lock = lck;
            // lock is set before the flag and notify, under the same monitor, so getIsoCmd always
            // finds the lock once it sees enEspera.
            this.enEspera = true;
            Log.traza("IsoCmd ha sido marcado con enEspera=true", this, "waitTransaction", 32, 4);
            this.notifyAll();
            
            t1 = System.currentTimeMillis();
            fin = t1 + (timeout < 1? 1 : timeout);
            try {
                while (!this.enProceso && (resto = fin - System.currentTimeMillis()) > 0) {
                    Log.traza("IsoCmd no ha iniciado proceso esperando "+timeout+" miliseg", this, "waitTransaction", 32, 4);
                    this.wait(resto);
                }
            }
            catch (InterruptedException ie) {
                Log.error(ie, "Esperando por flag enProceso", this, "waitTransaction");
                this.lock = null;
                this.enEspera = false;
                throw ie;
            }
            if (!this.enProceso) {
                final TimeOut ex = new TimeOut("IsoCmd no ha iniciado ningun proceso");
                Log.error(ex, "IsoCmd no ha iniciado ningun proceso", this, "waitTransaction");
                this.lock = null;
                this.enEspera = false;
                throw new B2BException("IsoCmd no ha iniciado ningun proceso", ex);
            }
            timeout -= (int)(System.currentTimeMillis() - t1);
            // Consumes the enProceso mark set by getIsoCmd and notifies, so a getIsoCmd blocked on
            // enProceso can go on.
            this.enProceso = false;
            Log.traza("IsoCmd ha sido marcado con enProceso=false", this, "waitTransaction", 32, 4);
            this.notifyAll();
        }
        
        // The object monitor is already released here, so ready and getIsoCmd can take it while
        // this thread waits on lck.
        synchronized (lck) {
            // getIsoCmd does not return until it sees this flag set.
            lck.esperando = true;
            lck.notify();
            
            try {
                if (lck.esperando) {
                    Log.traza("IsoCmd entra en espera de procesamiento objeto "+lck+" "+timeout+" miliseg", this, "waitTransaction", 32, 4);
                    lck.wait(timeout < 1? 1 : timeout);
                }
            }
            catch (InterruptedException ie) {
                Log.error(ie, "Esperando por lck.esperando", this, "waitTransaction");
                throw new B2BException("Esperando por lck.esperando", ie);
            }
            // Only ready resets esperando, so true here means ready did not arrive within the
            // budget.
            if (lck.esperando) {
                final TimeOut ex = new TimeOut("IsoCmd ha excedido el tiempo de espera");
                Log.error(ex, "IsoCmd ha excedido el tiempo de espera", this, "waitTransaction");
                throw new B2BException("IsoCmd ha excedido el tiempo de espera", ex);
            }
            
            Log.traza("lck.esperando es falso", this, "waitTransaction", 32, 4);
        }
        
        Log.traza("fin de espera usando objeto "+lck, this, "waitTransaction", 32, 4);
        
    }
    
    /**
     * Releases slot ix, which getIsoCmd handed out through ixs[0], and wakes the waitTransaction
     * parked on that lock. index shrinks past every free slot at the top. For example, with slots
     * 0, 1 and 2 taken, ready(1) leaves index at 3, and a later ready(2) brings it to 1. Exceptions,
     * including an ix outside 0..19, are logged and never thrown.
     */
    public void ready(int ix) {
        try {
            LOCK lck = null;
            synchronized(this) {
                lck = this.locks[ix];
                this.locks[ix] = null;
                Log.traza("index limpiado "+ix+" con objeto "+lck+" en "+this.toString(), this, "ready", 32, 4);
                while (this.index > 0 && this.locks[this.index-1] == null) {
                    this.index--;
                    Log.traza("nuevo index "+this.index, IsoCmdTransport.class, "ready", 32, 4);
                }
            }
            
            // Notifying after leaving the object monitor avoids holding both monitors at once. An
            // already released slot yields null, and nothing is notified.
            if (lck != null) {
                synchronized(lck) {
                    Log.traza("cambiando flag esperando a false de objeto "+lck, IsoCmdTransport.class, "ready", 32, 4);
                    lck.esperando = false;
                    lck.notify();
                    Log.traza("notificado objeto "+lck, this, "ready", 32, 4);
                }
            }
        }
        catch (Exception ex) {
            Log.error(ex, "enviando por socket o notificando", this, "ready");
        }
    }
    
    /**
     * Receiving side, where obj must be an IsoCmdTransport. It waits for a waiter to register,
     * moves its lock into the next slot and returns the slot number in ixs[0] for ready. ixs needs
     * length 1 or more. It then marks enProceso and waits until the waiter sits on the lock.
     */
    public static IsoCmdTransport getIsoCmd(Object obj,int timeout, int[] ixs) throws Exception {
        Log.traza("recibido objeto IsoCmdTransport via memoria", IsoCmdTransport.class, "getIsoCmd", 32, 4);
        final IsoCmdTransport o = (IsoCmdTransport)obj;
        if (o.locks == null) o.locks = new LOCK[20];
        LOCK lck = null;

        long t1 = System.currentTimeMillis();
        synchronized(o) {
            // Loops as in waitTransaction.
            long resto, fin = timeout < 1? Long.MAX_VALUE : t1 + timeout;
            try {
                while (!o.enEspera && (resto = fin - System.currentTimeMillis()) > 0) {
                    Log.traza("IsoCmd no esta en espera, espera por "+timeout+" miliseg", IsoCmdTransport.class, "getIsoCmd", 32, 4);
                    o.wait(resto);
                }
                
                timeout -= (int)(System.currentTimeMillis() - t1);
                
            }
            catch (InterruptedException ie) {
                Log.error(ie, "Esperando por flag enEspera", IsoCmdTransport.class, "getIsoCmd");
                throw ie;
            }

            if (!o.enEspera) {
                final TimeOut ex = new TimeOut("timeout esperando por flag enEspera");
                Log.error(ex, "timeout esperando por flag enEspera", IsoCmdTransport.class, "getIsoCmd");
                throw ex;
            }
            
            lck = o.lock;
            if (lck == null) {
                final B2BException ex = new B2BException("Objeto lock es null");
                Log.error(ex, "Objeto lock es null", IsoCmdTransport.class, "getIsoCmd");
                throw ex;
            }
            
            // Slots are taken in stack order starting at index.
            o.locks[o.index] = lck;
            ixs[0] = o.index;
            Log.traza("@@@ index creado "+o.index+" objeto "+lck, IsoCmdTransport.class, "getIsoCmd", 32, 4);
            Log.traza("index creado "+o.index+" objeto "+lck+" en "+obj.toString(), IsoCmdTransport.class, "getIsoCmd", 32, 4);
            o.index++;
            Log.traza("nuevo index "+o.index, IsoCmdTransport.class, "getIsoCmd", 32, 4);
            
            // Frees lock and enEspera for the next waitTransaction, while the slot keeps the
            // reference for ready.
            o.lock = null;
            o.enEspera = false;
            Log.traza("IsoCmd ha sido marcado enEspera = false", IsoCmdTransport.class, "getIsoCmd", 32, 4);
            o.notifyAll();
            
            t1 = System.currentTimeMillis();
            fin = t1 + (timeout < 1? 1 : timeout);
            while (o.enProceso && (resto = fin - System.currentTimeMillis()) > 0) {
                Log.traza("IsoCmd esta en proceso, esperando "+timeout+" miliseg", IsoCmdTransport.class, "getIsoCmd", 32, 4);
                o.wait(resto);
            }
            
            if (o.enProceso) {
                final TimeOut ex = new TimeOut("timeout esperando por flag enProceso");
                Log.error(ex, "timeout esperando por flag enProceso", IsoCmdTransport.class, "getIsoCmd");
                throw new B2BException("timeout esperando por flag enProceso", ex);
            }
            timeout -= (int)(System.currentTimeMillis() - t1);
            
            // Answers the enProceso wait in waitTransaction, which resets it to false.
            o.enProceso = true;
            Log.traza("IsoCmd ha sido marcado enProceso = true", IsoCmdTransport.class, "getIsoCmd", 32, 4);
            o.notifyAll();
            
        }
        
        synchronized (lck) {
            try {
                if (!lck.esperando) {
                    Log.traza("IsoCmd no ha iniciado espera objeto "+lck, IsoCmdTransport.class, "getIsoCmd", 32, 4);
                    lck.wait(timeout < 1? 1 : timeout);
                }
            }
            catch (InterruptedException ie) {
                Log.error(ie, "Esperando por lock "+lck, IsoCmdTransport.class, "getIsoCmd");
                throw new B2BException("Esperando por lock "+lck, ie);
            }
            if (!lck.esperando) {
                final TimeOut ex = new TimeOut("timeout esperando por flag esperando de objeto "+lck);
                Log.error(ex, "timeout esperando por flag esperando objeto "+lck, IsoCmdTransport.class, "getIsoCmd");
                throw new B2BException("timeout esperando por flag esperando objeto "+lck, ex);
            }
        }
        Log.traza("retornando objeto IsoCmdTransport ", IsoCmdTransport.class, "getIsoCmd", 32, 4);
        return o;
    }
    
    
    
    /**
     * Realiza el clone
     * 
     * Clone
     * @see b2b.platform.base.IsoCmdDB#clone()
     */
    public Object clone() {
        IsoCmdTransport c = null;
        
        synchronized(this) {
            // The cast selects the IsoCmdDB constructor, so the copy carries only IsoCmdDB state.
            // It gets an empty output stack, null formatter names, no lock and fresh slots.
            c = new IsoCmdTransport((IsoCmdDB)super.clone());
        }
        
        return c;
    }
    
    /**
     * Coloca el nombre del formatter de entrada
     * @param name
     */
    public void setFormatterInputName(String name) {
        this.formatterInput = name;
    }
    
    /**
     * Retorna el nombre del formatter de entrada
     * @return
     */
    public String getFormatterInputName() {
        return this.formatterInput;
    }
    
    /**
     * Coloca el nombre del formatter de salida
     * @param name
     */
    public void setFormatterOutputName(String name) {
        this.formatterOutput = name;
    }
    
    /**
     * Retorna el nombre del formatter de salida
     * @return
     */
    public String getFormatterOutputName() {
        return this.formatterOutput;
    }
    
    /**
     * Se agrega un nuevo componente para que sea ejecutado en el retorno
     * del IsoCmd.
     * 
     * Adds a new component to execute on the returning of the IsoCmd
     * @param name
     */
    public void addOutput(String name) {
        this.destinos.push(name);
    }
    
    /**
     * Elimina el componente de turno, si la pila no esta vacia.
     * 
     * Deletes the component on turn
     *
     */
    public void delOutput() {
        try {
            // An empty stack is a no-op here, where Stack.pop would throw EmptyStackException.
            if (this.destinos != null && !this.destinos.isEmpty()) this.destinos.pop();
        }
        catch (Exception e) {
            Log.error(e, "delOutput() Failed. Exception Catched. destinos["+this.destinos+"]",IsoCmdTransport.class, "getIsoCmd");
        }
    }
    
    /**
     * Retorna una copia de la secuencia de destinos
     * @return
     */
    public Stack getOutput() {
        // Stack.clone is shallow: a new stack holding the same String references, so changes to it
        // leave destinos untouched.
        return (Stack)this.destinos.clone();
    }
    
    /**
     * Retorna una representacion en texto del IsoCmd
     * @see b2b.platform.base.IsoCmdDB#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append(" {");
        buffer.append(", index=").append(this.index)
        .append(", formatterInput=").append(this.formatterInput)
        .append(", formatterOutput=").append(this.formatterOutput);
        final Object[] des = this.destinos.toArray();
        // The cast holds because addOutput only pushes Strings.
        for (int i=0; i<des.length; i++) buffer.append(", componente=").append((String)des[i]);
        buffer.append('}');
        return buffer.toString();
    }
    
    /**
     * Non-static inner class. esperando is read and written only while holding this LOCK's own
     * monitor.
     */
    private class LOCK {
        boolean esperando;
    }

}
