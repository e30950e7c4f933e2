/*
 * Counts, per connector name, how many running instances are registered, in a static Hashtable
 * shared across the JVM. setConnector adds one; removeConnector lowers the count through
 * discountConnector or drops the name once the count is one or less; getConnectorStatus reports
 * whether the name is present. For example, two registrations give 2, one removal leaves 1, and a
 * second removal deletes the name, so the status becomes false.
 */
package b2b.platform.connector;

import b2b.util.log.Log;

import java.util.Hashtable;

public class StatusConnector {

	/**
	 * Maps a connector name to its Integer count; setConnector and removeConnector update it while
	 * holding the map's own lock.
	 */
	protected static Hashtable Statusconnector = new Hashtable();
	
	/**
	 * @param connector
	 * Este metodo el que registra un connector en la tabla Hash Statusconnector.
	 */	
	public static void setConnector(String connector){
		
		Integer count = new Integer(1);
		int acum =0;
			
		try{			
			// A null name is ignored, since Hashtable rejects null keys.
			if (connector!=null){
				synchronized (Statusconnector) {
				if (!Statusconnector.containsKey(connector)){
					Statusconnector.put(connector,count);
					System.out.println("Iniciando Conector ---> "+connector+" Status : Activo ");
				}else{
					count = (Integer)Statusconnector.get(connector);
					acum = count.intValue();
					acum = acum + 1;
					Statusconnector.put(connector,new Integer(acum));
					System.out.println( "Conecctor definido con mas de un hilo ---> "+connector+" Hilos definidos "+acum);
				}
				}
			} 		
		}
		catch(Exception e){
			Log.error(e,"Exception tratando de registrar el conector en el Hashtable : "+e.getMessage(),"Statusconnector");
		}
	}
	/**
	 * @param connector y regresa boolean
	 * Este metodo Verifica el pool de Status de los Conectores
	 */	
	public static boolean getConnectorStatus(String connector){
		// A null name, or any error during the lookup, leaves the result false.
		boolean ret = false;
		try{
			try{
				if (connector!=null){
					if (Statusconnector.containsKey(connector)){
						ret = true;
					}
					else{
						ret = false;
					}
				}
			}
			catch(Exception e){
				Log.error(e,"Exception al tratar de obtener el nombre del Conector : "+e.getMessage(),"Statusconnector");
			}
		}
		catch(Throwable e){
		}
		return ret;
	}
	/**
	 * @param connector
	 * Este metodo remueve un conector en la tabla Hash Statusconnector.
	 */	
	public static void removeConnector(String connector){
		
		Integer count = new Integer(0);
		int acum =0;
		try{
			if (connector!=null){
				synchronized (Statusconnector) {
				if(Statusconnector.containsKey(connector)){
					count = (Integer)Statusconnector.get(connector);
					acum = count.intValue();
					if (acum <= 1){
						Statusconnector.remove(connector);
					}else{
						discountConnector(connector);
					}
				}
				}
				// This message is printed for any non-null name, even one that was never
				// registered.
				System.out.println("Error :  Finalizando Conector ---> "+connector+" Status : No Activo ");
			} 		
		}
		catch(Exception e){
			Log.error(e,"Exception al tratar de removerr el Conector del Hashtable : "+e.getMessage(),"Statusconnector");
		}		
	}	
	
	/**
	 * @param connector
	 * Este metodo Decrementa los hilos definidos para un Conector
	 */	
	public static void discountConnector(String connector){
		
		Integer count = new Integer(0);
		int acum =0;
		
		try{
			if (connector!=null){
				// removeConnector calls this inside its lock when the count is above one, so 3
				// becomes 2; for an absent name, count is null and the resulting error is only
				// logged.
				count = (Integer)Statusconnector.get(connector);
				acum = count.intValue();		
				acum = acum - 1;
				Statusconnector.put(connector,new Integer(acum));
				System.out.println("Problemas con el Conector ---> "+connector+" Cantidad de hilos que quedan -- "+acum);
			} 		
		}
		catch(Exception e){
			Log.error(e,"Exception al tratar de decrementar los hilos del Conector : "+e.getMessage(),"Statusconnector");
		}		
	}		
}
