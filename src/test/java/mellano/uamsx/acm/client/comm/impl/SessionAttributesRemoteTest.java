/*
 * Starts a server JVM with the ACM server-comm modules on a free port. This JVM is then set up as
 * a client of that port with the ACM client modules. The test logs in as root and sets and reads a
 * session attribute through ACMSessionAttributes, which carries the calls to the server session.
 */
package mellano.uamsx.acm.client.comm.impl;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.shared.services.SessionAttributesService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ACM session attributes over the client transport (server: conf/acm/server-comm.modules, client: conf/acm/client.modules). */
public class SessionAttributesRemoteTest {
	static Process server;

	@BeforeClass
	public static void boot() throws Exception {
		int port = RemoteAccessTest.freePort();
		File home = RemoteAccessTest.serverHome(port);
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/acm/server-comm.modules");
		// The server-comm lines are appended before the server starts, so the server boots with
		// them; the client home is prepared afterwards with the same port.
		server = RemoteAccessTest.startServer(home);
		UamsTestHome.appendFiles(new File(RemoteAccessTest.clientHome("conf/client", "uams.server.port=" + port), "uams.modules"), "conf/acm/client.modules");
	}

	@AfterClass
	public static void stop() {
		// The server JVM is killed once, after all tests.
		server.destroyForcibly();
	}

	@Test
	public void attributesTravelToTheServerSession() throws Exception {
		String t = ((DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsDirectLoginWrapper")).login("root", "root").getTicket();
		SessionAttributesService s = (SessionAttributesService) UamsSystem.getService(null, "ACMSessionAttributes");
		s.setProperty(t, "BE", "Sales");
		assertEquals("Sales", s.getProperty(t, "BE"));
		// The three-argument getProperty returns its default for a key never set.
		assertEquals("none", s.getProperty(t, "origBE", "none"));
	}
}
