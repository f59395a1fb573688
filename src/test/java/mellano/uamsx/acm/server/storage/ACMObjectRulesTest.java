/*
 * Checks the rules the data manager applies when ACM objects are added, how a role spec's security
 * items become a property, the role-name mangler, and a role manager that hides roles by scope.
 * boot publishes the scoped role manager and the mangler under the service names the tests look
 * up, and seeds ann with Clerk in LE_Prod. All tests share one database, so roles added by one
 * test stay for the others.
 */
package mellano.uamsx.acm.server.storage;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleNameMangler;
import mellano.uamsx.acm.shared.obj.ACMRoleSpecImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the ACM objects: the object policies, the role-name mangler and the scope filter of the role manager. */
public class ACMObjectRulesTest {
	static UamsDataManager dm;

	@BeforeClass
	public static void boot() throws Exception {
		// These module entries make ACMScopedRoles and ACMRoleNameMangler reachable through
		// UamsSystem.getService.
		AcmSetup.prepare("acm.roles.scoped.access=public", "acm.roles.scoped.bindname.0=ACMScopedRoles",
			"acm.mangler.access=public", "acm.mangler.bindname.0=ACMRoleNameMangler");
		dm = AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
	}

	/**
	 * Passes only if addObject throws UamsVerificationException; a successful add reaches fail,
	 * and any other exception fails the test.
	 */
	static void rejected(Object obj, int type) throws Exception {
		try {
			dm.addObject(null, (mellano.uams.UamsObject) obj, type);
			fail();
		} catch (UamsVerificationException e) {
		}
	}

	@Test
	public void logicalEnvironmentMustBeNamedAfterItsEnvironment() throws Exception {
		int t = dm.getTypeId(ACMLogicEnvironment.class.getName());
		Hashtable h = new Hashtable();
		h.put("environment", "Prod");
		h.put("businessEntity", "Sales");
		// Carries the same fields as the LE_Prod that boot seeded without error; only the name
		// LX_Prod differs.
		rejected(dm.newObject(null, "LX_Prod", new UamsObjectHashtableSpec(h), t), t);
	}

	@Test
	public void oneRolePerLogicalEnvironment() throws Exception {
		int t = dm.getTypeId(UamsUser.class.getName()), rt = dm.getTypeId(ACMRole.class.getName());
		// A type 1, scope APP1 spec stores Boss as PB:APP1:Boss, the name the user's second role
		// points at.
		dm.addObject(null, dm.newObject(null, "Boss", new ACMRoleSpecImpl(1, "APP1"), rt), rt);
		Hashtable h = new Hashtable();
		h.put("credentials", "pw");
		UamsUser u = (UamsUser) dm.newObject(null, "two", new UamsObjectHashtableSpec(h), t);
		u.addRole("LE_Prod&PB:APP1:Clerk");
		u.addRole("LE_Prod&PB:APP1:Boss");
		// Two roles in the one logical environment LE_Prod make the user invalid.
		rejected(u, t);
	}

	@Test
	public void roleTypeAndInnerRolesFollowTheNameConvention() throws Exception {
		int rt = dm.getTypeId(ACMRole.class.getName());
		ACMRole r = (ACMRole) dm.newObject(null, "PB:APP1:Odd", new UamsObjectHashtableSpec(new Hashtable()), rt);
		// The PB prefix goes with type 1 in the mangler, so type 2 contradicts the name.
		r.setType(2);
		rejected(r, rt);
		r = (ACMRole) dm.newObject(null, "Secret", new ACMRoleSpecImpl(2, "APP1"), rt);
		// Secret is stored as type 2 (PR:APP1:Secret), and is then refused with the type 1 role
		// PB:APP1:Clerk inside it.
		r.addRole("PB:APP1:Clerk");
		rejected(r, rt);
	}

	@Test
	public void securityItemsOfTheSpecAreKeptAsProperties() throws Exception {
		int rt = dm.getTypeId(ACMRole.class.getName());
		mellano.uams.UamsProperties props = new mellano.uams.UamsProperties();
		// Security items given as name=value lines inside the properties are parsed into a
		// Hashtable, with the spaces trimmed: "maxAmount = 100" yields maxAmount -> "100".
		props.put("SECURITY_ITEMS", "maxAmount = 100\nlimit=5");
		Hashtable h = new Hashtable();
		h.put("properties", props);
		ACMRole r = (ACMRole) dm.newObject(null, "PB:APP1:Teller", new UamsObjectHashtableSpec(h), rt);
		assertEquals("100", ((Hashtable) r.getProperty("SECURITY_ITEMS")).get("maxAmount"));
		mellano.uams.UamsProperties top = new mellano.uams.UamsProperties();
		top.put("limit", "7");
		// A SECURITY_ITEMS entry at the top of the spec wins over the one parsed from the
		// properties text.
		h.put("SECURITY_ITEMS", top);
		r = (ACMRole) dm.newObject(null, "PB:APP1:Teller", new UamsObjectHashtableSpec(h), rt);
		assertEquals(top, r.getProperty("SECURITY_ITEMS"));
	}

	@Test
	public void manglerBuildsAndSplitsNames() throws Exception {
		ACMRoleNameMangler m = (ACMRoleNameMangler) UamsSystem.getService(null, "ACMRoleNameMangler");
		// Teller with type 2 and scope APP_1 becomes PR:APP_1:Teller. An already mangled name
		// comes back unchanged, and the getters split it back into its type, scope and base name.
		String n = m.createName("Teller", 2, "APP_1");
		assertEquals("PR:APP_1:Teller", n);
		assertEquals(n, m.createName(n, 2, "APP_1"));
		assertEquals(2, m.getType(n));
		assertEquals("APP_1", m.getScope(n));
		assertEquals("Teller", m.getBaseName(n));
		// Text up to @ stays in front: Sales@Teller with type 1 and scope X becomes
		// Sales@PB:X:Teller.
		assertEquals("Sales@PB:X:Teller", m.createName("Sales@Teller", 1, "X"));
		// A name without a prefix has type 0 and no scope.
		assertEquals(0, m.getType("Teller"));
		assertNull(m.getScope("Teller"));
	}

	@Test
	public void prefixedNameWithoutScopeHasNoScope() throws Exception {
		// PB:Teller has only two parts, so no scope is read from it.
		assertNull(((ACMRoleNameMangler) UamsSystem.getService(null, "ACMRoleNameMangler")).getScope("PB:Teller"));
	}

	@Test
	public void roleManagerHidesSignedRolesOutsideItsScopes() throws Exception {
		int rt = dm.getTypeId(ACMRole.class.getName());
		dm.addObject(null, dm.newObject(null, "+APP1view", new UamsObjectHashtableSpec(new Hashtable()), rt), rt);
		dm.addObject(null, dm.newObject(null, "+APP2view", new UamsObjectHashtableSpec(new Hashtable()), rt), rt);
		UamsObjectManager m = (UamsObjectManager) UamsSystem.getService(null, "ACMScopedRoles");
		java.util.List l = new java.util.ArrayList();
		for (mellano.uams.UamsEnumeration e = m.getNames(null, null, 100); e.hasMore();)
			l.add(e.next());
		// Listing shows +APP1view and admin but not +APP2view.
		assertTrue(l.toString(), l.contains("+APP1view") && l.contains("admin") && !l.contains("+APP2view"));
		try {
			// A hidden role is also refused by a direct read, with UamsNotFoundException.
			m.getObject(null, "+APP2view");
			fail();
		} catch (mellano.uams.UamsNotFoundException e) {
		}
	}
}
