package mellano.uamsimpl.server.authentication.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.authentication.cred.CredTicketHelperImpl;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: UamsLoginServlet in embedded Tomcat, over the UamsAuthentication of conf/login-cred. */
public class UamsLoginServletTest {
	static Tomcat tomcat;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		File home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/login-cred/uams.modules");
		UamsSystem.getProperty("x", null); // boots UamsSystem
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(UamsTestHome.root(home), "tomcat").getPath());
		tomcat.setPort(0);
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "login", new UamsLoginServlet());
		ctx.addServletMappingDecoded("/login", "login");
		tomcat.getConnector();
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	static HttpURLConnection get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + "/login?" + query).openConnection();
		assertEquals(200, c.getResponseCode());
		return c;
	}

	@Test
	public void passwordLoginAnswersWithTicket() throws Exception {
		HttpURLConnection c = get("username=root&password=root&req_flags=2&appId=web");
		assertEquals("1", c.getHeaderField("uams-status"));
		String ticket = c.getHeaderField("uams-ticket");
		assertTrue(new CredTicketHelperImpl().isValid(null, ticket));
		assertNotNull(c.getHeaderField("uams-profile"));
		InputStream in = c.getInputStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(body, body.contains("uams-status: 1") && body.contains("uams-ticket: " + ticket));
	}

	@Test
	public void wrongPasswordAnswersRejected() throws Exception {
		HttpURLConnection c = get("username=root&password=bad");
		assertEquals("4", c.getHeaderField("uams-status"));
		assertEquals("", c.getHeaderField("uams-ticket"));
	}
}
