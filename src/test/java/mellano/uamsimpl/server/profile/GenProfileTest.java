/*
 * Checks the profile that a login builds: root logs in through UamsLoginSP, and the test reads the
 * profile back from UamsProfileService by ticket. The first test compares it with the profile held
 * in the login context. The second shows that a ticket whose session was logged out yields an
 * empty profile.
 */
package mellano.uamsimpl.server.profile;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsProfileService;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** GenProfileModule builds the login profile from UserDetProfileCreHandler and RoleProfileCreHandler. */
public class GenProfileTest {
	static UamsLoginSP sp;
	static UamsProfileService profiles;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// The home property is set before the first getService call, so the lookups below run
		// against the prepared home.
		System.setProperty("mellano.system.home", home.getPath());
		sp = (UamsLoginSP)UamsSystem.getService(null, "UamsLoginSP");
		profiles = (UamsProfileService)UamsSystem.getService(null, "UamsProfileService");
	}

	@Test
	public void loginProfileHasUserDetailsAndRoles() throws Exception {
		UamsLoginContext c = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 2L, "c", "a", new Hashtable())).getLoginCtx();
		assertEquals(1, c.getStatus());
		Hashtable p = profiles.getProfile(c.getTicket());
		assertEquals("root", p.get("userId"));
		assertEquals(c.getTicket(), p.get("UamsTicket"));
		assertNotNull(p.get("ExpirationDate"));
		UamsEnumeration roles = (UamsEnumeration)p.get("roleList");
		assertTrue(roles.hasMore());
		// The first entry of roleList for root is admin.
		assertEquals("admin", roles.next().toString());
		// The profile served by ticket and the one in the login context must have the same keys.
		assertEquals(p.keySet(), c.getProfile().keySet());
	}

	@Test
	public void closedSessionGivesEmptyProfile() throws Exception {
		String t = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getTicket();
		assertTrue(sp.logout(t));
		// After logout, the two-argument getProfile returns an empty table instead of throwing.
		assertTrue(profiles.getProfile(t, "app").isEmpty());
	}
}
