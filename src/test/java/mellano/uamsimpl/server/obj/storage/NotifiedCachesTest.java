/*
 * Tests that cache invalidation follows change events. t.notify wraps the hashtable storage
 * t.roles and publishes each change on the topic t.roles.change of the events service. Two caches
 * over t.roles are cleared by invalidators subscribed to that topic, one keyed by object and one
 * by namespace. eventsOn starts the messaging daemon and adds the events settings that both sides
 * use.
 */
package mellano.uamsimpl.server.obj.storage;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.obj.storage.ObjSetup.*;

import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** A notifying storage announces changes on the events service; the caches it feeds drop them. */
public class NotifiedCachesTest {
	static final String P = "mellano.uamsimpl.server.obj.storage.";

	@BeforeClass
	public static void boot() throws Exception {
		// The notifier and both invalidators name the same topic; the namespace invalidator also
		// needs the name helper to read the namespace out of names such as sales@lead.
		ObjSetup.prepare(ObjSetup.eventsOn(), ObjSetup.module("t.roles", P + "hashtable.HashtableStorageModule"),
			ObjSetup.module("t.notify", P + "notif.NotifyingObjectManagerModule", "delegate.service=t.roles", "event.service=events",
				"event.topic=t.roles.change", "dep=t.roles", "dep=events"),
			ObjSetup.module("t.cache", P + "cache.CachingObjectManagerModule", "cache.storage.class=t.roles", "dep=t.roles"),
			ObjSetup.module("t.inval", P + "cache.NotifiedCacheInvalidatorModule", "cache.storage.class=t.cache", "event.service=events",
				"event.topic=t.roles.change", "dep=t.cache", "dep=events"),
			ObjSetup.module("t.nscache", P + "cache.CachingObjectManagerModule", "cache.storage.class=t.roles", "dep=t.roles"),
			ObjSetup.module("t.nsinval", P + "cache.NotifiedNamespaceInvalidatorModule", "cache.storage.class=t.nscache",
				"event.service=events", "event.topic=t.roles.change", "object.name.helper=obj.name.helper", "dep=t.nscache", "dep=obj.name.helper",
				"dep=events"));
	}

	@Test
	public void changeEventsInvalidateCachedObjects() throws Exception {
		// Added straight to t.roles, so no event is sent; the next two reads fill both caches with
		// the version that has no inner role.
		om("t.roles").addObject(null, role("sales@lead", null));
		om("t.cache").getObject(null, "sales@lead");
		om("t.nscache").getObject(null, "sales@lead");
		// Only this write goes through the notifier. Both later reads must show the inner role x,
		// so each cache has dropped its entry.
		om("t.notify").setObject(null, role("sales@lead", "x"));
		assertTrue(((UamsRole) om("t.cache").getObject(null, "sales@lead")).isInRole("x"));
		assertTrue(((UamsRole) om("t.nscache").getObject(null, "sales@lead")).isInRole("x"));
	}
}
