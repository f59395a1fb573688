/*
 * Fills the MariaDB table uams_modules by running UamsMContextRdbmsStorage in a child JVM on the
 * home's uams.modules, first with a wrong password, which must fail, and then with the configured
 * one. It then empties the module file and boots in-process, so a working root user and a user
 * store in the root prove the contexts came from the table.
 */
package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** UamsMContextRdbmsStorage's command fills the table uams_modules from conf/uams.modules; the system boots from the table. */
public class UamsMContextRdbmsStorageTest {

	@Test
	public void bootsFromModulesTable() throws Exception {
		File home = UamsTestHome.prepare("conf", null);
		File root = UamsTestHome.root(home);
		UamsTestHome.appendFiles(new File(home, "uams.properties"), "conf/rdbms-config/uams.properties");
		// A local MariaDB database "uams" with user and password uams must be reachable.
		Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		con.createStatement().execute("DROP TABLE IF EXISTS uams_modules");
		// Comment lines and semicolons are stripped so the script runs as a single JDBC statement.
		con.createStatement().execute(UamsTestHome.read(new File("conf/sql/uams_modules.sql"))
			.replaceAll("(?m)^--.*$", "").replace(";", ""));
		String[] cmd = {"-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + root + "/",
			"-Dmodules.rdbms.connection.password=wrong", UamsMContextRdbmsStorage.class.getName(), home + "/uams.modules"};
		String out = UamsTestHome.runJava(cmd);
		assertTrue(out, out.contains("Failed to create a JDBC connection"));
		// Replacing it with the empty -Dx= drops the override, so the configured password applies.
		cmd[2] = "-Dx=";
		out = UamsTestHome.runJava(cmd);
		// On success the output is only the count line, allowing trailing whitespace.
		assertTrue(out, out.matches("(?s)\\d+ module contexts written to uams_modules\\s*"));
		ResultSet rs = con.createStatement().executeQuery("select count(*) from uams_modules");
		rs.next();
		assertTrue(rs.getInt(1) > 10);
		con.close();
		// no module file any more: the contexts come from the table
		Files.write(new File(home, "uams.modules").toPath(), new byte[0]);
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		UamsUser root2 = (UamsUser) dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName()));
		// check returns 0 for the matching password "root".
		assertEquals(0, root2.getCredentials().check(new UamsPasswordCredential("root")));
		// the rows held resolved values: the users store is in the root
		assertTrue(new File(root, "uams_users.store").exists());
	}
}
