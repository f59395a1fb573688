/*
 * Tests three start-up modules chained by dependencies. t.def creates the listed objects, t.del
 * then deletes the listed ones, and t.admin runs the callback that adds one admin role per object
 * type and a rule to AdminPolicy. The dep entries fix that order, so temp is first made by t.def
 * and then removed by t.del.
 */
package mellano.uamsimpl.server.obj.startup;

import static org.junit.Assert.*;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.server.obj.storage.ObjSetup;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Objects made and deleted at start-up, and the admin rules added per object type. */
public class ObjectStartupTest {
	static final String P = "mellano.uamsimpl.server.obj.startup.";
	static UamsDataManager dm;

	@BeforeClass
	public static void boot() throws Exception {
		// object.list entries are type:name. spec.list.ops gives ops the inner role temp and a
		// description. In t.del's list, never-there names an object that was never made.
		ObjSetup.prepare(ObjSetup.module("t.def", P + "UamsDefObjectStartupModule", "dep=data.manager",
				"object.factory=obj.factory", "data.manager=data.manager",
				"object.list=mellano.uams.UamsRole:temp,mellano.uams.authz.policy.UamsPolicy:AdminPolicy,mellano.uams.UamsRole:ops",
				"spec.list.ops=role=temp,description=operators"),
			ObjSetup.module("t.del", P + "UamsDelObjectStartupModule", "dep=t.def", "data.manager=data.manager",
				"object.list=mellano.uams.UamsRole:temp,mellano.uams.UamsRole:never-there"),
			ObjSetup.module("t.admin", "mellano.uamsimpl.shared.startup.UamsStartupModule", "dep=t.del",
				"uams.services=data.manager:UamsDataManager",
				"startup.callbacks=" + P + "UamsObjectTypesAdminStartup"));
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
	}

	@Test
	public void listedObjectsAreMadeOrDeleted() throws Exception {
		int rt = dm.getTypeId(UamsRole.class.getName());
		UamsRole ops = (UamsRole) dm.getObject(null, "ops", rt);
		// ops still lists temp as an inner role even though the temp object itself was deleted
		// afterwards.
		assertTrue(ops.isInRole("temp"));
		assertEquals("operators", ops.getProperty("description"));
		try {
			dm.getObject(null, "temp", rt);
			fail();
		} catch (UamsNotFoundException e) {
		}
	}

	@Test
	public void adminRolesAndRuleForEachType() throws Exception {
		int rt = dm.getTypeId(UamsRole.class.getName());
		String[] types = dm.getTypes();
		for (int i = 0; i < types.length; i++)
			dm.getObject(null, types[i].substring(types[i].lastIndexOf('.') + 1) + "AdminRole", rt);
		UamsRulePolicyImpl p = (UamsRulePolicyImpl) dm.getObject(null, "AdminPolicy", dm.getTypeId(UamsPolicy.class.getName()));
		// The policy that t.def created must hold exactly one rule after the callback has run.
		assertEquals(1, p.getRules().length);
	}
}
