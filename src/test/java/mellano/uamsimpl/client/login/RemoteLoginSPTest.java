/*
 * Checks that a client JVM can authenticate through a login SP that runs in a separate server
 * process. boot starts the server on a free port and writes a client home that points at that
 * port. It then adds two modules to the client: a login SP proxy over the comm.conn connection,
 * and an authentication adaptor that depends on that proxy and uses it. The test authenticates
 * through the adaptor, then checks and ends the resulting ticket through the proxy, so both
 * modules work against the same remote session.
 */
package mellano.uamsimpl.client.login;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client JVM reaches the server's login SP over the TCP client transport
 * (ConnectionLoginSPProxyModule) and authenticates through it (AuthToLoginSPadaptor).
 */
public class RemoteLoginSPTest {
	/**
	 * Shared by boot and stop; holds the server process so it can be ended after all tests have
	 * run.
	 */
	static Process server;

	@BeforeClass
	public static void boot() throws Exception {
		// The port is chosen before the server starts because the client home must name the same
		// port.
		int port = RemoteAccessTest.freePort();
		server = RemoteAccessTest.startServer(RemoteAccessTest.serverHome(port));
		File home = RemoteAccessTest.clientHome("conf/client", "uams.server.port=" + port);
		// These entries are written into the client's uams.modules in boot, before the test first
		// asks UamsSystem for a service.
		UamsTestHome.append(new File(home, "uams.modules"),
			"remote.loginsp.mcid=remote.loginsp", "remote.loginsp.class=mellano.uamsimpl.client.login.ConnectionLoginSPProxyModule",
			"remote.loginsp.access=public", "remote.loginsp.bindname.0=ConnectionLoginSP", "remote.loginsp.dependency.0=comm.conn",
			"remote.loginsp.property.object.connection=comm.conn",
			"auth.adaptor.mcid=auth.adaptor", "auth.adaptor.class=mellano.uamsimpl.client.login.AuthToLoginSPadaptor",
			"auth.adaptor.access=public", "auth.adaptor.bindname.0=ClientAuthentication", "auth.adaptor.dependency.0=remote.loginsp",
			"auth.adaptor.property.loginsp.service=remote.loginsp");
	}

	@AfterClass
	public static void stop() {
		// Kills the server process so it does not keep running after the test class ends.
		server.destroyForcibly();
	}

	@Test
	public void authenticateThroughTheRemoteLoginSP() throws Exception {
		UamsAuthenticationService auth = (UamsAuthenticationService) UamsSystem.getService(null, "ClientAuthentication");
		UamsAuthenticationContext ctx = auth.authenticate(null, "root", new UamsPasswordCredential("root"), null, 0, 0, null);
		assertEquals(1, ctx.getStatus());
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "ConnectionLoginSP");
		// The ticket stays valid until logout through the proxy returns true, and is invalid right
		// after.
		assertTrue(sp.isValidTicket(ctx.getTicket()));
		assertTrue(sp.logout(ctx.getTicket()));
		assertFalse(sp.isValidTicket(ctx.getTicket()));
		// The same call with a wrong password must give status 4 where the correct one gave 1.
		assertEquals(4, auth.authenticate(null, "root", new UamsPasswordCredential("bad"), null, 0, 0, null).getStatus());
	}
}
