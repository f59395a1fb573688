/*
 * Tests CredAuthModule, reached through UamsAuthentication, on a home with the login-cred modules:
 * a correct password yields a ticket that a standalone CredTicketHelperImpl validates and names,
 * while wrong passwords and unknown users get status 4. A BackwardDelegatingAuthModule bound as
 * TestBackwardAuth authenticates through its default CredAuthImpl delegate. Boot rewrites the data
 * manager's user mapping so users are found through login.cred.users.
 */
package mellano.uamsimpl.server.authentication.cred;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** CredAuthModule (published as UamsAuthentication) issuing self-contained CredTicketHelperImpl tickets. */
public class CredAuthTest {
	static File home;
	static UamsAuthenticationService auth;

	@BeforeClass
	public static void boot() throws Exception {
		home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/login-cred/uams.modules");
		String users = null; // the data manager's users also found by a CredAuthImpl ticket (for the class-built CredAuthImpl)
		// Keeps the data.manager services line with UamsUser:users.storage swapped for
		// UamsUser:login.cred.users; that copy is appended after the lines already in the file.
		for (String l : java.nio.file.Files.readAllLines(new File(home, "uams.modules").toPath()))
			if (l.startsWith("data.manager.property.object.manager.services="))
				users = l.replace("UamsUser:users.storage", "UamsUser:login.cred.users");
		// The lines after the user mapping declare module test.backward, a public
		// BackwardDelegatingAuthModule bound as TestBackwardAuth that depends on data.manager.
		UamsTestHome.append(new File(home, "uams.modules"), users, "data.manager.dependency.7=login.cred.users",
			"test.backward.mcid=test.backward", "test.backward.class=mellano.uamsimpl.server.authentication.login.BackwardDelegatingAuthModule",
			"test.backward.access=public", "test.backward.bindname.0=TestBackwardAuth", "test.backward.dependency.0=data.manager");
		auth = UamsAuthentication.getAuthenticationService(null);
	}

	@Test
	public void passwordGivesEncryptedTicketThatVerifies() throws Exception {
		UamsAuthenticationContext c = auth.authenticate(null, "root", new UamsPasswordCredential("root"), null, 2L, 0L, null);
		assertEquals(1, c.getStatus());
		// A helper created here, not taken from the system, validates and names the ticket;
		// key.tmp is present in the home once the ticket has been issued.
		UamsTicketHelper th = new CredTicketHelperImpl();
		assertTrue(th.isValid(null, c.getTicket()));
		assertEquals("root", th.getPrincipalName(null, c.getTicket()));
		assertNotNull(c.getOutData());
		assertTrue(new File(home, "key.tmp").isFile());
		// ticket verification (flag 8) with the ticket as the name
		assertEquals(1, auth.authenticate(null, c.getTicket(), null, null, 8L, 0L, null).getStatus());
	}

	@Test
	public void wrongPasswordIsRejected() throws Exception {
		// A wrong password gives status 4 and no ticket, and an unknown user gets the same status.
		UamsAuthenticationContext c = auth.authenticate(null, "root", new UamsPasswordCredential("bad"), null, 0L, 0L, null);
		assertEquals(4, c.getStatus());
		assertNull(c.getTicket());
		assertEquals(4, auth.authenticate(null, "nobody", new UamsPasswordCredential("x"), null, 0L, 0L, null).getStatus());
	}

	/** BackwardDelegatingAuthModule over its default delegate class, CredAuthImpl (users through UamsSystem.getUamsManager()). */
	@Test
	public void backwardDelegatingAuthModule() throws Exception {
		UamsAuthenticationService as = (UamsAuthenticationService)UamsSystem.getService(null, "TestBackwardAuth");
		UamsAuthenticationContext c = as.authenticate(null, "root", new UamsPasswordCredential("root"), null, 0L, 0L, null);
		assertEquals(1, c.getStatus());
		// The delegate's ticket is readable by CredTicketHelperImpl, the same helper that reads
		// CredAuthModule's tickets.
		assertEquals("root", new CredTicketHelperImpl().getPrincipalName(null, c.getTicket()));
		assertEquals(4, as.authenticate(null, "root", new UamsPasswordCredential("bad"), null, 0L, 0L, null).getStatus());
	}
}
