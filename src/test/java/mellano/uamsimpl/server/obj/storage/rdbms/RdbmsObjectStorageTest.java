/*
 * Runs the data manager over a MariaDB database named uams at localhost:3306, with user and
 * password "uams". boot recreates the storage tables from conf/sql/uams_storage.sql, then builds a
 * home from conf with the conf/rdbms modules appended. crudForEveryType adds, updates, lists and
 * removes one object of each registered type. filterAndDuplicate checks filters and duplicate
 * refusal. count opens its own connection to read single numbers straight from the tables.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.names;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.server.crypto.UamsCryptoKeySpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data manager over MariaDB (conf/rdbms appended to conf/), per object type. */
public class RdbmsObjectStorageTest {
	static final String URL = "jdbc:mariadb://localhost:3306/uams";
	static UamsDataManager dm;

	/** Drops the storage tables and creates them from conf/sql/uams_storage.sql. */
	public static void resetTables() throws Exception {
		// Each listed table is dropped if present, then the whole script runs, so the tables start
		// empty for every run.
		Connection con = DriverManager.getConnection(URL, "uams", "uams");
		Statement st = con.createStatement();
		String[] drop = {"UAMS_USER", "UAMS_ROLE", "UAMS_NAMESPACE", "UAMS_RESOURCE", "UAMS_POLICY", "UAMS_NAME",
			"UAMS_OBJECT", "UAMS_FREE_OID", "UAMS_CRYPTO_KEY", "UAMS_EXT_OBJECT"};
		for (int i = 0; i < drop.length; i++)
			st.execute("DROP TABLE IF EXISTS " + drop[i]);
		UamsTestHome.runSql(st, UamsTestHome.read(new File("conf/sql/uams_storage.sql")));
		con.close();
	}

	/**
	 * Expects a query that yields one row, and returns its first column.
	 */
	static int count(String sql) throws Exception {
		Connection con = DriverManager.getConnection(URL, "uams", "uams");
		ResultSet rs = con.createStatement().executeQuery(sql);
		rs.next();
		int n = rs.getInt(1);
		con.close();
		return n;
	}

	@BeforeClass
	public static void boot() throws Exception {
		// Tables are reset before the home is prepared, so the data manager starts on empty
		// storage.
		resetTables();
		File home = UamsTestHome.prepare("conf", null);
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/rdbms/uams.modules");
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
	}

	@Test
	public void crudForEveryType() throws Exception {
		String[] types = dm.getTypes();
		for (int i = 0; i < types.length; i++) {
			int t = dm.getTypeId(types[i]);
			// Types are skipped by name suffix; the type id is looked up before the check.
			if (types[i].endsWith("UamsResource")) continue; // no resource constructor in conf/ yet
			Hashtable h = new Hashtable();
			h.put("credentials", "secret");
			// Crypto keys need a UamsCryptoKeySpec (DES, 56); every other type gets a table spec
			// with a "credentials" entry.
			UamsObjectSpec spec = types[i].endsWith("UamsCryptoKey") ? (UamsObjectSpec) new UamsCryptoKeySpec("DES", 56)
				: new UamsObjectHashtableSpec(h);
			// Names follow the loop index, for example "t0", "t1", so each type gets a distinct
			// name.
			UamsObject o = dm.newObject(null, "t" + i, spec, t);
			dm.addObject(null, o, t);
			o = dm.getObject(null, "t" + i, t);
			// The property round trip is checked only for types whose objects own properties;
			// every type still goes through setObject.
			boolean po = o instanceof UamsPropertiesOwner;
			if (po)
				((UamsPropertiesOwner) o).setProperty("dept", "sales");
			dm.setObject(null, o, t);
			if (po)
				assertEquals(types[i], "sales", ((UamsPropertiesOwner) dm.getObject(null, "t" + i, t)).getProperty("dept"));
			assertTrue(types[i], names(dm.getObjects(null, null, 100, t)).contains("t" + i));
			dm.removeObject(null, "t" + i, t);
			try {
				dm.getObject(null, "t" + i, t);
				fail(types[i]);
			} catch (UamsNotFoundException e) {
			}
		}
		// After the loop, no name starting with "t" may remain in UAMS_NAME and no row in
		// UAMS_CRYPTO_KEY, so the two counts must sum to 0.
		assertEquals(0, count("select count(*) from UAMS_NAME where PATH like 't%'")
			+ count("select count(*) from UAMS_CRYPTO_KEY"));
	}

	@Test
	public void filterAndDuplicate() throws Exception {
		int ut = dm.getTypeId(UamsUser.class.getName());
		Hashtable h = new Hashtable();
		h.put("credentials", "secret");
		h.put("FullName", "Alice Able");
		dm.addObject(null, dm.newObject(null, "alice", new UamsObjectHashtableSpec(h), ut), ut);
		h.put("FullName", "Bob Baker");
		dm.addObject(null, dm.newObject(null, "bob", new UamsObjectHashtableSpec(h), ut), ut);
		// The FullName spec entry appears in the FULL_NAME column of UAMS_USER_VIEW.
		assertEquals(1, count("select count(*) from UAMS_USER_VIEW where FULL_NAME='Bob Baker'"));
		// Filters use the attributes user and fullname, with & and ! as in LDAP syntax; root
		// already exists from conf.
		assertEquals("[alice]", names(dm.getObjects(null, "(user=a*)", 100, ut)));
		assertEquals("[bob]", names(dm.getObjects(null, "(&(fullname=*Baker)(!(user=root)))", 100, ut)));
		// A listing without a filter also returns root, after the two users added here.
		assertEquals("[alice, bob, root]", names(dm.getObjects(null, null, 100, ut)));
		try {
			dm.addObject(null, dm.newObject(null, "alice", new UamsObjectHashtableSpec(h), ut), ut);
			fail();
		} catch (UamsDuplicationException e) {
		}
		// crypto keys: refused through the database's duplicate-key code (duplication.code=1062)
		int kt = dm.getTypeId(UamsCryptoKey.class.getName());
		dm.addObject(null, dm.newObject(null, "k1", new UamsCryptoKeySpec("DES", 56), kt), kt);
		try {
			dm.addObject(null, dm.newObject(null, "k1", new UamsCryptoKeySpec("DES", 56), kt), kt);
			fail();
		} catch (UamsDuplicationException e) {
		}
		// k1 is removed so no crypto key row is left behind.
		dm.removeObject(null, "k1", kt);
	}
}
