package ve.com.megasoft.bean;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ve.com.megasoft.error.VPosException;
import ve.com.megasoft.util.Util;

// ---------------------------------------------------------- Definicion de TimeTracker
public class TimeTracker 
{

	// -------------------------------------------------------- Atributos
	
	/**
	 *SimpleDateFormat para formatear la fecha del sistema para generar el log 
	 */
	private SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 *SimpleDateFormat para formatear la hora del sistema para generar el log 
	 */
	private SimpleDateFormat hora =new SimpleDateFormat("HH:mm:ss:SSS");

	/**
	 *SimpleDateFormat para formatear la fecha del sistema para identificar el log 
	 */
	private SimpleDateFormat fechaTracker = new SimpleDateFormat("ddMMyy");

	/**
	 * Almacena la fecha del sistema para identificar el log
	 */
	private Date date = new Date();
	
	/**
	 * Informacion de la configuracion del sistema
	 */
	private Sistema sistema;
	
	/**
	 *String utilizado para generar el log
	 */
	private String bufferTracker;
	
	public TimeTracker(Sistema system)
	{
		super();
		this.sistema = system;
	}
	
	/**
	 * Permite inicializar los datos que seran utilizados como valores comunes
	 * para el reporte de tiempos de ejecucion
	 * 
	 * @param vtid Identificador de la terminal
	 * @param numSeq Numero de secuencial de la terminal
	 */
	public void trackerInicio( String vtid, int numSeq )
	{
		Date today = new Date();
		
		// Starts a new line: date, start time, vtid and numSeq, each followed by a space.
		// trackerFin appends to this line.
		bufferTracker="";
		bufferTracker += fecha.format(today) + " ";
		bufferTracker += hora.format(today) + " ";
		bufferTracker += vtid + " ";
		bufferTracker += numSeq + " ";
		return;
	}
	
	/**
	 * Permite establecer los datos de finalizacion de la transaccion, y
	 * crear el log
	 * 
	 * @param resultado Indica el resultado de la transaccion
	 * @param codRespuesta Indica el codigo de respuesta de la transaccion
	 * @param tarjeta Contiene la tarjeta o el rastreo
	 * @param vtid Identificador de la terminal
	 */
	public void trackerFin(int resultado, String codRespuesta, String tarjeta, String vtid) throws VPosException
	{
		Date today = new Date();
		NumberFormat formatter = new DecimalFormat("0000");
		
		// If trackerInicio was not called first, the buffer is null and the line starts with the
		// text "null".
		bufferTracker += hora.format(today) + " ";
		// Zero-padded to four digits, e.g. 7 becomes "0007" and -7 becomes "-0007".
		bufferTracker += formatter.format(resultado) + " ";
		bufferTracker += codRespuesta + " ";
		// A card value of "0" is written as is; anything else goes through Util.encode. A null
		// tarjeta throws here.
		bufferTracker += ((tarjeta.equals("0")) ? tarjeta : Util.encode(tarjeta)) + " ";
		bufferTracker += Util.NEWLINE;
		
		escribirTracker(vtid);
		// The buffer is cleared even when timer tracking mode is off and nothing was written.
		bufferTracker="";
		
		return;
	}
	
	
	/**
	 * Escribe en un archivo plano el log de las transacciones realizadas en el VPOS.
	 * @param vtid Identificador de la terminal de la transaccion
	 * @throws VPosException Si existe algun problema en la escritura del Tracker lanza una excepcion
	 */
	private void escribirTracker(String vtid) throws VPosException
	{
		StringBuffer filePathTracker = new StringBuffer();		
		
		// The base path is used as given, with no separator added, so it must end with one. When
		// activada is set, each terminal gets its own subdirectory.
		filePathTracker.append((sistema.getPathtimer().equals("")) ? sistema.getPath() : sistema.getPathtimer());
		filePathTracker.append(sistema.isActivada() ? vtid + File.separator : "");
	
		// The file date comes from the Date taken when this tracker was created (ddMMyy), not from
		// the write time. A tracker kept past midnight keeps writing to the earlier day's file.
		filePathTracker.append(sistema.getId() + fechaTracker.format(date) +".txt");
		
		try
		{
			if(sistema.isTimerTrackingModeOn()){
				Util.writeFile(filePathTracker.toString(),true,bufferTracker,"AB");
			}
		}catch( VPosException vpe )
		{
			throw new VPosException(vpe.getMessage());
		}
	}
}
