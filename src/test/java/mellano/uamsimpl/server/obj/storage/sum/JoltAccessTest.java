/*
 * Checks the Jolt access services and pools of conf/sum against the application that
 * JoltLoginTest.start runs. The extra properties add a pool, sum.pool.idle, whose idle, cleaner
 * and expiration times are all 1. Services are looked up by name and called with a JoltDataSet,
 * and fields are read from the returned data set. poolMainsRunAgainstTheApplication captures
 * System.out to count the pool mains' output.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsTuxedoApplicationException;
import mellano.uamsimpl.server.login.step.sum.JoltLoginTest;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.ThreadJoltConnectionPool;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Jolt pools and access services of conf/sum call the SUM application. */
public class JoltAccessTest {
	@BeforeClass
	public static void boot() throws Exception {
		// The short times let the idle pool close and replace its sessions within the sleep in
		// deadSessionIsReplacedAndIdleOneExpired.
		JoltLoginTest.start("sum.pool.idle.property.idle.time=1", "sum.pool.idle.property.cleaner.sleep.time=1", "sum.pool.idle.property.expiration.time=1",
			"sum.pool.idle.mcid=sum.pool.idle", "sum.pool.idle.class=" + JoltObjectPoolModule.class.getName(),
			"sum.pool.idle.property.url=//localhost:PORT");
	}

	/**
	 * A data set with the given id and a single USER_ID int.
	 */
	static JoltDataSet userDetails(String id, int userId) {
		JoltDataSet in = new JoltDataSet(id);
		in.addInt("USER_ID", userId);
		return in;
	}

	static JoltAccessService access(String name) throws Exception {
		return (JoltAccessService)UamsSystem.getService(null, name);
	}

	@Test
	public void accessServicesCallTheApplication() throws Exception {
		// User 101 returns alice; the multi service below returns bob for 102.
		assertEquals("alice", access("UamsJoltAccess").callService("seGtUsrDet00", userDetails("a", 101)).getStringDef("USER_SHORT_NAME", null));
		// the multi service goes first to the WebLogic session pool; without a pool manager, to the
		// multi pool (round robin over two pools, each session released to the pool it came from)
		assertEquals("bob", access("UamsJoltMultiAccess").callService("seGtUsrDet00", userDetails("b", 102)).getStringDef("USER_SHORT_NAME", null));
		// Clears the static pool manager for these calls and restores it in finally, so later
		// tests still see it.
		bea.jolt.pool.SessionPoolManager mgr = bea.jolt.pool.SessionPoolManager.poolmgr;
		bea.jolt.pool.SessionPoolManager.poolmgr = null;
		try {
			// Two calls, so the round robin uses both pools.
			for (int i = 0; i < 2; i++)
				assertEquals("bob", access("UamsJoltMultiAccess").callService("seGtUsrDet00", userDetails("b", 102)).getStringDef("USER_SHORT_NAME", null));
		} finally {
			bea.jolt.pool.SessionPoolManager.poolmgr = mgr;
		}
		// the cache keys on service and data set id
		JoltAccessService cache = access("UamsJoltCacheAccess");
		// Both calls use data set id "same". The second asks for 102 but still gets alice, because
		// the result is cached by service and id.
		assertEquals("alice", cache.callService("seGtUsrDet00", userDetails("same", 101)).getStringDef("USER_SHORT_NAME", null));
		assertEquals("alice", cache.callService("seGtUsrDet00", userDetails("same", 102)).getStringDef("USER_SHORT_NAME", null));
	}

	@Test
	public void applicationErrorIsRaised() throws Exception {
		try {
			// User 999 makes the application return an error, which must be raised as
			// UamsTuxedoApplicationException.
			access("UamsJoltAccess").callService("seGtUsrDet00", userDetails("x", 999));
			fail();
		} catch (UamsTuxedoApplicationException e) {
		}
	}

	@Test
	public void deadSessionIsReplacedAndIdleOneExpired() throws Exception {
		// the pool sum.pool.idle (idle.time=1) ends its idle sessions and opens new ones
		java.util.List open = new java.util.ArrayList(JoltLoginTest.app.sockets);
		// After 4 seconds at least one socket from the snapshot must be gone, since idle sessions
		// were closed.
		Thread.sleep(4000);
		assertFalse(JoltLoginTest.app.sockets.containsAll(open));
		access("UamsJoltAccess").callService("seGtSystDt00", new JoltDataSet("d"));
		// After the connections drop, the next call fails with an operation error that is not an
		// application error. The call after it succeeds on a fresh session, returning an
		// eight-character SYSTEM_DATE.
		JoltLoginTest.app.dropConnections();
		try {
			access("UamsJoltAccess").callService("seGtSystDt00", new JoltDataSet("d"));
			fail();
		} catch (UamsOperationException e) {
			assertFalse(e instanceof UamsTuxedoApplicationException);
		}
		assertTrue(access("UamsJoltAccess").callService("seGtSystDt00", new JoltDataSet("d")).getStringDef("SYSTEM_DATE", "").length() == 8);
	}

	@Test
	public void poolMainsRunAgainstTheApplication() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured and System.out is restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			JoltConnectionPool.main(new String[] {"//localhost:" + JoltLoginTest.app.port});
			ThreadJoltConnectionPool.main(new String[] {"//localhost:" + JoltLoginTest.app.port});
		} finally {
			System.setOut(out);
		}
		// The number of pieces after split, minus one, counts occurrences; each of the two mains
		// is expected to print Alive and OK once.
		assertEquals(2, buf.toString().split("Alive").length - 1);
		assertEquals(2, buf.toString().split("OK").length - 1);
	}
}
