/*
 * Runs login and logout through the one-shot login SP of conf/login-basic, using the boot and
 * helper methods of StepLoginTest. The tests cover a full login with its ticket, profile and log
 * record, a wrong password, an expired password followed by a login with the new one, and an
 * account refused after 100 days without a login.
 */
package mellano.uamsimpl.server.login.base;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamstest.UamsTestHome;

import static mellano.uamsimpl.server.login.step.StepLoginTest.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The one-shot login SP (conf/login-basic) over SimplifiedAuthModule, bound as UamsLoginSP. */
public class LoginSPTest {
	@BeforeClass
	public static void boot() throws Exception {
		start("conf/login-basic/uams.modules");
	}

	@Test
	public void loginCompletesWithSessionTicketAndProfileLogoutCloses() throws Exception {
		UamsLoginContext c = login(null, "root", "root", 0L, new Hashtable()).getLoginCtx();
		assertEquals(1, c.getStatus());
		assertTrue(sp.isValidTicket(c.getTicket()));
		assertEquals("root", c.getProfile().get("UamsUsername"));
		assertEquals(c.getTicket(), c.getProfile().get("UamsTicket"));
		// Logout is expected to succeed once; afterwards the ticket is invalid and a second logout
		// returns false.
		assertTrue(sp.logout(c.getTicket()));
		assertFalse(sp.isValidTicket(c.getTicket()));
		assertFalse(sp.logout(c.getTicket()));
		// The text log in the home root must hold a record that joins the login service, the
		// system and this ticket with '|'.
		String log = UamsTestHome.read(new File(UamsTestHome.root(home), "uams_text0.log"));
		assertTrue(log.contains("UAMS_LOGIN_SERVICE|UAMS|" + c.getTicket()));
	}

	@Test
	public void wrongPasswordIsRejectedAndCounted() throws Exception {
		addUser("joe", "joe-pw", 0L);
		UamsLoginSPResponse r = login(null, "joe", "bad", 0L, new Hashtable());
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof AuthReason);
		// The refused attempt raises joe's bad-login count to 1.
		assertEquals(1, user("joe").getBadLoginCount());
	}

	@Test
	public void expiredPasswordContinuesThenNewCredentialCompletes() throws Exception {
		assertEquals(1, renewExpired().getLoginCtx().getStatus());
		assertEquals(1, login(null, "ann", "new-pw", 0L, new Hashtable()).getLoginCtx().getStatus());
	}

	@Test
	public void inactiveAccountIsDisabled() throws Exception {
		addUser("old", "old-pw", 0x20L);
		UamsUser u = user("old");
		// 100L makes the product long: 100 days is 8,640,000,000 ms, which would overflow int
		// arithmetic. The user is written back before the login so the login sees the old date.
		u.setLoginDate(true, System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
		dm.setObject(null, u, userType);
		assertEquals(4, login(null, "old", "old-pw", 0L, new Hashtable()).getLoginCtx().getStatus());
		// After the refusal, flag 1 is set on the stored user.
		assertTrue(user("old").getFlags(1L));
	}
}
