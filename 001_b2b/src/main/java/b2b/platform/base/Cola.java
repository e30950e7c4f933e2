/*
 * Named wrapper around an MSCola that holds IsoCmdTransport items. Each add and remove goes
 * straight to the underlying queue, with a trace entry logged before the call and, for removals,
 * also after it.
 */
package b2b.platform.base;

import b2b.util.log.Log;

import com.megasoft.ikernel.MSCola;

public class Cola {
	private MSCola queue = null;
	/**
	 * Label reached only through its accessors; no queue operation reads it.
	 */
	private String nombre;

	public Cola(int size) {
		queue = new MSCola(size);
		Log.traza(new StringBuffer("creada instancia de MSCola ").append(queue).toString(),
			this, "constructo", ILog.COLA, ILog.COLA_TRACE);
	}

	public void addItem(IsoCmdTransport obj) throws Exception {
		Log.traza(new StringBuffer("agrega a cola ").append(queue).toString(),
			this, "addItem", ILog.COLA, ILog.COLA_TRACE);
		queue.addItem(obj);
	}

	public IsoCmdTransport removeItem() throws Exception {
		Log.traza(new StringBuffer("recuperando de cola ").append(queue).toString(),
			this, "removeItem", ILog.COLA, ILog.COLA_TRACE);
		// The cast relies on addItem being the only way items reach this private queue, and
		// addItem accepts only IsoCmdTransport.
		IsoCmdTransport ic = (IsoCmdTransport)queue.removeItem();
		Log.traza("obtenido ic", this, "removeItem", ILog.COLA, ILog.COLA_TRACE);
		return ic;
	}

	// igual que removeItem() pero con tiempo de espera
	public IsoCmdTransport removeItem(int time) throws Exception {
		Log.traza(new StringBuffer("recuperando de cola ").append(queue).toString(),
			this, "removeItem", ILog.COLA, ILog.COLA_TRACE);
		// The wait time is passed to MSCola unchanged.
		IsoCmdTransport ic = (IsoCmdTransport)queue.removeItem(time);
		Log.traza("obtenido ic", this, "removeItem", ILog.COLA, ILog.COLA_TRACE);
		return ic;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}

}
