// Stand-in for the acquirer (bank) hosts behind the Merchant Server's connectors, which can't be
// had here; it is not a bank's code. It reads the server's ServerConfig.xml and listens on the
// <server> of every connector, reads each frame with the framing that connector speaks (its own
// entrada-salida; CRLF for ConnectorSocketTrx, which frames by itself), decodes it with the
// connector's formatter (Java serialisation for ConnectorSerial) and answers it (Banco).
package acquirer;

import b2b.platform.base.FactorySource;
import b2b.platform.base.IFormatter;
import b2b.platform.base.IsoCmdTransport;
import b2b.util.BinSocketBase;
import b2b.util.ISource;
import b2b.util.SourceDelimited;
import b2b.util.TimeOutException;
import b2b.util.Util;
import b2b.util.jndi.XMLParser;
import b2b.util.log.Log;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

public class Acquirer {
	private static final byte[] CRLF = {13, 10};

	/** Runs until killed; args[0] is the server's configuration (default config/ServerConfig.xml). */
	public static void main(String[] args) throws Exception {
		Log.setRuta("logs/acquirer-");
		for (ServerSocket s : start(args.length > 0 ? args[0] : "config/ServerConfig.xml"))
			System.out.println("Acquirer: escuchando en " + s.getLocalSocketAddress());
	}

	/**
	 * Listens for every connector of the configuration, with the server's <properties> and JNDI
	 * names (the protocol files). Closing the returned sockets stops listening.
	 */
	public static List<ServerSocket> start(String configFile) throws Exception {
		Element root = new Document(new File(configFile)).getRoot();
		Elements props = root.getElements(new XPath("/ServerConfig/properties/property"));
		for (Element p; (p = props.next()) != null; )
			System.setProperty(Util.getString("name", p), Util.getString("value", p));
		new InitialContext(new XMLParser().getEnviroment(root));

		List<ServerSocket> sockets = new ArrayList<ServerSocket>();
		Elements conns = root.getElements(new XPath("/ServerConfig/ConnectorServer/connector"));
		for (Element c; (c = conns.next()) != null; ) {
			final Element cfg = c;
			final ServerSocket ss = new ServerSocket(Integer.parseInt(Util.getString("server/port", c)), 50,
					InetAddress.getByName(Util.getString("server/address", c)));
			sockets.add(ss);
			new Thread("acquirer-" + ss.getLocalPort()) {
				public void run() {
					try {
						while (true) {
							final Socket s = ss.accept();
							Thread t = new Thread(getName() + "-" + s.getPort()) {
								public void run() { atiende(cfg, s); }
							};
							t.setDaemon(true);
							t.start();
						}
					} catch (Exception closed) {
						// the port was closed: stop listening
					}
				}
			}.start();
		}
		return sockets;
	}

	/** Answers the frames of one connection until the connector closes it. */
	static void atiende(Element cfg, Socket socket) {
		String nombre = Util.getString("name", cfg);
		String clase = Util.getString("classConnector", cfg);
		String logon = Util.getString("server/trama_sc", cfg);
		try {
			ISource src = clase.endsWith("ConnectorSocketTrx")
					? new SourceDelimited(new BinSocketBase(), CRLF) : new FactorySource().getSource(cfg);
			src.open(socket);
			IFormatter fmt = null;
			if (!clase.endsWith("ConnectorSerial")) {
				fmt = (IFormatter) Class.forName(Util.getString("formatter/class", cfg).trim())
						.getDeclaredConstructor().newInstance();
				fmt.setXMLFile(Util.getString("formatter/file", cfg).trim());
			}
			while (true) {
				byte[] trama;
				try {
					trama = src.read(0);
				} catch (TimeOutException partial) {
					continue; // the frame came in pieces: the source keeps what it has
				}
				if (logon.length() > 0 && logon.equals(new String(trama))) {
					System.out.println("Acquirer [" + nombre + "] logon " + logon);
					continue;
				}
				src.write(fmt == null ? serial(nombre, trama) : fmt.encode(Banco.responde(nombre, fmt.decode(trama))));
			}
		} catch (EOFException closed) {
			// the connector closed the connection
		} catch (Exception ex) {
			System.err.println("Acquirer [" + nombre + "] " + ex);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// ya cerrado
			}
		}
	}

	/** A serialised IsoCmdTransport in, its answer serialised out. */
	private static byte[] serial(String nombre, byte[] trama) throws Exception {
		IsoCmdTransport req = (IsoCmdTransport) new ObjectInputStream(new ByteArrayInputStream(trama)).readObject();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objs = new ObjectOutputStream(out);
		objs.writeObject(new IsoCmdTransport(Banco.responde(nombre, req)));
		objs.close();
		return out.toByteArray();
	}
}
