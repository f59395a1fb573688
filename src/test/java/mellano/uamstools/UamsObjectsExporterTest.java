/*
 * Runs UamsObjectsExporter in a child JVM with system properties pointing at a scratch home from
 * UamsTestHome.prepare, and checks its console output for the success message. The file-mode test
 * also checks that export files appear and that leaving out mellano.system.home stops the export.
 * The DB-mode test needs a MariaDB database uams on localhost:3306 and adds an export pool and
 * service to the copied uams.modules.
 */
package mellano.uamstools;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** The export launcher, run as its README command does, against a scratch copy of conf/. */
public class UamsObjectsExporterTest {
	@Test
	public void exportsFromTheCommandLine() throws Exception {
		File home = UamsTestHome.prepare();
		File out = new File(UamsTestHome.root(home), "export");
		String log = UamsTestHome.runJava("-Dmellano.security.home=" + home, "-Dmellano.system.home=" + home,
			"-Dmellano.security.root=" + UamsTestHome.root(home), "-Dexport.file.location=" + out, UamsObjectsExporter.class.getName());
		assertTrue(log, log.contains("Export finished successfuly."));
		// The export folder must hold at least one file after the run.
		assertTrue(out.list().length > 0);
		log = UamsTestHome.runJava("-Dmellano.security.home=" + home, UamsObjectsExporter.class.getName());
		assertFalse(log, log.contains("Export finished")); // no mellano.system.home: exits 1
	}

	/** DB mode over a pool of one connection, from object 1: each type of an empty table is skipped, and its connection goes back to the pool. */
	@Test
	public void dbModeSkipsEmptyTypesOnOneConnection() throws Exception {
		// Creates the empty table that both exported types point at; "if not exists" keeps reruns
		// working.
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		c.createStatement().execute("create table if not exists UAMS_EXPORT_EMPTY (NAME varchar(255), SER_DATA longblob)");
		c.close();
		File home = UamsTestHome.prepare();
		// resource.limit=1 gives the pool one connection, and file.mode=false selects DB mode.
		// Each comma-separated export.objects entry pairs an object class with a table, name
		// column, XML handler and data column, both here on the one empty table.
		UamsTestHome.append(new File(home, "uams.modules"), "export.pool.mcid=export.pool",
			"export.pool.class=mellano.uamsimpl.server.obj.storage.rdbms.JDBCObjectPoolModule",
			"export.pool.property.driverClassName=org.mariadb.jdbc.Driver", "export.pool.property.use.full.url=true",
			"export.pool.property.url=jdbc:mariadb://localhost:3306/uams", "export.pool.property.user=uams",
			"export.pool.property.password=uams", "export.pool.property.resource.limit=1", "export.pool.property.granted.free=1",
			"export.service.dependency.1=export.pool", "export.service.property.file.mode=false",
			"export.service.property.jdbc.pool.service=export.pool", "export.service.property.db.type=MySql",
			"export.service.property.export.objects=mellano.uams.UamsUser:UAMS_EXPORT_EMPTY:NAME:US:mellano.uamsimpl.shared.obj.xml.impl.UamsUser2XmlHandler:SER_DATA,"
				+ "mellano.uams.UamsRole:UAMS_EXPORT_EMPTY:NAME:RO:mellano.uamsimpl.shared.obj.xml.impl.UamsRole2XmlHandler:SER_DATA");
		// Starts the export from object number 1.
		String log = UamsTestHome.runJava("-Dmellano.security.home=" + home, "-Dmellano.system.home=" + home,
			"-Dmellano.security.root=" + UamsTestHome.root(home), "-Dexport.file.location=" + new File(UamsTestHome.root(home), "export"),
			"-Dexport.start.object.number=1", UamsObjectsExporter.class.getName());
		// With one connection, the second type can run only if the first type's connection went
		// back to the pool, so success covers that.
		assertTrue(log, log.contains("Export finished successfuly."));
	}
}
