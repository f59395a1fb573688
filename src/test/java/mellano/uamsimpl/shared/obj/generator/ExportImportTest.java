package mellano.uamsimpl.shared.obj.generator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.tools.UamsExportService;
import mellano.uamsimpl.server.obj.startup.UamsObjectGenCtorStartup;
import mellano.uamsimpl.server.obj.storage.ObjSetup;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;

import org.junit.Test;

/** Job 7: paged XML export through UamsExportService, and the import of such a file. */
public class ExportImportTest {
	@Test
	public void exportInPagesThenImportBack() throws Exception {
		File home = ObjSetup.prepare();
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		int ut = dm.getTypeId(UamsUser.class.getName());
		UamsUserImpl u = new UamsUserImpl("alice");
		u.setCredentials(new UamsPasswordCredential("pw"));
		u.addRole("admin");
		u.setProperty("dept", "sales");
		dm.addObject(null, u, ut);

		ExportUtils.ExportInput in = new ExportUtils.ExportInput();
		File out = new File(home, "export");
		in.setExportFilesLocation(out.getPath());
		in.setExportProperties("");
		in.setNumberObjectsInFile(1);
		UamsExportService ex = (UamsExportService) UamsSystem.getService(null, "UamsExportService");
		assertEquals(0, ex.exportObjects(null, in));
		List files = new ArrayList();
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
		assertEquals(2, userFiles);
		assertNotNull(aliceFile);

		dm.removeObject(null, "alice", ut);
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

	static void collect(File dir, List res) {
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
			if (fs[i].isDirectory())
				collect(fs[i], res);
			else if (fs[i].getName().endsWith(".xml"))
				res.add(fs[i]);
	}
}
