/*
 * Base class for scheduled TimerTasks that keeps startup parameters loaded from Castor MapItems
 * and optional runtime extras. getInitParameters merges the two once and then empties the extras.
 */
package b2b.util.scheduler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import org.exolab.castor.mapping.MapItem;

public abstract class MSCSchedulerTask extends TimerTask{

    private String msg;
	
    /** Initialization parameters but only at startup.*/
    private final Map initParameters = new Hashtable();
    
    /** Parameters provided at runtime*/
    private transient Map extraParameters;
    

public String getInitParameter(String paramName){
    return (String) initParameters.get(paramName);
}

public Enumeration getInitParameterNames(){
    return ((Hashtable) initParameters).keys();
}

/**
 * Each MapItem gives one key/value pair, and a later duplicate key overwrites an earlier one.
 */
protected void setInitParameters(Vector initParameters){ 
    for (int i = 0;i < initParameters.size();i++){
        MapItem mapItem = (MapItem) initParameters.get(i);
        this.initParameters.put(mapItem.getKey(),mapItem.getValue());
    }
}


public void setExtraParameters(Hashtable map){
    extraParameters = map;
}

public Map getExtraParameters(){
    return extraParameters;
}

/**
 * Extras are copied first, so init parameters win on duplicate keys. The extras map is cleared
 * afterwards, so the next call returns only the init parameters.
 */
public Map getInitParameters(){
    if (extraParameters ==null || extraParameters.size() == 0){
        return this.initParameters;
    }
    Hashtable newTable = new Hashtable();
    newTable.putAll(extraParameters);
    newTable.putAll(initParameters);
    extraParameters.clear();
    return newTable;
}

/**
 * @return Returns the msg.
 */
public String getMsg() {
	return msg;
}

/**
 * @param msg The msg to set.
 */
public void setMsg(String msg) {
	this.msg = msg;
}
}
