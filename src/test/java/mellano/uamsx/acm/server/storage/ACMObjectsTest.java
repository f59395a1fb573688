/*
 * Creates, reads, updates and removes each ACM object type through the data manager on fresh
 * tables, then checks that the history handlers logged the object events. The type ids are looked
 * up once in boot. The single test builds the objects in order: item db1, environment Prod naming
 * it, logical environment LE_Prod naming Prod, role Clerk, and a user whose role joins LE_Prod and
 * Clerk.
 */
package mellano.uamsx.acm.server.storage;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.names;

import java.util.Hashtable;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleSpecImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** ACM objects through UamsDataManager over the ACM schema links in MariaDB (conf/acm). */
public class ACMObjectsTest {
	static UamsDataManager dm;
	/**
	 * One type id per class, passed to every data-manager call for that class.
	 */
	static int envT, lenvT, itemT, roleT, userT;

	@BeforeClass
	public static void boot() throws Exception {
		AcmSetup.prepare();
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		envT = dm.getTypeId(ACMEnvironment.class.getName());
		lenvT = dm.getTypeId(ACMLogicEnvironment.class.getName());
		itemT = dm.getTypeId(ACMEnvironmentItem.class.getName());
		roleT = dm.getTypeId(ACMRole.class.getName());
		userT = dm.getTypeId(UamsUser.class.getName());
	}

	@Test
	public void environmentsItemsLogicalEnvironmentsAndRoles() throws Exception {
		Hashtable h = new Hashtable();
		h.put("scope", "APP1");
		h.put("type", "DB");
		dm.addObject(null, dm.newObject(null, "db1", new UamsObjectHashtableSpec(h), itemT), itemT);
		ACMEnvironment env = (ACMEnvironment) dm.newObject(null, "Prod", new UamsObjectHashtableSpec(new Hashtable()), envT);
		// The environment lists the item by its name.
		env.addEnvItem("db1");
		env.setProperty("TimeRestricted", "false");
		dm.addObject(null, env, envT);
		h = new Hashtable();
		h.put("environment", "Prod");
		h.put("businessEntity", "Sales");
		dm.addObject(null, dm.newObject(null, "LE_Prod", new UamsObjectHashtableSpec(h), lenvT), lenvT);
		// Type 1 with scope APP1 stores the role as PB:APP1:Clerk, the name read back below.
		dm.addObject(null, dm.newObject(null, "Clerk", new ACMRoleSpecImpl(1, "APP1"), roleT), roleT);

		assertEquals("[db1]", java.util.Arrays.asList(((ACMEnvironment) dm.getObject(null, "Prod", envT)).getEnvItems()).toString());
		ACMEnvironmentItem item = (ACMEnvironmentItem) dm.getObject(null, "db1", itemT);
		assertEquals("APP1", item.getScope());
		ACMLogicEnvironment le = (ACMLogicEnvironment) dm.getObject(null, "LE_Prod", lenvT);
		assertEquals("Prod", le.getEnvironment());
		ACMRole role = (ACMRole) dm.getObject(null, "PB:APP1:Clerk", roleT);
		assertEquals(1, role.getType());
		// The listing holds admin as well, a role this test never adds.
		assertEquals("[PB:APP1:Clerk, admin]", names(dm.getObjects(null, null, 100, roleT)));

		item.setScope("APP2");
		// setObject writes the changed scope back, which the next read confirms.
		dm.setObject(null, item, itemT);
		assertEquals("APP2", ((ACMEnvironmentItem) dm.getObject(null, "db1", itemT)).getScope());

		h = new Hashtable();
		h.put("credentials", "pw");
		UamsUser u = (UamsUser) dm.newObject(null, "ann", new UamsObjectHashtableSpec(h), userT);
		// A role reference is the logical environment name, &, then the mangled role name.
		u.addRole("LE_Prod&PB:APP1:Clerk");
		dm.addObject(null, u, userT);
		assertTrue(((UamsUser) dm.getObject(null, "ann", userT)).isInRole("LE_Prod&PB:APP1:Clerk"));

		// Removing LE_Prod leaves environment Prod in place, as the environment listing shows.
		dm.removeObject(null, "LE_Prod", lenvT);
		try {
			dm.getObject(null, "LE_Prod", lenvT);
			fail();
		} catch (UamsNotFoundException e) {
		}
		assertEquals("[Prod]", names(dm.getObjects(null, null, 100, envT)));
		// history handlers: object events with the ACM object type codes (EI, EN, LE)
		String log = mellano.uamstest.UamsTestHome.read(new java.io.File(System.getProperty("mellano.security.root"), "uams_text0.log"));
		// Each event writes the object name followed at once by its type code, for example db1
		// with EI gives db1EI.
		assertTrue(log, log.contains("db1EI") && log.contains("ProdEN") && log.contains("LE_ProdLE"));
	}
}
