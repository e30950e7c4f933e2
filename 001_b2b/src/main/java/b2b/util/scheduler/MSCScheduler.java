package b2b.util.scheduler;

import com.essiembre.library.scheduler.SchedulerTaskInfo;
import com.essiembre.library.scheduler.SchedulerTasks;
import com.essiembre.library.scheduler.SchedulerUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

/**
 * Thread that reads the task list from a Castor-mapped XML file and schedules each task on its own
 * Timer. It then idles until endSheduler is called.
 */
public class MSCScheduler extends Thread{

	boolean endSchedule = false;
	String config = null;
	
	/**
	 * Shared by every scheduler instance and keyed by task id; a repeated id replaces the earlier
	 * entry.
	 */
	public static Map tasksList = new Hashtable();
	
    /**
     * Starts the scheduler and then runs one task directly with extra parameters. tasksList is
     * filled by init on the started thread, so main waits for the task (or the thread's end).
     * -Dscheduler-config=<file> names the scheduler file.
     */
    public static void main(String[] args) throws Exception{
    	MSCScheduler app = new MSCScheduler(System.getProperty("scheduler-config",
            "C:\\Merchant Server 4.0.6\\config\\scheduler.xml")); //$NON-NLS-1$
        app.start();
        while (app.isAlive() && !tasksList.containsKey("asdfff")) Thread.sleep(100);
                
        MSCSchedulerTask task = (MSCSchedulerTask) tasksList.get("asdfff");
        
        Hashtable reqParams = new Hashtable();
        reqParams.put("fch_bus","20050609"); //$NON-NLS-1$
        reqParams.put("merchantId",""); //$NON-NLS-1$ //$NON-NLS-2$
        reqParams.put("nname","TD"); //$NON-NLS-1$ //$NON-NLS-2$
        task.setExtraParameters(reqParams);
        task.run();
    }

    /**
     * If init throws, the trace is printed and the thread ends without idling.
     */
    public void run(){
        try{
            //leer la configuracion del scheduler
            init();
            asleep();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
	
	public MSCScheduler(String schedulerFile){
		config = schedulerFile;
	}
	
	public void endSheduler(){
		endSchedule = true;
	}
	
	/**
	 * Checks the flag every 5 s, so stopping can take up to 5 s. This thread keeps running while
	 * the daemon timers wait.
	 */
	public void asleep() 
	throws Exception,InterruptedException
	{
		while(!endSchedule){
			Thread.sleep(5000);		   
		}
	}
	
    /**
     * The mapping comes from a classpath resource next to TaskInfo; the task list comes from the
     * file path in config. Any failure is rethrown as a RuntimeException carrying only its text.
     */
    public void init() throws Exception{

        try{

            // Acquire mapping object
            Mapping mapping = new Mapping(getClass().getClassLoader());

            // Unmarshall object
            SchedulerTasks    tasks = null;
            Vector taskVector = null;

            //TODO Buscar forma de cargar el archivo Mapping, desde este mismo Jar
            InputStreamReader reader =new InputStreamReader(
            		new TaskInfo().getClass().getResourceAsStream("SchedulerMapping.xml")); //$NON-NLS-1$

            mapping.loadMapping(new InputSource(reader));
            InputStream input = new FileInputStream(config);
            Unmarshaller unmar = new Unmarshaller(mapping);
            tasks = (SchedulerTasks)unmar.unmarshal(new InputSource(input));

            // Loop through timer tasks
            taskVector = tasks.getTasksList();

            // Each task is scheduled before it is stored. If a later task fails, the earlier ones
            // stay scheduled.
            for (int i = 0; i < taskVector.size(); i++){
                TaskInfo taskInfo = (TaskInfo) taskVector.get(i);
                debug("Loading Task:"+(taskInfo).getId());//$NON-NLS-1$
                MSCSchedulerTask task = createSchedulerTask(taskInfo);
                launchTimer(task, taskInfo);
                tasksList.put(taskInfo.getId(), task);
            }
           
        }catch (Exception e){
            throw new RuntimeException(
               "ERROR in SchedulerServler.init():"+e); //$NON-NLS-1$
        }
    }

    /**
     * Creates a <code>TimerTask<code> based on the provided task information.
     * It also calls a set method to save all initialization parameters.   
     * @param  taskInfo the scheduler task informatio
     * @return TimerTask the task specific timer task
     */
    private MSCSchedulerTask createSchedulerTask(SchedulerTaskInfo taskInfo){
        try{
            // The class must have an accessible no-arg constructor and extend MSCSchedulerTask. A
            // wrong type gives an uncaught ClassCastException, which init wraps.
            Class taskObject = Class.forName(taskInfo.getTask());
            MSCSchedulerTask task = (MSCSchedulerTask) taskObject.newInstance();
            task.setInitParameters(taskInfo.getParameters());
            return task;
            
        }catch (ClassNotFoundException e ){
            throw new RuntimeException(
               "ERROR in TimerTask.createSchedulerTask(). "      //$NON-NLS-1$
              +"Provided class name does not exists. "           //$NON-NLS-1$
              +"Exception is: "+e);                              //$NON-NLS-1$
        }catch (IllegalAccessException e){
            throw new RuntimeException(
               "ERROR in TimerTask.createSchedulerTask(). "      //$NON-NLS-1$
              +"Cannot instantiate provided class name. "        //$NON-NLS-1$
              +"Exception is: "+e);                              //$NON-NLS-1$
        }catch (InstantiationException e){
            throw new RuntimeException(
               "ERROR in TimerTask.createSchedulerTask(). "      //$NON-NLS-1$
              +"Cannot instantiate provided class name. "        //$NON-NLS-1$
              +"Exception is: "+e);                              //$NON-NLS-1$
        }
    }

    /**
     * Sets the <code>Timer<code> to execute the TimerTask based on the 
     * information stored in the SchedulreTask object.
     * @param  task the scheduled task to perform
     * @param  taskInfo the scheduled task's information
     */
    private void launchTimer(MSCSchedulerTask task, SchedulerTaskInfo taskInfo){

        // One daemon Timer per task, so a slow task never delays another, and the timers do not
        // keep the JVM alive by themselves.
        Timer     timer    = new Timer(true);
        Date      time     = null;

        if (taskInfo.getTime()!= null){

            // Check for valid date/time argument
            DateFormat formatter = null;
            // The format is picked by whether '-' and ':' appear after the first char. "2005-06-09
            // 13:00:00" is full, "2005-06-09" means midnight, and "13:00:00" is time only. With
            // neither, formatter stays null and parse throws NullPointerException.
            if ((taskInfo.getTime().indexOf("-") > 0 )//$NON-NLS-1$
                &&(taskInfo.getTime().indexOf(":") > 0)){//$NON-NLS-1$
                formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
            }else if((taskInfo.getTime().indexOf("-") > 0 )//$NON-NLS-1$
                     &&(taskInfo.getTime().indexOf(":") < 0)){//$NON-NLS-1$
                formatter = new SimpleDateFormat ("yyyy-MM-dd"); //$NON-NLS-1$
            }else if((taskInfo.getTime().indexOf("-") < 0 )//$NON-NLS-1$
                    &&(taskInfo.getTime().indexOf(":") > 0)){//$NON-NLS-1$
                formatter = new SimpleDateFormat ("HH:mm:ss"); //$NON-NLS-1$
            }
            try{
                time = formatter.parse(taskInfo.getTime());
            }catch (ParseException e){
                throw new IllegalArgumentException(
                   "ERROR in SchedulerTask.setTime(String). " //$NON-NLS-1$
                  +"Could not parse date provided date: '"    //$NON-NLS-1$
                  +taskInfo.getTime() + "'. "                 //$NON-NLS-1$
                  +"Exception is: "+e);                       //$NON-NLS-1$
            }
            
            // Handle case when only a time was specified
            if ((taskInfo.getTime().indexOf("-") < 0 )         //$NON-NLS-1$
               &&(taskInfo.getTime().indexOf(":") > 0)){  //$NON-NLS-1$
                // An alternative would be to create our own SimpleDateFormat
                // that only reads the time.
                Calendar userCal = Calendar.getInstance();
                // A time-only value parses onto 1970-01-01, so it is moved to today, or to
                // tomorrow if already past. "08:00:00" seen at 09:30 runs tomorrow at 08:00.
                userCal.setTime(time);
                Calendar sys = Calendar.getInstance();
                userCal.set(Calendar.YEAR, sys.get(Calendar.YEAR));
                userCal.set(Calendar.MONTH, sys.get(Calendar.MONTH));
                userCal.set(Calendar.DAY_OF_MONTH, sys.get(Calendar.DAY_OF_MONTH));
                if (userCal.getTime().getTime() < sys.getTime().getTime()){
                    userCal.add(Calendar.DAY_OF_MONTH,1);
                }
                time = userCal.getTime();
            }
        }
        
        // Prepare proper timer.schedule() argument list
        if ( time != null 
           &&taskInfo.getPeriod() == null 
           &&taskInfo.getDelay() == null){
            // Only four combinations are accepted: time, time+period, delay, or delay+period. Time
            // with delay, or nothing at all, throws. Timer.schedule repeats with fixed delay, so a
            // late run pushes back the later ones.
            timer.schedule(task, time);
        }else if (time != null 
                  && taskInfo.getPeriod() != null 
                  && taskInfo.getDelay() == null){
            timer.schedule(task, time, SchedulerUtil.parseTime(taskInfo.getPeriod()));
        }else if (time == null 
                  && taskInfo.getPeriod() == null 
                  && taskInfo.getDelay() != null){
            timer.schedule(task, SchedulerUtil.parseTime(taskInfo.getDelay()));
        }else if (time == null 
                  && taskInfo.getPeriod() != null 
                  && taskInfo.getDelay() != null){
            timer.schedule(task, 
                           SchedulerUtil.parseTime(taskInfo.getDelay()), 
                           SchedulerUtil.parseTime(taskInfo.getPeriod()));
        }else{
            throw new RuntimeException(
              "ERROR in SchedulerServlet.launchTimer(). "                  //$NON-NLS-1$
             +"No Timer.shedule() method could be found "                //$NON-NLS-1$
             +"matching supplied arguments. "); //$NON-NLS-1$
        }
    }

	/**
	 * Debug
	 */
	public static void debug(String s) {
		// Writes to stderr.
		System.err.println("MSCScheduler:" + s); //$NON-NLS-1$
	}
}
