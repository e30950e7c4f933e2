package b2b.util.timer;

/**
 * Mide tiempos transcurridos en milisegundos, con la resolucion de System.nanoTime.
 * El mismo objeto sirve para varias mediciones a la vez: cada una guarda su propio inicio.
 */
public class HiResTimer {

  public HiResTimer() {}

  /** Marca de inicio en milisegundos, para pasarla a end. */
  public double start() {
    return System.nanoTime() / 1e6;
  }

  /** Milisegundos transcurridos desde la marca que dio start. */
  public double end(double start) {
    return start() - start;
  }
}
