package b2b.util.scheduler;

import com.essiembre.library.scheduler.SchedulerTaskInfo;

/**
 * One task of the scheduler file (see SchedulerMapping.xml beside it), with the id that keys it
 * in MSCScheduler.tasksList.
 */
public class TaskInfo extends SchedulerTaskInfo {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
