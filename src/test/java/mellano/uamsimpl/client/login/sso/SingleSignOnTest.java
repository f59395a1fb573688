package mellano.uamsimpl.client.login.sso;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: single sign-on in embedded Tomcat: the identity provider's servlets and two applications behind UamsSSOFilter. */
public class SingleSignOnTest {
	static Tomcat tomcat;
	static String base;
	static CookieManager browser;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		File sso = new File(home, "web-sso");
		UamsTestHome.append(new File(home, "uams.modules"), Files.readAllLines(new File(sso, "uams.modules").toPath()).toArray(new String[0]));
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("uams.web.port", String.valueOf(port));
		String app = new File(sso, "app").getPath();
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

	static String body(HttpURLConnection c) throws Exception {
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/** Sends a request (a form post when post is given) with the browser's cookies, following redirects; returns the last response. */
	static HttpURLConnection open(String url, String post) throws Exception {
		while (true) {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setInstanceFollowRedirects(false);
			for (Map.Entry<String, List<String>> e : browser.get(u.toURI(), new HashMap<String, List<String>>()).entrySet())
				for (String v : e.getValue())
					c.addRequestProperty(e.getKey(), v);
			if (post != null) {
				c.setDoOutput(true);
				OutputStream o = c.getOutputStream();
				o.write(post.getBytes("UTF-8"));
				o.close();
			}
			int code = c.getResponseCode();
			browser.put(u.toURI(), c.getHeaderFields());
			if (code / 100 != 3)
				return c;
			url = new URL(u, c.getHeaderField("Location")).toString();
			post = null;
		}
	}

	@Test
	public void loginOnceThenSecondApplicationWithoutPassword() throws Exception {
		HttpURLConnection c = open(base + "/app1/index.html", null);
		assertTrue(body(c).contains("uams_sso_password"));
		assertEquals("/UamsForms/PreLogin", c.getURL().getPath());
		c = open(base + "/UamsForms/PostLogin", "uams_sso_username=root&uams_sso_password=root");
		assertTrue(body(c).contains("Hello from a single sign-on application"));
		assertEquals("/app1/index.html", c.getURL().getPath());
		c = open(base + "/app2/index.html", null);
		assertTrue(body(c).contains("Hello from a single sign-on application"));
		assertEquals("/app2/index.html", c.getURL().getPath());
	}

	@Test
	public void wrongPasswordGoesBackToTheLoginForm() throws Exception {
		body(open(base + "/app1/index.html", null));
		String page = body(open(base + "/UamsForms/PostLogin", "uams_sso_username=root&uams_sso_password=bad"));
		assertFalse(page, page.contains("Hello"));
		assertTrue(page, page.contains("uams_sso_password"));
	}

	@Test
	public void invalidTicketIsSentToLogin() throws Exception {
		browser.getCookieStore().add(new URI(base), new HttpCookie("ticket", java.util.Base64.getEncoder().encodeToString("TkForged".getBytes())));
		String page = body(open(base + "/app1/index.html", null));
		assertFalse(page, page.contains("Hello"));
		assertTrue(page, page.contains("uams_sso_password"));
	}
}
