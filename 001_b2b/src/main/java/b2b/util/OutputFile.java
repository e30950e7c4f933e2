/*
 * Opens a file for text writing when constructed, replacing any existing content, and writes
 * strings through a print-writer chain that is flushed after every write. Opening errors are not
 * thrown: they are logged through Debug and leave the writer null, so writeLine and write then log
 * and throw IOException. close flushes the chain and closes it from the outermost writer inward.
 */
package b2b.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Implementación para escribir de un archivo de tipo pplano.
 *
 */
public class OutputFile extends File implements IBase{
  private OutputStreamWriter      outputStreamWriter;
  private FileOutputStream        outputStream;
  private BufferedWriter          bufferedWriter;
  private PrintWriter             printWriter;

  public OutputFile(File dir, String name) {
    super(dir, name);
    initial();
  }

  public OutputFile(String path) {
    super(path);
    initial();
  }

  /**
   * A FileNotFoundException, raised when the path is a directory or cannot be created or opened,
   * is logged as a plain message, while any other failure is logged with its stack trace.
   */
  private void initial() {
      final String METODO = "Constructor";
    try {
      outputStream = new FileOutputStream( this );
      outputStreamWriter = new OutputStreamWriter( outputStream );
      bufferedWriter = new BufferedWriter( outputStreamWriter );
      printWriter = new PrintWriter( bufferedWriter );
    } catch (FileNotFoundException e) {
        Debug.showMsg(MODULO, getClass().getName(), METODO,
                      "No se encontro el archivo " + getName());
    } catch (Exception e) {
        Debug.showErr(e, MODULO, getClass().getName(), METODO,
                      "Problemas al intentar abrir el archivo " + getName());
    }
  }

  /**
   * Calling close twice, or after a failed open, reaches a null field, and the resulting exception
   * is caught by the second handler and logged rather than thrown.
   */
  public void close() {
      final String METODO = "close";
    try {
      printWriter.flush();
      printWriter.close();
      printWriter = null;

      bufferedWriter.close();
      bufferedWriter = null;

      outputStreamWriter.close();
      outputStreamWriter = null;

      outputStream.close();
      outputStream = null;
    } catch(IOException e) {
        Debug.showMsg(MODULO, getClass().getName(), METODO,
                      "Problemas al intentar cerrar el archivo " + getName());
    } catch (Exception e){
        Debug.showErr(e, MODULO, getClass().getName(), METODO,
                      "Problemas al intentar cerrar el archivo " + getName());
    }
  }

  public void writeLine(String line) throws Exception {
      final String METODO = "writeLine";
    // Each line is flushed at once, so the text reaches the file even if close is never called.
    if (printWriter != null) {
      printWriter.println( line);
      printWriter.flush();
    } else {
        Debug.showMsg(MODULO, getClass().getName(), METODO,
                      "Printer Writer es null!" );
        throw new IOException("Printer Writer es null! " + getName());
    }
  }

  public void write(String texto) throws Exception {
      final String METODO = "write";
    if (printWriter != null) {
      printWriter.print( texto );
      printWriter.flush();
    } else {
        Debug.showMsg(MODULO, getClass().getName(), METODO,
                      "Printer Writer es null!" );
        throw new IOException("Printer Writer es null! " + getName());
    }
  }

}
