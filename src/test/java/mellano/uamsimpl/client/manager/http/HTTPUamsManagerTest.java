/*
 * Calls HTTPUamsManager against UamsObjectManagerServlet of the web application running in
 * embedded Tomcat. boot logs root in through UamsDirectLogin in this JVM and opens one manager
 * session from the resulting ticket, and the tests run their calls with that session. They cover
 * the user life cycle, duplicate and missing roles, and two kinds of refusal by the servlet. The
 * refusals are also probed with raw URL connections, whose errors come back in the UamsErrMessage
 * response header.
 */
package mellano.uamsimpl.client.manager.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPUamsManager over HTTP to UamsObjectManagerServlet of the web application in embedded Tomcat. */
public class HTTPUamsManagerTest {
	static Tomcat tomcat;
	static HTTPUamsManager manager;
	/**
	 * Opened once from root's ticket; the class-filter test casts it to UamsPrincipalImpl to read
	 * the ticket back as its name.
	 */
	static Object session;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules");
		tomcat = UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		// The servlet URL is built from the port Tomcat actually bound.
		manager = new HTTPUamsManager("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/UamsObjectManagerServlet");
		// Logs in with null indata and keeps only the ticket.
		String ticket = ((DirectLoginService) UamsSystem.getService(null, "UamsDirectLogin"))
			.login(null, "root", new UamsPasswordCredential("root"), null, 0, "localhost", "localhost", null).getTicket();
		session = manager.openUamsSession(new UamsPrincipalImpl(ticket));
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void addGetSetRemoveUser() throws Exception {
		UamsUserImpl bob = new UamsUserImpl("bob");
		// The password credential is set on the user before it is added.
		bob.setCredentials(new UamsPasswordCredential("bobpw"));
		manager.addUser(session, bob);
		UamsUser got = manager.getUser(session, "bob");
		assertEquals("bob", got.getName());
		got.setProperty("dept", "sales");
		// The fetched user is changed locally and written back with setUser; a fresh getUser must
		// show the new property.
		manager.setUser(session, got);
		assertEquals("sales", manager.getUser(session, "bob").getProperty("dept"));
		// A search filter with a limit of 10; bob must be the first match.
		UamsEnumeration e = manager.getUsers(session, "(user=b*)", 10);
		assertTrue(e.hasMore());
		assertEquals("bob", ((UamsUser) e.next()).getName());
		manager.removeUser(session, "bob");
		// After removeUser, getUser must throw UamsNotFoundException; if it returns, the test
		// reaches fail().
		try {
			manager.getUser(session, "bob");
			fail();
		} catch (UamsNotFoundException ex) {
		}
	}

	@Test
	public void requestWithoutAValidTicketIsRefused() throws Exception {
		// Opening a session with a principal that is not a ticket does not fail; the refusal comes
		// from the servlet on the first call.
		Object bogus = manager.openUamsSession(new UamsPrincipalImpl("Tnotaticket"));
		UamsUserImpl eve = new UamsUserImpl("eve");
		eve.addRole("admin");
		try {
			manager.addUser(bogus, eve);
			fail();
		} catch (UamsOperationException ex) {
			// The servlet's reason comes back in the exception message.
			assertTrue(ex.getMessage(), ex.getMessage().contains("ticket not valid"));
		}
		// A raw POST with the same bad ticket and a body that is not a serialized object still
		// gets the ticket error, so the ticket is checked before the body is read.
		URLConnection c = new URL(manager.urlStr).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("UamsTicket", "Tnotaticket");
		c.getOutputStream().write("plain text".getBytes());
		assertTrue(c.getHeaderField("UamsErrMessage"), c.getHeaderField("UamsErrMessage").contains("ticket not valid"));
		// eve was never stored, so the refused add had no effect.
		try {
			manager.getUser(session, "eve");
			fail();
		} catch (UamsNotFoundException ex) {
		}
	}

	@Test
	public void servletRefusesAClassOutsideJavaAndMellano() throws Exception {
		URLConnection c = new URL(manager.urlStr).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("UamsTicket", ((UamsPrincipalImpl) session).getName());
		// The ticket is valid, but the body is a serialized javax X500Principal; closing the
		// stream finishes the request before the headers are read.
		ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
		out.writeObject(new javax.security.auth.x500.X500Principal("CN=x"));
		out.close();
		assertTrue(c.getHeaderField("UamsErrMessage"), c.getHeaderField("UamsErrMessage").contains("class not allowed"));
	}

	@Test
	public void rolesAndDuplicates() throws Exception {
		// A second add of the same name throws UamsDuplicationException, and a second remove
		// throws UamsNotFoundException.
		manager.addRole(session, new UamsRoleImpl("clerk"));
		try {
			manager.addRole(session, new UamsRoleImpl("clerk"));
			fail();
		} catch (UamsDuplicationException ex) {
		}
		UamsRole r = manager.getRole(session, "clerk");
		assertEquals("clerk", r.getName());
		manager.removeRole(session, "clerk");
		try {
			manager.removeRole(session, "clerk");
			fail();
		} catch (UamsNotFoundException ex) {
		}
	}
}
