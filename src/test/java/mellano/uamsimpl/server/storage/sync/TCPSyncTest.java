package mellano.uamsimpl.server.storage.sync;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.Socket;

import mellano.uamsimpl.server.storage.OldStorage;
import mellano.uamsimpl.server.storage.cache.SyncCachingManagerImpl;

import org.junit.Test;

/** Cache sync over TCP through TCPSyncCoordinator run as its own process (conf/oldstorage/sync-tcp.properties). */
public class TCPSyncTest {
	@Test
	public void coordinatorKeepsCachesInStep() throws Exception {
		File home = OldStorage.boot("sync-tcp");
		Process coord = CacheSyncTest.start(home, "mellano.uamsimpl.server.storage.sync.tcp.TCPSyncCoordinator");
		Process main = null;
		try {
			assertTrue(CacheSyncTest.readUntil(coord, "outgoing msgs port : 17778").contains("Sync Coordinator Server starting"));
			CacheSyncTest.waitPort(17778);
			// the IN-channel refuses a class outside java.* and mellano.*
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream o = new ObjectOutputStream(b);
			o.writeObject(new javax.security.auth.x500.X500Principal("CN=x"));
			o.close();
			Socket s = new Socket("localhost", 18888);
			s.getOutputStream().write(b.toByteArray());
			assertTrue(CacheSyncTest.readUntil(coord, "X500Principal").contains("class not allowed"));
			s.close();
			SyncCachingManagerImpl[] n = CacheSyncTest.nodes();
			CacheSyncTest.changeOnOneInvalidatesOther(n[0], n[1], "tcp");
			OldStorage.logins(n[0]);

			// CacheSyncTCPMessanger's main signs on to the coordinator and prints what the nodes send
			main = CacheSyncTest.start(home, "mellano.uamsimpl.server.storage.sync.tcp.CacheSyncTCPMessanger", "1");
			assertTrue(CacheSyncTest.readUntil(main, "main sent msg").contains("main sent msg : "));
			mellano.uams.UamsUser root = n[0].getUser(null, "root");
			Thread.sleep(500);
			n[1].removeUser(null, "root");
			assertTrue(CacheSyncTest.readUntil(main, "GOT MSG").contains("DelSyncMessage"));

			// a synchronizer's first report, made at once after it, goes out (its messanger exists from the start)
			Thread.sleep(500);
			new StorageSyncManager(n[0], "mellano.uamsimpl.server.storage.sync.tcp.CacheSyncTCPMessanger").reportDelete(root);
			assertTrue(CacheSyncTest.readUntil(main, "GOT MSG").contains("DelSyncMessage"));
		} finally {
			if (main != null)
				main.destroyForcibly();
			coord.destroyForcibly();
		}
	}
}
