package b2b.util.scheduler;

import java.util.Map;

/**
 * Runs, on its own thread, the SchedulerBusyInterface named by the "class" parameter (e.g.
 * b2b.util.scheduler.SchedulerBusySample), passing it every parameter. It is busy until that run
 * ends.
 */
public class SchedulerBusyMonitor extends Thread {

	private Map parameters = null;

	public void setInitParameters(Map parameters) {
		this.parameters = parameters;
	}

	public boolean isBusy() {
		return isAlive();
	}

	public void run() {
		try {
			SchedulerBusyInterface work = (SchedulerBusyInterface)
				Class.forName((String) parameters.get("class")).newInstance();
			work.run(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
