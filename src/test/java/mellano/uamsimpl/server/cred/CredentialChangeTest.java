/*
 * Checks the password-change service on a system booted with the cred-digest variant. A change
 * must leave a digest credential on the user and switch which password logs in, and later changes
 * must work against that digest. A wrong old password must be refused and leave the stored one
 * untouched.
 */
package mellano.uamsimpl.server.cred;

import static org.junit.Assert.*;

import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;

import org.junit.BeforeClass;
import org.junit.Test;

/** UamsPasswordService over UamsCredentialService; conf/cred-digest stores the new password as a digest. */
public class CredentialChangeTest extends CredLoginBase {
	static UamsPasswordCredentialService pwd;

	@BeforeClass
	public static void boot() throws Exception {
		start("cred-digest");
		pwd = (UamsPasswordCredentialService) UamsSystem.getService(null, "UamsPasswordService");
	}

	@Test
	public void changeStoresDigestAndNextLoginTakesIt() throws Exception {
		addUser("carl", "carl-pw1");
		pwd.changePassword(null, "carl", "carl-pw1", "carl-pw2");
		assertTrue(user("carl").getCredentials() instanceof UamsDigestCredential);
		assertEquals(1, login("carl", "carl-pw2"));
		// Status 4: the replaced password is rejected.
		assertEquals(4, login("carl", "carl-pw1"));
		// the old password is now checked against the stored digest
		pwd.changePassword(null, "carl", "carl-pw2", "carl-pw3");
		assertEquals(1, login("carl", "carl-pw3"));
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		addUser("dora", "dora-pw1");
		try {
			pwd.changePassword(null, "dora", "nope", "dora-pw2");
			fail("changed");
		} catch (UamsSecurityException e) {
		}
		// Status 1 with the original password shows the refused change left the credential as it
		// was.
		assertEquals(1, login("dora", "dora-pw1"));
	}
}
