/*
 * Contract for work that takes a parameter map and may throw or be interrupted.
 */
package b2b.util.scheduler;

import java.util.Map;

public interface SchedulerBusyInterface {

	public abstract void run(Map parameters) throws Exception,InterruptedException;

}
