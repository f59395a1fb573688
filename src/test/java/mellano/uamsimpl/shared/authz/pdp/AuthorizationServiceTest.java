/*
 * Boots a scratch copy of conf with two extra authorization modules: a replicating variant that
 * receives authz.pdp's properties, and a role-list variant. It stores roles, rule policies and
 * resources through the data manager, then asks the services for read decisions, where 1 is grant,
 * 2 is deny and 0 is indifferent. setUp fills the store that every test reads, and each test adds
 * policies and resources under names of its own. The helpers boot, role, resource, policy and
 * update wrap the data manager, and log reads the text audit files.
 */
package mellano.uamsimpl.shared.authz.pdp;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.login;

import java.io.File;
import java.nio.file.Files;

import mellano.uams.UamsObject;
import mellano.uams.UamsRole;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.UamsStrategyPolicySpec;
import mellano.uamsimpl.shared.authz.policy.rule.UamsOwnerRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsPartialAccessRoleRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.authz.policy.rule.basic.UamsIndifferentRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.UamsNamespaceRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectNameSpec;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.service.cache.UamsCacheInvalidatorService;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped authorization service and its variants (a protected service: MultibackendResourceTest). */
public class AuthorizationServiceTest {
	/**
	 * The main shipped service, set once in setUp and shared by every test.
	 */
	static UamsAuthorizationService authz;
	/**
	 * Tickets from login: alice plays manager and bob has no role. They are passed as the subject
	 * of a request.
	 */
	static String alice, bob;

	@BeforeClass
	public static void setUp() throws Exception {
		// Each string is one module context line appended to uams.modules. Both variants are
		// registered under test bind names: repl depends on authz.pdp, and roleauthz depends on
		// role.hier with its managers and factory named by property.
		boot("repl.mcid=repl", "repl.class=mellano.uamsimpl.shared.authz.pdp.AuthzResultReplServiceModule",
				"repl.access=public", "repl.bindname.0=TestReplAuthz", "repl.dependency.0=authz.pdp",
				"repl.property.indifferent.disabled=true",
				"roleauthz.mcid=roleauthz", "roleauthz.class=mellano.uamsimpl.shared.authz.pdp.RoleAuthorizationServiceModule",
				"roleauthz.access=public", "roleauthz.bindname.0=TestRoleAuthz", "roleauthz.dependency.0=role.hier",
				"roleauthz.property.res.manager=resources.storage", "roleauthz.property.user.manager=users.storage",
				"roleauthz.property.role.hierarchy=role.hier", "roleauthz.property.object.factory=obj.factory");
		authz = (UamsAuthorizationService) UamsSystem.getService(null, "UamsAuthorizationService");
		// manager plays staff, so alice reaches staff through the hierarchy.
		role("staff");
		role("manager", "staff");
		alice = login("alice", "manager");
		bob = login("bob");
		UamsRoleRule staff = new UamsRoleRule("staff");
		staff.addRole("staff");
		// staffOnly is an AND over one staff rule, and nobody is an OR over a single indifferent
		// rule, so nobody never decides either way.
		policy("staffOnly", 0, staff);
		policy("nobody", 1, new UamsIndifferentRule("i"));
		// <generic>.app names staffOnly, its child .open overrides that with nobody, and .free
		// names no policy.
		resource("<generic>.app", "staffOnly");
		resource("<generic>.app.open", "nobody");
		resource("<generic>.free", null);
	}

	/**
	 * Builds a read request by the system caller on a fresh resource of the given name. The
	 * subject may be a ticket or a plain user name, depending on the service.
	 */
	static int check(UamsAuthorizationService s, String res, Object subject) throws Exception {
		return s.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl(res), "read", subject))
				.getDecision();
	}

	@Test
	public void policyDecision() throws Exception {
		// the policy is found on the nearest parent that names one; the role comes through the hierarchy
		assertEquals(1, check(authz, "<generic>.app.report.x", alice));
		assertEquals(2, check(authz, "<generic>.app.report.x", bob));
		// The nearer .open names nobody, whose indifferent rule gives 0 even for alice.
		assertEquals(0, check(authz, "<generic>.app.open.y", alice));
		// .free names no policy and .unknown is not stored at all, and both come out indifferent.
		assertEquals(0, check(authz, "<generic>.free.z", alice));
		assertEquals(0, check(authz, "<generic>.unknown", alice));
		try {
			// The main service answers an unknown ticket with an exception rather than a decision.
			check(authz, "<generic>.app", "TksmauNoSuchTicket");
			fail("invalid ticket accepted");
		} catch (UamsSecurityException e) {
		}
		// the decision point itself denies an invalid ticket
		assertEquals(2, check((UamsAuthorizationService) UamsSystem.getService(null, "TestReplAuthz"), "<generic>.app",
				"TksmauNoSuchTicket"));
		// Protection follows the inherited policy: .app.report inherits staffOnly, while .free.z
		// finds no policy.
		assertTrue(authz.isProtectedResource(null, new UamsResourceImpl("<generic>.app.report")));
		assertFalse(authz.isProtectedResource(null, new UamsResourceImpl("<generic>.free.z")));
		// A class resource spec of class a.B and method m is named <class>.a.B.m.
		assertEquals("<class>.a.B.m", authz.newResourceInstance(null,
				new UamsClassResourceSpec("a.B", "m")).getName());
		// each decision is audited, a deny with the reason of its rule
		assertTrue(log().contains("|AUDIT_LOW| <generic>.app.report.x"));
		// bob's empty role list shows as [] in the deny reason of the staff rule.
		assertTrue(log().contains("Role access DENY - role [staff] is not in role hierarchy of []"));
	}

	@Test
	public void cachesAndVariants() throws Exception {
		// results are cached until the invalidator flushes them; the decision point reads the changed policy
		UamsAuthorizationService repl = (UamsAuthorizationService) UamsSystem.getService(null, "TestReplAuthz");
		// cpol first grants alice through staff.
		UamsRulePolicyImpl p = policy("cpol", 0, roleRule("staff"));
		resource("<generic>.c", "cpol");
		assertEquals(1, check(authz, "<generic>.c.x", alice));
		// The stored policy now requires admin, which alice lacks.
		p.setRules(new UamsPolicyRule[] { roleRule("admin") });
		update(p, mellano.uams.authz.policy.UamsPolicy.class);
		// Still 1, because the main service answers from its cache until the invalidator clears
		// it.
		assertEquals(1, check(authz, "<generic>.c.x", alice));
		// The replicating variant reads the changed policy at once and denies.
		assertEquals(2, check(repl, "<generic>.c.x", alice));
		((UamsCacheInvalidatorService) UamsSystem.getService(null, "UamsAuthzCacheInvalidator")).clear(null);
		// After the flush the main service also reads the new policy and denies.
		assertEquals(2, check(authz, "<generic>.c.x", alice));
		// the replicating variant turns indifferent into deny, except for the system caller
		assertEquals(0, check(repl, "<generic>.free.z", alice));
		// Only the caller name differs from the request above, and this time the indifferent case
		// is denied.
		assertEquals(2, repl.checkAccess(new UamsAuthorizationContextImpl("someone", new UamsResourceImpl("<generic>.free.z"),
				"read", alice)).getDecision());
		// role authorization grants by the resource's role list, through the hierarchy
		UamsResourceImpl listed = (UamsResourceImpl) resource("<generic>.listed", null);
		// The role list is set on the stored object and written back, so the role service finds it
		// in storage.
		listed.setProperty("roleList", new String[] { "staff" });
		update(listed, UamsResource.class);
		UamsAuthorizationService roles = (UamsAuthorizationService) UamsSystem.getService(null, "TestRoleAuthz");
		// The role service takes plain user names. alice reaches the listed staff role through
		// manager, and bob has no role.
		assertEquals(1, check(roles, "<generic>.listed.a", "alice"));
		assertEquals(2, check(roles, "<generic>.listed.a", "bob"));
		// A resource with no stored entry is indifferent.
		assertEquals(0, check(roles, "<nothing>.a", "bob"));
	}

	@Test
	public void roleGrantWritesTheMatchedRoleIntoTheContext() throws Exception {
		// Uses a resource of its own, so this test does not rely on the one cachesAndVariants
		// stores.
		UamsResourceImpl listed = (UamsResourceImpl) resource("<generic>.rolectx", null);
		listed.setProperty("roleList", new String[] { "staff" });
		update(listed, UamsResource.class);
		UamsAuthorizationService roles = (UamsAuthorizationService) UamsSystem.getService(null, "TestRoleAuthz");
		// Both context values start null, and a grant fills roleList with the role that matched.
		UamsAccessContextImpl ctx = new UamsAccessContextImpl(new String[] { "roleList", "WeblogicRoleList" }, new Object[2]);
		assertEquals(1, roles.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("<generic>.rolectx.a"),
				"read", "alice", ctx)).getDecision());
		// staff is written rather than manager, because staff is the listed role that alice
		// reached.
		assertArrayEquals(new String[] { "staff" }, (String[]) ctx.getValue("roleList"));
		// a context without a role list is granted all the same
		assertEquals(1, roles.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("<generic>.rolectx.a"),
				"read", "alice", new UamsAccessContextImpl(new String[] { "WeblogicRoleList" }, new Object[1]))).getDecision());
	}

	/**
	 * The rule is named after its role, e.g. role.staff, and holds just that role.
	 */
	static UamsRoleRule roleRule(String role) {
		UamsRoleRule r = new UamsRoleRule("role." + role);
		r.addRole(role);
		return r;
	}

	@Test
	public void ticketBasedRules() throws Exception {
		// owner: the ticket's user must be resource.owner
		UamsOwnerRule owner = new UamsOwnerRule("owner");
		// ownerOnly is an AND over the owner rule alone.
		policy("ownerOnly", 0, owner);
		resource("<generic>.doc", "ownerOnly");
		// The owner is taken from the access context key resource.owner, not from the stored
		// resource.
		String[] k = { "resource.owner" };
		// alice's ticket matches the owner alice and gets 1; bob's ticket in the next request gets
		// 2.
		assertEquals(1, authz.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("<generic>.doc"),
				"read", alice, new UamsAccessContextImpl(k, new Object[] { "alice" }))).getDecision());
		assertEquals(2, authz.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("<generic>.doc"),
				"read", bob, new UamsAccessContextImpl(k, new Object[] { "alice" }))).getDecision());
		// namespace rule: alice (root namespace) is above an object of namespace ns1
		UamsNamespaceRule ns = new UamsNamespaceRule("ns", new int[] { 2 });
		policy("nsPolicy", 0, ns);
		resource("<generic>.ns", "nsPolicy");
		// Parameter1 carries the subject's ticket and Parameter2 the object's name, in the form
		// namespace@name.
		String[] p2 = { "Parameter1", "Parameter2" };
		assertEquals(1, authz.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("<generic>.ns"),
				"read", alice, new UamsAccessContextImpl(p2, new Object[] { alice, "ns1@doc" }))).getDecision());
		ns.setAllowedRelations(new int[] { 1 });
		// Stored again under a new policy and resource name with the relations changed to {1}, and
		// the same pair is then denied.
		policy("nsPolicy2", 0, ns);
		resource("<generic>.ns2", "nsPolicy2");
		assertEquals(2, authz.checkAccess(new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("<generic>.ns2"),
				"read", alice, new UamsAccessContextImpl(p2, new Object[] { alice, "ns1@doc" }))).getDecision());
		// The level5 role carries access_level 5 as a property and is saved before carol logs in
		// with it.
		mellano.uams.UamsRole lev = role("level5");
		lev.setProperty("access_level", "5");
		update(lev, mellano.uams.UamsRole.class);
		String carol = login("carol", "level5");
		UamsPartialAccessRoleRule partial = new UamsPartialAccessRoleRule("partial");
		partial.setRole("level5");
		policy("partial", 0, partial);
		resource("<generic>.part", "partial");
		// A PRIOR request with no access context: the partial rule grants carol and reports her
		// role's level in the result.
		mellano.uams.authz.pdp.UamsAuthorizationResult r = authz.checkAccess(new UamsAuthorizationContextImpl("UamsSystem",
				new UamsResourceImpl("<generic>.part"), "read", carol, null, UamsDirection.PRIOR));
		assertEquals(1, r.getDecision());
		assertEquals(5, r.getAccessLevel());
		// alice does not play level5, so the same policy denies her.
		assertEquals(2, check(authz, "<generic>.part", alice));
	}

	// ---- setup: boot from a scratch copy of conf/, store users, roles, resources, policies

	static File home;
	/**
	 * Data manager of the booted system, through which every helper stores and updates objects.
	 */
	static UamsDataManager dm;

	/** Copies conf/, appends the given module context lines (the variants take authz.pdp's settings) and boots. */
	static void boot(String... modules) throws Exception {
		// A fresh scratch home copied from conf.
		home = UamsTestHome.prepare();
		File mods = new File(home, "uams.modules");
		// Copies each authz.pdp.property line under the repl prefix; for example
		// authz.pdp.property.x=y becomes repl.property.x=y, so the variant is given the main
		// service's settings.
		for (String l : Files.readAllLines(mods.toPath()))
			if (l.startsWith("authz.pdp.property."))
				UamsTestHome.append(mods, "repl" + l.substring("authz.pdp".length()));
		// The caller's module lines are appended after the copied ones.
		UamsTestHome.append(mods, modules);
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
	}

	/**
	 * Type ids are looked up by the class name, and callers pass the interface class.
	 */
	static int type(Class c) throws Exception {
		return dm.getTypeId(c.getName());
	}

	/** A role playing the given roles (its parents in the hierarchy). */
	static UamsRole role(String name, String... parents) throws Exception {
		// newObject makes an unstored role, and the parents are added before addObject stores it.
		UamsRole r = (UamsRole) dm.newObject(null, name, type(UamsRole.class));
		for (String p : parents)
			r.addRole(p);
		dm.addObject(null, r, type(UamsRole.class));
		return r;
	}

	/** A stored resource (made by the authorization service) naming the given policy, or none. */
	static UamsResource resource(String name, String policy) throws Exception {
		UamsAuthorizationService authz = (UamsAuthorizationService) UamsSystem.getService(null, "UamsAuthorizationService");
		// The resource is built by the authorization service from a plain name spec, then cast to
		// UamsResourceImpl to set the policy name.
		UamsResource res = authz.newResourceInstance(null, new UamsObjectNameSpec(name));
		if (policy != null)
			((UamsResourceImpl) res).setPolicy(policy);
		dm.addObject(null, res, type(UamsResource.class));
		return res;
	}

	/** A stored rule policy: strategy 0 = AND, 1 = OR. */
	static UamsRulePolicyImpl policy(String name, int strategy, UamsPolicyRule... rules) throws Exception {
		// The strategy spec picks the adjudication strategy, and the rules are set before the
		// policy is stored.
		int t = type(mellano.uams.authz.policy.UamsPolicy.class);
		UamsRulePolicyImpl p = (UamsRulePolicyImpl) dm.newObject(null, name, new UamsStrategyPolicySpec(strategy), t);
		p.setRules(rules);
		dm.addObject(null, p, t);
		return p;
	}

	/** The text audit log written so far. */
	static String log() throws Exception {
		StringBuilder b = new StringBuilder();
		// Joins every file whose name starts with uams_text in the root beside home.
		for (File f : UamsTestHome.root(home).listFiles())
			if (f.getName().startsWith("uams_text"))
				b.append(UamsTestHome.read(f));
		return b.toString();
	}

	/**
	 * Writes a changed object back under the type id of the given class.
	 */
	static void update(UamsObject o, Class type) throws Exception {
		dm.setObject(null, o, type(type));
	}
}
