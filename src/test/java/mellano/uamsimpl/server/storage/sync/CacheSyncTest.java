package mellano.uamsimpl.server.storage.sync;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mellano.uams.UamsManager;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uamsimpl.server.storage.OldStorage;
import mellano.uamsimpl.server.storage.cache.SyncCachingManagerImpl;

/** Two SyncCachingManagerImpl nodes over one file store; a change on one drops the other's cached entry. */
public class CacheSyncTest {
	static SyncCachingManagerImpl[] nodes() throws Exception {
		UamsManager a = UamsSystem.getUamsManager();
		assertEquals(SyncCachingManagerImpl.class, a.getClass());
		a.openUamsSession(null);
		Thread.sleep(500); // distinct messanger ids (their start times)
		SyncCachingManagerImpl b = new SyncCachingManagerImpl();
		b.openUamsSession(null);
		return new SyncCachingManagerImpl[] {(SyncCachingManagerImpl) a, b};
	}

	/** Both nodes cache root; a property set through a is seen by b once a's change message arrived. */
	static void changeOnOneInvalidatesOther(SyncCachingManagerImpl a, SyncCachingManagerImpl b, String value) throws Exception {
		assertNull(a.getUser(null, "root").getProperty("dept"));
		assertNull(b.getUser(null, "root").getProperty("dept"));
		UamsUser u = a.getUser(null, "root");
		u.setProperties(new UamsProperties());
		u.setProperty("dept", value);
		a.setUser(null, u);
		for (int i = 0; i < 50 && b.getUser(null, "root").getProperty("dept") == null; i++)
			Thread.sleep(100);
		assertEquals(value, b.getUser(null, "root").getProperty("dept"));
	}

	/** Starts a class's main in a child JVM with the scratch home; returns the process. */
	static Process start(File home, String main, String... args) throws Exception {
		List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParent() + "/", main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Reads the process's output until a line contains text (or the output ends); returns what was read. */
	static String readUntil(Process p, String text) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuffer sb = new StringBuffer();
		for (String l; (l = r.readLine()) != null;) {
			sb.append(l).append('\n');
			if (l.contains(text))
				break;
		}
		return sb.toString();
	}

	static void waitPort(int port) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try {
				new Socket("localhost", port).close();
				return;
			} catch (java.io.IOException e) {
			}
		fail("nothing listens on " + port);
	}
}
