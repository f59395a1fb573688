package mellano.uamsimpl.server.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsManager;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uamsimpl.server.storage.cache.RefreshCachingManagerImpl;
import mellano.uamsimpl.server.storage.file.FileManagerImpl;
import mellano.uamsimpl.server.storage.trace.TraceManagerImpl;
import mellano.uamsimpl.shared.log.LogEvents;

import org.junit.Test;

/** Job 2: the chain of conf/oldstorage/chain.properties (trace, log, ticket switching, lock, policy, cache, files). */
public class ChainsTest {
	@Test
	public void chainOfManagers() throws Exception {
		OldStorage.boot("chain", "log.service.class=" + Recorder.class.getName());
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
		// the new user and the credential change, as LogEvents audit events of the session's owner
		assertEquals("[N/A:NEW_USER:carol, N/A:CREDENTIAL_CHANGE:carol]", Recorder.events.toString());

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

	/** Log service (log.service.class) recording the LogEvents events it gets. */
	public static class Recorder implements UamsLogService {
		static List events = new ArrayList();

		public void reportEvent(UamsLogEvent e) throws UamsIllegalArgumentException {
			if (e.getSource() instanceof LogEvents)
				events.add(e.getUser() + ":" + e.getSource().getEventInfo(e.getEventID()).name + ":" + e.getString(LogEvents.ATTR_USER));
		}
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
