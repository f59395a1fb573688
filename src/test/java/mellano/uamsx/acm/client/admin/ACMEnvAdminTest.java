/*
 * Runs the ACMEnvAdmin console in a child JVM, sends a whole script on standard input and then
 * checks the database through its views over JDBC. run writes the input, closes standard input,
 * waits up to 60 s for exit and always destroys the process afterwards.
 */
package mellano.uamsx.acm.client.admin;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import mellano.uamsx.acm.server.storage.AcmSetup;

import org.junit.Test;

/** The ACMEnvAdmin console (conf/acm) in a child JVM fed by its console input. */
public class ACMEnvAdminTest {
	/**
	 * Home gets a trailing "/", and root is home's parent directory.
	 */
	static Process run(File home, File out, String input) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParent() + "/", ACMEnvAdmin.class.getName());
		pb.redirectErrorStream(true);
		pb.redirectOutput(out);
		Process p = pb.start();
		try {
			p.getOutputStream().write(input.getBytes());
			// Closing standard input is the console's end of input; the second test relies on the
			// console ending with exit code 0 at that point, with no quit command.
			p.getOutputStream().close();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
		// waitFor was asserted true, so the process has exited and exitValue can be read.
		return p;
	}

	@Test
	public void consoleCreatesAndDeletesObjects() throws Exception {
		File home = AcmSetup.prepare();
		File out = new File(home.getParent(), "envadmin.out");
		// The script creates objects and then deletes some. Afterwards, the logical environment
		// Ops in environment Qa must remain, and in APP3 only the Auditor role, so PB:APP3:Viewer
		// is gone.
		run(home, out, "2\nQa\n0\nend\n1\nLE_Qa\nQa\nOps\n4\nAuditor\n1\nAPP3\n4\nViewer\n1\nAPP3\n5\nRole\nPB:APP3:Viewer\n6\n");
		Connection con = DriverManager.getConnection(AcmSetup.URL, "uams", "uams");
		ResultSet rs = con.createStatement().executeQuery("select L.BEID, E.PATH from ACM_LOGIC_ENV_VIEW L join ACM_ENVIRONMENT_VIEW E on L.ENVIRONMENT_OID = E.OID");
		assertTrue(rs.next());
		assertEquals("Ops Qa", rs.getString(1) + " " + rs.getString(2));
		rs = con.createStatement().executeQuery("select PATH from ACM_ROLE_VIEW where SCOPE_ID='APP3'");
		assertTrue(rs.next());
		assertEquals("PB:APP3:Auditor", rs.getString(1));
		// A second APP3 role row would fail the test; the console output is shown as the message.
		assertFalse(mellano.uamstest.UamsTestHome.read(out), rs.next());
		con.close();
	}

	@Test
	public void pipedCommandsWithoutQuitEndCleanly() throws Exception {
		File home = AcmSetup.prepare();
		File out = new File(home.getParent(), "envadmin-eof.out");
		int exit = run(home, out, "4\nAuditor\n1\nAPP3\n").exitValue();
		assertEquals(mellano.uamstest.UamsTestHome.read(out), 0, exit);
	}
}
