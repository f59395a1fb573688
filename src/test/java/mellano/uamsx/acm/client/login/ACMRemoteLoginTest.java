/*
 * Starts a server JVM running this class's main, which seeds ann and lou and then serves through
 * RemoteAccessTest.main. This JVM logs in over TCP as a client with the wrapper. ann's two
 * failures stay below the lockout count, while lou's three lock the account.
 */
package mellano.uamsx.acm.client.login;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ACM login SP (conf/acm) served over TCP to a client JVM (conf/client): a wrong password is one rejected try. */
public class ACMRemoteLoginTest {
	static Process server;

	@BeforeClass
	public static void boot() throws Exception {
		int port = RemoteAccessTest.freePort();
		// Tables are reset before the server starts, because the server's main does the seeding.
		AcmSetup.resetTables();
		File home = RemoteAccessTest.serverHome(port);
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/acm/uams.modules");
		// Passing this class's name makes the server JVM run main below instead of a plain server.
		server = RemoteAccessTest.startServer(home, ACMRemoteLoginTest.class.getName());
		RemoteAccessTest.clientHome("conf/client", "uams.server.port=" + port);
	}

	@AfterClass
	public static void stop() {
		server.destroyForcibly();
	}

	/** Server JVM: ann and lou in LE_Prod, then serve. */
	public static void main(String[] args) throws Exception {
		UamsDataManager dm = AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
		AcmSetup.addUser("lou");
		// lou is read back, given the Clerk role in LE_Prod and written back with setObject, so
		// both users share the same environment and application.
		int t = dm.getTypeId(UamsUser.class.getName());
		UamsUser lou = (UamsUser) dm.getObject(null, "lou", t);
		lou.addRole("LE_Prod&PB:APP1:Clerk");
		dm.setObject(null, lou, t);
		RemoteAccessTest.main(args);
	}

	static int login(String user, String pwd) throws Exception {
		// This wrapper takes the application before the environment.
		return ((DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsDirectLoginWrapper")).login(user, pwd, "APP1", "LE_Prod").getStatus();
	}

	@Test
	public void wrongPasswordIsRejectedAndLocksOnlyAfterTheConfiguredCount() throws Exception {
		assertEquals(4, login("ann", "nope"));
		assertEquals(4, login("ann", "nope"));
		assertEquals(1, login("ann", "ann-pw")); // two bad tries: not locked
		assertEquals(1, login("lou", "lou-pw"));
		for (int i = 0; i < 3; i++)
			assertEquals(4, login("lou", "nope"));
		assertEquals(4, login("lou", "lou-pw")); // locked after account.lockout.count=3
	}
}
