/*
 * Tests the free-OID conversion callback against a MariaDB database. It resets the tables, seeds
 * several free OIDs, and then boots the rdbms setup plus a start-up module that runs the
 * conversion. Afterwards UAMS_FREE_OID must hold a single row equal to the highest OID in
 * UAMS_OBJECT.
 */
package mellano.uamsimpl.server.obj.startup.upgrade;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.obj.storage.ObjSetup;
import mellano.uamsimpl.server.obj.storage.rdbms.RdbmsObjectStorageTest;

import org.junit.Test;

/** The upgrade step collapses a free-OID list into one counter row at start-up (MariaDB setup). */
public class UamsFreeOIDConversionTest {
	@Test
	public void freeOidListBecomesOneCounter() throws Exception {
		RdbmsObjectStorageTest.resetTables();
		Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		con.createStatement().execute("INSERT INTO UAMS_FREE_OID VALUES (1000), (3), (2)"); // a free list, as old deletes left it
		// The module depends on rdbms.pool and def.objects, so the conversion runs after the pool
		// exists and the default objects are stored.
		ObjSetup.prepare(mellano.uamstest.UamsTestHome.read(new File("conf/rdbms/uams.modules")),
			ObjSetup.module("t.upgrade", "mellano.uamsimpl.shared.startup.UamsStartupModule", "dep=rdbms.pool", "dep=def.objects",
				"uams.services=rdbms.pool:JdbcPool", "startup.callbacks=mellano.uamsimpl.server.obj.startup.upgrade.UamsFreeOIDConversion"));
		// This lookup starts the system, so the callback has run before the query below.
		UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		// One row pairs MAX(OID) of the objects with each remaining free OID; the seeded 1000, 3
		// and 2 must be replaced by that maximum alone.
		ResultSet rs = con.createStatement().executeQuery("SELECT (SELECT MAX(OID) FROM UAMS_OBJECT), OID FROM UAMS_FREE_OID");
		assertTrue(rs.next());
		assertEquals(rs.getLong(1), rs.getLong(2));
		// A second row would mean the list was not collapsed to one counter.
		assertFalse(rs.next());
		con.close();
	}
}
