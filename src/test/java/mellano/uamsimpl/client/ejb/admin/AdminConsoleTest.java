/*
 * Tests the command-line admin consoles by starting each one in a separate JVM with a prepared
 * home directory, typing a script and checking the merged stdout and stderr. The run helper does
 * the typing: a reader thread collects output while the main thread waits for a prompt before
 * sending each line, so no line is typed ahead of the console. One test writes stdin by hand and
 * closes it without quit. The session test starts this class's own main in the child, which logs
 * root in and then runs the session-cleaning console.
 */
package mellano.uamsimpl.client.ejb.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mellano.uamstest.UamsTestHome;

import org.junit.Test;

public class AdminConsoleTest {
	@Test
	public void consoleAddsUserWithRoleAndPropertyThenQuits() throws Exception {
		File home = UamsTestHome.prepare();
		// root, root and an empty line are typed at the first three prompts; each later command is
		// sent only after the previous output ends in a prompt.
		String out = run(home, "mellano.uamstools.Admin", new String[0], new String[] {"root", "root", "",
			"role clerks", "add", "user bob", "pwd secret1", "flags +A", "setprop string color blue", "addrole clerks", "add",
			"user bob", "get", "print", "rolelist", "list user 10 (name=bob)", "addrole 'x'", "frobnicate", "quit"});
		assertTrue(out, out.contains("UamsUsername=root"));
		assertTrue(out, out.contains("ACCOUNT_ACTIVE"));
		assertTrue(out, out.contains("color=blue"));
		assertTrue(out, out.contains("bob\n    -> clerks"));
		assertTrue(out, out.contains(">bob\n"));
		// a missing argument, an unknown command; "pwd" without a date does not eat the next line
		assertTrue(out, out.contains("String is expected"));
		assertTrue(out, out.contains("Invalid command"));
		assertFalse(out, out.contains("Illegal date"));
	}

	@Test
	public void consoleEndsWhenItsInputEnds() throws Exception {
		// a script that ends without "quit": the console stops at the end of its input
		File home = UamsTestHome.prepare();
		final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParentFile() + "/",
			"-Dmellano.system.home=" + home.getParentFile() + "/", "mellano.uamstools.Admin").redirectErrorStream(true).start();
		// Filled by the reader thread below, which turns each byte into one char and drops output
		// past 100000 characters.
		final StringBuffer out = new StringBuffer();
		new Thread() {
			public void run() {
				try {
					for (int c; (c = p.getInputStream().read()) >= 0;)
						if (out.length() < 100000)
							out.append((char) c);
				} catch (Exception e) {
				}
			}
		}.start();
		String[] lines = {"root", "root", "", "user eve"};
		try {
			for (int i = 0, from = 0; i < lines.length; i++) {
				// Waits up to 60 s for a prompt in the output that arrived after the last typed
				// line; on timeout the line is typed anyway.
				for (long end = System.currentTimeMillis() + 60000; !prompt(out.substring(from)) && System.currentTimeMillis() < end;)
					Thread.sleep(200);
				from = out.length();
				p.getOutputStream().write((lines[i] + "\n").getBytes());
				p.getOutputStream().flush();
			}
			// Closing stdin is the end of input the console must notice, since no quit is sent.
			p.getOutputStream().close();
			// waitFor returns false if the child still runs after 60 s, which fails the test.
			assertTrue(out.toString(), p.waitFor(60, TimeUnit.SECONDS));
			assertTrue(out.toString(), out.indexOf("user:eve>") >= 0);
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void oldConsoleWorksOverTheManagerApi() throws Exception {
		File home = UamsTestHome.prepare();
		String out = run(home, "mellano.uamsimpl.client.ejb.admin.OldAdmin", new String[] {"root", "root"},
			new String[] {"user carol", "pwd pw123", "+A", "setp color red", "add", "get", "print", "xyz", "quit"});
		assertTrue(out, out.contains("name = carol"));
		assertTrue(out, out.contains("color=red"));
		assertTrue(out, out.contains("Don't know how to do it..."));
		// the base setup's UamsAuthentication: carol logs in; a wrong password and an unknown user are refused
		out = run(home, "mellano.uamsimpl.client.ejb.admin.OldAdmin", new String[] {"carol", "pw123"}, new String[] {"quit"});
		assertFalse(out, out.contains("Authentication failed."));
		out = run(home, "mellano.uamsimpl.client.ejb.admin.OldAdmin", new String[] {"carol", "bad"}, new String[0]);
		assertTrue(out, out.contains("Authentication failed.\n Code: 4"));
		out = run(home, "mellano.uamsimpl.client.ejb.admin.OldAdmin", new String[] {"nosuch", "pw123"}, new String[0]);
		assertTrue(out, out.contains("Authentication failed.\n Code: 4"));
	}

	@Test
	public void cleanSessionsAdminClosesTheUsersSessions() throws Exception {
		// its filter names the session table column UAMS_UID: sessions in MariaDB (conf/rdbms-session)
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		// Makes sure the session table exists; the delete then clears root sessions left by
		// earlier runs, so the before count holds only the child's own login.
		UamsTestHome.runSql(c.createStatement(), UamsTestHome.read(new File("conf/sql/uams_session.sql")));
		c.createStatement().execute("delete from UAMS_SESSION where UAMS_UID='root'");
		c.close();
		File home = UamsTestHome.prepare();
		// Adds the module settings that keep sessions in that database.
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/rdbms-session/uams.modules");
		// These lines are read by the session-cleaning console that main starts, not by main
		// itself.
		String out = run(home, AdminConsoleTest.class.getName(), new String[0], new String[] {"root", "root", "", "", "root", "Y", "quit"});
		assertTrue(out, out.contains("executed"));
		assertTrue(out, out.contains("SESSIONS root before 1") && out.contains("SESSIONS root after 0"));
	}

	/** Child JVM: a session of root, then CleanSessionsAdmin at the console. */
	public static void main(String[] args) throws Exception {
		((mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper) mellano.uams.UamsSystem.getService(null, "UamsDirectLoginWrapper")).login("root", "root");
		System.out.println("SESSIONS root before " + count());
		mellano.uamsimpl.tools.admin.sessionctrl.CleanSessionsAdmin.main(new String[0]);
		System.out.println("SESSIONS root after " + count());
		// Ends the child JVM even if the console left threads running, so the parent's reader sees
		// end of output.
		System.exit(0);
	}

	static int count() throws Exception {
		// Counts the names that match the uid=root filter, up to 100, by stepping through the
		// enumeration.
		mellano.uams.UamsEnumeration e = ((mellano.uams.sessionctrl.UamsSessionControlService) mellano.uams.UamsSystem.getService(null, "UamsSessionControlService")).getNames(null, "(uid=root)", 100);
		int n = 0;
		for (; e.hasMore(); e.next())
			n++;
		return n;
	}

	/** Runs a console program in a child JVM and types each line once it waits at a prompt (ends with '>' or ':'). */
	static String run(File home, String mainClass, String[] args, String[] lines) throws Exception {
		// The child uses the parent's java and classpath; the home directory and its parent are
		// passed as system properties with a trailing slash.
		List cmd = new ArrayList(Arrays.asList(new String[] {System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "-Dmellano.security.home=" + home + "/",
			"-Dmellano.security.root=" + home.getParentFile() + "/", "-Dmellano.system.home=" + home.getParentFile() + "/", mainClass}));
		cmd.addAll(Arrays.asList(args));
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final StringBuffer out = new StringBuffer();
		Thread reader = new Thread() {
			public void run() {
				try {
					InputStream in = p.getInputStream();
					for (int c; (c = in.read()) >= 0;)
						synchronized (out) { out.append((char) c); out.notifyAll(); }
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		try {
			OutputStream stdin = p.getOutputStream();
			int from = 0;
			for (int i = 0; i < lines.length; i++) {
				long end = System.currentTimeMillis() + 60000;
				synchronized (out) {
					// Only text after from is checked, so an old prompt does not count: if output
					// is 6 characters long when a line is typed, from becomes 6 and the next wait
					// needs a prompt printed after that.
					while (!prompt(out.substring(from)) && System.currentTimeMillis() < end)
						out.wait(200);
					from = out.length();
				}
				stdin.write((lines[i] + "\n").getBytes());
				stdin.flush();
				Thread.sleep(300);
			}
			// The reader stops when the child closes its output, normally when it exits after
			// quit; the join gives up after 60 s, and the finally kills the child either way.
			reader.join(60000);
		} finally {
			p.destroyForcibly();
		}
		return out.toString();
	}

	private static boolean prompt(String s) {
		// Trailing spaces and newlines are removed first, so a line ending in "> " counts as a
		// prompt; any output ending in ':' counts too.
		s = s.trim();
		return s.endsWith(">") || s.endsWith(":");
	}
}
