/*
 * Runs the web application from the prepared home in embedded Tomcat, with the conf/web modules
 * appended, and requests its protected page as a browser would. Each test starts with a fresh
 * cookie manager installed as the JVM default, so HttpURLConnection keeps that test's cookies and
 * tickets() can count the ticket cookies it received. Tests cover a login by query parameters, the
 * redirect to the login form when there is no ticket, a refused password and a forged ticket
 * cookie.
 */
package mellano.uamsimpl.client.login.servlet;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestWeb.*;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Servlet login (ServletLoginModule, DataCollectorModule, MarkerModule) behind UamsSSOFilter in embedded Tomcat. */
public class ServletLoginFilterTest {
	static Tomcat tomcat;
	static String app;
	static CookieManager cookies;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules");
		// Port 0 is passed, so the port actually bound is read from the connector afterwards.
		tomcat = UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		app = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/app/index.html";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Before
	public void newBrowser() {
		// A new manager for each test, so a ticket from one test cannot let the next one in.
		cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookies);
	}

	static int tickets() {
		int n = 0;
		// Counts cookies by name only, whatever their domain or path.
		for (java.net.HttpCookie k : cookies.getCookieStore().getCookies())
			n += k.getName().equals("ticket") ? 1 : 0;
		return n;
	}

	@Test
	public void loginSetsTicketCookieAndLetsTheUserIn() throws Exception {
		HttpURLConnection c = get(app + "?USERNAME=root&PASSWORD=root");
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains("Hello"));
		assertEquals(1, tickets());
		// The same URL without credentials; only the stored cookie is sent.
		c = get(app); // the ticket cookie alone lets the user in again
		assertTrue(body(c).contains("Hello"));
	}

	@Test
	public void noTicketRedirectsToLoginForm() throws Exception {
		HttpURLConnection c = get(app);
		// The 302 shows that get does not follow the redirect.
		assertEquals(302, c.getResponseCode());
		String form = c.getHeaderField("Location");
		assertTrue(form, form.contains("/uams/UamsForms/LoginForm.jsp?"));
		// The Location may be relative, so it is resolved against the page URL.
		c = get(new URL(new URL(app), form).toString());
		assertTrue(body(c).contains("name=\"PASSWORD\""));
	}

	@Test
	public void wrongPasswordGetsNoPageNorTicket() throws Exception {
		HttpURLConnection c = get(app + "?USERNAME=root&PASSWORD=bad");
		assertFalse(body(c).contains("Hello"));
		assertEquals(0, tickets());
	}

	@Test
	public void invalidTicketIsSentToLogin() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app).openConnection();
		// Redirects are turned off so the 302 itself is seen; the Cookie header carries a base64
		// value that was never issued as a ticket.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", "ticket=" + java.util.Base64.getEncoder().encodeToString("forged".getBytes()));
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").contains("LoginForm.jsp"));
	}
}
