/*
 * Tests single sign-on across three web contexts in one embedded Tomcat: /UamsForms serves the
 * identity provider, and /app1 and /app2 serve the same application directory. A request to an
 * application without a ticket ends at the provider's login form. Posting credentials to PostLogin
 * returns the browser to the page it first asked for, and the cookie it leaves lets the other
 * application in with no password. Each test passes its own cookie jar to open and reads the final
 * URL, after redirects, from the connection.
 */
package mellano.uamsimpl.client.login.sso;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestWeb.*;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;

import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Single sign-on in embedded Tomcat: the identity provider's servlets and two applications behind UamsSSOFilter. */
public class SingleSignOnTest {
	static Tomcat tomcat;
	static String base;
	static CookieManager browser;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		File sso = new File(home, "web-sso");
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web-sso/uams.modules");
		// The port is fixed before start and published as uams.web.port, so the setting exists
		// before Tomcat and the modules start.
		int port = freePort();
		System.setProperty("uams.web.port", String.valueOf(port));
		String app = new File(sso, "app").getPath();
		// Both applications are deployed from the same directory under different context paths.
		tomcat = UamsWebAppStartup.start(port, "/UamsForms", new File(sso, "idp").getPath(), "/app1", app, "/app2", app);
		base = "http://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Before
	public void newBrowser() {
		// the browser's own cookie jar (not the JVM's default, which the servers' URL checks use too)
		browser = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}

	@Test
	public void loginOnceThenSecondApplicationWithoutPassword() throws Exception {
		// A null body makes this a plain GET.
		HttpURLConnection c = open(browser, base + "/app1/index.html", null);
		assertTrue(body(c).contains("uams_sso_password"));
		// The redirects end at the provider's PreLogin, which shows the password form.
		assertEquals("/UamsForms/PreLogin", c.getURL().getPath());
		c = open(browser, base + "/UamsForms/PostLogin", "uams_sso_username=root&uams_sso_password=root");
		assertTrue(body(c).contains("Hello from a single sign-on application"));
		// After login the browser lands back on the application page it first requested.
		assertEquals("/app1/index.html", c.getURL().getPath());
		// No credentials are sent; only the cookies from the login reach app2.
		c = open(browser, base + "/app2/index.html", null);
		assertTrue(body(c).contains("Hello from a single sign-on application"));
		assertEquals("/app2/index.html", c.getURL().getPath());
	}

	@Test
	public void applicationParametersComeBackAfterLogin() throws Exception {
		// Requested first so the login has a target page; the query holds an encoded ampersand.
		body(open(browser, base + "/app1/index.html?dept=R%26D", null));
		HttpURLConnection c = open(browser, base + "/UamsForms/PostLogin", "uams_sso_username=root&uams_sso_password=root");
		assertTrue(body(c).contains("Hello from a single sign-on application"));
		assertEquals("/app1/index.html", c.getURL().getPath());
		// The query must come back still encoded, so R%26D stays one parameter value and is not
		// split at the ampersand.
		assertTrue(c.getURL().getQuery(), c.getURL().getQuery().contains("dept=R%26D"));
	}

	@Test
	public void wrongPasswordGoesBackToTheLoginForm() throws Exception {
		body(open(browser, base + "/app1/index.html", null));
		// A wrong password shows the form again instead of the application page.
		String page = body(open(browser, base + "/UamsForms/PostLogin", "uams_sso_username=root&uams_sso_password=bad"));
		assertFalse(page, page.contains("Hello"));
		assertTrue(page, page.contains("uams_sso_password"));
	}

	@Test
	public void missingPasswordBringsTheLoginFormBack() throws Exception {
		body(open(browser, base + "/app1/index.html", null));
		// The post has no password field at all, and the form comes back.
		String page = body(open(browser, base + "/UamsForms/PostLogin", "uams_sso_username=root"));
		assertTrue(page, page.contains("uams_sso_password"));
	}

	@Test
	public void invalidTicketIsSentToLogin() throws Exception {
		// A forged, base64-encoded ticket cookie is put into the jar for the host before the
		// request.
		browser.getCookieStore().add(new URI(base), new HttpCookie("ticket", java.util.Base64.getEncoder().encodeToString("TkForged".getBytes())));
		String page = body(open(browser, base + "/app1/index.html", null));
		assertFalse(page, page.contains("Hello"));
		assertTrue(page, page.contains("uams_sso_password"));
	}
}
