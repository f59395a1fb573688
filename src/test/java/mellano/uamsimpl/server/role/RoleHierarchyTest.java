/*
 * Adds role hierarchy modules to a prepared home and compares them with the shipped
 * UamsRoleHierarchy. The added modules are a plain one, a sync cache one, and a trace one that
 * delegates to the sync module, all with search.depth=1. The boot stores the role chain c lists b,
 * b lists a, and logs in carol with role c and dave with role b. The second test changes a stored
 * role and checks that cached answers stay stale until the right name is invalidated.
 */
package mellano.uamsimpl.server.role;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.login;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped role hierarchy (cached), a depth-limited one, the sync cache and the trace delegate. */
public class RoleHierarchyTest {
	static UamsDataManager dm;
	static String carol, dave;

	@BeforeClass
	public static void setUp() throws Exception {
		File mods = new File(UamsTestHome.prepare(), "uams.modules");
		// Each "prefix:Class" entry becomes a module with id rh.<prefix> bound as Testrh.<prefix>.
		// For example, "sync:SyncCacheRoleHierarchyModule" gives rh.sync bound as Testrh.sync.
		String[] kinds = { "plain:RoleHierarchyModule", "sync:SyncCacheRoleHierarchyModule" };
		for (String k : kinds) {
			String m = "rh." + k.split(":")[0];
			UamsTestHome.append(mods, m + ".mcid=" + m, m + ".class=mellano.uamsimpl.server.role." + k.split(":")[1],
					m + ".access=public", m + ".bindname.0=Test" + m, m + ".dependency.0=sess.ctrl",
					m + ".dependency.1=roles.storage", m + ".property.role.manager=roles.storage",
					m + ".property.session.ctrl.service=sess.ctrl", m + ".property.search.depth=1");
		}
		// The trace module names rh.sync both as its dependency and as its delegate service.
		UamsTestHome.append(mods, "rh.trace.mcid=rh.trace", "rh.trace.class=mellano.uamsimpl.server.role.TraceRoleHierarchyModule",
				"rh.trace.access=public", "rh.trace.bindname.0=Testrh.trace", "rh.trace.dependency.0=rh.sync",
				"rh.trace.property.delegate.service=rh.sync");
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		// Each call adds the given parents to the new role, so after these three lines c lists b
		// and b lists a.
		role("a");
		role("b", "a");
		role("c", "b");
		// login returns the session ticket string, which the tests pass to the hierarchy services.
		carol = login("carol", "c");
		dave = login("dave", "b");
	}

	static UamsRoleHierarchyService service(String name) throws Exception {
		return (UamsRoleHierarchyService) UamsSystem.getService(null, name);
	}

	/**
	 * Drains the enumeration into a list in the order it yields, so toString gives strings like
	 * "[a, b, c]".
	 */
	static List<Object> roles(UamsEnumeration e) throws Exception {
		List<Object> l = new ArrayList<Object>();
		while (e.hasMore())
			l.add(e.next());
		return l;
	}

	@Test
	public void nestedRolesToTheConfiguredDepth() throws Exception {
		UamsRoleHierarchyService rh = service("UamsRoleHierarchy");
		assertTrue(rh.isInRole(null, carol, "a"));
		assertFalse(rh.isInRole(null, carol, "nosuchrole"));
		assertFalse(rh.isInRole(null, dave, "c"));
		// carol's direct role c is expanded through b to a.
		assertEquals("[a, b, c]", roles(rh.getRoles(null, carol)).toString());
		// search.depth=1: the direct role's parents are matched, theirs are not expanded
		UamsRoleHierarchyService plain = service("Testrh.plain");
		assertTrue(plain.isInRole(null, carol, "b"));
		assertFalse(plain.isInRole(null, carol, "a"));
		assertEquals("[b, c]", roles(plain.getRoles(null, carol)).toString());
		// the trace module answers through its delegate
		assertTrue(service("Testrh.trace").isInRole(null, carol, "b"));
	}

	@Test
	public void cachesUntilInvalidated() throws Exception {
		UamsRoleHierarchyService rh = service("UamsRoleHierarchy"), sync = service("Testrh.sync");
		// erin holds e, whose parent d is stored after the login.
		String erin = login("erin", "e");
		role("d");
		role("e", "d");
		// These first lookups load e listing d into both caches.
		assertTrue(rh.isInRole(null, erin, "d"));
		assertTrue(sync.isInRole(null, erin, "d"));
		UamsRole e = (UamsRole) dm.getObject(null, "e", dm.getTypeId(UamsRole.class.getName()));
		e.removeRole("d");
		dm.setObject(null, e, dm.getTypeId(UamsRole.class.getName()));
		// The stored e no longer lists d, but the cached e still does.
		assertTrue(rh.isInRole(null, erin, "d"));
		// the cache drops a role by name; the sync cache also drops the cached roles that list it
		((CacheObjectInvalidator) rh).invalidate(null, "d");
		// Dropping d alone leaves the cached e, which still lists d.
		assertTrue(rh.isInRole(null, erin, "d"));
		((CacheObjectInvalidator) rh).invalidate(null, "e");
		// Once e is dropped, it is reloaded without d.
		assertFalse(rh.isInRole(null, erin, "d"));
		((CacheObjectInvalidator) sync).invalidate(null, "d");
		// On the sync cache, dropping d also drops e, because e listed d.
		assertFalse(sync.isInRole(null, erin, "d"));
	}

	/**
	 * Creates the role, adds each parent by name, then stores it.
	 */
	static void role(String name, String... parents) throws Exception {
		int t = dm.getTypeId(UamsRole.class.getName());
		UamsRole r = (UamsRole) dm.newObject(null, name, t);
		for (String p : parents)
			r.addRole(p);
		dm.addObject(null, r, t);
	}
}
