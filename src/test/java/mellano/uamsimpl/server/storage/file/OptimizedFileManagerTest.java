/*
 * Boots the file variant with manager.service.class set to OptimizedFileManagerImpl. That line is
 * appended after the variant's own lines. It then runs the same crud and sessions round trip that
 * FileManagerTest runs.
 */
package mellano.uamsimpl.server.storage.file;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsManager;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.OldStorage;

import org.junit.Test;

/** OptimizedFileManagerImpl as manager.service.class, its caches loaded from an existing uams.users. */
public class OptimizedFileManagerTest {
	@Test
	public void optimizedFileManagerServesOldApi() throws Exception {
		OldStorage.boot("file", "manager.service.class=mellano.uamsimpl.server.storage.file.OptimizedFileManagerImpl");
		UamsManager m = UamsSystem.getUamsManager();
		assertEquals(OptimizedFileManagerImpl.class, m.getClass());
		m.openUamsSession(null);
		OldStorage.crud(m, true);
		OldStorage.sessions(m);
		m.closeUamsSession(null);
	}
}
