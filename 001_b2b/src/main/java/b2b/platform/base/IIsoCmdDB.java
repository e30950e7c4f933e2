package b2b.platform.base;

import b2b.util.xmldb.Jdbc;

public interface IIsoCmdDB {
/**
 * Permite extender el guardado de un IsoCmdDB antes y despues de escribir el registro
 */
	public void preSave(Jdbc base, IsoCmdDB iso) throws Exception;
	/**
	 * IsoCmdDB.save calls this after the insert or update, inside the same transaction.
	 */
	public void postSave(Jdbc base, IsoCmdDB iso) throws Exception;
}
