/*
 * Checks the read-only decorator bound as t.ro over the shipped data manager. Reads reach the
 * wrapped manager, while setObject and newObject both throw UamsSecurityException.
 */
package mellano.uamsimpl.server.obj.manager;

import static org.junit.Assert.*;

import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.server.obj.storage.ObjSetup;

import org.junit.BeforeClass;
import org.junit.Test;

/** Data-manager decorators configured over the shipped data manager. */
public class DataManagerDecoratorsTest {
	@BeforeClass
	public static void boot() throws Exception {
		// delegate.service names the manager that t.ro wraps, and the dep entry makes that manager
		// start first.
		ObjSetup.prepare(ObjSetup.module("t.ro", "mellano.uamsimpl.server.obj.manager.UamsReadOnlyDataManagerModule",
			"delegate.service=data.manager", "dep=data.manager"));
	}

	@Test
	public void readOnlyPassesReadsAndRefusesWrites() throws Exception {
		UamsDataManager ro = (UamsDataManager) UamsSystem.getService(null, "t.ro");
		int ut = ro.getTypeId(UamsUser.class.getName());
		UamsUser root = (UamsUser) ro.getObject(null, "root", ut);
		// The read of root and this listing are answered by the wrapped manager.
		assertTrue(ro.getObjects(null, null, 10, ut).hasMore());
		try {
			ro.setObject(null, root, ut);
			fail();
		} catch (UamsSecurityException e) {
		}
		try {
			// newObject is refused like a write, even though it only creates an object and stores
			// nothing.
			ro.newObject(null, "x", ut);
			fail();
		} catch (UamsSecurityException e) {
		}
	}
}
