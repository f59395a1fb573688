/*
 * Tests object-manager decorators stacked over a shared hashtable storage, t.roles, all declared
 * in uams.modules by boot. t.policy sits on t.clone over t.roles and applies a blocked-name check,
 * optimistic locking and a role-cycle check. t.cache holds two entries with a one-unit ttl, t.log
 * writes audit lines, t.ro refuses writes through t.trace, and t.names returns displayable names.
 * t.notifier passes each change to t.minval, which fans out to t.inval (over t.cache2) and to
 * t.cache. Because the tests share t.roles, each one uses its own object names.
 */
package mellano.uamsimpl.server.obj.storage;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.obj.storage.ObjSetup.*;

import java.io.File;
import java.nio.file.Files;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOptimisticLockException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Object-manager decorators configured in uams.modules over a hashtable storage. */
public class ObjectManagerDecoratorsTest {
	static final String P = "mellano.uamsimpl.server.obj.storage.";

	static File home;

	@BeforeClass
	public static void boot() throws Exception {
		// policy.classes lists the three checks; blocked.object.names protects admin, and
		// role.manager points the checks at t.roles. t.res has no adapter and no dependency and
		// backs only t.rescache.
		home = ObjSetup.prepare(ObjSetup.module("t.adapter", "mellano.uamsimpl.shared.filter.UamsObjectAccessAdapterModule",
				"object.adapter=mellano.uamsimpl.shared.filter.UamsObjectAccessAdapterImpl"),
			ObjSetup.module("t.roles", P + "hashtable.HashtableStorageModule", "object.adaptor=t.adapter", "dep=t.adapter"),
			ObjSetup.module("t.clone", P + "CloneObjectManagerModule", "delegate.service=t.roles", "dep=t.roles"),
			ObjSetup.module("t.policy", P + "policy.PolicyObjectManagerModule", "delegate.service=t.clone", "dep=t.clone",
				"policy.classes=" + P + "policy.BlockObjectChangePolicy," + P + "policy.optlock.OptimisticLockPolicy," + P
					+ "policy.role.CyclicDependencyPolicy",
				"blocked.object.names=admin", "role.manager=t.roles"),
			ObjSetup.module("t.cache", P + "cache.CachingObjectManagerModule", "cache.storage.class=t.roles", "dep=t.roles",
				"cache.size=2", "cache.ttl=1"),
			ObjSetup.module("t.ro", P + "RORestrictedObjectManagerModule", "delegate.service=t.trace", "dep=t.trace"),
			ObjSetup.module("t.trace", P + "TraceManagerModule", "delegate.service=t.roles", "dep=t.roles"),
			ObjSetup.module("t.untraced", P + "TraceManagerModule", "delegate.service=t.roles", "dep=t.roles", "trace=false"),
			ObjSetup.module("t.names", P + "DisplayableNameObjectManagerModule", "delegate.service=t.roles", "dep=t.roles"),
			ObjSetup.module("t.log", P + "log.LogObjectManagerModule", "delegate.service=t.roles", "dep=t.roles", "dep=uams.log",
				"log.object.handler=" + P + "log.LogRoleHandler", "log.service=uams.log"),
			ObjSetup.module("t.cache2", P + "cache.CachingObjectManagerModule", "cache.storage.class=t.roles", "dep=t.roles"),
			ObjSetup.module("t.res", P + "hashtable.HashtableStorageModule"),
			ObjSetup.module("t.rescache", P + "cache.CachingObjectManagerModule", "cache.storage.class=t.res", "dep=t.res"),
			ObjSetup.module("t.inval", P + "cache.CacheObjectInvalidatorModule", "cache.storage.class=t.cache2", "dep=t.cache2"),
			ObjSetup.module("t.minval", P + "cache.MultiCacheObjectInvalidatorModule", "cache.invalidators=t.inval,t.cache",
				"dep=t.inval", "dep=t.cache"),
			ObjSetup.module("t.notifier", P + "cache.CacheInvalidatorNotifierModule", "delegate.service=t.roles",
				"cache.invalidators=t.minval", "dep=t.roles", "dep=t.minval"));
	}

	@Test
	public void policiesBlockCycleAndStaleUpdates() throws Exception {
		UamsObjectManager pol = om("t.policy");
		pol.addObject(null, role("admin", null));
		// r1 holds r2, so making r2 hold r1 below would close a cycle and is refused with
		// UamsVerificationException.
		pol.addObject(null, role("r1", "r2"));
		pol.addObject(null, role("r2", null));
		try {
			// admin is listed in blocked.object.names, so removing it is refused.
			pol.removeObject(null, "admin");
			fail("blocked");
		} catch (UamsVerificationException e) {
		}
		try {
			pol.setObject(null, role("r2", "r1"));
			fail("cycle");
		} catch (UamsVerificationException e) {
		}
		// Both reads happen before any write. Storing a first makes b stale, so b's store is
		// refused with UamsOptimisticLockException.
		UamsRole a = (UamsRole) pol.getObject(null, "r2");
		UamsRole b = (UamsRole) pol.getObject(null, "r2");
		a.addRole("admin");
		pol.setObject(null, a);
		try {
			pol.setObject(null, b);
			fail("stale");
		} catch (UamsOptimisticLockException e) {
		}
		// The refused stale write left a's change, the inner role admin, in place.
		assertTrue(((UamsRole) pol.getObject(null, "r2")).isInRole("admin"));
	}

	@Test
	public void auditEventsPerChange() throws Exception {
		UamsObjectManager log = om("t.log");
		log.addObject(null, role("audited", null));
		log.setObject(null, role("audited", "admin"));
		log.removeObject(null, "audited");
		// Audit output is gathered from every file under the home's root directory whose name
		// starts with uams_text.
		File[] fs = UamsTestHome.root(home).listFiles();
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < fs.length; i++)
			if (fs[i].getName().startsWith("uams_text"))
				all.append(new String(Files.readAllBytes(fs[i].toPath())));
		// split with limit -1 keeps trailing empty parts, so the part count minus one equals the
		// number of times "audited" occurs: 3.
		assertEquals(3, all.toString().split("audited", -1).length - 1); // add, set, remove
	}

	@Test
	public void cacheIsLruWithTtl() throws Exception {
		// Writes go straight to t.roles, bypassing t.cache, so only the cache's own eviction or
		// expiry can reveal a change.
		UamsObjectManager store = om("t.roles"), cache = om("t.cache");
		store.addObject(null, role("c1", null));
		store.addObject(null, role("c2", null));
		store.addObject(null, role("c3", null));
		cache.getObject(null, "c1");
		cache.getObject(null, "c2");
		store.setObject(null, role("c2", "x"));
		assertFalse(((UamsRole) cache.getObject(null, "c2")).isInRole("x")); // cached
		cache.getObject(null, "c3"); // evicts c1, the least recently used
		store.setObject(null, role("c1", "x"));
		// c1 was evicted, so this read misses and fetches the updated version that has x.
		assertTrue(((UamsRole) cache.getObject(null, "c1")).isInRole("x"));
		Thread.sleep(1100);
		assertTrue(((UamsRole) cache.getObject(null, "c2")).isInRole("x")); // expired
	}

	@Test
	public void addedCryptoResourceIsFoundAfterAMiss() throws Exception {
		UamsObjectManager cache = om("t.rescache");
		try {
			// The miss comes first, so the test shows that a later add is not hidden by the
			// earlier not-found lookup.
			cache.getObject(null, "<crypto>.late");
			fail();
		} catch (UamsNotFoundException e) {
		}
		// Added through the cache itself; the name begins with the type in angle brackets,
		// matching the type passed as the second argument.
		cache.addObject(null, new UamsCryptoResourceImpl("<crypto>.late", "<crypto>"));
		assertEquals("<crypto>.late", cache.getObject(null, "<crypto>.late").getName());
	}

	@Test
	public void changesInvalidateTheCaches() throws Exception {
		// Added directly to t.roles and read once, so t.cache2 holds the version without x.
		om("t.roles").addObject(null, role("i1", null));
		om("t.cache2").getObject(null, "i1");
		// The write goes through t.notifier, which passes it to t.minval and on to t.inval over
		// t.cache2; the next read must show x.
		om("t.notifier").setObject(null, role("i1", "x"));
		assertTrue(((UamsRole) om("t.cache2").getObject(null, "i1")).isInRole("x"));
	}

	@Test
	public void readOnlyRefusesWritesTraceAndNamesPassReads() throws Exception {
		UamsRoleImpl r = new UamsRoleImpl("shown");
		// t.names returns this DisplayableName value in place of the object name.
		r.setProperty("DisplayableName", "Shown role");
		om("t.roles").addObject(null, r);
		try {
			// t.ro refuses the add with UamsSecurityException, yet reads through it still reach
			// t.roles by way of t.trace.
			om("t.ro").addObject(null, role("ro1", null));
			fail();
		} catch (UamsSecurityException e) {
		}
		assertEquals("shown", om("t.ro").getObject(null, "shown").getName());
		assertEquals("shown", om("t.untraced").getObject(null, "shown").getName()); // the delegate itself
		// getNames yields one displayable name per matching object; here exactly one matches.
		UamsEnumeration en = om("t.names").getNames(null, "(role=shown)", 10);
		assertEquals("Shown role", en.next());
		assertFalse(en.hasMore());
	}
}
