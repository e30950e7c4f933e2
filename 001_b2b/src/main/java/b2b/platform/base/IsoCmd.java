/*
 * Message object that keeps named string fields in a Hashtable, next to a transaction id, terminal
 * id, response message id, source, response flag and a list of recorded exceptions. Every
 * string-keyed read and write lower-cases the field name, and numeric field numbers become keys
 * that start with "b". Fields can be loaded from a "name|value" string, merged from another
 * IsoCmd, cloned, or printed in key order by toString.
 */
package b2b.platform.base;

import b2b.util.MyString;
import b2b.util.log.Log;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class IsoCmd implements Serializable, ITransaction, IResponse, IBase {
	protected Hashtable map = null;
	protected String TransactionId = null, TerminalId = null, msgIdResponse = null, source;
	/**
	 * setException appends to this list rather than replacing it; clone and addIsoCmd do not carry
	 * it over.
	 */
	protected java.util.Vector b2bexception = new java.util.Vector();
	protected boolean blResponse = false;

	public void setException(Exception ex){
		b2bexception.add(ex);
	}

	public java.util.Vector getException(){
		return b2bexception;
	}

	public void setSource(String s) {
		Log.traza(new StringBuffer("####### activando source ").append(s).toString() ,
			this, "setSource", ILog.INTERFACES, ILog.INTERFACES_SERVER_ACTION);
		source = s;
	}

	public String getSource() {
		return source;
	}

	public String getTransactionId() {
		return TransactionId;
	}

	public void setTransactionId(String TransactionId) {
		this.TransactionId = TransactionId;
	}

	public String getTerminalId() {
		return TerminalId;
	}

	public void setTerminalId(String TerminalId) {
		this.TerminalId = TerminalId;
	}

	public boolean isResponse() {
		return blResponse;
	}

	public void setResponse(boolean res) {
		blResponse = res;
	}

	public String getMsgIdResponse() {
		return msgIdResponse;
	}

	public void setMsgIdResponse(String msgIdResponse) {
		this.msgIdResponse = msgIdResponse;
	}

	public IsoCmd() {
		map = new Hashtable();
		Log.traza("constructor de IsoCmd", this, "IsoCmd", ILog.ISOCMD, ILog.ISOCMD_TRACE);
	}

	/**
	 * The table is used as given, not copied and not lower-cased, so a key such as "B002" cannot
	 * be reached through the getters, which all lower-case the name.
	 */
	public IsoCmd(Hashtable ht) {
		map = ht;
		Log.traza("constructor de IsoCmd a partir de un Hashtable", this, "IsoCmd", ILog.ISOCMD, ILog.ISOCMD_TRACE);
	}

	public IsoCmd(String s)  throws Exception {
		this();
		String separador = "|";
		StringTokenizer st = new StringTokenizer(s, separador);
		// Tokens must pair up as name|value. "B002|1234|b003|99" gives b002=1234 and b003=99.
		// StringTokenizer skips empty tokens, so "a||b" counts as two tokens.
		if(st.countTokens() % 2 != 0 ){
			throw new B2BException("El String tiene un formato inválido. Numero de tokens impar!");
		}

		while(st.hasMoreTokens()) map.put(st.nextToken().toLowerCase(), st.nextToken());
	}

	public Hashtable getHashtable() {
		return map;
	}

	public Iterator getIterator() {
		return map.keySet().iterator();
	}

	/**
	 * Fields from another overwrite same-named ones here. The ids are taken only when they are
	 * non-null in another, and source, the response flag and the exceptions stay as they were.
	 */
	public void addIsoCmd(IsoCmd another) {
		synchronized(this) {
			map.putAll(another.getHashtable());
			if(another.TransactionId!=null)
				TransactionId = another.TransactionId;
			if(another.TerminalId!=null)
				TerminalId = another.TerminalId;
			if(another.msgIdResponse!=null)
				msgIdResponse = another.msgIdResponse;
		}
	}


	public void addField(int field, int intValue) {
		addField(field, String.valueOf(intValue));
	}

	public void addField(int field, String strValue) {
		map.put(new StringBuffer("b").append(MyString.ajustaNum(field, 3)).toString(), strValue);
	}

	public void addField(String FieldName, String strValue) {
		// A null value throws NullPointerException because Hashtable accepts no nulls; the same
		// holds for replace.
		map.put(FieldName.toLowerCase(), strValue);
	}

	public void addField(String FieldName, int intValue) {
		addField(FieldName, String.valueOf(intValue));
	}

	public String getString(String FieldName) {
		return (String)map.get(FieldName.toLowerCase());
	}

	public Integer getInteger(String FieldName) {
		String tmp =(String) map.get(FieldName.toLowerCase());
		if(tmp==null)
			return null;
		return new Integer(tmp);
	}

	/**
	 * A missing field gives Integer.MIN_VALUE, so a stored value equal to it looks the same. Text
	 * that is not a number throws NumberFormatException; getlong follows the same rule with
	 * Long.MIN_VALUE.
	 */
	public int getInt(String FieldName) {
		String tmp = (String) map.get(FieldName.toLowerCase());
		if(tmp==null)
			return Integer.MIN_VALUE;
		return Integer.parseInt(tmp);
	}

	public Object getObject(String FieldName) {
		return map.get(FieldName.toLowerCase());
	}

	public Long getLong(String FieldName) {
		String tmp =(String) map.get(FieldName.toLowerCase());
		if(tmp==null)
			return null;
		return new Long(tmp);
	}

	public long getlong(String FieldName) {
		String tmp =(String) map.get(FieldName.toLowerCase());
		if(tmp==null)
			return Long.MIN_VALUE;
		return Long.parseLong(tmp);
	}

	public Object remove(String FieldName) {
		return map.remove(FieldName.toLowerCase());
	}

	public void replace(String FieldName, String strValue) {
		map.put(FieldName.toLowerCase(), strValue);
	}

	public String toString() {
		try {
			StringBuffer buffer = new StringBuffer(200);
			buffer.append(super.toString());

			// Keys are copied into a TreeSet so the fields are listed in sorted order.
			TreeSet ts = new TreeSet(map.keySet());
			Iterator i = ts.iterator();
			buffer.append('{');
			Object key, obj;
			String value;
			while (i.hasNext()) {
				key = i.next();
				obj = map.get(key);
				if (obj instanceof String)
					value = (String)obj;
				else
					value = obj.toString();
				buffer.append(", ").append((String)key).append('=').append( ((value == null) ? "null" : value) );
			}
			buffer.append('}').append(" { ");
			buffer.append("TransactionId=").append(TransactionId).append(", ");
			buffer.append("TerminalId=").append(TerminalId).append(", ");
			buffer.append("msgIdResponse=").append(msgIdResponse).append(", ");
			buffer.append("source=").append(source).append('}');

			return buffer.toString();
		} catch (Exception ex) {
			// Any exception while building falls back to the unsorted Hashtable text plus both
			// ids. Examples are the table changing during the copy, or a key removed between the
			// snapshot and its lookup, which leaves obj null.
			return new StringBuffer("Concurrent Modification. Values Available [").append(map.toString()).append("]").append(" TID[").
				append(TerminalId).append("] TransactionID[").append(TransactionId).append("]").toString();
		}
	
	}

	/**
	 * Builds a fresh IsoCmd with a shallow copy of the table and copies of the three ids; source,
	 * the response flag and the exceptions are not copied.
	 */
	public java.lang.Object clone() {
		IsoCmd c = new IsoCmd();
		synchronized(this) {
			c.map = (Hashtable)map.clone();
			if(TransactionId!=null)
				c.TransactionId = new String(TransactionId);
			if(TerminalId!=null)
				c.TerminalId = new String(TerminalId);
			if(msgIdResponse!=null)
				c.msgIdResponse = new String(msgIdResponse);
		}
		return c;
	}

	public void clearFields() {
		if (null != map)
			map.clear();
	}

}
