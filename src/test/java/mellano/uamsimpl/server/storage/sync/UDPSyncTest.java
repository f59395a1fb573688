/*
 * Boots the UDP multicast sync configuration and makes two caching nodes. It checks that a change
 * made through one node reaches the other, then runs the shared login checks on the first node.
 */
package mellano.uamsimpl.server.storage.sync;

import mellano.uamsimpl.server.storage.OldStorage;
import mellano.uamsimpl.server.storage.cache.SyncCachingManagerImpl;

import org.junit.Test;

/** Cache sync over UDP multicast on loopback (conf/oldstorage/sync-udp.properties). */
public class UDPSyncTest {
	@Test
	public void multicastKeepsCachesInStep() throws Exception {
		OldStorage.boot("sync-udp");
		SyncCachingManagerImpl[] n = CacheSyncTest.nodes();
		CacheSyncTest.changeOnOneInvalidatesOther(n[0], n[1], "udp");
		OldStorage.logins(n[0]);
	}
}
