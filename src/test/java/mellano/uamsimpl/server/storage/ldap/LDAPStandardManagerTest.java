/*
 * Runs LDAPManagerImpl with the standard user and role schema links over an in-memory directory on
 * port 11392. The uid entries are created first as plain guser entries. Adding a UAMS user marks
 * the existing entry with objectClass doxobject and keeps roles in doxuamsroles, and removing it
 * takes doxobject away while the entry itself stays. The password given to addUser plays no part
 * in logins, which are checked against the entry's userPassword. Listing users and adding roles
 * are refused as not implemented. The finally block shuts the server down even when an assertion
 * fails.
 */
package mellano.uamsimpl.server.storage.ldap;

import static org.junit.Assert.*;

import mellano.uams.UamsManager;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uamsimpl.server.storage.OldStorage;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** LDAPManagerImpl with the standard links: UAMS data added to existing uid entries, passwords checked by a bind. */
public class LDAPStandardManagerTest {
	@Test
	public void standardLinksServeOldApi() throws Exception {
		// The port must match the provider URL given to boot below.
		InMemoryDirectoryServer ldap = OldStorage.ldap(11392);
		try {
			// Bob's entry exists with his directory password before boot and before addUser, which
			// attaches UAMS data to it.
			ldap.add("dn: uid=bob,ou=Users,o=example,c=il", "objectClass: top", "objectClass: guser", "uid: bob", "userPassword: pw-bob1");
			// The two schemalink lines select the standard user and role links for this home.
			OldStorage.boot("ldap", "ldap.manager.provider.url=ldap://localhost:11392/",
				"ldap.manager.schemalink.user=mellano.uamsimpl.server.storage.ldap.standard.UserObjectSchemaLinkStandard",
				"ldap.manager.schemalink.role=mellano.uamsimpl.server.storage.ldap.standard.RoleObjectSchemaLinkStandard");
			UamsManager m = UamsSystem.getUamsManager();
			m.openUamsSession(null);
			UamsUser u = new UamsUserImpl("bob");
			// This password is not the one checked later: checkCredentials succeeds with pw-bob1,
			// the entry's userPassword.
			u.setCredentials(new UamsPasswordCredential("not-stored"));
			u.addRole("sales");
			u.setProperties(new UamsProperties());
			u.setProperty("dept", "hr");
			m.addUser(null, u);
			assertTrue(ldap.getEntry("uid=bob,ou=Users,o=example,c=il").hasObjectClass("doxobject"));
			u = m.getUser(null, "bob");
			assertTrue(u.isInRole("sales"));
			assertEquals("hr", u.getProperty("dept"));
			assertTrue(u.checkCredentials(new UamsPasswordCredential("pw-bob1")));
			u.removeRole("sales");
			u.addRole("admin");
			m.setUser(null, u);
			// After the swap, admin is the single value left in doxuamsroles.
			assertEquals("admin", ldap.getEntry("uid=bob,ou=Users,o=example,c=il").getAttributeValue("doxuamsroles"));

			// The directory password logs in with status 1, and the session is closed so its
			// ticket does not linger; a wrong password gives status 4.
			UamsAuthenticationContext c = UamsAuthentication.getAuthenticationService(null).authenticate(null, "bob",
				new UamsPasswordCredential("pw-bob1"), null, 0L, 0L, null);
			assertEquals(1, c.getStatus());
			UamsSessionCtrl.getSessionCtrlService().closeSession(null, c.getTicket());
			assertEquals(4, UamsAuthentication.getAuthenticationService(null).authenticate(null, "bob",
				new UamsPasswordCredential("wrong"), null, 0L, 0L, null).getStatus());

			// a user without properties: its entry holds no property attribute
			ldap.add("dn: uid=carol,ou=Users,o=example,c=il", "objectClass: top", "objectClass: guser", "uid: carol");
			// Carol gets a role but no properties.
			u = new UamsUserImpl("carol");
			u.setCredentials(new UamsPasswordCredential("not-stored"));
			u.addRole("sales");
			m.addUser(null, u);
			u = m.getUser(null, "carol");
			u.removeRole("sales");
			m.setUser(null, u);
			// Removing her only role leaves no doxuamsroles attribute at all, not an empty one.
			assertNull(ldap.getEntry("uid=carol,ou=Users,o=example,c=il").getAttribute("doxuamsroles"));
			m.removeUser(null, "carol");
			// getEntry still returns the entry, so only the doxobject class was removed.
			assertFalse(ldap.getEntry("uid=carol,ou=Users,o=example,c=il").hasObjectClass("doxobject"));

			m.removeUser(null, "bob");
			assertFalse(ldap.getEntry("uid=bob,ou=Users,o=example,c=il").hasObjectClass("doxobject"));
			try {
				// The standard links refuse listing users and adding roles with
				// UamsNotImplementedException.
				m.getUsers(null, null, 10);
				fail("standard users listed");
			} catch (UamsNotImplementedException e) {
			}
			try {
				m.addRole(null, new UamsRoleImpl("sales"));
				fail("standard role added");
			} catch (UamsNotImplementedException e) {
			}
			m.closeUamsSession(null);
		} finally {
			ldap.shutDown(true);
		}
	}
}
