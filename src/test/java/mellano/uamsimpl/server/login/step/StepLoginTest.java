/*
 * Boots UamsSystem from a scratch copy of the shipped configuration and exercises the login SP
 * bound as UamsLoginSP over the local user repository in UamsDataManager. The public static fields
 * and helpers can be reused by other test classes. start() must run before any helper, because the
 * helpers read sp, dm and userType. The tests cover a normal login with ticket, profile, login
 * date and logged events, followed by logout. They also cover bad-password counting up to lockout,
 * an expired password completed through a continued login, ticket-credential login, and
 * digest-stored credentials.
 */
package mellano.uamsimpl.server.login.step;

import static org.junit.Assert.*;

import java.io.File;
import java.security.MessageDigest;
import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The step login SP published as UamsLoginSP by the shipped setup, over the local repository. */
public class StepLoginTest {
	public static File home;
	public static UamsLoginSP sp;
	public static UamsDataManager dm;
	/**
	 * Repository type id of UamsUser, resolved once in start() and passed to every data manager
	 * call.
	 */
	public static int userType;

	@BeforeClass
	public static void boot() throws Exception {
		start(null);
	}

	/** Boots UamsSystem from a scratch copy of conf/ (with a variant's uams.modules appended, if given). */
	public static void start(String variant) throws Exception {
		home = UamsTestHome.prepare();
		// Must be set before the getService calls below so the system boots from the scratch home.
		System.setProperty("mellano.system.home", home.getPath());
		if (variant != null)
			UamsTestHome.appendFiles(new File(home, "uams.modules"), variant);
		sp = (UamsLoginSP)UamsSystem.getService(null, "UamsLoginSP");
		dm = (UamsDataManager)UamsSystem.getService(null, "UamsDataManager");
		userType = dm.getTypeId("mellano.uams.UamsUser");
	}

	public static UamsUser addUser(String name, String pwd, long flags) throws Exception {
		// Credentials and flags are set on the new object before addObject stores it.
		UamsUser u = (UamsUser)dm.newObject(null, name, userType);
		u.setCredentials(new UamsPasswordCredential(pwd));
		u.setFlags(flags);
		dm.addObject(null, u, userType);
		return u;
	}

	public static UamsUser user(String name) throws Exception {
		return (UamsUser)dm.getObject(null, name, userType);
	}

	/**
	 * A null ctx starts a new login. A context from an earlier response continues that login.
	 */
	public static UamsLoginSPResponse login(UamsLoginContext ctx, String name, String pwd, long flags, Hashtable in) {
		return sp.login(ctx, new LoginInputData(name, new UamsPasswordCredential(pwd), null, flags, "client.host", "access.host", in));
	}

	/** ann's password has expired: the login continues asking for a new one; returns the answer to new-pw. */
	public static UamsLoginSPResponse renewExpired() throws Exception {
		addUser("ann", "old-pw", 0x800L);
		UamsLoginSPResponse r = login(null, "ann", "old-pw", 0L, new Hashtable());
		assertEquals(2, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof CredExpiredRespAdditionalData);
		// The new password travels in indata under "new_credential", sent with the context of the
		// continued login.
		Hashtable in = new Hashtable();
		in.put("new_credential", new UamsPasswordCredential("new-pw"));
		return login(r.getLoginCtx(), "ann", "old-pw", 1L, in);
	}

	@Test
	public void loginGivesTicketAndProfileLogoutClosesSession() throws Exception {
		UamsLoginSPResponse r = login(null, "root", "root", 2L, new Hashtable());
		UamsLoginContext c = r.getLoginCtx();
		assertEquals(1, c.getStatus());
		assertNotNull(c.getTicket());
		assertEquals("root", c.getProfile().get("UamsUsername"));
		assertEquals(c.getTicket(), c.getProfile().get("UamsTicket"));
		assertTrue(sp.isValidTicket(c.getTicket()));
		// A positive login date shows the login chain updated the stored user, not just the
		// context.
		assertTrue(user("root").getLoginDate(true) > 0);
		assertTrue(sp.logout(c.getTicket()));
		assertFalse(sp.isValidTicket(c.getTicket()));
		// login and logout events (LogStepModule) in the text log of the security root
		String log = UamsTestHome.read(new File(UamsTestHome.root(home), "uams_text0.log"));
		// Splitting gives one more piece than there are matches, hence the minus one. Two matches
		// means one login and one logout event for this ticket. Pattern.quote keeps the ticket's
		// characters literal.
		assertEquals(2, log.split("UAMS_LOGIN_SERVICE\\|UAMS\\|" + java.util.regex.Pattern.quote(c.getTicket())).length - 1);
	}

	@Test
	public void wrongPasswordCountsBadLoginsUntilLockout() throws Exception {
		addUser("joe", "joe-pw", 0L);
		// Each failure gives status 4 with an AuthReason, and the stored bad count equals the
		// attempt number: 1, 2, then 3.
		for (int i = 1; i <= 3; i++) {
			UamsLoginSPResponse r = login(null, "joe", "bad", 0L, new Hashtable());
			assertEquals(4, r.getLoginCtx().getStatus());
			assertTrue(r.getInteractionData() instanceof AuthReason);
			assertEquals(i, user("joe").getBadLoginCount());
		}
		// account.lockout.count=3: now even the right password is refused as locked
		UamsLoginSPResponse r = login(null, "joe", "joe-pw", 0L, new Hashtable());
		assertEquals(4, r.getLoginCtx().getStatus());
		assertEquals(2L, r.getLoginCtx().getUserStatus());
	}

	@Test
	public void expiredPasswordContinuesAndNewCredentialCompletes() throws Exception {
		// Completing the renewal stores the new password and clears the 0x800 flag set by
		// renewExpired().
		assertEquals(1, renewExpired().getLoginCtx().getStatus());
		assertTrue(user("ann").checkCredentials(new UamsPasswordCredential("new-pw")));
		assertFalse(user("ann").getFlags(0x800L));
	}

	@Test
	public void ticketLoginVerifiesTheTicketHolder() throws Exception {
		String t = login(null, "root", "root", 0L, new Hashtable()).getLoginCtx().getTicket();
		// A ticket from an earlier root login is accepted as a credential. An unknown ticket
		// string gives status 4.
		assertEquals(1, sp.login(null, new LoginInputData("root", new UamsTicketCredential(t), null, 8L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, sp.login(null, new LoginInputData("root", new UamsTicketCredential("Tksmau-no-such"), null, 8L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
	}

	@Test
	public void digestCredentialIsCheckedThroughTheDigestService() throws Exception {
		UamsUser u = (UamsUser)dm.newObject(null, "dig", userType);
		// The stored credential is the Base64 MD5 digest of "dig-pw" (bytes in the platform
		// charset). The plain password therefore succeeds only if it is digested the same way
		// before comparison.
		u.setCredentials(new UamsDigestCredential(NonRFCBase64.encode(MessageDigest.getInstance("MD5").digest("dig-pw".getBytes())), "MD5", 0L));
		dm.addObject(null, u, userType);
		assertEquals(1, login(null, "dig", "dig-pw", 0L, new Hashtable()).getLoginCtx().getStatus());
		assertEquals(4, login(null, "dig", "bad", 0L, new Hashtable()).getLoginCtx().getStatus());
	}
}
