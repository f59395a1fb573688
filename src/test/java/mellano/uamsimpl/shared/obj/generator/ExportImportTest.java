/*
 * Exercises object export and import on a home prepared by ObjSetup. The main test adds a user and
 * exports every object through UamsExportService at one object per file. It then finds the file
 * holding that user, removes the user and replays the file through UamsObjectGenCtorStartup.
 * Finally it checks that the role, property and password survived. The other tests check that the
 * user XML handler refuses a credential it cannot hash, and that the exporter helper fails on a
 * path it cannot create. They also check that UamsObjectGeneratorImpl builds a role from XML both
 * with a handler registered for its class and with an empty handler table.
 */
package mellano.uamsimpl.shared.obj.generator;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.tools.UamsExportService;
import mellano.uamsimpl.server.obj.startup.UamsObjectGenCtorStartup;
import mellano.uamsimpl.server.obj.storage.ObjSetup;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.Object2XmlHandler;
import mellano.uamsimpl.shared.obj.xml.impl.UamsUser2XmlHandler;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Paged XML export through UamsExportService, the import of such a file, objects built from XML. */
public class ExportImportTest {
	static File home;

	@BeforeClass
	public static void boot() throws Exception {
		home = ObjSetup.prepare();
	}

	@Test
	public void exportInPagesThenImportBack() throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		// Objects are stored and fetched per type id, looked up by the interface's class name.
		int ut = dm.getTypeId(UamsUser.class.getName());
		UamsUserImpl u = new UamsUserImpl("alice");
		u.setCredentials(new UamsPasswordCredential("pw"));
		u.addRole("admin");
		u.setProperty("dept", "sales");
		dm.addObject(null, u, ut);

		ExportUtils.ExportInput in = new ExportUtils.ExportInput();
		File out = new File(home, "export");
		in.setExportFilesLocation(out.getPath());
		// With one object per file, each user lands in its own XML file, so the test can pick out
		// the single file of its user for the re-import.
		in.setExportProperties("");
		in.setNumberObjectsInFile(1);
		UamsExportService ex = (UamsExportService) UamsSystem.getService(null, "UamsExportService");
		// 0 is the return value expected from a successful export.
		assertEquals(0, ex.exportObjects(null, in));
		List files = new ArrayList();
		// The export may write into subdirectories, so the files are collected recursively.
		collect(out, files);
		File aliceFile = null;
		int userFiles = 0;
		for (int i = 0; i < files.size(); i++) {
			String xml = new String(Files.readAllBytes(((File) files.get(i)).toPath()));
			if (xml.contains("<className>mellano.uams.UamsUser</className>"))
				userFiles++; // one object a file: root, alice
			if (xml.contains("<objName>alice</objName>"))
				aliceFile = (File) files.get(i);
		}
		// Two user files are expected: the root user of the prepared home and the user added
		// above.
		assertEquals(2, userFiles);
		assertNotNull(aliceFile);

		// The user is removed first so that the import has to recreate it instead of finding the
		// existing object.
		dm.removeObject(null, "alice", ut);
		// The startup callback gets only the data manager as a service and the path of the one
		// file; the password check afterwards shows that the credential was exported in a form the
		// import can verify.
		UamsProperties services = new UamsProperties();
		services.put("UamsDataManager", dm);
		UamsProperties p = new UamsProperties();
		p.put("import.file.location", aliceFile.getPath());
		new UamsObjectGenCtorStartup().onStartup(services, new UamsConfigProperitesImpl(p));
		UamsUser back = (UamsUser) dm.getObject(null, "alice", ut);
		assertTrue(back.isInRole("admin"));
		assertEquals("sales", back.getProperty("dept"));
		assertTrue(back.checkCredentials(new UamsPasswordCredential("pw")));
	}

	@Test
	public void userWhosePasswordCannotBeHashedFailsItsExport() throws Exception {
		UamsUserImpl u = new UamsUserImpl("nopw");
		// A null password leaves nothing to hash, so the handler must throw
		// UamsOperationException.
		u.setCredentials(new UamsPasswordCredential(null));
		Object2XmlHandler h = new UamsUser2XmlHandler();
		try {
			h.exportObject(u, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(),
				new Object2XmlContext(new Vector(), new Vector(), new Vector(), new Vector()));
			fail("exported without its credential");
		} catch (UamsOperationException e) {
		}
	}

	@Test
	public void exportToAFileThatCannotBeCreatedFails() throws Exception {
		// The export path's parent directory "missing" does not exist, so creating the file fails
		// and the helper must report it as UamsOperationException.
		System.setProperty("mellano.system.home", home.getPath());
		UamsProperties p = new UamsProperties();
		p.put("export.file.location", new File(home, "missing/uams_export.xml").getPath());
		try {
			new UamsObjectsExporterHelper().exportUamsObjects(null, new UamsConfigProperitesImpl(p));
			fail("export reported no error");
		} catch (UamsOperationException e) {
		}
	}

	@Test
	public void generatorBuildsObjectsFromXml() throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		// Roles are given as a comma-separated String[] value and level as an int; the assertions
		// check one held role and an Integer property of 3.
		String xml = "<objects><uamsObject><className>mellano.uams.UamsRole</className><objName>gen</objName><attributeList>"
			+ "<attribute><key>roles</key><dataType>String[]</dataType><value>admin,ops</value></attribute>"
			+ "<attribute><key>level</key><dataType>int</dataType><value>3</value></attribute></attributeList></uamsObject></objects>";
		Hashtable handlers = new Hashtable();
		handlers.put("mellano.uams.UamsRole", new UamsObjectSpecGeneratorHandlerImpl());
		UamsObjectGenerator g = new UamsObjectGeneratorImpl();
		// The handler table is keyed by the class name that appears in the className element.
		g.init(dm, null, handlers, false);
		g.generateObjects(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())));
		UamsRole r = (UamsRole) dm.getObject(null, "gen", dm.getTypeId(UamsRole.class.getName()));
		assertTrue(r.isInRole("ops"));
		assertEquals(new Integer(3), r.getProperty("level"));
	}

	@Test
	public void generatorUsesDefaultHandlerForUnlistedClass() throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		String xml = "<objects><uamsObject><className>mellano.uams.UamsRole</className><objName>plain</objName><attributeList>"
			+ "<attribute><key>roles</key><dataType>String[]</dataType><value>ops</value></attribute></attributeList></uamsObject></objects>";
		UamsObjectGenerator g = new UamsObjectGeneratorImpl();
		// With an empty table the generator must fall back to a default handler and still build
		// the role.
		g.init(dm, null, new Hashtable(), false);
		g.generateObjects(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())));
		UamsRole r = (UamsRole) dm.getObject(null, "plain", dm.getTypeId(UamsRole.class.getName()));
		assertTrue(r.isInRole("ops"));
	}

	/**
	 * Recursively adds every .xml file under dir to res; a null result from listFiles, as for a
	 * missing directory, is treated as empty.
	 */
	static void collect(File dir, List res) {
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
			if (fs[i].isDirectory())
				collect(fs[i], res);
			else if (fs[i].getName().endsWith(".xml"))
				res.add(fs[i]);
	}
}
