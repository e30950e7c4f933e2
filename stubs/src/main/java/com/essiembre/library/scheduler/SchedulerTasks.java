// Stand-in for the essiembre scheduler library's task list (not served on Maven Central):
// the root of a scheduler file as Castor fills it.
package com.essiembre.library.scheduler;

import java.util.Vector;

public class SchedulerTasks {

	private Vector tasksList = new Vector();

	public Vector getTasksList() { return tasksList; }
	public void setTasksList(Vector tasksList) { this.tasksList = tasksList; }
}
