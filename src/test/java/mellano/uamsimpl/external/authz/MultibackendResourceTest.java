/*
 * Tests resources built by the authorization service's object factory and their use in access
 * control. boot appends a RoleHierarchyModule published with access=protected as
 * TestProtectedRoles, then fetches the data manager and the authorization service the tests share.
 * The login helper creates a user through the data manager and logs them in through UamsLoginSP,
 * returning the ticket. The protected-service test adds a role, a policy with a role rule and a
 * class resource that carries that policy. It then calls the protected service as a user with the
 * role and as one without it.
 */
package mellano.uamsimpl.external.authz;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsRole;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.obj.UamsResource;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.UamsStrategyPolicySpec;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectNameSpec;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;
import mellano.uamsimpl.shared.obj.impl.resource.UamsMultiBackendResourceSpec;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources of the shipped object factory (UamsDefResourceConstructor): backend resources, and a service published access=protected. */
public class MultibackendResourceTest {
	static UamsDataManager dm;
	static UamsAuthorizationService authz;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// Storage and session-control services are passed as properties, and authz.service is
		// listed as a dependency.
		UamsTestHome.append(new File(home, "uams.modules"), "prot.mcid=prot", "prot.class=mellano.uamsimpl.server.role.RoleHierarchyModule",
				"prot.access=protected", "prot.bindname.0=TestProtectedRoles", "prot.dependency.0=authz.service",
				"prot.property.role.manager=roles.storage", "prot.property.session.ctrl.service=sess.ctrl");
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		authz = (UamsAuthorizationService) UamsSystem.getService(null, "UamsAuthorizationService");
	}

	static String login(String name, String... roles) throws Exception {
		// The password is the user name followed by Pwd1, so alice gets alicePwd1, and the login
		// below uses the same string.
		UamsObjectHashtableSpec spec = new UamsObjectHashtableSpec(new Hashtable());
		spec.put("credentials", name + "Pwd1");
		// roles is the varargs array; with no roles given it is empty, as for bob.
		spec.put("roles", roles);
		// Type ids come from the data manager by interface name and are used both to build and to
		// store the object.
		int t = dm.getTypeId(UamsUser.class.getName());
		dm.addObject(null, dm.newObject(null, name, spec, t), t);
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		// Returns only the ticket from the login context.
		return sp.login(null, new LoginInputData(name, new UamsPasswordCredential(name + "Pwd1"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getTicket();
	}

	@Test
	public void backendResourceIsNamedUnderItsBackend() throws Exception {
		UamsResource r = authz.newResourceInstance(null, new UamsMultiBackendResourceSpec("uams2", "crm.accounts"));
		// The name joins the type <multi>, the backend uams2 and the resource name with dots.
		assertEquals("<multi>.uams2.crm.accounts", r.getName());
		assertEquals("<multi>", ((UamsResourceImpl) r).getType());
	}

	@Test
	public void protectedServiceIsCallableByAnAllowedUserOnly() throws Exception {
		int rt = dm.getTypeId(UamsRole.class.getName());
		// The role is created before any user holding it.
		dm.addObject(null, dm.newObject(null, "staff", rt), rt);
		String alice = login("alice", "staff");
		String bob = login("bob");
		UamsRoleRule rule = new UamsRoleRule("role.staff");
		rule.addRole("staff");
		int pt = dm.getTypeId(UamsPolicy.class.getName());
		// The policy object is built by the data manager from a strategy spec, and its rules are
		// set before it is stored.
		UamsRulePolicyImpl p = (UamsRulePolicyImpl) dm.newObject(null, "staffOnly", new UamsStrategyPolicySpec(0), pt);
		p.setRules(new UamsPolicyRule[] { rule });
		dm.addObject(null, p, pt);
		// The resource is named after the service interface under the <class> prefix and given the
		// staffOnly policy; calls to TestProtectedRoles are expected to be checked against it.
		UamsResource res = authz.newResourceInstance(null, new UamsObjectNameSpec("<class>." + UamsRoleHierarchyService.class.getName()));
		((UamsResourceImpl) res).setPolicy("staffOnly");
		dm.addObject(null, res, dm.getTypeId(UamsResource.class.getName()));
		UamsRoleHierarchyService prot = (UamsRoleHierarchyService) UamsSystem.getService(null, "TestProtectedRoles");
		// alice holds staff and is let through; bob's call must throw UamsSecurityException.
		assertTrue(prot.isInRole(alice, alice, "staff"));
		try {
			prot.isInRole(bob, bob, "staff");
			fail("protected service let a caller without the role through");
		} catch (UamsSecurityException e) {
		}
	}
}
