/*
 * Checks the periodic refresh that rewrites the timestamp held in slot 2 of each SUM session array
 * kept by the SUM application. The boot sets a refresh period of 1 for both refresh modules, and
 * the sleeps below are sized to that period. The second test shortens one UAMS session's
 * expiration and then watches its SUM timestamp advance, then stop advancing once the session has
 * expired.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.login.step.sum.JoltLoginTest;
import mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest;

import org.junit.BeforeClass;
import org.junit.Test;

/** JoltSessionRefreshModule and SumSessionRefreshModule stamp the SUM sessions of live UAMS sessions. */
public class SumSessionRefreshTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Both property keys set the refresh period to 1, so several passes fit into each of the
		// sleeps below.
		JoltLoginTest.start("sum.refresh.jolt.property.sum.refresh.period=1", "sum.refresh.sum.property.sum.refresh.period=1");
	}

	@Test
	public void sumSessionsAreStamped() throws Exception {
		assertEquals(1, JoltLoginTest.login("UamsLoginSP", null, "alice", "alice-pw", 0L, JoltLoginTest.env("PROD"), "h").getLoginCtx().getStatus());
		assertEquals(1, JoltLoginTest.login("UamsSumLoginSP", null, "alice", "alice-pw", 0L, JoltLoginTest.env("TEST"), "h").getLoginCtx().getStatus());
		// The two logins go through different login services and environments, and each adds one
		// SUM session.
		assertEquals(2, JoltLoginTest.app.sessions.size());
		long start = System.currentTimeMillis();
		Thread.sleep(2500);
		// Each SUM session is an Object[] whose element 2 holds a Long stamp; every one must be
		// newer than the time taken before the sleep.
		for (java.util.Iterator i = JoltLoginTest.app.sessions.values().iterator(); i.hasNext();)
			assertTrue(((Long)((Object[])i.next())[2]).longValue() > start);
	}

	@Test
	public void passesEndAndStampOnlyLiveSessionsAmongThousands() throws Exception {
		UamsSessionCtrlService sc = (UamsSessionCtrlService)UamsSystem.getService(null, "UamsSessionControl");
		// 5000 sessions fill a batch of the old page size: the pass still ends, so an expired session is stamped no more
		for (int i = 0; i < 5000; i++)
			sc.openSession(null, "many" + i, UamsSessionCtrlModuleTest.user("many"), null);
		UamsLoginContext c = JoltLoginTest.login("UamsLoginSP", null, "alice", "alice-pw", 0L, JoltLoginTest.env("PROD"), "h").getLoginCtx();
		UamsSession s = sc.getSession(null, c.getTicket());
		// The UAMS session's sum.sess.id property is the key of its SUM session in app.sessions.
		Object[] sum = (Object[])JoltLoginTest.app.sessions.get(s.getProperty("sum.sess.id"));
		long start = ((Long)sum[2]).longValue();
		// setSession stores the shortened expiration of 3000 ms, so the refresh passes see it.
		s.setExpiration(System.currentTimeMillis() + 3000);
		sc.setSession(null, s);
		Thread.sleep(5000);
		// Keeps the Long object itself; assertSame below then proves no new stamp was written
		// after expiry.
		Object stamped = sum[2];
		assertTrue(((Long)stamped).longValue() > start);
		Thread.sleep(1500);
		assertSame(stamped, sum[2]);
		// logout must still succeed on the ticket afterwards.
		assertTrue(((UamsLoginSP)UamsSystem.getService(null, "UamsLoginSP")).logout(c.getTicket()));
	}
}
