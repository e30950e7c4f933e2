/*
 * Keeps named Cola queues in a static Hashtable, so every instance shares one registry.
 * enviaTransaction puts a command on the queue named by output and then blocks on the command
 * itself for up to the timeout. Timing of the lookup, enqueue and wait is logged separately.
 */
package b2b.platform.base;

import b2b.util.log.Log;
import b2b.util.timer.HiResTimer;

import java.util.Hashtable;

public class QueueManager {

  /**
   * Static, so a QueueManager from JNDI and any other instance share the same queues.
   */
  protected static Hashtable queues=new Hashtable();
  private HiResTimer timer = new HiResTimer();
  protected int TIMEOUT=60000;

  public QueueManager() { super(); }

  public Cola getCola(String nombre) {
     // Returns null for an unknown name. Server.setConfig polls this for a dependency's queue.
     return (Cola)queues.get(nombre);
  }

  public Hashtable getQueues() { return queues; }

  public void put(String name, Cola queue) {
    queues.put(name, queue);
  }

  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output) throws Exception {
    return enviaTransaction(pTx, output, this.TIMEOUT);
  }

  public IsoCmdTransport enviaTransaction(IsoCmdTransport pTx, String output, int timeout) throws Exception {
    double dStart = this.timer.start();
    Log.traza("transaccion sera enviada a " + output, this, "enviaTransaction", 32, 256);

    double dStart1=this.timer.start();
    Cola queue=getCola(output);
    // Fails before anything is enqueued, and the message includes the command's vtid and seqnum.
    if (queue==null) {
      throw new Exception("[" + pTx.getString("vtid") + ":" + pTx.getString("seqnum") + "] Error: No se pudo obtener cola: " + output + ". Revise el nombre del Campo ProcessorName en la tabla Payments!.");
    } else {
      Log.traza("cola de " +  output + " es " + queue, this, "enviaTransaction", 32, 256);
    }
    Log.traza("tiempo para obtener cola en enviaTransaction: " + this.timer.end(dStart1), this, "enviaTransaction", 32, 536870912);
    dStart1 = this.timer.start();
    queue.addItem(pTx);
    Log.traza("tiempo para grabar en cola en enviaTransaction: " +
        this.timer.end(dStart1), this, "enviaTransaction", 32, 536870912);
    Log.traza("Esperando por transaccion " + timeout + " miliseg", this, "enviaTransaction", 32, 256);
    dStart1 = this.timer.start();
    // Blocks on the same object that was enqueued, and that instance is what this method returns.
    pTx.waitTransaction(timeout);
    Log.traza("tiempo de espera en enviaTransaction: " +
        this.timer.end(dStart1), this, "enviaTransaction", 32, 536870912);
    Log.traza("tiempo total en enviaTransaction: " + this.timer.end(dStart), this, "enviaTransaction", 32, 536870912);

    Log.traza("respuesta recibido de " + output + " " + pTx, this, "enviaTransaction", 32, 256);
    return pTx;
  }
}
