/*
 * Checks that UamsSystem.getUamsManager returns a UamsManagerWrapper whose session-based user and
 * role calls work: add, read, update, filtered search, remove, and not-found after removal. A
 * second test builds three roles that each hold the other two and checks that a membership query
 * ends with false.
 */
package mellano.uamsimpl.shared.obj.manager;

import static org.junit.Assert.*;

import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The old user/role API of UamsSystem over the data manager. */
public class UamsManagerWrapperTest {
	@BeforeClass
	public static void boot() throws Exception {
		UamsTestHome.prepare();
	}

	@Test
	public void usersAndRolesThroughUamsManager() throws Exception {
		UamsManager m = UamsSystem.getUamsManager();
		assertTrue(m instanceof UamsManagerWrapper);
		// Every call below takes this session object, which is closed at the end.
		Object s = m.openUamsSession(null);
		m.addRole(s, new UamsRoleImpl("clerk"));
		UamsUserImpl u = new UamsUserImpl("carol");
		u.setCredentials(new UamsPasswordCredential("pw"));
		u.addRole("clerk");
		m.addUser(s, u);
		UamsUser got = m.getUser(s, "carol");
		assertTrue(got.isInRole("clerk"));
		got.setProperty("dept", "hr");
		m.setUser(s, got);
		assertEquals("hr", m.getUser(s, "carol").getProperty("dept"));
		assertTrue(m.getRole(s, "clerk") != null);
		// The filter selects users in the admin role, at most 10; the root user of the prepared
		// home is expected first.
		assertEquals("root", ((UamsUser) m.getUsers(s, "(role=admin)", 10).next()).getName());
		m.removeUser(s, "carol");
		m.removeRole(s, "clerk");
		try {
			m.getUser(s, "carol");
			fail();
		} catch (UamsNotFoundException e) {
		}
		m.closeUamsSession(s);
	}

	/** Roles that hold each other (a cycle with two ways back) answer a role none of them holds. */
	@Test(timeout = 60000)
	public void roleCycleAnswersNotInRole() throws Exception {
		UamsManager m = UamsSystem.getUamsManager();
		Object s = m.openUamsSession(null);
		String[] names = {"cyc1", "cyc2", "cyc3"};
		// Each role holds both of the others, so from any role there are two paths back to itself;
		// the 60-second timeout fails the test if the lookup never ends.
		for (int i = 0; i < names.length; i++) {
			UamsRoleImpl r = new UamsRoleImpl(names[i]);
			for (int j = 0; j < names.length; j++)
				if (j != i)
					r.addRole(names[j]);
			m.addRole(s, r);
		}
		assertFalse(m.getRole(s, "cyc1").isInRole("nobody"));
		m.closeUamsSession(s);
	}
}
