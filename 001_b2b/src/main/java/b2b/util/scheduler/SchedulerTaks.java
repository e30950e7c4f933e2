/*
 * Demo task that logs start and end, sleeping 35 s only on the first run of any instance.
 */
package b2b.util.scheduler;

import java.util.Date;

public class SchedulerTaks extends MSCSchedulerTask{
	
	public static int counter = 0;
	
	public void run(){
		try {
			debug("TAREA  INI!!!! "+ new Date().toString()+"***"+getInitParameter("CancelOnBusy"));
			// counter is static, so it is shared by all instances and the sleep happens once per
			// JVM.
			if (counter == 0) {
				Thread.sleep(35000);
				counter++;
			}
			debug("TAREA  END!!!! "+ new Date().toString());
			setMsg("TAREA  END!!!! "+ new Date().toString());

		} catch (InterruptedException ie) {
		} catch (Exception e) {
			//ToDo: Pensar si quiero loguear algun error
		}
	}
	
	public void debug(String s){
		MSCScheduler.debug(s);
	}
}
