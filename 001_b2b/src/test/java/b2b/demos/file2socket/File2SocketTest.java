/*
 * Tests a program that reads file2socket.ini from its working folder by running it as a separate
 * JVM in a temporary folder. One test stands up a local server that answers each connection's
 * first line and checks resp.txt. The other leaves direccionIP out and checks that the program
 * reports it and writes no resp.txt.
 */
package b2b.demos.file2socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** B9: File2Socket sends each script line to a CRLF-delimited server and writes the replies. */
public class File2SocketTest {

	static String run(File dir, String ini) throws Exception {
		Files.writeString(new File(dir, "file2socket.ini").toPath(), ini);
		// it reads file2socket.ini from the working folder: run it as its own program there
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), File2Socket.class.getName()).directory(dir).redirectErrorStream(true).start();
		// Reading the merged output to its end before waitFor keeps the child from blocking on a
		// full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void writesOneReplyPerLine() throws Exception {
		// Port 0 takes any free port, passed to the program through the ini below.
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					// Only one line is answered per connection, so two replies need two
					// connections.
					try (Socket s = server.accept()) {
						String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.getOutputStream().write(("R " + line + "\r\n").getBytes());
					}
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so the endless accept loop cannot keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		File dir = Files.createTempDirectory("f2s").toFile();
		Files.writeString(new File(dir, "script.txt").toPath(), "uno\ndos\n");
		run(dir, "direccionIP=127.0.0.1\npuerto=" + server.getLocalPort() + "\npasoApaso=0\nscriptTxt=script.txt\nrespTxt=resp.txt\n");
		// Closing makes accept throw, which the empty catch turns into the end of the loop.
		server.close();
		assertEquals("R uno\nR dos\n", Files.readString(new File(dir, "resp.txt").toPath()));
	}

	@Test
	public void missingKeyStopsBeforeSending() throws Exception {
		File dir = Files.createTempDirectory("f2s").toFile();
		// The ini has no direccionIP key.
		String out = run(dir, "puerto=7002\npasoApaso=0\nscriptTxt=script.txt\nrespTxt=resp.txt\n");
		assertTrue(out, out.contains("No se encontr"));
		assertFalse(new File(dir, "resp.txt").exists());
	}
}
