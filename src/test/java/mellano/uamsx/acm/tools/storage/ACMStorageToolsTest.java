/*
 * Tests the role importer, role remover and full transfer batch against the ACM tables and a
 * second set of tables named with the prefix ACMB_. boot recreates the ACMB_ tables from the ACM
 * schema script with every ACM_ replaced, then seeds the ACM tables with the standard objects. The
 * role managers and transfer tool reach those tables through the entries of
 * conf/acm/tools.modules.
 */
package mellano.uamsx.acm.tools.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;
import mellano.uamsx.acm.shared.obj.ACMRole;

import org.junit.BeforeClass;
import org.junit.Test;

/** RoleImporter, RoleRemover and ACMFullTransferBatch over conf/acm + conf/acm/tools.modules. */
public class ACMStorageToolsTest {
	static UamsObjectManager out;

	@BeforeClass
	public static void boot() throws Exception {
		AcmSetup.prepare(UamsTestHome.read(new File("conf/acm/tools.modules")));
		Connection con = DriverManager.getConnection(AcmSetup.URL, "uams", "uams");
		Statement st = con.createStatement();
		for (String t : new String[] {"USER_LENV_ROLE_R", "ENV_ENVITEM_R", "USER", "ROLE", "LOGIC_ENV", "ENV_ITEM", "ENVIRONMENT", "NAMESPACE", "NAME", "OBJECT", "FREE_OID"})
			st.execute("DROP TABLE IF EXISTS ACMB_" + t);
		// Each ACM_ in the script becomes ACMB_, so the copy gets the same layout.
		UamsTestHome.runSql(st, UamsTestHome.read(new File("conf/sql/uams_acm.sql")).replace("ACM_", "ACMB_"));
		con.close();
		AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
		out = (UamsObjectManager) UamsSystem.getService(null, "RoleOutputManager");
	}

	@Test
	public void importThenRemoveScopedRoles() throws Exception {
		UamsObjectManager in = (UamsObjectManager) UamsSystem.getService(null, "RoleInputManager");
		in.addObject(null, new UamsRoleImpl("gen.Auditor"));
		// Arguments are the scope APP2 and the prefix gen.; gen.Auditor comes out as
		// PR:APP2:Auditor, type 2.
		RoleImporter.main(new String[] {"APP2", "gen."});
		ACMRole a = (ACMRole) out.getObject(null, "PR:APP2:Auditor");
		assertEquals(2, a.getType());
		assertEquals("APP2", a.getScope());
		// After removal, no role of scope APP2 is left, while the seeded APP1 role remains.
		RoleRemover.main(new String[] {"APP2"});
		assertFalse(out.getNames(null, "(SCOPE_ID=APP2)", 100).hasMore());
		assertTrue(out.getNames(null, "(SCOPE_ID=APP1)", 100).hasMore());
	}

	@Test
	public void fullTransferCopiesEveryType() throws Exception {
		// After the transfer, the ACMB_ link table holds ann's one user-role row and the logical
		// environment view shows LE_Prod.
		ACMFullTransferBatch.main(new String[] {"-o"});
		Connection con = DriverManager.getConnection(AcmSetup.URL, "uams", "uams");
		ResultSet rs = con.createStatement().executeQuery("select count(*) from ACMB_USER_LENV_ROLE_R");
		rs.next();
		assertEquals(1, rs.getInt(1));
		rs = con.createStatement().executeQuery("select PATH from ACMB_LOGIC_ENV_VIEW");
		rs.next();
		assertEquals("LE_Prod", rs.getString(1));
		con.close();
	}
}
