/*
 * Boots with RdbmsManagerImpl as the manager service over a local MariaDB and runs the shared CRUD
 * and session checks. It then checks that a row inserted straight into the table with only a name
 * is still listed. Last, it runs the class's own main in a child JVM on the same home and expects
 * its duplicate messages and its success line.
 */
package mellano.uamsimpl.server.storage.rdbms;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsManager;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.OldStorage;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** RdbmsManagerImpl as manager.service.class over MariaDB (conf/oldstorage/rdbms.properties), and its main self-test. */
public class RdbmsManagerTest {
	@Test
	public void rdbmsManagerServesOldApi() throws Exception {
		OldStorage.oldTables();
		File home = OldStorage.boot("rdbms");
		UamsManager m = UamsSystem.getUamsManager();
		assertEquals(RdbmsManagerImpl.class, m.getClass());
		m.openUamsSession(null);
		assertTrue(m.getUser(null, "root").isInRole("admin"));
		OldStorage.crud(m, true);
		OldStorage.sessions(m);
		// a row without info (the column allows null) is listed as null, and the listing still ends
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		// Inserted through plain JDBC, so the row bypasses the manager and its info column stays
		// null.
		c.createStatement().execute("insert into UAMS_OLD_USERS (name) values ('noinfo')");
		UamsEnumeration en = m.getUsers(null, null, 100);
		int n = 0;
		// The counter caps the loop at 100, so a listing that never ends fails the count assertion
		// instead of hanging.
		while (en.hasMore() && n++ < 100)
			en.next();
		// The row is deleted before the assertion, so the table is left as it was even when the
		// count is wrong.
		c.createStatement().execute("delete from UAMS_OLD_USERS where name = 'noinfo'");
		c.close();
		assertEquals(2, n); // noinfo and root
		m.closeUamsSession(null);

		// Home and its parent are passed with trailing slashes as system properties, so the child
		// JVM reads the same scratch configuration.
		String out = UamsTestHome.runJava("-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParent() + "/",
			"mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl");
		assertTrue(out, out.contains("Dupplicated role was not added") && out.contains("Dupplicated user was not added"));
		assertTrue(out, out.contains("Test is OK!") && !out.contains("Opps"));
	}
}
