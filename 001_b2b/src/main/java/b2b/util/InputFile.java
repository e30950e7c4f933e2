/*
 * Opens a file for line-by-line text reading as soon as it is constructed, so a missing or
 * unreadable file makes the constructor throw. The object is itself a File, readLine returns lines
 * until null at end of file, and close releases the reader chain.
 */
package b2b.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Implementación para leer de un archivo de tipo pplano.
 *
 */
public class InputFile extends File implements IBase{
  private InputStreamReader       inputStreamReader;
  private FileInputStream         inputStream;
  private BufferedReader          reader = null;


  public InputFile(File dir, String name) throws Exception {
    super(dir, name);
    initial();
  }

  public InputFile(String path) throws Exception{
    super(path);
    initial();
  }

  private void initial() throws Exception {
      final String METODO = "Constructor";
      // No charset is given, so bytes are decoded with the platform default charset.
      inputStream = new FileInputStream( this );
      inputStreamReader = new InputStreamReader( inputStream );
      reader = new BufferedReader( inputStreamReader );
  }

  public void close() throws Exception {
      final String METODO = "close";
    // After close the fields are null, so a later readLine or close throws NullPointerException.
    reader.close();
    inputStreamReader.close();
    inputStream.close();
    inputStream       = null;
    inputStreamReader = null;
    reader            = null;

  }

  public String readLine() throws Exception {
      return reader.readLine();
  }
}
