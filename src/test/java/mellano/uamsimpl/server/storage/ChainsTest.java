package mellano.uamsimpl.server.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uamsimpl.server.storage.cache.RefreshCachingManagerImpl;
import mellano.uamsimpl.server.storage.file.FileManagerImpl;
import mellano.uamsimpl.server.storage.trace.TraceManagerImpl;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** The chain of conf/oldstorage/chain.properties (trace, log, ticket switching, lock, policy, cache, files). */
public class ChainsTest {
	@Test
	public void chainOfManagers() throws Exception {
		File home = OldStorage.boot("chain");
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		UamsManager m = UamsSystem.getUamsManager();
		assertEquals(TraceManagerImpl.class, m.getClass());
		m.openUamsSession(null);
		UamsUser u = new UamsUserImpl("carol");
		u.setCredentials(new UamsPasswordCredential("abc"));
		try {
			m.addUser(null, u);
			fail("short password accepted");
		} catch (UamsException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("at least 4 characters"));
		}
		u.setCredentials(new UamsPasswordCredential("abcd1"));
		m.addUser(null, u);
		u = m.getUser(null, "carol");
		u.setCredentials(new UamsPasswordCredential("abcd2"));
		m.setUser(null, u);
		m.getUser(null, "root");
		System.setErr(err);
		assertTrue(trace.toString(), trace.toString().contains(">>>TraceManagerImpl: getUser : ") && trace.toString().contains("carol"));
		assertFalse(trace.toString(), trace.toString().contains("root"));
		// the new user and the credential change reach the published UamsLog (the text log in the root)
		String log = UamsTestHome.read(new File(UamsTestHome.root(home), "uams_text0.log"));
		assertEquals(log, 2, log.split("\\| carol\n", -1).length - 1);

		// ticket switching: a UAMS session name stands for the user of its "ticket"
		UamsSession s = UamsSessionCtrl.getSessionCtrlService().openSession(null, "sess-carol", u, null);
		s.setProperty("ticket", "carol");
		UamsSessionCtrl.getSessionCtrlService().setSession(null, s);
		assertEquals("carol", m.getUser(null, "sess-carol").getName());

		// three bad logins lock carol: the right password is then refused as locked
		UamsAuthenticationService as = UamsAuthentication.getAuthenticationService(null);
		for (int i = 0; i < 3; i++)
			assertEquals(4, as.authenticate(null, "carol", new UamsPasswordCredential("bad"), null, 0L, 0L, null).getStatus());
		assertEquals(3, m.getUser(null, "carol").getBadLoginCount());
		UamsAuthenticationContext c = as.authenticate(null, "carol", new UamsPasswordCredential("abcd2"), null, 0L, 0L, null);
		assertEquals(4, c.getStatus());
		assertEquals(2L, c.getUserStatus());
		m.closeUamsSession(null);
	}

	/** The refreshing cache built as the chain builds it: a change behind it shows only after refreshUsers. */
	@Test
	public void refreshCachingManager() throws Exception {
		RefreshCachingManagerImpl c = new RefreshCachingManagerImpl();
		c.openUamsSession(null);
		FileManagerImpl f = new FileManagerImpl();
		UamsUser u = c.getUser(null, "root");
		u.setProperties(new UamsProperties());
		u.setProperty("dept", "it");
		f.setUser(null, u);
		assertNull(c.getUser(null, "root").getProperty("dept"));
		c.refreshUsers();
		assertEquals("it", c.getUser(null, "root").getProperty("dept"));
		c.closeUamsSession(null);
	}
}
