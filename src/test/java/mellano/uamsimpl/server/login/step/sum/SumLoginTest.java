/*
 * Tests two more SPs of conf/sum, the plain SUM login and the CRM sign-on, with the boot, login
 * and env helpers of JoltLoginTest. Each test either reads the session found through the login
 * ticket or checks the status of a refused login.
 */
package mellano.uamsimpl.server.login.step.sum;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

import org.junit.BeforeClass;
import org.junit.Test;

/** UamsSumLoginSP and the CRM sign-on UamsSumCrmLoginSP of conf/sum log SUM users in. */
public class SumLoginTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Boots with no extra module lines; this start also sets JoltLoginTest.app, which the
		// first test reads.
		JoltLoginTest.start();
	}

	@Test
	public void sumUserLogsInWithEnvironmentApplicationsAndSumSession() throws Exception {
		UamsLoginContext c = JoltLoginTest.login("UamsSumLoginSP", null, "alice", "alice-pw", 0L, JoltLoginTest.env("PROD"), "wks9").getLoginCtx();
		assertEquals(1, c.getStatus());
		UamsSession s = ((UamsSessionCtrlService)UamsSystem.getService(null, "UamsSessionControl")).getSession(null, c.getTicket());
		assertEquals("M1", s.getProperty("sum.market.code"));
		assertEquals("ADM", s.getProperty("sum.profile.id"));
		assertEquals("WP101", s.getProperty("sum.work.position.code"));
		// sum.application.access holds a Hashtable that maps an application code to its access
		// value.
		assertEquals("allowed", ((Hashtable)s.getProperty("sum.application.access")).get("BILLING"));
		// The session id stored in the UAMS session must exist in the application's own session
		// table.
		assertTrue(JoltLoginTest.app.sessions.containsKey(s.getProperty("sum.sess.id")));
	}

	@Test
	public void wrongPasswordBadUserAndHostNotAllowedAreRefused() throws Exception {
		assertEquals(4, JoltLoginTest.login("UamsSumLoginSP", null, "alice", "bad", 0L, JoltLoginTest.env("PROD"), "wks9").getLoginCtx().getStatus());
		assertEquals(4, JoltLoginTest.login("UamsSumLoginSP", null, "nobody", "x", 0L, JoltLoginTest.env("PROD"), "wks9").getLoginCtx().getStatus());
		// The same three refusals as in JoltLoginTest, each expecting 4, made against this SP.
		assertEquals(4, JoltLoginTest.login("UamsSumLoginSP", null, "bob", "bob-pw", 0L, JoltLoginTest.env("PROD"), "wks9").getLoginCtx().getStatus());
	}

	@Test
	public void crmLineStandsForThePassword() throws Exception {
		// crm logs in with status 1 using an empty input table and the password "ignored", so this
		// SP is expected not to judge the password text.
		assertEquals(1, JoltLoginTest.login("UamsSumCrmLoginSP", null, "crm", "ignored", 0L, new Hashtable(), "wks9").getLoginCtx().getStatus());
	}
}
