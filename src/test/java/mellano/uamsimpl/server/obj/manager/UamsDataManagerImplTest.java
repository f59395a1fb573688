/*
 * Tests the shipped data manager over file storage: the default root user, a create, read, update,
 * list and delete round for every type it reports, filters over users, and the namespace handling
 * of the object-name helper. boot prepares the scratch home once, and every test shares that one
 * manager. Objects one test adds therefore stay visible to the others, which is why the round
 * removes what it adds.
 */
package mellano.uamsimpl.server.obj.manager;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.names;

import java.util.Hashtable;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data manager of the shipped setup over file storage, per object type. */
public class UamsDataManagerImplTest {
	static UamsDataManager dm;

	@BeforeClass
	public static void boot() throws Exception {
		UamsTestHome.prepare();
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
	}

	@Test
	public void defaultRootIsAdmin() throws Exception {
		UamsUser root = (UamsUser) dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName()));
		assertTrue(root.isInRole("admin"));
		// check returns 0 for a matching password; the default root password is "root".
		assertEquals(0, root.getCredentials().check(new UamsPasswordCredential("root")));
	}

	@Test
	public void crudAndFilterForEveryType() throws Exception {
		String[] types = dm.getTypes();
		for (int i = 0; i < types.length; i++) {
			int t = dm.getTypeId(types[i]);
			Hashtable h = new Hashtable();
			// One spec serves every type, so it carries the keys that some types need
			// (credentials, cryptoAlgorithm).
			h.put("credentials", "secret");
			h.put("cryptoAlgorithm", "DES");
			UamsObject o = dm.newObject(null, "t" + i, new UamsObjectHashtableSpec(h), t);
			String name = o.getName(); // resources get their type in front: "<generic>.t3"
			dm.addObject(null, o, t);
			o = dm.getObject(null, name, t);
			boolean po = o instanceof UamsPropertiesOwner; // all but crypto keys
			if (po)
				((UamsPropertiesOwner) o).setProperty("dept", "sales");
			// setObject runs for every type, but the property check afterwards applies only to
			// properties owners.
			dm.setObject(null, o, t);
			if (po)
				assertEquals(types[i], "sales", ((UamsPropertiesOwner) dm.getObject(null, name, t)).getProperty("dept"));
			// A listing with a null filter and a limit of 100 must include the new name.
			assertTrue(types[i], names(dm.getObjects(null, null, 100, t)).contains(name));
			// After removal, getObject must throw UamsNotFoundException, otherwise the test fails
			// with the type name.
			dm.removeObject(null, name, t);
			try {
				dm.getObject(null, name, t);
				fail(types[i]);
			} catch (UamsNotFoundException e) {
			}
		}
	}

	@Test
	public void listWithFilter() throws Exception {
		int ut = dm.getTypeId(UamsUser.class.getName());
		Hashtable h = new Hashtable();
		h.put("credentials", "secret");
		h.put("dept", "sales");
		dm.addObject(null, dm.newObject(null, "alice", new UamsObjectHashtableSpec(h), ut), ut);
		h.put("dept", "hr");
		dm.addObject(null, dm.newObject(null, "bob", new UamsObjectHashtableSpec(h), ut), ut);
		// Worked filters: a prefix on property dept picks alice only; the OR of role=admin and any
		// user lists all three, root included; names starting with b, minus dept sales, leave bob.
		assertEquals("[alice]", names(dm.getObjects(null, "(property.dept=sal*)", 100, ut)));
		assertEquals("[alice, bob, root]", names(dm.getObjects(null, "(|(role=admin)(user=*))", 100, ut)));
		assertEquals("[bob]", names(dm.getObjects(null, "(&(user=b*)(!(property.dept=sales)))", 100, ut)));
	}

	@Test
	public void namespaceQualifiedNames() throws Exception {
		UamsObjectNameHelper nh = (UamsObjectNameHelper) UamsSystem.getService(null, UamsSystem.LN_UAMS_OBJ_NAME_HELPER);
		String full = nh.toCanonicalForm("sales", "bob");
		// The canonical form is namespace@name, and a bare name falls in the namespace "$".
		assertEquals("sales@bob", full);
		assertEquals("sales", nh.getObjectNamespace(full));
		assertEquals("bob", nh.getObjectName(full));
		assertEquals("$", nh.getObjectNamespace("bob"));
	}

	@Test
	public void namespaceSharingATextPrefixIsUnrelated() throws Exception {
		UamsObjectNameHelper nh = (UamsObjectNameHelper) UamsSystem.getService(null, UamsSystem.LN_UAMS_OBJ_NAME_HELPER);
		assertEquals(0, nh.isRelatedNamespaces("sales", "salesforce"));
		// A namespace that merely shares the text prefix gives 0, while sales@east, which sits
		// below sales, gives 2.
		assertEquals(2, nh.isRelatedNamespaces("sales", "sales@east"));
	}
}
