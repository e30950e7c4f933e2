package com.megasoft.ikernel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on a TCP port (TLS when a keystore file is given) and serves it with an MSGenServer
 * pool: each worker accepts a connection and hands the accepted Socket to its action. The pool
 * starts with the constructor.
 */
public class MSGenSocketServer implements MSIServer {
	private final ServerSocket socket;
	private final MSIServer servidor;   // recibe runInicio y finaliza; null si no hay
	private final MSGenServer pool;
	private boolean cerrado = false;

	/** Each worker's action is a new instance of actionClass, an MSIClientAction. */
	public MSGenSocketServer(int port, final Class actionClass) throws Exception {
		this(null, null, port, null, new MSIActionFactory() {
			public MSIClientAction create() throws Exception {
				return (MSIClientAction) actionClass.getDeclaredConstructor().newInstance();
			}
		}, 1, 5, 50, actionClass.getName() + "(" + port + ")", null);
	}

	/**
	 * @param servidor makes the actions, and is told runInicio and finaliza
	 * @param backlog  connections the system holds while no worker accepts
	 */
	public <S extends MSIServer & MSIActionFactory> MSGenSocketServer(String keystoreFile, String keystorePass, int port,
			S servidor, int min, int max, int backlog, String name, ThreadGroup group) throws Exception {
		this(keystoreFile, keystorePass, port, servidor, servidor, min, max, backlog, name, group);
	}

	private MSGenSocketServer(String keystoreFile, String keystorePass, int port, MSIServer servidor,
			MSIActionFactory factory, int min, int max, int backlog, String name, ThreadGroup group) throws Exception {
		this.servidor = servidor;
		this.socket = abre(keystoreFile, keystorePass, port, backlog);
		this.pool = new MSGenServer(min, max, this, factory, name, group);
		socket.setSoTimeout(pool.timeout);
		try {
			pool.start();
		} catch (Exception ex) {
			socket.close();
			throw ex;
		}
	}

	private static ServerSocket abre(String keystoreFile, String keystorePass, int port, int backlog) throws Exception {
		if (keystoreFile == null || keystoreFile.length() == 0) return new ServerSocket(port, backlog);
		char[] clave = keystorePass == null ? null : keystorePass.toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystoreFile)) {
			ks.load(in, clave);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, clave);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getServerSocketFactory().createServerSocket(port, backlog);
	}

	public MSGenServer getServidor() {
		return pool;
	}

	public void runInicio() throws Exception {
		if (servidor != null) servidor.runInicio();
	}

	/** The next accepted connection, or null when none came within the pool's time-out. */
	public Object getRequest() throws Exception {
		try {
			return socket.accept();
		} catch (SocketTimeoutException ex) {
			return null;
		}
	}

	/** Stops the pool and closes the port; the first call only. */
	public void finaliza(Exception ex) {
		synchronized (this) {
			if (cerrado) return;
			cerrado = true;
		}
		pool.finaliza();
		try {
			socket.close();
		} catch (IOException e) {
			// ya cerrado
		}
		if (servidor != null) servidor.finaliza(ex);
	}
}
