/*
 * Boots the ntlm variant with the NTLM user table named by a system property, and adds a local bob
 * with another password. It then checks that domain EXAMPLE's answers, not the local store, decide
 * the login.
 */
package mellano.uamsimpl.server.login.step.auth;

import static org.junit.Assert.*;

import mellano.uams.UamsPasswordCredential;
import mellano.uamsimpl.server.cred.CredLoginBase;

import org.junit.BeforeClass;
import org.junit.Test;

/** conf/ntlm; the domain controller is the jCOM stand-in over the shipped user table (-Djcom.ntlm.users). */
public class NTLMAuthStepTest extends CredLoginBase {
	@BeforeClass
	public static void boot() throws Exception {
		// Set before start() so the table is in place when the ntlm modules boot.
		System.setProperty(com.bea.jcom.NTLMAuthenticate.USERS_FILE, "conf/ntlm/ntlm_users.properties");
		start("ntlm");
		addUser("bob", "local-other");
	}

	static int ntlm(String user, String pwd) {
		return login(user, new UamsPasswordCredential(pwd), "EXAMPLE", "access.host");
	}

	@Test
	public void domainControllerDecides() throws Exception {
		assertEquals(1, ntlm("root", "nt-root"));
		assertEquals(1, ntlm("bob", "nt-bob"));
		assertEquals(4, ntlm("bob", "local-other"));
		// A missing table makes the login give status 3 instead of 1 or 4. The finally block
		// restores the table so later tests in the same JVM see it.
		System.setProperty(com.bea.jcom.NTLMAuthenticate.USERS_FILE, "conf/ntlm/no-such-file");
		try {
			assertEquals(3, ntlm("bob", "nt-bob"));
		} finally {
			System.setProperty(com.bea.jcom.NTLMAuthenticate.USERS_FILE, "conf/ntlm/ntlm_users.properties");
		}
	}
}
