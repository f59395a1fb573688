package mellano.uamsimpl.server.obj.manager;

import static org.junit.Assert.*;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the data manager of the shipped setup over file storage. */
public class UamsDataManagerImplTest {
	static UamsDataManager dm;

	@BeforeClass
	public static void boot() throws Exception {
		UamsTestHome.prepare(System.getenv("ST_SETUP") != null ? System.getenv("ST_SETUP") : "conf", null);
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
	}

	@Test
	public void defaultRootIsAdmin() throws Exception {
		UamsUser root = (UamsUser) dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName()));
		assertTrue(root.isInRole("admin"));
		assertEquals(0, root.getCredentials().check(new UamsPasswordCredential("root")));
	}

	@Test
	public void userCrudAndFilter() throws Exception {
		int ut = dm.getTypeId(UamsUser.class.getName());
		UamsUser u = (UamsUser) dm.newObject(null, "alice", ut);
		u.setProperty("dept", "sales");
		dm.addObject(null, u, ut);
		u = (UamsUser) dm.getObject(null, "alice", ut);
		u.addRole("clerk");
		dm.setObject(null, u, ut);
		assertTrue(((UamsUser) dm.getObject(null, "alice", ut)).isInRole("clerk"));
		assertEquals("[alice]", names(dm.getNames(null, "(&(user=ali*)(property.dept=sales))", 0, ut)));
		dm.removeObject(null, "alice", ut);
		try {
			dm.getObject(null, "alice", ut);
			fail();
		} catch (UamsNotFoundException e) {
		}
	}

	static String names(UamsEnumeration en) throws Exception {
		java.util.List l = new java.util.ArrayList();
		while (en.hasMore())
			l.add(en.next());
		java.util.Collections.sort(l);
		return l.toString();
	}
}
