package mellano.uamsimpl.server.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uamstest.UamsTestHome;

/** Test support of the older UamsManager stack: a scratch home with a conf/oldstorage variant, and the old-API round trip. */
public class OldStorage {
	/** Scratch copy of conf/ with conf/oldstorage/&lt;variant&gt;.properties and the given lines appended to uams.properties, conf/oldstorage/uams.modules to uams.modules. */
	public static File boot(String variant, String... lines) throws Exception {
		File home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		File props = new File(home, "uams.properties");
		UamsTestHome.appendFiles(props, "conf/oldstorage/" + variant + ".properties");
		UamsTestHome.append(props, lines);
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/oldstorage/uams.modules");
		return home;
	}

	/** Adds, gets, sets, lists and removes a role and a user (alice/secret1 in role sales); leaves alice stored. */
	public static void crud(UamsManager m, boolean list) throws Exception {
		m.addRole(null, new UamsRoleImpl("sales"));
		UamsUser u = new UamsUserImpl("alice");
		u.setCredentials(new UamsPasswordCredential("secret1"));
		u.addRole("sales");
		u.setProperties(new UamsProperties());
		m.addUser(null, u);
		try {
			m.addUser(null, u);
			fail("duplicate user added");
		} catch (UamsDuplicationException e) {
		}
		u = m.getUser(null, "alice");
		assertTrue(u.isInRole("sales"));
		assertTrue(u.checkCredentials(new UamsPasswordCredential("secret1")));
		u.setProperty("dept", "hr");
		m.setUser(null, u);
		assertEquals("hr", m.getUser(null, "alice").getProperty("dept"));
		UamsRole r = m.getRole(null, "sales");
		r.addRole("admin");
		m.setRole(null, r);
		assertTrue(m.getRole(null, "sales").isInRole("admin"));
		if (list) {
			assertTrue(names(m.getUsers(null, null, 100)).containsAll(java.util.Arrays.asList("alice", "root")));
			assertTrue(names(m.getRoles(null, null, 100)).containsAll(java.util.Arrays.asList("admin", "sales")));
		}
		m.removeRole(null, "sales");
		try {
			m.getRole(null, "sales");
			fail("removed role found");
		} catch (UamsNotFoundException e) {
		}
	}

	/**
	 * Opens a UAMS session for alice with her password through UamsAuthentication (AuthenticationService over
	 * the manager), closes it; a wrong password and a locked user (3 bad logins, account.lockout.count) are refused. Removes alice at the end.
	 */
	public static void sessions(UamsManager m) throws Exception {
		UamsAuthenticationService as = UamsAuthentication.getAuthenticationService(null);
		UamsAuthenticationContext c = as.authenticate(null, "alice", new UamsPasswordCredential("secret1"), null, 0L, 0L, null);
		assertEquals(1, c.getStatus());
		assertEquals("alice", UamsSessionCtrl.getSessionCtrlService().getSession(null, c.getTicket()).getUserName());
		UamsSessionCtrl.getSessionCtrlService().closeSession(null, c.getTicket());
		try {
			UamsSessionCtrl.getSessionCtrlService().getSession(null, c.getTicket());
			fail("closed session found");
		} catch (UamsNotFoundException e) {
		}
		assertEquals(4, as.authenticate(null, "alice", new UamsPasswordCredential("wrong"), null, 0L, 0L, null).getStatus());
		assertEquals(1, m.getUser(null, "alice").getBadLoginCount());
		UamsUser u = m.getUser(null, "alice");
		u.setBadLoginCount(3);
		u.setLoginDate(false);
		m.setUser(null, u);
		c = as.authenticate(null, "alice", new UamsPasswordCredential("secret1"), null, 0L, 0L, null);
		assertEquals(4, c.getStatus());
		assertEquals(2L, c.getUserStatus());
		m.removeUser(null, "alice");
		try {
			m.getUser(null, "alice");
			fail("removed user found");
		} catch (UamsNotFoundException e) {
		}
	}

	/**
	 * Through UamsAuthentication (the variant's authentication.service.class): root and a second user, zoe (added
	 * through m), log in with status 1; a wrong password and an unknown user are refused with 4.
	 */
	public static void logins(UamsManager m) throws Exception {
		UamsUser u = new UamsUserImpl("zoe");
		u.setCredentials(new UamsPasswordCredential("zoe-pw1"));
		m.addUser(null, u);
		UamsAuthenticationService as = UamsAuthentication.getAuthenticationService(null);
		assertEquals(1, as.authenticate(null, "root", new UamsPasswordCredential("root"), null, 0L, 0L, null).getStatus());
		assertEquals(1, as.authenticate(null, "zoe", new UamsPasswordCredential("zoe-pw1"), null, 0L, 0L, null).getStatus());
		assertEquals(4, as.authenticate(null, "zoe", new UamsPasswordCredential("wrong"), null, 0L, 0L, null).getStatus());
		assertEquals(4, as.authenticate(null, "nosuch", new UamsPasswordCredential("root"), null, 0L, 0L, null).getStatus());
	}

	/** Creates the tables of conf/sql/uams_old_storage.sql in MariaDB (db uams) and empties them. */
	public static void oldTables() throws Exception {
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		try {
			UamsTestHome.runSql(c.createStatement(), UamsTestHome.read(new File("conf/sql/uams_old_storage.sql")));
			c.createStatement().execute("delete from UAMS_OLD_USERS");
			c.createStatement().execute("delete from UAMS_OLD_ROLES");
		} finally {
			c.close();
		}
	}

	/** In-memory LDAP server for o=example,c=il (manager cn=manager/manager) with conf/ldap's schema and base entries. */
	public static com.unboundid.ldap.listener.InMemoryDirectoryServer ldap(int port) throws Exception {
		com.unboundid.ldap.listener.InMemoryDirectoryServerConfig c = new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig("o=example,c=il");
		c.addAdditionalBindCredentials("cn=manager", "manager");
		c.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig("ldap", port));
		c.setSchema(com.unboundid.ldap.sdk.schema.Schema.mergeSchemas(com.unboundid.ldap.sdk.schema.Schema.getDefaultStandardSchema(),
			com.unboundid.ldap.sdk.schema.Schema.getSchema("conf/ldap/uams-schema.ldif")));
		com.unboundid.ldap.listener.InMemoryDirectoryServer s = new com.unboundid.ldap.listener.InMemoryDirectoryServer(c);
		s.importFromLDIF(true, "conf/ldap/base.ldif");
		s.startListening();
		return s;
	}

	public static List names(UamsEnumeration en) throws Exception {
		List l = new ArrayList();
		while (en.hasMore())
			l.add(((java.security.Principal) en.next()).getName());
		Collections.sort(l);
		return l;
	}
}
