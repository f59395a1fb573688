/*
 * Runs the object-manager decorators that need sessions or tickets against one test home built by
 * ObjSetup. Each module names its delegate through a property and lists the services it needs with
 * "dep=". Two chains end in an admin-only role check: t.sr over t.authz over roles.storage, and
 * t.srdm over t.authzdm over data.manager. Both checks resolve roles through t.rh. boot opens a
 * root session and a clerk session once, and every test reads those tickets from static fields.
 * om(...) comes from ObjSetup's static import and looks up a module by name.
 */
package mellano.uamsimpl.server.obj.storage;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.obj.storage.ObjSetup.*;

import java.io.File;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.PrefixAdder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Decorators that need sessions and tickets: the file user storage and the user cache
 * by ticket, ticket and session replacing, authorization by role on objects and on the data manager.
 */
public class SessionsAndTicketsTest {
	/**
	 * Package prefix for module classes under server.obj; the module entries below append the rest
	 * of each class name.
	 */
	static final String P = "mellano.uamsimpl.server.obj.";
	static File home;
	/**
	 * Set only in boot. The root ticket passes the admin-only checks in onlyAdminSessionsPass and
	 * the clerk ticket is refused.
	 */
	static String rootTicket, clerkTicket;

	@BeforeClass
	public static void boot() throws Exception {
		// Each entry gives a module name, a class and then properties. The home directory that
		// comes back is where the file user manager writes uams.users.
		home = ObjSetup.prepare(
			ObjSetup.module("t.th", "mellano.uamsimpl.server.authentication.login.TicketHelperModule", "sess_ctrl.service=sess.ctrl", "dep=sess.ctrl"),
			ObjSetup.module("t.fusers", P + "storage.file.FileUserManagerImpl", "file.manager.ticket.helper=t.th", "dep=t.th"),
			ObjSetup.module("t.cusers", P + "storage.cache.CachingUserManagerModule", "cache.storage.class=t.fusers", "ticket.helper=t.th",
				"dep=t.fusers"),
			ObjSetup.module("t.tr", P + "storage.TicketReplacingManagerModule", "delegate.service=users.storage", "ticket_helper.service=t.th",
				"dep=t.th", "dep=users.storage"),
			ObjSetup.module("t.rh", "mellano.uamsimpl.server.role.RoleHierarchyModule", "role.manager=roles.storage",
				"session.ctrl.service=sess.ctrl", "dep=sess.ctrl", "dep=roles.storage"),
			ObjSetup.module("t.authz", P + "storage.AuthZObjectManagerModule", "delegate.service=roles.storage",
				"role.hierarchy.service=t.rh", "allow.roles=admin", "dep=t.rh"),
			ObjSetup.module("t.sr", P + "storage.SessionReplacingManagerModule", "delegate.service=t.authz", "sess.ctrl.service=sess.ctrl",
				"get.replace=true", "dep=t.authz"),
			ObjSetup.module("t.authzdm", P + "manager.UamsAuthZDataManagerModule", "delegate.service=data.manager",
				"role.hierarchy.service=t.rh", "allow.roles=admin", "dep=t.rh", "dep=data.manager"),
			ObjSetup.module("t.east", P + "storage.hashtable.HashtableStorageModule"),
			ObjSetup.module("t.west", P + "storage.hashtable.HashtableStorageModule"),
			ObjSetup.module("t.multi", P + "storage.multi.MultiManagerModule", "multi.manager.services=east:t.east,west:t.west",
				"multi.manager.default=east", "ticket.helper.service=t.th", "dep=t.east", "dep=t.west", "dep=t.th"),
			ObjSetup.module("t.srdm", P + "manager.SessionReplacingDataManagerModule", "delegate.service=t.authzdm",
				"sess.ctrl.service=sess.ctrl", "dep=t.authzdm"));
		UamsSessionCtrlService ctrl = UamsSessionCtrl.getSessionCtrlService();
		// Root is read with a null ticket, since no session exists yet at this point.
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		// Tickets are built with PrefixAdder.addPrefix, the same form used for the ticket opened
		// in fileUsersAndUserCacheByTicket.
		rootTicket = PrefixAdder.addPrefix("k1");
		ctrl.openSession(null, rootTicket, (UamsUser) dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName())), null);
		clerkTicket = PrefixAdder.addPrefix("k2");
		ctrl.openSession(null, clerkTicket, user("clerk"), null);
	}

	/**
	 * Returns a new user on each call, with empty properties and the password "pw", so it can be
	 * stored or attached to a session.
	 */
	static UamsUserImpl user(String name) {
		UamsUserImpl u = new UamsUserImpl(name);
		u.setProperties(new UamsProperties());
		u.setCredentials(new UamsPasswordCredential("pw"));
		return u;
	}

	@Test
	public void fileUsersAndUserCacheByTicket() throws Exception {
		// The file manager writes to uams.users in the test home, and the next assertion finds the
		// entry by its "hank.uid" text.
		om("t.fusers").addObject(null, user("hank"));
		assertTrue(mellano.uamstest.UamsTestHome.read(new File(home, "uams.users")).contains("hank.uid"));
		String t = PrefixAdder.addPrefix("k3");
		// Once this session is open, the file manager and the cache can both resolve ticket t back
		// to hank through the ticket helper t.th.
		UamsSessionCtrl.getSessionCtrlService().openSession(null, t, user("hank"), null);
		assertEquals("hank", om("t.fusers").getObject(null, t).getName());
		assertEquals("hank", om("t.cusers").getObject(null, t).getName());
		// t.tr turns the root ticket into the root user before it reads from users.storage.
		assertEquals("root", om("t.tr").getObject(null, rootTicket).getName());
	}

	@Test
	public void multiManagerRoutesByDomain() throws Exception {
		// "west/ivy" is routed to the west storage and stored there under "ivy"; "jim" has no
		// domain, so it goes to the default, east.
		om("t.multi").addObject(null, user("west/ivy"));
		om("t.multi").addObject(null, user("jim"));
		assertEquals("ivy", om("t.west").getObject(null, "ivy").getName());
		assertEquals("jim", om("t.east").getObject(null, "jim").getName());
		// Read back through the multi manager with the domain-qualified name; only the "ivy"
		// suffix of the returned name is checked.
		assertTrue(((UamsUser) om("t.multi").getObject(null, "west/ivy")).getName().endsWith("ivy"));
		om("t.multi").removeObject(null, "west/ivy");
		// After the removal, a listing of up to 10 names in the west storage has nothing more.
		assertFalse(om("t.west").getNames(null, null, 10).hasMore());
	}

	@Test
	public void onlyAdminSessionsPass() throws Exception {
		// The root session holds admin, so the get passes the t.authz check behind t.sr.
		assertEquals("admin", om("t.sr").getObject(rootTicket, "admin").getName());
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "t.srdm");
		int ut = dm.getTypeId(UamsUser.class.getName());
		// Writes root back unchanged through t.srdm; the write is allowed for the root session.
		dm.setObject(rootTicket, dm.getObject(rootTicket, "root", ut), ut);
		try {
			// The clerk user has no admin role, so both the object manager and the data manager
			// must throw UamsSecurityException.
			om("t.sr").getObject(clerkTicket, "admin");
			fail();
		} catch (UamsSecurityException e) {
		}
		try {
			dm.setObject(clerkTicket, user("clerk"), ut);
			fail();
		} catch (UamsSecurityException e) {
		}
	}
}
