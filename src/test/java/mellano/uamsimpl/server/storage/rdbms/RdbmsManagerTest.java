package mellano.uamsimpl.server.storage.rdbms;

import static org.junit.Assert.*;

import java.io.File;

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
		m.closeUamsSession(null);

		String out = UamsTestHome.runJava("-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParent() + "/",
			"mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl");
		assertTrue(out, out.contains("Dupplicated role was not added") && out.contains("Dupplicated user was not added"));
		assertTrue(out, out.contains("Test is OK!") && !out.contains("Opps"));
	}
}
