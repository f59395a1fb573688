/*
 * Checks the objects that the ACM start-up callbacks leave in storage when the home includes
 * conf/acm/startup.modules. boot writes a three-level business hierarchy into ACM_BOH straight
 * over JDBC after the tables are rebuilt and before the data manager is looked up. The namespace
 * assertions rest on those rows. The single test reads back a logical environment, an
 * administrator user, four policies, a resource bound to a policy and the namespaces.
 */
package mellano.uamsx.acm.server.obj.startup;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.names;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ACM start-up callbacks (conf/acm + conf/acm/startup.modules). */
public class ACMStartupTest {
	static UamsDataManager dm;

	@BeforeClass
	public static void boot() throws Exception {
		// The start-up modules text is handed to prepare as one extra entry for uams.modules.
		AcmSetup.prepare(UamsTestHome.read(new File("conf/acm/startup.modules")));
		Connection con = DriverManager.getConnection(AcmSetup.URL, "uams", "uams");
		Statement st = con.createStatement();
		// Rows are (id, parent, name): Corp is the root, East sits under Corp and Sales under
		// East.
		st.execute("INSERT INTO ACM_BOH VALUES (1, NULL, 'Corp'), (5, 1, 'East'), (7, 5, 'Sales')");
		con.close();
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
	}

	@Test
	public void callbacksSeedPoliciesAndNamespaces() throws Exception {
		ACMLogicEnvironment le = (ACMLogicEnvironment) dm.getObject(null, "LE_Env_ClarifyCRM", dm.getTypeId(ACMLogicEnvironment.class.getName()));
		assertEquals("Env_ClarifyCRM", le.getEnvironment());
		// The user name sa is put into the canonical form for namespace ClarifyCRM before the
		// lookup.
		String sa = ((UamsObjectNameHelper) UamsSystem.getService(null, "UamsObjectNameHelper")).toCanonicalForm("ClarifyCRM", "sa");
		assertEquals("Clarify CRM security administrator", ((UamsUser) dm.getObject(null, sa, dm.getTypeId(UamsUser.class.getName()))).getProperty("FullName"));
		int pt = dm.getTypeId(UamsPolicy.class.getName());
		for (String p : new String[] {"readPolicy", "writePolicy", "enumNamesPolicy", "enumObjectsPolicy"})
			assertNotNull(dm.getObject(null, p, pt));
		// The data manager's getObject method exists as a resource guarded by readPolicy.
		assertEquals("readPolicy", ((UamsResource) dm.getObject(null, "<class>.mellano.uams.storage.UamsDataManager.getObject", dm.getTypeId(UamsResource.class.getName()))).getPolicy());
		int nt = dm.getTypeId(UamsNamespace.class.getName());
		// Names follow the hierarchy: Corp gives 1, East (5 under 1) gives 1@5, and Sales (7 under
		// 5 under 1) gives 1.5@7.
		assertEquals("[$, 1, 1.5@7, 1@5, ClarifyCRM]", names(dm.getNames(null, null, 100, nt)));
		// The description joins the names from the root down.
		assertEquals("Corp/East/Sales", ((UamsNamespace) dm.getObject(null, "1.5@7", nt)).getProperty("description"));
	}
}
