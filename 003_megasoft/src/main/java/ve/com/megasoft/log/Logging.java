/*
 * Configures the shared "VPOS" java.util.logging logger and writes records that carry heap
 * statistics. The constructor resets all logging configuration, picks a threshold from nivel, and
 * attaches a console handler, a daily XML file handler under path + "logs/", or both. logMessage
 * and logError move the file handler to a new day's file when the date changes, map their own
 * nivel to a level, append current, maximum and free heap in KB, and log through logp.
 */
package ve.com.megasoft.log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import ve.com.megasoft.error.VPosException;

/**
 * Clase que maneja el registro del log por consola
 * y/o archivo diario.
 */
public class Logging {

	private static Logger logger = Logger.getLogger("VPOS");

	private FileHandler file = null;

	private ConsoleHandler console = null;

	private String path;

	private SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");

	private String today;

	private Level level;

	private int log;

	private static final String ROOT_LOGS = "logs/";

	/**
	 * Constructor de la clase el cual define los parametros del log
	 * 
	 * @param nivel
	 *            nivel del log
	 * @param log
	 *            tipo de log (1: Consola, 2: Archivo, 3: Ambos)
	 * @param crt
	 *            activar crt
	 * @param path
	 *            path del archivo
	 */
	public Logging(int nivel, int log, int crt, String path) throws VPosException {
		try {
			// reset removes and closes the handlers on every logger, so building a second Logging
			// replaces the first one's output rather than adding to it.
			LogManager.getLogManager().reset();
			this.path = path;
			this.log = log;
			// The custom levels sit just above SEVERE with DETALLE lowest, so threshold 3 admits
			// all three message kinds, 2 admits BASICO and SIMPLE, 1 admits only SIMPLE, and any
			// other value disables logging.
			this.level = nivel == 3 ? VposLevel.DETALLE : nivel == 2 ? VposLevel.BASICO
					: nivel == 1 ? VposLevel.SIMPLE : Level.OFF;
			this.today = date.format(new Date());
			
			if (log == 1){
				console = new ConsoleHandler();
				console.setLevel(level);
		        logger.addHandler(console);
		    }
		    
			if (log == 2){
		    	// The file is opened in append mode, so a restart on the same day adds to the
		    	// existing file; a failure to open it becomes a VPosException.
		    	file = new FileHandler(this.path + ROOT_LOGS + "Vpos" + today + ".log", true);
		    	file.setFormatter(new XMLFormatter());
			    file.setLevel(level);
		    	logger.addHandler(file);
		    }
		    
		    if (log == 3 ) {
		    	console = new ConsoleHandler();
		    	console.setLevel(level);
			    logger.addHandler(console);
		    	
		    	file = new FileHandler(this.path + ROOT_LOGS + "Vpos" + today + ".log", true);
		    	file.setFormatter(new XMLFormatter());
			    file.setLevel(level);
		    	logger.addHandler(file);
		    }
			logger.setLevel(level);
		}
		catch (IOException e) {
			throw new VPosException("Error al crear Log");
		}
	}

	public int getLog() {
	    return log;
	}

	public void setLog(int log) {
	    this.log = log;
	}

	/**
	 * Inserta un registro en el log
	 */
	public void logMessage(String registro, String clase, String metodo, int nivel) throws VPosException {
		try {
			Date newDate = new Date();
			// Rollover only applies when log is 2 or 3, the modes that own a file handler; today
			// is compared as a yyyyMMdd string.
			if (!today.equals(date.format(newDate)) && log > 1) {
				logger.removeHandler(file);
				if (file != null) file.close();
				today = date.format(newDate);
				// A limit of 0 and a count of 1 mean one file of unlimited size, appended to.
				file = new FileHandler(path + ROOT_LOGS + "Vpos" + today + ".log", 0, 1, true);
				file.setFormatter(new XMLFormatter());
				// This still refers to the configured threshold field, since the local level is
				// declared only below.
				file.setLevel(level);
		    	logger.addHandler(file);
			}
			// Unlike the constructor, any nivel other than 3 or 2 becomes SIMPLE, so a message is
			// never sent at OFF.
			Level level = nivel == 3 ? VposLevel.DETALLE : 
				nivel == 2 ? VposLevel.BASICO : VposLevel.SIMPLE;
			
			StringBuffer classMemory = new StringBuffer(registro);
			classMemory.append(" Current Heap: ").append(Runtime.getRuntime().totalMemory() / 1024).append(" Kb");
			classMemory.append(" MaxMemory Heap: ").append(Runtime.getRuntime().maxMemory() / 1024).append(" Kb");
			classMemory.append(" FreeMemory Heap: ").append(Runtime.getRuntime().freeMemory() / 1024).append(" Kb");
			logger.logp(level, clase, metodo, classMemory.toString());
		}
		catch (IOException e) {
			throw new VPosException("Error al crear Log");
		}
	}

	/**
	 * Inserta un registro en el log
	 */
	public void logError(String registro, String clase, String metodo, int nivel, Throwable exp) throws VPosException {
		try {
			Date newDate = new Date();
			if (!today.equals(date.format(newDate)) && log > 1) {
				logger.removeHandler(file);
				if (file != null) file.close();
				today = date.format(newDate);
				file = new FileHandler(path + ROOT_LOGS + "Vpos" + today + ".log", 0, 1, true);
				file.setFormatter(new XMLFormatter());
				file.setLevel(level);
		    	logger.addHandler(file);
			}
			Level level = nivel == 3 ? VposLevel.DETALLE : 
				nivel == 2 ? VposLevel.BASICO : VposLevel.SIMPLE;
			
			StringBuffer classMemory = new StringBuffer(registro);
			classMemory.append(" Current Heap: ").append(Runtime.getRuntime().totalMemory() / 1024).append(" Kb");
			classMemory.append(" MaxMemory Heap: ").append(Runtime.getRuntime().maxMemory() / 1024).append(" Kb");
			classMemory.append(" FreeMemory Heap: ").append(Runtime.getRuntime().freeMemory() / 1024).append(" Kb");
			logger.logp(level, clase, metodo, classMemory.toString(), exp);
		}
		catch (IOException e) {
			throw new VPosException("Error al crear Log");
		}
	}
}
