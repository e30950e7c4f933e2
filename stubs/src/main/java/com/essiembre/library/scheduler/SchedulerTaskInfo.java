// Stand-in for the essiembre scheduler library's task description (not served on Maven Central):
// one task of a scheduler file as Castor fills it.
package com.essiembre.library.scheduler;

import java.util.Vector;

public class SchedulerTaskInfo {

	private String task;
	private Vector parameters = new Vector();
	private String time;
	private String period;
	private String delay;

	/** Class name of the task. */
	public String getTask() { return task; }
	public void setTask(String task) { this.task = task; }

	/** Castor MapItem elements, key and value. */
	public Vector getParameters() { return parameters; }
	public void setParameters(Vector parameters) { this.parameters = parameters; }

	/** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "HH:mm:ss". */
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }

	/** Lengths of time read by SchedulerUtil.parseTime. */
	public String getPeriod() { return period; }
	public void setPeriod(String period) { this.period = period; }

	public String getDelay() { return delay; }
	public void setDelay(String delay) { this.delay = delay; }
}
