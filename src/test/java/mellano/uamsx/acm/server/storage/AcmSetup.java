/*
 * Shared setup for the ACM tests: rebuilds the ACM tables in the local MariaDB database uams,
 * builds a scratch configuration home with the ACM modules, and seeds one standard set of objects.
 * prepare runs first; seed, sessions and addUser then work through the UamsSystem services of that
 * home.
 */
package mellano.uamsx.acm.server.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import java.util.Hashtable;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleSpecImpl;
import mellano.uamstest.UamsTestHome;

/** Test support for the ACM setup: ACM tables from conf/sql/uams_acm.sql, conf/acm appended to a copy of conf/. */
public class AcmSetup {
	/**
	 * Used by the setup and by tests that insert rows or query tables directly.
	 */
	public static final String URL = "jdbc:mariadb://localhost:3306/uams";

	public static void resetTables() throws Exception {
		Connection con = DriverManager.getConnection(URL, "uams", "uams");
		Statement st = con.createStatement();
		// IF EXISTS lets the drops succeed on a database where some tables were never created.
		String[] drop = {"ACM_USER_LENV_ROLE_R", "ACM_ENV_ENVITEM_R", "ACM_USER", "ACM_ROLE", "ACM_LOGIC_ENV", "ACM_ENV_ITEM",
			"ACM_ENVIRONMENT", "ACM_NAMESPACE", "ACM_NAME", "ACM_OBJECT", "ACM_FREE_OID", "ACM_BOH"};
		for (int i = 0; i < drop.length; i++)
			st.execute("DROP TABLE IF EXISTS " + drop[i]);
		// The schema script recreates every table only after all the drops have run.
		UamsTestHome.runSql(st, UamsTestHome.read(new File("conf/sql/uams_acm.sql")));
		con.close();
	}

	/** Fresh tables and a scratch home with conf/acm appended (plus extra lines); returns the home. */
	public static File prepare(String... extra) throws Exception {
		resetTables();
		// The home starts as a copy of conf/, and the ACM module lines are appended to its
		// uams.modules.
		File home = UamsTestHome.prepare("conf", null);
		File modules = new File(home, "uams.modules");
		UamsTestHome.appendFiles(modules, "conf/acm/uams.modules");
		// Extra entries go after the ACM lines; with none, the file keeps just the base and ACM
		// lines.
		if (extra.length > 0)
			UamsTestHome.append(modules, extra);
		return home;
	}

	/** Item db1 (APP1) in environment Prod (properties as given), LE_Prod (BE Sales), role PB:APP1:Clerk; user name/pw with the roles. */
	public static UamsDataManager seed(String envProps, String user, String... roles) throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		int itemT = dm.getTypeId(ACMEnvironmentItem.class.getName()), envT = dm.getTypeId(ACMEnvironment.class.getName());
		int lenvT = dm.getTypeId(ACMLogicEnvironment.class.getName()), roleT = dm.getTypeId(ACMRole.class.getName());
		int userT = dm.getTypeId(UamsUser.class.getName());
		Hashtable h = new Hashtable();
		h.put("scope", "APP1");
		h.put("type", "DB");
		ACMEnvironmentItem item = (ACMEnvironmentItem) dm.newObject(null, "db1", new UamsObjectHashtableSpec(h), itemT);
		item.setProperty("Host", "localhost");
		dm.addObject(null, item, itemT);
		ACMEnvironment env = (ACMEnvironment) dm.newObject(null, "Prod", new UamsObjectHashtableSpec(new Hashtable()), envT);
		env.addEnvItem("db1");
		// The split is on both = and ,, so "TimeRestricted=false,MultiSession=false" gives four
		// tokens, set as two pairs. The i + 1 bound drops a key that has no value, and an empty
		// string sets nothing.
		String[] p = envProps.split("[=,]");
		for (int i = 0; i + 1 < p.length; i += 2)
			env.setProperty(p[i], p[i + 1]);
		dm.addObject(null, env, envT);
		h = new Hashtable();
		h.put("environment", "Prod");
		h.put("businessEntity", "Sales");
		dm.addObject(null, dm.newObject(null, "LE_Prod", new UamsObjectHashtableSpec(h), lenvT), lenvT);
		// Type 1 with scope APP1 stores the role as PB:APP1:Clerk; that is the name the role
		// strings passed by the tests refer to.
		ACMRole role = (ACMRole) dm.newObject(null, "Clerk", new ACMRoleSpecImpl(1, "APP1"), roleT);
		Hashtable items = new Hashtable();
		items.put("maxAmount", "100");
		role.setProperty("SECURITY_ITEMS", items);
		dm.addObject(null, role, roleT);
		h = new Hashtable();
		// The password is the user name plus -pw, so ann logs in with ann-pw.
		h.put("credentials", user + "-pw");
		UamsUser u = (UamsUser) dm.newObject(null, user, new UamsObjectHashtableSpec(h), userT);
		// Each role string is stored as given, for example LE_Prod&PB:APP1:Clerk.
		for (int i = 0; i < roles.length; i++)
			u.addRole(roles[i]);
		dm.addObject(null, u, userT);
		return dm;
	}

	/** The number of open sessions of the user. */
	public static int sessions(String user) throws Exception {
		int n = 0;
		// Counts the session names matching the uid filter; e.next() only advances the
		// enumeration.
		for (mellano.uams.UamsEnumeration e = mellano.uams.sessionctrl.UamsSessionCtrl.getSessionCtrlService().getNames(null, "(uid = " + user + ")", 100); e.hasMore(); e.next())
			n++;
		return n;
	}

	/** A plain user name/name-pw without roles. */
	public static void addUser(String user) throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		Hashtable h = new Hashtable();
		h.put("credentials", user + "-pw");
		int t = dm.getTypeId(UamsUser.class.getName());
		// Gets the same -pw password as seed but no roles.
		dm.addObject(null, dm.newObject(null, user, new UamsObjectHashtableSpec(h), t), t);
	}
}
