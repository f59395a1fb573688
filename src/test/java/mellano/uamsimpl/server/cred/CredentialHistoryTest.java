package mellano.uamsimpl.server.cred;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsPasswordCredentialService;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: conf/cred-history keeps the digests of a user's last passwords and refuses one of them. */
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
			pwd.changePassword(null, "kim", "kim-pw2", "kim-pw1");
			fail("reused");
		} catch (Exception e) {
		}
		assertEquals(1, login("kim", "kim-pw2"));
		pwd.changePassword(null, "kim", "kim-pw2", "kim-pw3");
		assertEquals(1, login("kim", "kim-pw3"));
		assertEquals(1, login("lou", "lou-pw2"));
	}
}
