/*
 * Tests UamsLoginServlet over HTTP: boot adds the web modules and a user bob, then starts embedded
 * Tomcat on the home's webapp under /uams. Each request is a GET with query parameters; the login
 * result comes back in the uams-status, uams-ticket and uams-profile headers and is echoed in the
 * body. root and bob log in with status 1, while a wrong password or an unknown user gets status 4
 * and an empty ticket.
 */
package mellano.uamsimpl.server.authentication.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UamsLoginServlet as the web setup maps it (conf/ + conf/web, its web.xml in embedded Tomcat), over the
 * base setup's UamsAuthentication (the step login SP).
 */
public class UamsLoginServletTest {
	static Tomcat tomcat;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules");
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		int t = dm.getTypeId(UamsUser.class.getName());
		// bob is added through the data manager before Tomcat starts, so the servlet's logins can
		// find him.
		UamsUser u = (UamsUser) dm.newObject(null, "bob", t);
		u.setCredentials(new UamsPasswordCredential("bob-pw1"));
		dm.addObject(null, u, t);
		// Port 0 lets the connector pick a free port; the port actually bound is read back after
		// start.
		tomcat = UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	/**
	 * Every request must answer HTTP 200, rejected logins included, because the outcome is carried
	 * only in the uams-status header.
	 */
	static HttpURLConnection get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/uams/UamsLoginServlet?" + query).openConnection();
		c.setReadTimeout(20000);
		assertEquals(200, c.getResponseCode());
		return c;
	}

	@Test
	public void passwordLoginAnswersWithTicket() throws Exception {
		HttpURLConnection c = get("username=root&password=root&appId=web");
		assertEquals("1", c.getHeaderField("uams-status"));
		String ticket = c.getHeaderField("uams-ticket");
		assertTrue(((UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP")).isValidTicket(ticket));
		assertTrue(c.getHeaderField("uams-profile"), c.getHeaderField("uams-profile").contains("userId=root;"));
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole body a single token.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(body, body.contains("uams-status: 1") && body.contains("uams-ticket: " + ticket));
		assertEquals("1", get("username=bob&password=bob-pw1").getHeaderField("uams-status"));
	}

	@Test
	public void wrongPasswordAndUnknownUserAnswerRejected() throws Exception {
		HttpURLConnection c = get("username=root&password=bad");
		assertEquals("4", c.getHeaderField("uams-status"));
		// A rejection sends the uams-ticket header empty rather than leaving it out.
		assertEquals("", c.getHeaderField("uams-ticket"));
		assertEquals("4", get("username=nosuch&password=root").getHeaderField("uams-status"));
	}
}
