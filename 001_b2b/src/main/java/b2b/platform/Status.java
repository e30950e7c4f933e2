package b2b.platform;

import b2b.platform.base.Master;
import b2b.platform.base.Server;
import b2b.util.log.Log;
import b2b.util.scheduler.MSCScheduler;
import b2b.util.scheduler.MSCSchedulerTask;

import com.megasoft.ikernel.MSGenServer;
import com.megasoft.ikernel.MSGenSocketServer;
import com.megasoft.ikernel.MSIClientAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Objeto encargado de correr status y stop de la ejecucion
 * Muestra la informaci\u00f3n en html
 * Tambien permite hacer Stop en los conectores de manera individual.
 */
public class Status implements MSIClientAction {

  protected static Starter starter = null;
  protected static MSGenSocketServer server = null;
  protected static Master[] masters;

  public Status() {
    Log.traza("constructor", this, "constructor", 16, 16);
  }

  void setStarter(Starter theStarter, Master[] theMasters) throws Exception {
    Class cls;
    starter = theStarter;
    Log.traza("recibido stater", this, "setStarter", 16, 16);
    Log.traza("recibido masters", this, "start", 16, 16);
    masters = theMasters;
    String port = System.getProperty("status-port");
    int portNumber = Integer.parseInt(port);
    try {
      cls = Class.forName("b2b.platform.Status");
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    server = new MSGenSocketServer(portNumber, cls);
    Log.traza("iniciado socket server puerto " + port, this, "start", 16, 16);
    MSGenServer genServer = server.getServidor();
    genServer.join();
  }

  /**
   * metodo estandar en action para tener un ordenamiento de comandos
   * <p/>
   * status para obtener estado
   * stop para detener servicio
   * connector-stop para desactivar servicios verificando primero que exista
   * connector-start para activar servicios
   * scheduler para ejecutar una tarea del scheduler
   *
   * @param parameters hereda objeto conextado siempre es un socket
   */

  @Override
  public void action(Object parameters) {
    Socket cliente = null;
    BufferedReader in = null;
    BufferedWriter out = null;

    try {
      Log.traza("en action", this, "action", 16, 16);
      cliente = (Socket) parameters;
      in = new BufferedReader(new InputStreamReader(cliente.getInputStream()));
      out = new BufferedWriter(new OutputStreamWriter(cliente.getOutputStream()));
      String cmd = in.readLine();
      Log.traza("Comando HTTP:" + cmd, this, "ending", 16, 16);
      //Aqui verificamos los parametros
      Hashtable reqParams = this.getParameter(cmd);
      String command = (String) reqParams.get("cmd");
      Log.traza("Comando HTTP cmd=[" + command + "] parameters[" + reqParams + "]", this, "ending", 16, 16);
      if (command == null) {
        out.write("<html>No se enpecifico ning\u00fan comando.</html>");
        out.flush();
      } else {
        command = command.trim().toLowerCase();
        if (command.equals("status")) {
          executeState(out);
        } else if (command.equals("stop")) {
          executeStop(out);
        } else if (command.equals("connector-stop")) {
          executeConnectorStop(out, reqParams);
        } else if (command.equals("connector-start")) {
          executeConnectorStart(out, reqParams);
        } else if (command.equals("scheduler")) {
          executeSchedulerTaskALaCarte(out, reqParams);
        }
      }
    } catch (Exception ex) {
      try {
        out.write("Exception:" + ex.getMessage());
        out.flush();
      } catch (Exception e) {
        //do nothing
      }
      Log.error(ex, "procesando action", this, "action");
    } finally {
      try {
        if (in != null) in.close();
        if (out != null) out.close();
        if (cliente != null) cliente.close();
        in = null;
        out = null;
        cliente = null;
      } catch (Exception ex) {
        //no hacer nada;
      }
    }
  }

  @Override
  public void starting(MSGenServer genServer, MSGenServer.MSClient msClient) throws Exception {
    Log.traza("en starting", this, "starting", 16, 16);
  }

  @Override
  public void ending() {
    Log.traza("en ending", this, "ending", 16, 16);
  }

  @Override
  public void ready() {
    Log.traza("en ready", this, "ready", 16, 16);
  }

  /**
   * Esta clase se encarga de imprimir el estado de los objetos
   * server en una tabla html.
   *
   * @param out objeto de salida, Socket.
   *
   * @throws Exception toda excepccion se va hacia arriba.
   */
  public void executeState(BufferedWriter out) throws Exception {
    Hashtable t;
    Server svr;
    Enumeration elementos;
    Log.traza("recibido status", this, "action", 16, 16);
    Log.traza("ciclando por " + masters.length + " masters", this, "action", 16, 16);
    out.write("<html><table border=\"1\">");
    for (int i = 0; i < masters.length; i++) {
      if (masters[i] != null) {
        Log.traza("obteniendo master " + i, this, "action", 16, 16);
        t = masters[i].getServers();
        out.write("<tr><th>Nombre</th><th>activeCount</th><th>CantidadRequest</th>");
        out.write("<th>cantidadThreadCreados</th><th>CountThreads</th><th>CurrentFreeThreads</th>");
        out.write("<th>CurrentThreads</th><th>TiempoMaximoEspera</th><th>TiempoMaximoProcesamiento</th>");
        out.write("<th>TiempoMinimoEspera</th><th>TiempoMinimoProcesamiento</th></tr>");
        Log.traza("obtenido servers ", this, "action", 16, 16);
        elementos = t.elements();
        while (elementos.hasMoreElements()) {
          Log.traza("ciclo de server ", this, "action", 16, 16);
          svr = (Server) elementos.nextElement();
          out.write("<tr><td>" + svr.getNombre() + "</td>");
          Log.traza("server " + svr.getNombre(), this, "action", 16, 16);
          MSGenServer gserver = svr.getServer();
          if (gserver != null) {
            out.write("<td>" + Thread.activeCount() + "</td>");
            out.write("<td>" + gserver.getCantidadRequest());
            out.write("<td>" + gserver.getcantidadThreadCreados() + "</td>");
            out.write("<td>" + gserver.getCountThreads() + "</td>");
            out.write("<td>" + gserver.getCurrentFreeThreads() + "</td>");
            out.write("<td>" + gserver.getCurrentThreads() + "</td>");
            out.write("<td>" + gserver.getTiempoMaximoEspera() + "</td>");
            out.write("<td>" + gserver.getTiempoMaximoProcesamiento() + "</td>");
            out.write("<td>" + gserver.getTiempoMinimoEspera() + "</td>");
            out.write("<td>" + gserver.getTiempoMinimoProcesamiento() + "</td>");
          } else {
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");
            out.write("<td>INACTIVO</td>");

          }
          out.write("</tr>");
        }
      }
    }
    out.write("</table></html>");
    out.flush();
  }

  /**
   * Esta metodo ejecuta un stop, liberando todos los servers
   * de la ejecucion del control de B2B
   *
   * @param out objeto socket de salida
   *
   * @throws Exception cualquier excepcion sera lanzada
   *                   hacia arriba.
   */
  public void executeStop(BufferedWriter out) throws Exception {
    out.write("<html>Finalizando servicio...<BR>");
    out.flush();
    Log.traza("recibido stop, llamando a starter.fin", this, "action", 16, 16);
    starter.fin();
    // se cierra el socket server de status
    Log.traza("llamando a server.finaliza", this, "action", 16, 16);
    server.finaliza(null);
    out.write("Servicio Finalizado...</html>");
    out.flush();
    //cerramos Stream
    out.close();
  }


  /**
   * Esta clase elimina directamente el conector  con el nombre pasado en los parametros.
   * Si no se pasa ningun nombre se detienen todos los conectores.
   *
   * @param out:        objeto de salida hacia browser.
   * @param reqParams : Objeto Hashtable con los parametros.
   *
   * @throws Exception toda excepcion es tirada hacia arriba
   */
  public void executeConnectorStop(BufferedWriter out, Hashtable reqParams) throws Exception {
    String connectorName = (String) reqParams.get("connector-name");
    String name;
    Hashtable t;
    Server svr;
    Enumeration elementos;
    //no paso ningun conector entonces mato todos los conectores.
    if (connectorName == null) {
      out.write("<html>Deteniendo Conectores..<BR>");
      out.flush();
      Log.traza("llamando Conectores a server.finaliza", this, "action", 16, 16);
      starter.masterConnector.finaliza();
      out.write("Conectores Detenidos...</html>");
      out.flush();
    } else {
      out.write("<html>Localizando  Conector '" + connectorName + "'<BR>");
      out.flush();
      t = masters[1].getServers();
      elementos = t.elements();
      while (elementos.hasMoreElements()) {
        svr = (Server) elementos.nextElement();
        name = svr.getNombre();
        if (name.equalsIgnoreCase(connectorName)) {
          out.write("<html>Deteniendo  Conector '" + connectorName + "'<BR>");
          out.flush();
          Log.traza("llamando Conector '" + connectorName + "' a server.finaliza", this, "action", 16, 16);
          svr.finaliza();
          out.write("Detenido Conector '" + connectorName + "'<BR>");
          out.flush();
          return;
        }
      }
      out.write("Conector '" + connectorName + "' No Encontrado</html>");
      out.flush();
    }
  }

  /**
   * Metodo para iniciar los conectores. Si no se pasa connector-name
   * se inician todos los conectores, si no solo el indicado.
   *
   * @param out:        objeto de salida hacia browser.
   * @param reqParams : Objeto Hashtable con los parametros.
   */
  public void executeConnectorStart(BufferedWriter out, Hashtable reqParams) throws Exception {
    String connectorName = (String) reqParams.get("connector-name");
    if (connectorName == null) {
      out.write("<html>Iniciando Connectores...<BR>");
      out.flush();
      Log.traza("recibido Start, llamando a starter...", this, "action", 16, 16);
      Log.traza("llamando a server.finaliza", this, "action", 16, 16);
      Master x = starter.startConnectorsServer();
      masters[1] = x;
      out.write("Connectores Iniciados.</html>");
      out.flush();
    } else {
      out.write("<html>Iniciando Conector '" + connectorName + "'...<BR>");
      out.flush();
      starter.startConnector(connectorName);
      out.write("Conector '" + connectorName + "' Iniciado.</html>");
      out.flush();
    }
  }

  /**
   * llamado a este metodo entrega los tados en el url dados mediante el metodo GET
   * valores simples y en su registro se ponen en un Hashtable
   *
   * @param queryString es la primera linea de la peticion HTTP; se toma el texto
   *                    entre "?" y "HTTP", se separa por "&" y luego por "="
   *                    quedando la clave a la izquierda y el valor a la derecha
   *
   *
   * @return retorna un Hashtable de forma clave valor con los datos generados luego
   *         de pasar por el "a&b=c"
   */
  public Hashtable getParameter(String queryString) {
    Hashtable params = new Hashtable();
    try {
      int ind_read, ind_end;
      String text = "", param[];
      String[] valor_param = null;
      ind_read = queryString.indexOf("?") + 1;
      ind_end = queryString.indexOf("HTTP") - 1;
      if (ind_read > 0) {
        text = queryString.substring(ind_read, ind_end);
      } else {
        return params;
      }
      param = split(text, "&");
      for (int i = 0; i < param.length; i++) {
        valor_param = split(param[i], "=");
        params.put(valor_param[0], valor_param.length > 1 ? valor_param[1] : "");
      }
    } catch (Exception e) {
      Log.error(e, "Excepcion Obteniendo QueryString [" + queryString + "]", this, "action");
    }
    return params;
  }

  /**
   * Metodo splits usando el token.
   *
   * @param source cadena fuente
   * @param token  "token" a aplicar
   *
   * @return Arreglo de cadenas
   */
  public static String[] split(String source, String token) {
    int from = 0;
    int found = 0;
    int i = 0;
    String[] ndest;
    String[] dest = new String[10];
    while ((found = source.indexOf(token, from)) != -1) {
      dest[i] = source.substring(from, found);
      i++;
      from = found + token.length();
      if (i == dest.length) {
        ndest = new String[i + 10];
        System.arraycopy(dest, 0, ndest, 0, i);
        dest = ndest;
      }
    }
    dest[i++] = source.substring(from);
    ndest = new String[i];
    System.arraycopy(dest, 0, ndest, 0, i);
    return ndest;
  }

  /**
   * Ejecuta una tarea de manera directa usando el scheduler
   *
   * @param out       Buffer de salida
   * @param reqParams Los parametros pasados por la peticion a la pagina
   *
   * @throws IOException si falla la escritura en el buffer de salida
   */
  private void executeSchedulerTaskALaCarte(BufferedWriter out, Hashtable reqParams) throws IOException {
    MSCSchedulerTask task = (MSCSchedulerTask) MSCScheduler.tasksList.get(reqParams.get("id"));
    try {
      if (task != null) {
        task.setExtraParameters(reqParams);
        task.run();
        out.write(task.getMsg());
        out.flush();
      } else {
        out.write("<span style=\"color:red;\"> Task with ID " + reqParams.get("id") + " not found in scheduler</span>");
        out.flush();
      }
    } catch (Exception e) {
      out.write("<span style=\"color:red;\"> Exception. " + e.getMessage() + "... Params=" + reqParams + "</span>");
      out.flush();
    }
  }


  /**
   * Utility debug method.
   *
   * @param sDepure string to print to the console.
   */
  public void debug(String sDepure) {
    System.err.println(sDepure);
  }
}
