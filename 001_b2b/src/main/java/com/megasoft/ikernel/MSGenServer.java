package com.megasoft.ikernel;

import java.util.ArrayList;

/**
 * Pool of worker threads serving one MSIServer. Each worker (MSClient) gets its own action from
 * the factory, calls starting and ready, then loops: takes a request from getRequest and hands it
 * to action. A null request means none came; a worker above the minimum that has been idle for
 * the time-out then retires. When a worker takes a request and no other is free, one more is
 * started, up to the maximum. A worker that ends (finalizar, failed create or starting) while the
 * pool is below its minimum is replaced, after a pause if it failed to start. Workers are daemon
 * threads. Times are in milliseconds.
 */
public class MSGenServer {
	private static final int PAUSA = 5000;   // antes de reintentar un worker que no pudo iniciar

	private final int min, max;
	private final MSIServer server;
	private final MSIActionFactory factory;
	private final String name;
	private final ThreadGroup group;
	int timeout = 30000;

	private final ArrayList<MSClient> clientes = new ArrayList<MSClient>();
	private boolean activo = false;
	private int ocupados = 0;
	private long creados = 0, requests = 0, terminados = 0;
	private long esperaMax, esperaMin, procesoMax, procesoMin;

	/**
	 * @param group thread group of the workers; null for the caller's.
	 */
	public MSGenServer(int min, int max, MSIServer server, MSIActionFactory factory, String name, ThreadGroup group) {
		this.min = Math.max(min, 1);
		this.max = Math.max(max, this.min);
		this.server = server;
		this.factory = factory;
		this.name = name;
		this.group = group;
	}

	public void setTimeOut(int timeout) {
		this.timeout = timeout;
	}

	/** Runs the server's runInicio, whose failure is thrown here, then starts the minimum of workers. */
	public void start() throws Exception {
		server.runInicio();
		synchronized (this) {
			activo = true;
			for (int i = 0; i < min; i++) nuevo(0);
		}
	}

	/** Stops the pool without waiting: idle workers end now, busy ones after their request. */
	public void finaliza() {
		termina(null);
	}

	private void termina(Exception ex) {
		synchronized (this) {
			if (!activo) return;
			activo = false;
			for (MSClient c : clientes) if (!c.ocupado) c.interrupt();
			notifyAll();
		}
		if (ex != null) server.finaliza(ex);
	}

	/** Waits until the pool has been stopped and all its workers have ended. */
	public synchronized void join() throws InterruptedException {
		while (activo || !clientes.isEmpty()) wait();
	}

	private void nuevo(long pausa) {
		MSClient c = new MSClient(pausa);
		clientes.add(c);
		creados++;
		c.start();
	}

	public synchronized long getCantidadRequest() { return requests; }

	public synchronized long getcantidadThreadCreados() { return creados; }

	/** Workers serving a request now. */
	public synchronized int getCountThreads() { return ocupados; }

	/** Workers not serving a request now. */
	public synchronized int getCurrentFreeThreads() { return clientes.size() - ocupados; }

	/** Workers alive now. */
	public synchronized int getCurrentThreads() { return clientes.size(); }

	/** Longest wait in getRequest before a request came. */
	public synchronized long getTiempoMaximoEspera() { return esperaMax; }

	public synchronized long getTiempoMaximoProcesamiento() { return procesoMax; }

	public synchronized long getTiempoMinimoEspera() { return esperaMin; }

	public synchronized long getTiempoMinimoProcesamiento() { return procesoMin; }

	/**
	 * One worker of the pool.
	 */
	public class MSClient extends Thread {
		private final long pausa;
		private boolean fin = false;
		private boolean ocupado = false;

		private MSClient(long pausa) {
			super(group, name + "-" + (creados + 1));
			setDaemon(true);
			this.pausa = pausa;
		}

		/** Retires this worker: it ends at once if idle, or after the request it is serving. */
		public void finalizar() {
			synchronized (MSGenServer.this) {
				fin = true;
				if (!ocupado) interrupt();
			}
		}

		public void run() {
			MSIClientAction action = null;
			boolean iniciado = false;
			try {
				if (pausa > 0) Thread.sleep(pausa);
				action = factory.create();
				action.starting(MSGenServer.this, this);
				action.ready();
				iniciado = true;
				long desde = System.currentTimeMillis();
				while (true) {
					synchronized (MSGenServer.this) {
						if (fin || !activo) break;
					}
					Object req = null;
					Exception error = null;
					long t0 = System.currentTimeMillis();
					try {
						req = server.getRequest();
					} catch (Exception ex) {
						error = ex;
					}
					long t1 = System.currentTimeMillis();
					synchronized (MSGenServer.this) {
						if (error != null) {
							if (fin || !activo) break;
							throw error;
						}
						if (req == null) {
							if (clientes.size() > min && t1 - desde >= timeout) break;
							continue;
						}
						ocupado = true;
						Thread.interrupted();   // un finalizar que llego tarde no toca a la accion
						ocupados++;
						requests++;
						if (requests == 1 || t1 - t0 < esperaMin) esperaMin = t1 - t0;
						if (t1 - t0 > esperaMax) esperaMax = t1 - t0;
						if (activo && clientes.size() == ocupados && clientes.size() < max) nuevo(0);
					}
					try {
						action.action(req);
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
					desde = System.currentTimeMillis();
					synchronized (MSGenServer.this) {
						ocupado = false;
						ocupados--;
						long t = desde - t1;
						if (++terminados == 1 || t < procesoMin) procesoMin = t;
						if (t > procesoMax) procesoMax = t;
					}
				}
			} catch (InterruptedException ex) {
				// finaliza o finalizar durante la pausa
			} catch (Exception ex) {
				ex.printStackTrace();
				if (iniciado) termina(ex);   // getRequest fallo con el pool activo
			} finally {
				Thread.interrupted();
				if (action != null) action.ending();
				synchronized (MSGenServer.this) {
					clientes.remove(this);
					if (ocupado) ocupados--;
					if (activo && clientes.size() < min) nuevo(iniciado ? 0 : PAUSA);
					MSGenServer.this.notifyAll();
				}
			}
		}
	}
}
