/*
 * Checks the cred-history variant, where earlier passwords of a user can't be set again, both
 * through the password-change service and through a login that has to replace an expired first
 * password. The four-argument login helper drives the multi-step login by passing the same context
 * back with a new credential in the extra data. A second user, changed alongside the first each
 * time, must still log in with its own new password.
 */
package mellano.uamsimpl.server.cred;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;

import org.junit.BeforeClass;
import org.junit.Test;

/** conf/cred-history keeps the digests of a user's last passwords and refuses one of them. */
public class CredentialHistoryTest extends CredLoginBase {
	static UamsPasswordCredentialService pwd;

	@BeforeClass
	public static void boot() throws Exception {
		start("cred-history");
		pwd = (UamsPasswordCredentialService) UamsSystem.getService(null, "UamsPasswordService");
	}

	@Test
	public void reusedPasswordIsRefusedAndFreshOneTaken() throws Exception {
		addUser("kim", "kim-pw1");
		addUser("lou", "lou-pw1");
		pwd.changePassword(null, "kim", "kim-pw1", "kim-pw2");
		pwd.changePassword(null, "lou", "lou-pw1", "lou-pw2");
		try {
			// This is the user's previous password, so going back to it must fail; any exception
			// counts as the refusal.
			pwd.changePassword(null, "kim", "kim-pw2", "kim-pw1");
			fail("reused");
		} catch (Exception e) {
		}
		// The failed change left the current password in place.
		assertEquals(1, login("kim", "kim-pw2"));
		pwd.changePassword(null, "kim", "kim-pw2", "kim-pw3");
		assertEquals(1, login("kim", "kim-pw3"));
		assertEquals(1, login("lou", "lou-pw2"));
	}

	/** A login of name/pw, continuing c with the new password newPw when it is not null. */
	static UamsLoginSPResponse login(UamsLoginContext c, String name, String pw, String newPw) {
		// The numeric argument is 1 when a new password is sent and 0 otherwise, and the new
		// password travels in the extra data under new_credential.
		Hashtable in = new Hashtable();
		if (newPw != null)
			in.put("new_credential", new UamsPasswordCredential(newPw));
		return sp.login(c, new LoginInputData(name, new UamsPasswordCredential(pw), null, newPw == null ? 0L : 1L, "h", "a", in));
	}

	/** New users (first password expired, as the console's pwd stores it) replace it in the login: the history applies. */
	@Test
	public void passwordChangedInTheLoginIsCheckedAgainstTheHistory() throws Exception {
		String[] names = {"max", "ned"};
		for (int i = 0; i < names.length; i++) {
			UamsUser u = (UamsUser) dm.newObject(null, names[i], userType);
			// Stored with the extra 1L argument, the form that the test's own comment describes as
			// an expired first password.
			u.setCredentials(new UamsPasswordCredential(names[i] + "-pw1", 1L));
			dm.addObject(null, u, userType);
		}
		UamsLoginContext c = login(null, "max", "max-pw1", null).getLoginCtx();
		// Status 2: the login does not complete and stays open for the password to be replaced on
		// the same context.
		assertEquals(2, c.getStatus());
		// Offering the current password as its own replacement hits the history, so the response
		// carries CredChangeNotVerifiedAdditionalData instead of completing; the assertion message
		// shows what came back otherwise.
		Object why = login(c, "max", "max-pw1", "max-pw1").getInteractionData();
		assertTrue(String.valueOf(why), why instanceof CredChangeNotVerifiedAdditionalData);
		// The same context c is reused, so a fresh password now completes the pending login with
		// status 1.
		assertEquals(1, login(c, "max", "max-pw1", "max-pw2").getLoginCtx().getStatus());
		c = login(null, "ned", "ned-pw1", null).getLoginCtx();
		assertEquals(1, login(c, "ned", "ned-pw1", "ned-pw2").getLoginCtx().getStatus());
		// The passwords replaced inside the logins are the ones later plain logins accept.
		assertEquals(1, login("max", "max-pw2"));
		assertEquals(1, login("ned", "ned-pw2"));
	}
}
