/*
 * Runs the local storages through one long sequence over a scratch home. Namespaces and users are
 * added through the data manager, users are added to the file user manager t.fusers, and users are
 * added to the hashtable storage t.memory. After a stop and start with the system password, the
 * file-backed objects must be back and the in-memory one gone. Finally the namespaces and users
 * files are replaced by directories, so the next adds cannot write them and must throw
 * UamsOperationException.
 */
package mellano.uamsimpl.server.obj.storage;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUserImpl;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/**
 * File storages (objects, users, namespaces) keep their objects across a restart, the hashtable storage does not; a users or
 * namespaces file that cannot be written fails the change.
 */
public class LocalStorageTest {
	@Test
	public void fileStorageSurvivesRestart() throws Exception {
		File home = ObjSetup.prepare(ObjSetup.module("t.adapter", "mellano.uamsimpl.shared.filter.UamsObjectAccessAdapterModule",
				"object.adapter=mellano.uamsimpl.shared.filter.UamsObjectAccessAdapterImpl"),
			ObjSetup.module("t.memory", "mellano.uamsimpl.server.obj.storage.hashtable.HashtableStorageModule",
				"object.adaptor=t.adapter", "dep=t.adapter"),
			ObjSetup.module("t.fusers", "mellano.uamsimpl.server.obj.storage.file.FileUserManagerImpl",
				"file.manager.ticket.helper=login.ticket.helper", "dep=login.ticket.helper"));
		// Set before the first service lookup; the same secret stops and restarts the system
		// further down.
		System.setProperty(UamsTestHome.PASSWORD, "sys-secret");
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		int nt = dm.getTypeId(UamsNamespace.class.getName());
		UamsNamespace ns = (UamsNamespace) dm.newObject(null, "sales", nt);
		ns.setProperty("region", "north");
		dm.addObject(null, ns, nt);
		int ut = dm.getTypeId("mellano.uams.UamsUser");
		UamsUserImpl u = new UamsUserImpl("dave");
		u.setCredentials(new UamsPasswordCredential("pw"));
		dm.addObject(null, u, ut);
		UamsUserImpl k = new UamsUserImpl("kim");
		k.setCredentials(new UamsPasswordCredential("pw"));
		k.addRole("admin");
		((UamsObjectManager) UamsSystem.getService(null, "t.fusers")).addObject(null, k);
		UamsObjectManager mem = (UamsObjectManager) UamsSystem.getService(null, "t.memory");
		mem.addObject(null, new UamsUserImpl("eve"));
		assertEquals("[eve]", names(mem.getObjects(null, "(user=e*)", 0)));
		for (String n : new String[] { "ann", "bob", "cid", "dan", "fay" })
			mem.addObject(null, new UamsUserImpl(n));
		// With five more users stored, the filter with a limit of 1 is still expected to give only
		// eve, just as the limit of 0 did.
		assertEquals("[eve]", names(mem.getObjects(null, "(user=e*)", 1)));
		UamsObjectManager fu = (UamsObjectManager) UamsSystem.getService(null, "t.fusers");
		UamsUserImpl js = new UamsUserImpl("john.smith");
		js.setCredentials(new UamsPasswordCredential("pw"));
		js.addRole("admin");
		fu.addObject(null, js);
		UamsUserImpl j = new UamsUserImpl("john");
		j.setCredentials(new UamsPasswordCredential("pw"));
		fu.addObject(null, j);
		// Removing john must leave john.smith, which is read back with its admin role after the
		// restart.
		fu.removeObject(null, "john");
		UamsUserImpl k2 = new UamsUserImpl("kim");
		k2.setCredentials(new UamsPasswordCredential("pw2"));
		// A plain Object as a property value makes setObject throw UamsException, and kim keeps
		// password pw, as checked after the restart.
		k2.setProperty("photo", new Object());
		try {
			fu.setObject(null, k2);
			fail();
		} catch (UamsException e) {
		}
		// The nsid and uid keys show that the namespace and kim were written to their files.
		assertTrue(UamsTestHome.read(new File(home, "uams.namespaces")).contains("sales.nsid"));
		assertTrue(UamsTestHome.read(new File(home, "uams.users")).contains("kim.uid"));

		UamsPasswordCredential sys = new UamsPasswordCredential("sys-secret");
		// Stop and start both take the system password credential; every service below is looked
		// up again after the restart.
		UamsSystem.stop(sys);
		UamsSystem.start(sys);
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		assertEquals("north", ((UamsNamespace) dm.getObject(null, "sales", nt)).getProperty("region"));
		assertEquals("dave", dm.getObject(null, "dave", ut).getName());
		k = (UamsUserImpl) ((UamsObjectManager) UamsSystem.getService(null, "t.fusers")).getObject(null, "kim");
		assertTrue(k.isInRole("admin") && k.checkCredentials(new UamsPasswordCredential("pw")));
		assertTrue(((UamsUserImpl) ((UamsObjectManager) UamsSystem.getService(null, "t.fusers")).getObject(null, "john.smith")).isInRole("admin"));
		mem = (UamsObjectManager) UamsSystem.getService(null, "t.memory");
		// eve was stored only in the hashtable storage, so she is gone after the restart.
		try {
			mem.getObject(null, "eve");
			fail();
		} catch (UamsNotFoundException e) {
		}

		File nsFile = new File(home, "uams.namespaces"), usersFile = new File(home, "uams.users");
		// Each file is replaced by a directory of the same name, so writing it fails; the && chain
		// checks that all four steps succeeded.
		assertTrue(nsFile.delete() && nsFile.mkdir() && usersFile.delete() && usersFile.mkdir());
		try {
			dm.addObject(null, dm.newObject(null, "hr", nt), nt);
			fail("namespace added though its file was not written");
		} catch (UamsOperationException e) {
		}
		UamsUserImpl lee = new UamsUserImpl("lee");
		lee.setCredentials(new UamsPasswordCredential("pw"));
		try {
			((UamsObjectManager) UamsSystem.getService(null, "t.fusers")).addObject(null, lee);
			fail("user added though its file was not written");
		} catch (UamsOperationException e) {
		}
	}

	/**
	 * Appends names with no separator, so eve then fay gives "[evefay]"; a single match gives
	 * "[eve]".
	 */
	static String names(mellano.uams.UamsEnumeration en) throws Exception {
		StringBuilder b = new StringBuilder("[");
		while (en.hasMore())
			b.append(((mellano.uams.UamsObject) en.next()).getName());
		return b.append("]").toString();
	}
}
