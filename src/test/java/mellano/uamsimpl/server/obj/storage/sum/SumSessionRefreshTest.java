package mellano.uamsimpl.server.obj.storage.sum;

import static org.junit.Assert.*;

import mellano.uamsimpl.server.login.step.sum.JoltLoginTest;

import org.junit.BeforeClass;
import org.junit.Test;

/** JoltSessionRefreshModule and SumSessionRefreshModule stamp the SUM sessions of live UAMS sessions. */
public class SumSessionRefreshTest {
	@BeforeClass
	public static void boot() throws Exception {
		JoltLoginTest.start("sum.refresh.jolt.property.sum.refresh.period=1", "sum.refresh.sum.property.sum.refresh.period=1");
	}

	@Test
	public void sumSessionsAreStamped() throws Exception {
		assertEquals(1, JoltLoginTest.login("UamsLoginSP", null, "alice", "alice-pw", 0L, JoltLoginTest.env("PROD"), "h").getLoginCtx().getStatus());
		assertEquals(1, JoltLoginTest.login("UamsSumLoginSP", null, "alice", "alice-pw", 0L, JoltLoginTest.env("TEST"), "h").getLoginCtx().getStatus());
		assertEquals(2, JoltLoginTest.app.sessions.size());
		long start = System.currentTimeMillis();
		Thread.sleep(2500);
		for (java.util.Iterator i = JoltLoginTest.app.sessions.values().iterator(); i.hasNext();)
			assertTrue(((Long)((Object[])i.next())[2]).longValue() > start);
	}
}
