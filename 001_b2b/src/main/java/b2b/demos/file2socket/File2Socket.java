/*
 * Replays a script of transactions against a host. Each line of the script file goes out over a
 * fresh socket connection, and the response read back is written as one line of the response file.
 * main loads five settings from file2socket.ini through loadProperties into static fields, opens
 * both files, then loops until the script ends. In step mode it waits for Enter on the console
 * after each transaction. Failures other than the connect step end the run with a stack trace.
 */
package b2b.demos.file2socket;

import b2b.util.BinSocketBase;
import b2b.util.InputFile;
import b2b.util.OutputFile;
import b2b.util.Propiedades;
import b2b.util.SourceDelimited;
import b2b.util.log.ILog;
import b2b.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

class File2Socket implements ILog {

  /**********************************************************
    La clase File2Socket, se utiliza para enviar a un host
    (o mock server) las transacciones descritas en un script,
    una transaccion despues de la otra, y escribe las
    respuestas en un archivo.
  **********************************************************/

  private static Propiedades pro = null;
  private static String direccionIP = null;
  private static int puerto = -1;
  private static int pasoApaso = -1;
  private static String scriptTxt = null;
  private static String respTxt = null;

  public static void main(String[] arg){
    BufferedReader consola = null;
    String trans;
    File2Socket x = new File2Socket();
    String fileProperty = "file2socket.ini";
    try{
	Properties p;
  	Log.setNivelLog(Integer.MAX_VALUE, Integer.MAX_VALUE);
  	Log.setTipoLog(Integer.MAX_VALUE);
	p = x.loadProperties(fileProperty);
    	consola = new BufferedReader(new InputStreamReader(System.in));

    	direccionIP = (String) p.get("direccionIP");
    	puerto = Integer.parseInt((String) p.get("puerto"));
    	pasoApaso = Integer.parseInt((String) p.get("pasoApaso"));
    	scriptTxt = (String) p.get("scriptTxt");
    	respTxt = (String) p.get("respTxt");
    	System.out.println(direccionIP+" "+puerto+" "+pasoApaso+" "+scriptTxt+" "+respTxt);
	if(direccionIP == null || puerto == -1 || pasoApaso == -1 || scriptTxt == null || respTxt == null){
	  System.out.println("No se encontró alguno de los parametros en el archivo file2socket.ini");
	  return;
	}

        OutputFile out;
        InputFile in;
        SourceDelimited s = null;
        in = new InputFile(scriptTxt);
        if(in == null){
	  System.out.println("No se pudo abrir el archivo script.txt");
	  return;
        }
        out = new OutputFile(respTxt);
        if(out == null){
	  System.out.println("No se pudo crear el archivo resp.txt");
	  return;
        }

        while((trans = in.readLine()) != null){
	  //Lee del Archivo la cadena de entrada y la escribe en el MS
	  System.out.println("Transaccion: "+trans);
          // A new connection is opened for every transaction, framed by SourceDelimited with a CR
          // LF delimiter (0x0D 0x0A). A failed connect ends the whole run, and the rest of the
          // script is left unsent.
          try{
	    //Se conecta al MS
	    s = new SourceDelimited(new BinSocketBase(direccionIP, puerto, 512), new byte[] {0x0D, 0x0A});
          }catch(Exception e){
	    System.out.println("No se pudo conectar al MS: "+e.getMessage());
	    return;
	  }
          //Escribe en MS
          try{
  	    // getBytes uses the platform default charset. The line from readLine carries no terminator
  	    // of its own.
  	    s.write(trans.getBytes());
	    out.writeLine(new String(s.read()));
	  }finally{
	    //Cierra socket
	    s.close();
	  }
	  //Paso a paso
  	  if(pasoApaso == 1){
            consola.readLine();
	  }
        }
    }catch(Exception e){
      e.printStackTrace();
    }
  }//main

  /**
   * The file is resolved against the working directory. On any load failure the file name is
   * printed to stderr and the empty or partly loaded Properties is returned, so callers see
   * missing keys instead of an exception.
   */
  public Properties loadProperties(String fileProperty){
    Properties pTmp = new Properties();
    try{
      String inputFileName = fileProperty;
      File inputFile = new File(inputFileName);
      FileInputStream in = new FileInputStream(inputFile);
      try{
        pTmp.load(in);
      }finally{
        in.close();
      }
    }catch (Exception e){
      System.err.println("Error loading Property File:"+fileProperty);
    }
    return(pTmp);
  }

}//File2Socket
