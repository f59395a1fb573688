/*
 * Runs the UAMS web app in embedded Tomcat at /uams with web and ACM module lines, and seeds ann
 * after start. A credential post redirects to ChooseEnvForm listing ann's environments, and
 * posting the chosen env reaches the app with exactly one ticket cookie. Tests that log in use
 * their own CookieManager, and the shared default one is emptied before each test.
 */
package mellano.uamsx.acm.client.login.servlet;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestWeb.*;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ACM servlet login in embedded Tomcat (conf/web + conf/acm + conf/acm/web.modules). */
public class ACMServletLoginTest {
	static Tomcat tomcat;
	static String app, base;

	@BeforeClass
	public static void boot() throws Exception {
		File home = AcmSetup.prepare(UamsTestHome.read(new File("conf/acm/web.modules")));
		// conf/web goes before the ACM lines: append it, then the ACM files again
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules", "conf/acm/uams.modules", "conf/acm/web.modules");
		// Port 0 gives any free port; the real port is read back from the connector for base.
		tomcat = UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		// ann is seeded only after Tomcat and UAMS have started.
		AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/";
		app = base + "app/index.html";
		// HttpURLConnection consults the default CookieHandler, so cookies from any request made
		// without its own manager persist until noCookies clears them.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@Before
	public void noCookies() {
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void loginAsksForTheEnvironmentThenLetsTheUserIn() throws Exception {
		CookieManager browser = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		HttpURLConnection c = open(browser, base + "app/", "USERNAME=ann&PASSWORD=ann-pw&APP_ID=APP1");
		String page = c.getURL().toString();
		// After redirects the final URL is the APP1 environment form, and its query ends with
		// "&envs=LE_Prod$" for ann's one environment.
		assertTrue(page, page.contains("/uams/APP1Forms/ChooseEnvForm.jsp?") && page.endsWith("&envs=LE_Prod$"));
		assertTrue(body(c).contains("name=\"env\""));
		c = open(browser, base + "app/", "APP_ID=APP1&env=LE_Prod");
		assertTrue(body(c).contains("Hello"));
		assertEquals(1, tickets(browser));
	}

	/**
	 * Counts cookies named "ticket": 1 after a completed login, 0 after a wrong password.
	 */
	static int tickets(CookieManager browser) {
		int n = 0;
		for (java.net.HttpCookie k : browser.getCookieStore().getCookies())
			n += k.getName().equals("ticket") ? 1 : 0;
		return n;
	}

	@Test
	public void wrongPasswordReturnsToTheLoginForm() throws Exception {
		CookieManager browser = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		HttpURLConnection c = open(browser, base + "app/", "USERNAME=ann&PASSWORD=nope&APP_ID=APP1");
		assertTrue(c.getURL().toString(), c.getURL().toString().contains("/uams/APP1Forms/LoginForm.jsp?"));
		assertTrue(body(c).contains("name=\"PASSWORD\""));
		assertEquals(0, tickets(browser));
	}

	@Test
	public void formsUrlFollowsTheApplication() throws Exception {
		// The response's Location header is read directly. APP1 maps to /uams/APP1Forms, and an
		// unknown application such as OTHER falls back to /uams/UamsForms.
		HttpURLConnection c = get(app + "?APP_ID=APP1");
		assertTrue(c.getHeaderField("Location").contains("/uams/APP1Forms/LoginForm.jsp"));
		c = get(app + "?APP_ID=OTHER");
		assertTrue(c.getHeaderField("Location").contains("/uams/UamsForms/LoginForm.jsp"));
	}
}
