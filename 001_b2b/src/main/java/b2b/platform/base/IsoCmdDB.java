/*
 * IsoCmd stored in a database table whose key column is the lower-cased table name followed by
 * "id". load fills the fields from a ResultSet, or from a query by the current table id. save
 * inserts a new row with an id from a sequence, or updates the existing row, inside either the
 * caller's transaction or one it opens itself. The sequence source is looked up once through JNDI
 * and cached for all instances.
 */
package b2b.platform.base;

import b2b.util.log.Log;
import b2b.util.xmldb.Jdbc;

import java.sql.ResultSet;

import javax.naming.InitialContext;

public class IsoCmdDB extends IsoCmd {
	protected String _tableID = null;
	/**
	 * Set to true by any failed save and never reset in this class.
	 */
	public static boolean stoped = false;
	private static String memory = null;

	public  int getTableID() {
		return Integer.parseInt(_tableID);
	}

	public  void setTableID(int tableID) {
		_tableID = Integer.toString(tableID);
	}


	public IsoCmdDB() {}

	public IsoCmdDB(String s) throws Exception {
		super(s);
	}

	public IsoCmdDB(IsoCmd cmd) {
		Log.traza("constructor con objeto", this, "IsoCmdDB", ILog.ISOCMD, ILog.ISOCMD_TRACE);
		addIsoCmd(cmd);
	}

	public boolean load(ResultSet rs, boolean current) throws Exception {
		Log.traza("en load", this, "load", ILog.ISOCMD, ILog.ISOCMD_TRACE);
		if(Jdbc.loadRegistro(rs, map, current) <= 0 )
			return false;
		return true;
	}

	public boolean load(ResultSet rs) throws Exception {
		Log.traza("en load", this, "load", ILog.ISOCMD, ILog.ISOCMD_TRACE);

		if(Jdbc.loadRegistro(rs, map) <= 0 )
			return false;
		return true;
	}

	public boolean load(String table, Jdbc db) throws Exception {
		Log.traza(new StringBuffer("en load con jdbc ").append(db).toString(), this, "load", ILog.ISOCMD, ILog.ISOCMD_TRACE);
		boolean retorno = false;
		ResultSet rs = null;
		try {
			// For table "Cliente" and id "42" the query is "Select * from Cliente where
			// clienteid=42". A missing id or any query error is logged and yields false.
			rs = db.executeQuery(new StringBuffer("Select * from ").append(table).append(" where ").
				append(table.toLowerCase()).append("id=").append(Long.parseLong(_tableID)).toString());
			retorno = load(rs);
		} catch (Exception e) {
			Log.error(e, "Cargando ISOCmdDB", this, "load");
		} finally {
			if(rs != null) rs.close();
		}

		return retorno;
	}

	/**
	Inserta el registro si no tiene id (obteniendo uno de la secuencia) o lo actualiza si ya lo tiene;
	devuelve true si se pudo guardar.
	*/
	public boolean save(String table, IIsoCmdDB callBack, Jdbc db) throws Exception {
		boolean retorno = false;
		Integer sequence = null;
		Integer componentsequence = null;
		String clave = null;
		boolean inTrans = false;
		Log.traza("en save", this, "save", ILog.ISOCMD, ILog.ISOCMD_TRACE);
		getMemorySequence();
		try {
			inTrans = db.inTransaction();
			// When the caller already holds a transaction, this method neither begins, commits nor
			// rolls it back.
			if(!inTrans)
				db.beginTrans();
			if(callBack != null)
				callBack.preSave(db, this);
			// Without a stored id, the "<table>id" field decides between insert and update.
			if(_tableID == null) _tableID = (String)map.get(new StringBuffer(table.toLowerCase()).append("id").toString());
			if(_tableID == null) {
				if(memory.equalsIgnoreCase("no")){
					sequence = db.getSequence(table);
				} else {
					sequence = db.getMemorySequence(table,"M");
				}
				if(sequence == null)
					throw new B2BException("Error de secuencia");
				_tableID = sequence.toString();
				map.put(new StringBuffer(table.toLowerCase()).append("id").toString(),_tableID);

				db.insertRegistro(System.getProperty("DataBase"),table,map);
			} else { 
				// With _tableID "42" and table "Cliente", the update key is "clienteid=42".
				clave = (new StringBuffer(table.toLowerCase())).append("id=").append(Long.parseLong(_tableID)).toString();
				db.updateRegistro(System.getProperty("DataBase"),table,map,clave);
			}
			if(callBack != null)
				callBack.postSave(db, this);
			retorno = true;
		} catch (Exception e) {
			if(!inTrans)
				db.rollback();
			stoped = true;
			Log.log(new StringBuffer("**** Tabla sobre la que se actualizara -- ").append(table).
				append(" Valor de _tableID ").append(_tableID).toString(), "IsoCmdDB", "save()");
			throw new B2BException("Guardando ISOCmdDB", e);
		}  finally {
			try {
				if(!inTrans)
					db.commit();
			} catch (java.lang.Throwable t) {
				// A commit failure is rethrown as a B2BException that carries only the original
				// message.
				throw new B2BException("Error Haciendo Commit en finally ", new Exception(t.getMessage()));
			}
		}
		return retorno;
	}


	/**
	 * Overridden to keep the fields in place.
	 */
	public void clearFields() {
	}
	
	public Object clone() {
		b2b.platform.base.IsoCmd base = (b2b.platform.base.IsoCmd)super.clone();
		// The parent clone returns a plain IsoCmd, which is copied here into a new IsoCmdDB.
		// _tableID is not carried over, so a save on the copy looks for its id in the "<table>id"
		// field.
		IsoCmdDB copy = new IsoCmdDB(base);
		return copy;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append(" { ");
		buffer.append("tableId=").append(_tableID).append(" }");
		return buffer.toString();
	}

	/**
	 * Any lookup failure caches "no", which makes save use db.getSequence; any other value selects
	 * db.getMemorySequence. The InitialContext is created outside the try, so a failure there
	 * reaches save.
	 */
	private void getMemorySequence() throws Exception {
		if (memory == null) {
			InitialContext ctx = new InitialContext();
			try {
				memory = ctx.lookup("resources/Sequence").toString(); 
			} catch(Exception e) {
				memory = "no";
			}
		}
	}
}
