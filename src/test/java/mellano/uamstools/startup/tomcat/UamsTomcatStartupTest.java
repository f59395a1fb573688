/*
 * Covers three ways of starting Tomcat with UAMS. Two tests run UamsTomcatStartup in a child JVM
 * and stop it, one through the shutdown port and one by terminating the process. The third embeds
 * Tomcat in this JVM with UamsTransportStartup as a context listener. start copies conf/tomcat
 * next to the log file, launches the child with the ports and home properties, and polls the log
 * until Tomcat reports startup.
 */
package mellano.uamstools.startup.tomcat;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestWeb.freePort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.startup.UamsTransportStartup;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/** Tomcat started through UamsTomcatStartup from a copy of conf/tomcat, and UamsTransportStartup as a webapp listener. */
public class UamsTomcatStartupTest {
	/** UamsTomcatStartup in a child JVM on a copy of conf/tomcat, once Tomcat has started (60 s at most); its output goes to log. */
	static Process start(File log, int http, int shutdown) throws Exception {
		// The log's parent directory serves as the copy target and as both catalina.base and
		// catalina.home.
		File base = log.getParentFile();
		Path src = new File("conf/tomcat").toPath();
		// Files.walk yields conf/tomcat itself first, which relativizes to an empty path and so
		// creates base. Each directory comes before its entries, so parents exist when files are
		// copied. Copying without options fails on an existing target, so base must not exist
		// beforehand.
		for (Iterator it = Files.walk(src).iterator(); it.hasNext();) {
			Path f = (Path) it.next();
			Files.copy(f, base.toPath().resolve(src.relativize(f).toString()));
		}
		List cmd = new ArrayList();
		// The child gets the current JVM's classpath and its UAMS home and root properties, plus
		// the startup password and the two ports. "start" is the command.
		String[] args = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-D" + UamsTestHome.HOME + "=" + System.getProperty(UamsTestHome.HOME), "-D" + UamsTestHome.ROOT + "=" + System.getProperty(UamsTestHome.ROOT),
			"-Dmellano.uams.startup.password=tomcat-secret", "-Dcatalina.base=" + base, "-Dcatalina.home=" + base,
			"-Duams.tomcat.port=" + http, "-Duams.tomcat.shutdown.port=" + shutdown, UamsTomcatStartup.class.getName(), "start"};
		for (int i = 0; i < args.length; i++)
			cmd.add(args[i]);
		// Standard error is merged into standard output, and both go to the log file that the loop
		// below polls.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 100 ms, at most 600 times (about 60 s). It stops early once "Server startup
		// in" appears or the child exits, and returns the process in any case so the caller's
		// assertions catch a failed start.
		for (int i = 0; i < 600 && !UamsTestHome.read(log).contains("Server startup in") && p.isAlive(); i++)
			Thread.sleep(100);
		return p;
	}

	@Test
	public void tomcatStartupBootsUamsThenTomcat() throws Exception {
		File log = new File(UamsTestHome.root(UamsTestHome.prepare()), "tomcat/out.log");
		int http = freePort(), shutdown = freePort();
		Process p = start(log, http, shutdown);
		try {
			String s = UamsTestHome.read(log);
			// UAMS must have started before Tomcat reports startup: the first index has to exist
			// and come before the second.
			assertTrue(s, s.indexOf("Starting UAMS System") >= 0 && s.indexOf("Starting UAMS System") < s.indexOf("Server startup in"));
			assertTrue(s, s.contains("Server started successfully"));
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + http + "/uams/").openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			// A 404 for /uams/ shows the HTTP connector is listening on the chosen port.
			assertEquals(404, c.getResponseCode());
			// Sending "SHUTDOWN" to the shutdown port must make the child exit within 60 s.
			Socket sd = new Socket("localhost", shutdown);
			OutputStream os = sd.getOutputStream();
			os.write("SHUTDOWN".getBytes());
			os.flush();
			sd.close();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			System.out.println(UamsTestHome.read(log));
		} finally {
			// Kills the child if any assertion failed; a process that has already exited is
			// unaffected.
			p.destroyForcibly();
		}
	}

	/** Terminating the process runs the shutdown hook that stops UAMS, which is added before Tomcat blocks. */
	@Test
	public void terminatedTomcatStartupStopsUams() throws Exception {
		File log = new File(UamsTestHome.root(UamsTestHome.prepare()), "tomcat/out.log");
		Process p = start(log, freePort(), freePort());
		try {
			assertTrue(UamsTestHome.read(log), UamsTestHome.read(log).contains("Server startup in"));
			// destroy asks for normal termination, so the child's shutdown hooks run; the log is
			// then checked not to contain "Shutdown in progress".
			p.destroy();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertFalse(UamsTestHome.read(log), UamsTestHome.read(log).contains("Shutdown in progress"));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void transportStartupListenerBootsUamsInEmbeddedTomcat() throws Exception {
		File root = UamsTestHome.root(UamsTestHome.prepare());
		Tomcat t = new Tomcat();
		t.setBaseDir(new File(root, "embedded").getPath());
		// Port 0 lets the connector take any free port, and getConnector creates the default
		// connector before start.
		t.setPort(0);
		t.getConnector();
		File docs = new File(root, "docs");
		docs.mkdirs();
		Context ctx = t.addContext("/uams", docs.getPath());
		ctx.addApplicationListener(UamsTransportStartup.class.getName());
		// Startup output is captured by swapping System.out for a buffer during start. It is
		// restored in finally even if start throws.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			t.start();
		} finally {
			System.setOut(old);
		}
		try {
			assertTrue(buf.toString(), buf.toString().contains("Starting UAMS System") && buf.toString().contains("Server started successfully"));
			// The listener booted UAMS in this JVM, so UamsLoginSP can be looked up directly.
			assertNotNull(UamsSystem.getService(null, "UamsLoginSP"));
		} finally {
			t.stop();
			t.destroy();
		}
	}
}
