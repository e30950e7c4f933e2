// Stand-in for a host security module (HSM) on its TCP line port: the device that
// b2b.util.mscomm.TcpIpComm and MSSocketIO talk to. It is not the device maker's code.
// Each line it reads is one command "[AO<cmd>;<tag><value>;...;]" (two-letter tags); each answer
// is "[AO<cmd>;AK<result>;]", sent with no line end, as the client reads whatever arrives:
//   ECHO  gives back the AK value;
//   DESD  deciphers the AK value (hex, whole 8-byte blocks, ECB) with the key in BS, given in
//         clear as hex: 16 digits DES, 32 or 48 digits triple DES.
// A line it can't serve gets "[AO<cmd>;ER<reason>;]". Listens on 127.0.0.1, port -Dhsm.port
// (default 7200), one thread per connection, until it is stopped.
package hsm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HsmLineServer
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.getInteger("hsm.port", 7200);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("HSM stand-in on 127.0.0.1:" + port);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s)
	{
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				out.write(answer(line.trim()).getBytes("ISO-8859-1"));
				out.flush();
			}
		} catch (Exception e) {
			System.err.println("HSM stand-in: " + e);
		}
	}

	static String answer(String line)
	{
		if (!line.startsWith("[AO") || !line.endsWith(";]"))
			return "[AO;ERformato;]";
		String[] parts = line.substring(3, line.length() - 2).split(";");
		String cmd = parts[0];
		Map<String, String> tags = new HashMap<>();
		for (int i = 1; i < parts.length; i++)
			if (parts[i].length() >= 2)
				tags.put(parts[i].substring(0, 2), parts[i].substring(2));
		String data = tags.get("AK");
		try {
			if (cmd.equals("ECHO") && data != null)
				return "[AO" + cmd + ";AK" + data + ";]";
			if (cmd.equals("DESD") && data != null && tags.get("BS") != null)
				return "[AO" + cmd + ";AK" + desDecrypt(tags.get("BS"), data) + ";]";
			return "[AO" + cmd + ";ERcomando;]";
		} catch (Exception e) {
			return "[AO" + cmd + ";ERdatos;]";
		}
	}

	static String desDecrypt(String keyHex, String dataHex) throws Exception
	{
		HexFormat hex = HexFormat.of().withUpperCase();
		byte[] key = hex.parseHex(keyHex);
		String alg = key.length == 8 ? "DES" : "DESede";
		if (key.length == 16) {
			byte[] k3 = new byte[24];
			System.arraycopy(key, 0, k3, 0, 16);
			System.arraycopy(key, 0, k3, 16, 8);
			key = k3;
		}
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg));
		return hex.formatHex(c.doFinal(hex.parseHex(dataHex)));
	}
}
