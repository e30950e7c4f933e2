package b2b.util.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MSCSchedulerTest {

	/** B5: the shipped scheduler file is read through the mapping, its task timed and run. */
	@Test
	public void readsShippedFileAndRunsItsTask() throws Exception {
		new MSCScheduler("config/scheduler.xml").init();
		MSCSchedulerTask task = (MSCSchedulerTask) MSCScheduler.tasksList.get("asdfff");
		assertEquals("false", task.getInitParameter("CancelOnBusy"));
		assertTrue("the timer held the task", task.cancel());

		SchedulerTaks.counter = 1; // skip the first run's 35 s sleep
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			task.run();
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString(), err.toString().contains("TAREA  END!!!!"));
	}
}
