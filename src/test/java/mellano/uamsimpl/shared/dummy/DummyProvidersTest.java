/*
 * Boots a WebLogic realm with the weblogic and weblogic-dummy configurations and drives it through
 * SecurityRealmDriver to check the dummy providers. One shared realm serves both tests, and the
 * second test looks up the dummy modules by their bind names. Logins, identity assertion,
 * authorization decisions and role deployment all go through the realm; the modules are called
 * directly with null contexts.
 */
package mellano.uamsimpl.shared.dummy;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.security.auth.Subject;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.login.UamsProfileService;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.server.ejb.wl7.providers.WebLogicRealmTest;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.SecurityRealmDriver;
import weblogic.security.service.SecurityRealmDriver.SimpleResource;
import weblogic.security.spi.Resource;
import weblogic.security.spi.Result;

/** The dummy providers and modules in a realm played by the driver (conf/weblogic-dummy/). */
public class DummyProvidersTest {
	/**
	 * Set once in setUp and shared by both tests, so role state deployed in one test is visible to
	 * the other while it lasts.
	 */
	static SecurityRealmDriver realm;

	@BeforeClass
	public static void setUp() throws Exception {
		WebLogicRealmTest.boot(new String[] { "weblogic", "weblogic-dummy" });
		// The driver is taken for the "wl7" realm only after boot has loaded both configurations.
		realm = SecurityRealmDriver.uams("wl7");
	}

	@Test
	public void dummyRealm() throws Exception {
		// the dummy ticket helper takes any name as a valid ticket, so any password logs in and the ticket
		// asserts the identity; every resource is permitted
		Subject s = realm.authenticate("bob", "anything");
		// The UamsPrincipalImpl name is the ticket; with the dummy helper it equals the user name,
		// so "bob" is expected.
		String t = s.getPrincipals(UamsPrincipalImpl.class).iterator().next().getName();
		assertEquals("bob", t);
		// Asserting identity from that ticket gives a subject with exactly one principal.
		assertEquals(1, realm.assertIdentity(t).getPrincipals().size());
		// A URL resource for "/x"; the dummy authorizer's decision does not depend on which
		// resource it is.
		Resource res = new SimpleResource("<url>", new String[] { "url" }, new String[] { "/x" }, null);
		// decisions returns one result per decision; the first must be PERMIT.
		assertEquals(Result.PERMIT, realm.decisions(s, res, null)[0]);
		// a deployed role (kept in memory) is granted to any user the role mapper finds
		realm.deployRole(res, "Auditor", new String[] { "nobody" });
		// The subject holds only a WebLogic user "root", not the "nobody" the role was deployed
		// for, yet it still gets the role.
		Subject root = new Subject();
		root.getPrincipals().add(new WLSUserImpl("root"));
		assertTrue(realm.getRoles(root, res, null).containsKey("Auditor"));
		realm.undeployRole(res, "Auditor");
		// After undeploying, root has no roles at all, so "Auditor" was the only one the mapper
		// granted.
		assertTrue(realm.getRoles(root, res, null).isEmpty());
	}

	@Test
	public void dummyModules() throws Exception {
		// The dummy ticket helper accepts any string as a valid ticket, even with a null context.
		UamsTicketHelper th = (UamsTicketHelper) UamsSystem.getService(null, "UamsDummyTicketHelper");
		assertTrue(th.isValid(null, "anything"));
		assertEquals("bob", th.getPrincipalName(null, "Tk_bob_today"));
		UamsRoleHierarchyService rh = (UamsRoleHierarchyService) UamsSystem.getService(null, "UamsDummyRoleHierarchy");
		assertTrue(rh.isInRole(null, "t", "any"));
		// The role hierarchy reports the user in any role, and its first listed role is
		// "Weblogic_admin".
		assertEquals("Weblogic_admin", rh.getRoles(null, "t").next());
		UamsAuthorizationService az = (UamsAuthorizationService) UamsSystem.getService(null, "UamsDummyAuthorization");
		// The dummy authorization service gives decision 1 for a read on "<generic>.a" and treats
		// that resource as protected.
		assertEquals(1, az.checkAccess(new UamsAuthorizationContextImpl(null, new UamsResourceImpl("<generic>.a"), "read", "t")).getDecision());
		assertTrue(az.isProtectedResource(null, new UamsResourceImpl("<generic>.a")));
		// The dummy profile comes back as a raw Hashtable whose "firstName" is "Dummy".
		Hashtable p = ((UamsProfileService) UamsSystem.getService(null, "UamsDummyProfile")).getProfile("t");
		assertEquals("Dummy", p.get("firstName"));
	}
}
