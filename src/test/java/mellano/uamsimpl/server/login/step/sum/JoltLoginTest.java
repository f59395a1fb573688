/*
 * Tests the login SP that conf/sum configures, against a SUM application run inside the test, and
 * holds the boot and login helpers that SumLoginTest reuses. start prepares a scratch home, starts
 * the application, writes the port it returns into the module and property settings, installs a
 * Jolt session pool manager for that port, and only then makes its first service lookup. login
 * looks up an SP by name and sends name, password, flags, input table and client host. env builds
 * the input table that names the environment.
 */
package mellano.uamsimpl.server.login.step.sum;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;
import tuxedo.sum.SumApplication;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SUM step SP bound as UamsLoginSP by conf/sum logs a SUM user in. */
public class JoltLoginTest {
	/**
	 * Static, so SumLoginTest sees the same home and application through start.
	 */
	public static File home;
	/**
	 * The tests inspect the application's sessions map and audit list to see what the SUM step did
	 * there.
	 */
	public static SumApplication app;

	/** Boots UamsSystem from a scratch copy of conf/ + conf/sum, with the SUM application stand-in on a free port. */
	public static void start(String... extra) throws Exception {
		home = UamsTestHome.prepare();
		// Set before the service lookup at the end of start, so that lookup finds the scratch
		// home.
		System.setProperty("mellano.system.home", home.getPath());
		app = SumApplication.load("conf/sum/sum_app.properties");
		// Passing 0 leaves the port to the application; the returned value is the one written into
		// every URL below.
		int port = app.start(0);
		File modules = new File(home, "uams.modules");
		UamsTestHome.appendFiles(modules, "conf/sum/uams.modules");
		UamsTestHome.append(modules, "sum.pool.property.url=//localhost:" + port, "sum.pool.thread.property.url=//localhost:" + port);
		UamsTestHome.append(new File(home, "uams.properties"), UamsTestHome.read(new File("conf/sum/uams.properties")),
			"jolt.connection.url=//localhost:" + port);
		// Extra module lines may contain the token PORT, which is replaced by the real port; with
		// port 40123, "x.url=//h:PORT" becomes "x.url=//h:40123".
		for (int i = 0; i < extra.length; i++)
			UamsTestHome.append(modules, extra[i].replace("PORT", String.valueOf(port)));
		bea.jolt.pool.servlet.ServletSessionPoolManager mgr = new bea.jolt.pool.servlet.ServletSessionPoolManager();
		mgr.createSessionPool("sum", "//localhost:" + port, "uams", "uams");
		// The manager goes into the static poolmgr field, so code that reads that field uses this
		// pool for the "sum" sessions.
		bea.jolt.pool.SessionPoolManager.poolmgr = mgr;
		// This lookup comes last, after the files and the pool are in place.
		UamsSystem.getService(null, "UamsLoginSP");
	}

	/**
	 * Password logins only: pwd always goes in wrapped as a UamsPasswordCredential, and ctx is
	 * passed through unchanged, null in every test here.
	 */
	public static UamsLoginSPResponse login(String spName, UamsLoginContext ctx, String name, String pwd, long flags, java.util.Hashtable in, String host) throws Exception {
		UamsLoginSP sp = (UamsLoginSP)UamsSystem.getService(null, spName);
		return sp.login(ctx, new LoginInputData(name, new UamsPasswordCredential(pwd), null, flags, host, "access.host", in));
	}

	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	/**
	 * Raw Hashtable with the single key "environment".
	 */
	public static Hashtable env(String e) {
		Hashtable in = new Hashtable();
		in.put("environment", e);
		return in;
	}

	@Test
	public void sumUserLogsInWithEnvironmentRolesAndSumSession() throws Exception {
		UamsLoginSPResponse r = login("UamsLoginSP", null, "alice", "alice-pw", 0L, env("PROD"), "wks9");
		UamsLoginContext c = r.getLoginCtx();
		// The SP's interaction data is the assertion message, so a failed login prints it.
		assertEquals(String.valueOf(r.getInteractionData()), 1, c.getStatus());
		UamsSessionCtrlService sc = (UamsSessionCtrlService)UamsSystem.getService(null, "UamsSessionControl");
		// The ticket from the login context finds the session whose properties the SUM step
		// filled.
		UamsSession s = sc.getSession(null, c.getTicket());
		assertEquals("M1", s.getProperty("sum.market.code"));
		assertEquals("ADM", s.getProperty("sum.profile.id"));
		assertEquals("20261217", s.getProperty("sum.logical.date"));
		assertEquals("alice", s.getProperty("sum.user.short.name"));
		assertTrue(s.isInRole("ADM"));
		// sum.sess.id is the key of the application's own session: present after login and gone
		// after logout, so logout ends the SUM session too.
		Integer sumSess = (Integer)s.getProperty("sum.sess.id");
		assertTrue(app.sessions.containsKey(sumSess));
		assertTrue(app.audit.size() > 0);
		assertTrue(((UamsLoginSP)UamsSystem.getService(null, "UamsLoginSP")).logout(c.getTicket()));
		assertFalse(app.sessions.containsKey(sumSess));
	}

	@Test
	public void wrongPasswordBadUserAndHostNotAllowedAreRefused() throws Exception {
		assertEquals(4, login("UamsLoginSP", null, "alice", "bad", 0L, env("PROD"), "wks9").getLoginCtx().getStatus());
		assertEquals(4, login("UamsLoginSP", null, "nobody", "x", 0L, env("PROD"), "wks9").getLoginCtx().getStatus());
		// bob's password is right, but host wks9 gets 4 while wks1 gets 1, so the result depends
		// on the client host.
		assertEquals(4, login("UamsLoginSP", null, "bob", "bob-pw", 0L, env("PROD"), "wks9").getLoginCtx().getStatus());
		assertEquals(1, login("UamsLoginSP", null, "bob", "bob-pw", 0L, env("PROD"), "wks1").getLoginCtx().getStatus());
	}
}
