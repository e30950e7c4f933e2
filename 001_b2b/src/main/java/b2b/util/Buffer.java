package b2b.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cola de bytes: add agrega al final, sub y getField toman del principio. La capacidad inicial
 * crece cuando hace falta.
 */
public class Buffer {

  protected byte[] data;
  protected int size = 0;

  public Buffer(int capacity) {
    data = new byte[capacity];
  }

  /** Buffer con una copia de b ya cargada, listo para tomarla por partes. */
  public Buffer(byte[] b) {
    data = b.clone();
    size = b.length;
  }

  /** Agrega b al final (null no agrega nada) y devuelve la cantidad de bytes que quedan. */
  public int add(byte[] b) {
    if (b == null)
      return size;
    if (size + b.length > data.length)
      data = Arrays.copyOf(data, Math.max(2 * data.length, size + b.length));
    System.arraycopy(b, 0, data, size, b.length);
    size += b.length;
    return size;
  }

  /** Copia de los bytes que quedan, sin tomarlos. */
  public byte[] getData() {
    return Arrays.copyOf(data, size);
  }

  public int getDataSize() {
    return size;
  }

  /** Toma los primeros n bytes; null si quedan menos de n (o n es negativo) y no toma nada. */
  public byte[] sub(int n) {
    if (n < 0 || n > size)
      return null;
    byte[] res = Arrays.copyOf(data, n);
    System.arraycopy(data, n, data, 0, size - n);
    size -= n;
    return res;
  }

  /** Toma hasta la primera marca, incluida; null si la marca aun no llega. */
  public byte[] sub(byte[] mark) {
    int i = indexOf(mark);
    return (i < 0) ? null : sub(i + mark.length);
  }

  /**
   * Toma el campo que va hasta el separador y descarta el separador. Sin separador toma todo lo
   * que queda (el ultimo campo); si no queda nada devuelve null.
   */
  public byte[] getField(byte[] sep) {
    if (size == 0)
      return null;
    int i = indexOf(sep);
    if (i < 0)
      return sub(size);
    byte[] res = sub(i);
    sub(sep.length);
    return res;
  }

  /** Parte lo que queda en campos (byte[]) con getField, vaciando el buffer. */
  public ArrayList split(byte[] sep) {
    ArrayList res = new ArrayList();
    byte[] field;
    while ((field = getField(sep)) != null)
      res.add(field);
    return res;
  }

  private int indexOf(byte[] mark) {
    for (int i = 0; i + mark.length <= size; i++) {
      int j = 0;
      while (j < mark.length && data[i + j] == mark[j])
        j++;
      if (j == mark.length)
        return i;
    }
    return -1;
  }
}
