/*
 * Boots the multi storage configuration and checks that the manager it yields sends each user by
 * name. A name with the db/ prefix goes to the relational store with the prefix stripped, and a
 * plain name goes to the file store. Users are added through the routing manager, then read back
 * through fresh RdbmsManagerImpl and FileManagerImpl instances, so each assertion sees what that
 * backend really holds. Removal, the domain filter and an unknown domain are checked the same way.
 */
package mellano.uamsimpl.server.storage.multi;

import static org.junit.Assert.*;

import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uamsimpl.server.storage.OldStorage;
import mellano.uamsimpl.server.storage.file.FileManagerImpl;
import mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl;

import org.junit.Test;

/** MultiManagerImpl (conf/oldstorage/multi.properties) routing plain names to files and db/&lt;name&gt; to MariaDB. */
public class MultiManagerTest {
	@Test
	public void routesByDomain() throws Exception {
		OldStorage.oldTables();
		OldStorage.boot("multi");
		UamsManager m = UamsSystem.getUamsManager();
		assertEquals(MultiManagerImpl.class, m.getClass());
		m.openUamsSession(null);
		UamsUser u = new UamsUserImpl("db/dave");
		u.setCredentials(new UamsPasswordCredential("pw-dave"));
		m.addUser(null, u);
		u = new UamsUserImpl("erin");
		u.setCredentials(new UamsPasswordCredential("pw-erin"));
		m.addUser(null, u);
		assertEquals("db/dave", m.getUser(null, "db/dave").getName());
		OldStorage.logins(m);
		RdbmsManagerImpl db = new RdbmsManagerImpl();
		db.openUamsSession(null);
		// The database manager sees the name without its domain, so "db/dave" was stored there as
		// "dave".
		assertEquals("dave", db.getUser(null, "dave").getName());
		FileManagerImpl files = new FileManagerImpl();
		assertEquals("erin", files.getUser(null, "erin").getName());
		try {
			// A db/ user must not also land in the file store.
			files.getUser(null, "dave");
			fail("db user in files");
		} catch (UamsNotFoundException e) {
		}
		// The uams_domain filter lists only the database side, where root is present besides dave.
		assertEquals("[dave, root]", OldStorage.names(m.getUsers(null, "(uams_domain=db)", 10)).toString());
		m.removeUser(null, "db/dave");
		try {
			db.getUser(null, "dave");
			fail("removed db user found");
		} catch (UamsNotFoundException e) {
		}
		try {
			// A prefix that names no configured domain is reported as not found.
			m.getUser(null, "nodomain/x");
			fail("unknown domain routed");
		} catch (UamsNotFoundException e) {
		}
		db.closeUamsSession(null);
		m.closeUamsSession(null);
	}
}
