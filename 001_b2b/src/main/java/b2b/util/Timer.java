package b2b.util;

/**
 * Controlador de tiempos. Se usa para programar timeout.<br>
 * Por medio de <code>Start()</code> comienza a contar el tiempo. En el m&eacute;todo <code>action1()</code> se ejecuta la acci&oacute;n a hacer en caso de que expire el timeout (por defecto no hace nada). En el m&eacute;todo <code>action2()</code> se ejecuta la acci&oacute;n a hacer en caso de que se aborte el timeout (por defecto no hace nada). Al terminar el timer se liberan los threads en espera en <code>WaitTimerOff()</code>.
 *
 */
public class Timer implements Runnable, IBase{

    // Tiempo de espera en milisegundos, y sus variantes para la descripci&oacute;n del timer
    private long milis;
    private String lock = new String("");
    private String timerId = "";
    private String descrip = "";

    // Indica si ha expirado el timer
    private volatile boolean TimeOut  = false;
    // Indica si se ha forzado el cierre del timer con el comando Stop() antes del timeout
    private volatile boolean Interrupted = false;

    private volatile Thread t = null;


    /* todas las variables que comienzan con mayuscula, indican el estado del timer:
       si "TimeOut" es true,  indica que el tiempo se expiro
                     false, indica que no se expiro
       si "Interrupted" es true,  indica que alguien interrump&oacute; el timer
                     false, indica que el timer sigue funcionando (no se ha interrumpido)

       */


    /**
     * Inicia el timer. Al expirar el mismo, se ejecuta el m&eacute;todo <code>action1()</code>
     */
    public synchronized void Start(long milis, String descripcion) throws Exception{

        this.descrip = descripcion;
        Start(milis);
    }


    /**
     * Inicia el timer. Al expirar el mismo, se ejecuta el m&eacute;todo <code>action1()</code>
     */
    public synchronized void Start(long milis) throws Exception{

    	if (t != null)
    		throw new Exception("Timer ya iniciado");

        TimeOut = false;
        this.milis = milis;
        Interrupted = false;
        t = new Thread(this);
        t.start();
    }


    /**
     * El timer se aborta y se ejecuta el m&eacute;todo <code>action2()</code>
     */
    public void Stop(){
		if (t!=null)
			t.interrupt();
    }


    /**
     * @return si ha expirado el tiempo
     */
    public boolean IsTimeOut(){
	    Thread.yield();
        return TimeOut;
    }


    /**
     * Espera a que se abandone el timer
     */
    public void WaitTimerOff(){
		if (t!=null){
	        try{
	        		synchronized(lock){
	        			Thread cur = t;
	        			while (cur != null && t == cur)
	        	        	lock.wait();
	        		}
	        } catch(Exception e){}
		}
    }


    /**
     * Ejecuta la acci&oacute;n correspondiente una vez que se acab&oacute; o se ha abandonado el timer
     */
    public void run(){

    final String METODO = "run";

    try{
        if (descrip != "") Debug.showMsg("Util", this.getClass().getName(), METODO, "Timer " + milis + " ON: " + descrip);

        Thread.sleep(milis);
        TimeOut = true;
        if (descrip != "") Debug.showMsg("Util", this.getClass().getName(), METODO, "Timer " + milis + " timeout: " + descrip);
		action1();
        if (descrip != "") Debug.showMsg("Util", this.getClass().getName(), METODO, "Timer " + milis + " timeout: " + descrip + "Accion 1 Completada");
    }

    catch (Exception e){
    	TimeOut = false;
      	Interrupted = true;
        if (descrip != "") Debug.showMsg("Util", this.getClass().getName(), METODO, "Timer " + milis + " stoped: " + descrip);
		action2();
        if (descrip != "") Debug.showMsg("Util", this.getClass().getName(), METODO, "Timer " + milis + " stoped: " + descrip + "Accion 2 Completada");
    }
    finally{
    	synchronized(lock){
    		t = null;
    		lock.notifyAll();
    	}
    }
    }


    /**
     * Acci&oacute;n por vencimiento del timer
     */
    private void action1(){
    }


    /**
     * Acci&oacute;n al abandonar el timer
     */
    private void action2(){
    }


    /**
     * Libera el hilo para que ejecute otro hilo, y espera el tiempo indicado.
     */
    public static void delay(long milis){

    	Thread.yield();
        try{
        	Thread.sleep(milis);
        } catch(Exception e){}
    }

}
