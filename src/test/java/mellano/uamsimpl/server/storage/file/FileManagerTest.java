/*
 * Boots the file variant, checks that the configured manager is FileManagerImpl, and runs the
 * shared old-API round trip on it. The round trip covers the seeded root user, OldStorage.crud
 * with listing, then OldStorage.sessions.
 */
package mellano.uamsimpl.server.storage.file;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsManager;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.OldStorage;

import org.junit.Test;

/** FileManagerImpl as manager.service.class (conf/oldstorage/file.properties) over uams.users / uams.roles. */
public class FileManagerTest {
	@Test
	public void fileManagerServesOldApi() throws Exception {
		File home = OldStorage.boot("file");
		UamsManager m = UamsSystem.getUamsManager();
		assertEquals(FileManagerImpl.class, m.getClass());
		m.openUamsSession(null);
		assertTrue(m.getUser(null, "root").isInRole("admin"));
		assertTrue(m.getUser(null, "root").checkCredentials(new UamsPasswordCredential("root")));
		OldStorage.crud(m, true);
		// crud leaves alice stored, so by this point both storage files must exist as regular
		// files in the home.
		assertTrue(new File(home, "uams.users").isFile() && new File(home, "uams.roles").isFile());
		OldStorage.sessions(m);
		m.closeUamsSession(null);
	}
}
