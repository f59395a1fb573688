/*
 * Starts Uamsd in a child JVM on a free port with a pool size of 2 and waits for its start banner.
 * It sends one serialized String and expects a serialized String reply. It then writes a newline
 * to the server's standard input and reads the remaining output until the process exits with code
 * 0. That output must show the request echoed and the server stopping.
 */
package mellano.uamsimpl.server.tcplistener;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.Test;

/** Uamsd runs in its own JVM, answers a client's serialized String, and stops on Enter. */
public class UamsdTest {
	@Test
	public void answersThenStops() throws Exception {
		int port = mellano.uamstest.UamsTestWeb.freePort();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			Uamsd.class.getName(), "" + port, "2").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Skips earlier output; if the stream ends first, line is null and the banner assertion
		// fails.
		while ((line = out.readLine()) != null && !line.startsWith("Server started"))
			;
		assertEquals("Server started on port " + port + " Threadpool size: 2", line);

		assertTrue(ask(port, "hello").startsWith("Server responce: "));

		// The newline is flushed so the server's console read sees it and shuts down.
		p.getOutputStream().write('\n');
		p.getOutputStream().flush();
		StringBuffer rest = new StringBuffer();
		// Reading to end of stream also waits for the child to close its output, so waitFor
		// returns promptly.
		while ((line = out.readLine()) != null)
			rest.append(line).append('\n');
		assertEquals(0, p.waitFor());
		assertTrue(rest.toString(), rest.toString().contains("The client sent: hello"));
		assertTrue(rest.toString(), rest.toString().contains("Server stoped"));
	}

	/**
	 * Each call opens its own connection. The request is flushed before the ObjectInputStream is
	 * created, because that constructor blocks reading the server's stream header.
	 */
	static String ask(int port, Object request) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
		oos.writeObject(request);
		oos.flush();
		String reply = (String) new ObjectInputStream(s.getInputStream()).readObject();
		s.close();
		return reply;
	}
}
