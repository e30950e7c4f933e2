/*
 * On each tick, starts a fresh SchedulerBusyMonitor unless the previous one still reports busy,
 * and records the outcome in msg.
 */
package b2b.util.scheduler;

public class SchedulerBusyTask extends MSCSchedulerTask{

	SchedulerBusyMonitor monitor = null;
	
	public void run() {
		try{
			
			if (monitor != null	&& monitor.isBusy()){
				debug("Checker: Still Busy. Calling Canceled!");
				setMsg("Checker: Still Busy. Calling Canceled!");	
			}else{
				monitor = new SchedulerBusyMonitor();
				// This consumes the extras, so they reach only this monitor.
				monitor.setInitParameters(getInitParameters());
				monitor.start();
				setMsg("Task in progress");
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void debug(String s){
		System.out.println("["+hashCode()+"] BusyTask:"+s);
	}
}
