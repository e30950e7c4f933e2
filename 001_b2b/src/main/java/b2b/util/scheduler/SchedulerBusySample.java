/*
 * Sample job that logs a start line, blocks for 25 s and then logs an end line.
 */
package b2b.util.scheduler;

import java.util.Date;
import java.util.Map;

public class SchedulerBusySample implements SchedulerBusyInterface{

	public void run(Map parameters)
	throws Exception,InterruptedException
	{
		try{
			debug("--> On Busy Sample INI : "+new Date().toString());
			// An interrupt during this sleep is swallowed by the catch below, so the END line is
			// skipped.
			Thread.sleep(25000);
			debug("--> On Busy Sample END : "+new Date().toString());

		}catch (Exception e){
			//ToDo: Log			
		}

	}
	
	public void debug(String s){
		System.err.println(s);
	}
}
