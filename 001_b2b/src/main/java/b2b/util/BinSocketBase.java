package b2b.util;

import b2b.util.log.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Source binario sobre un socket TCP (o SSL). Se conecta en el constructor, o recibe con
 * <code>open</code> un socket ya abierto. Cada <code>read</code> devuelve lo que llega en una
 * lectura, hasta bufferSize bytes, sin interpretar ninguna trama: de eso se encargan las capas de
 * arriba (SourceHeader, SourceDelimited, ...).
 */
public class BinSocketBase implements ISource {

	protected static final int BUFFERSIZE = 2048;

	protected int bufferSize = BUFFERSIZE;
	protected Socket s = null;
	protected InputStream sIn = null;
	protected OutputStream sOut = null;

	/** Sin socket: se recibe con open, o se usa solo createSocket. */
	public BinSocketBase() {
	}

	public BinSocketBase(String host, int port, int bufferSize) throws Exception {
		this(host, port, bufferSize, false, null, null);
	}

	/**
	 * Con ssl el keyStoreFile es el almacen de certificados en que se confia (el del servidor);
	 * sin keyStoreFile se usa el de la JVM.
	 */
	public BinSocketBase(String host, int port, int bufferSize, boolean ssl, String keyStoreFile,
			String keyStorePassword) throws Exception {
		this.bufferSize = bufferSize;
		open(createSocket(host, port, ssl, keyStoreFile, keyStorePassword));
	}

	/**
	 * Sin clave el almacen debe dejar leer sus certificados: JKS, o PKCS12 con los certificados sin
	 * cifrar.
	 */
	public Socket createSocket(String host, int port, boolean ssl, String keyStore) throws Exception {
		return createSocket(host, port, ssl, keyStore, null);
	}

	private Socket createSocket(String host, int port, boolean ssl, String keyStore, String password)
			throws Exception {
		Log.traza("conectando con " + host + ":" + port + (ssl ? " (ssl)" : ""), this, "createSocket", 1, 32);
		if (!ssl)
			return new Socket(host, port);
		if (keyStore == null)
			return withHostCheck(SSLSocketFactory.getDefault().createSocket(host, port));
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, (password == null) ? null : password.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return withHostCheck(ctx.getSocketFactory().createSocket(host, port));
	}

	/** Exige que el certificado del otro lado corresponda al host al que se conecta. */
	private static Socket withHostCheck(Socket sock) {
		SSLSocket sslSock = (SSLSocket) sock;
		SSLParameters params = sslSock.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sslSock.setSSLParameters(params);
		return sslSock;
	}

	/** @param source el java.net.Socket ya conectado */
	public void open(Object source) throws Exception {
		s = (Socket) source;
		sIn = s.getInputStream();
		sOut = s.getOutputStream();
	}

	public byte[] read() throws Exception {
		return read(0);
	}

	/**
	 * Espera hasta milis milisegundos (0 es sin limite) por datos.
	 * @return los bytes de una lectura, o null si se acabo el tiempo
	 * @throws EOFException si el otro lado cerro
	 */
	public byte[] read(int milis) throws Exception {
		byte[] buffer = new byte[bufferSize];
		int n;
		s.setSoTimeout(milis);
		try {
			n = sIn.read(buffer);
		} catch (SocketTimeoutException e) {
			return null;
		}
		if (n < 0)
			throw new EOFException("el otro lado cerro el socket");
		byte[] data = new byte[n];
		System.arraycopy(buffer, 0, data, 0, n);
		return data;
	}

	public void write(byte[] bytes) throws Exception {
		sOut.write(bytes);
		sOut.flush();
	}

	public void close() throws Exception {
		if (s != null)
			s.close();
	}

	/** @return la direccion remota (ip:puerto), o null sin socket */
	public String getSource() {
		return (s == null) ? null : s.getInetAddress().getHostAddress() + ":" + s.getPort();
	}
}
