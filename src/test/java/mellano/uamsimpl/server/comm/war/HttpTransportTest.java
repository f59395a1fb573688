package mellano.uamsimpl.server.comm.war;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.log.UamsLogService;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.log.Events;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server JVM runs the shipped webapp conf/transport/webapp in embedded Tomcat 9 (its listener boots
 * UAMS from a copy of conf/; TransportServlet on /transport, UamsTransportServlet on /uamstransport). The client
 * is conf/client with conf/transport/client.modules, its connection pointed at /uamstransport (UAMS
 * serialization); JavaProps goes to /transport (Java serialization).
 */
public class HttpTransportTest {
	static Process server;
	static File serverHome;
	static int port;

	@BeforeClass
	public static void boot() throws Exception {
		port = RemoteAccessTest.freePort();
		serverHome = UamsTestHome.prepare("conf", null);
		server = RemoteAccessTest.startServer(serverHome, HttpTransportTest.class.getName(), "" + port,
			new File(serverHome, "transport/webapp").getPath());
		// Tomcat listens on 127.0.0.1 only (clientHome sets the host's address for the TCP server)
		File home = RemoteAccessTest.clientHome("conf/client", "uams.http.port=" + port, "uams.server.host=127.0.0.1");
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/transport/client.modules");
		String c = "mellano.uamsimpl.client.comm.impl.";
		UamsTestHome.append(new File(home, "uams.modules"),
			"comm.conn.property.url=http://%uams.server.host%:%uams.http.port%/uams/uamstransport",
			"comm.conn.property.uams.serialization=true",
			RemoteAccessTest.module("http.java", c + "URLObjectConnModule", "private", "property.url=http://127.0.0.1:" + port + "/uams/transport"),
			RemoteAccessTest.module("inv.java", c + "UamsInvokerModule", "private", "property.invoker.connnames=http.java", "dependency.0=http.java",
				"dependency.1=comm.impl.LoadBalancingModule"),
			RemoteAccessTest.module("JavaProps", c + "UamsLocalPropertiesManagerProxyModule", "public", "bindname.0=JavaProps",
				"property.invoker.class=inv.java", "property.servicename=UamsLocalPropertiesManager", "dependency.0=inv.java"));
	}

	@AfterClass
	public static void stop() {
		server.destroyForcibly();
	}

	@Test
	public void requestsArePutToTheServlets() throws Exception {
		UamsSystemPropertiesReader sys = (UamsSystemPropertiesReader) UamsSystem.getService(null, "UamsSystemProperties");
		assertEquals("3", sys.getString(null, "policy.account.lockout.count", "none"));
		assertEquals(1800, sys.getInt(null, "policy.account.expiration.time", 0));
		UamsLocalPropertiesManager lp = (UamsLocalPropertiesManager) UamsSystem.getService(null, "JavaProps");
		lp.set(null, "http.key", "v2");
		assertEquals("v2", lp.get(null, "http.key", null));
		try {
			lp.remove(null, null);
			fail();
		} catch (UamsIllegalArgumentException e) {
			assertEquals("Key is null.", e.getMessage());
		}
	}

	/** /transport reads no class outside java.*, mellano.* and UamsSerializable: the reply is an error naming the refusal. */
	@Test
	public void transportServletRefusesAClassOutsideTheAllowList() throws Exception {
		java.net.URLConnection c = new java.net.URL("http://127.0.0.1:" + port + "/uams/transport").openConnection();
		c.setDoOutput(true);
		ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
		out.writeObject(new javax.security.auth.x500.X500Principal("CN=x"));
		out.close();
		String msg = ((UamsErrorResponse) new ObjectInputStream(c.getInputStream()).readObject()).getMessage();
		assertTrue(msg, msg.contains("class not allowed in request"));
	}

	/** Over UAMS serialization: logins with a ticket (hosts set or not) and a rejection, a user list and a not-found error with its message. */
	@Test
	public void uamsSerializationCarriesLoginsListsAndErrors() throws Exception {
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		UamsLoginContext ok = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 2L, "127.0.0.1",
			"127.0.0.1", new Hashtable())).getLoginCtx();
		assertEquals(1, ok.getStatus());
		assertTrue(sp.isValidTicket(ok.getTicket()));
		assertEquals(4, sp.login(null, new LoginInputData("root", new UamsPasswordCredential("wrong"), null, 2L, "127.0.0.1",
			"127.0.0.1", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(1, sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 2L, null, null, null))
			.getLoginCtx().getStatus());

		int ut = ((UamsObjectFactory) UamsSystem.getService(null, "UamsObjectFactory")).getTypeId(UamsUser.class.getName());
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		UamsEnumeration users = dm.getNames(null, "(user=*)", 0, ut);
		assertTrue(users.hasMore());
		assertEquals("root", users.next());
		try {
			dm.getObject(null, "nosuch", ut);
			fail("unknown user found");
		} catch (UamsNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}

	/** A log event over UAMS serialization reaches the server's text log with its attribute, as over /transport. */
	@Test
	public void logEventReachesTheServersLog() throws Exception {
		((UamsLogService) UamsSystem.getService(null, "UamsLog")).reportEvent(new Events().getEvent(Events.EVENT_GET_OBJECT_SUCCESS_ID,
			"bob", null, null).setString(Events.ATTR_RESOURCE_ID_ID, "res-of-bob"));
		assertTrue(UamsTestHome.read(new File(UamsTestHome.root(serverHome), "uams_text0.log")).contains("res-of-bob"));
	}

	/** Server JVM: runs the webapp folder args[1] on /uams at 127.0.0.1:args[0] until stdin closes. */
	public static void main(String[] args) throws Exception {
		UamsWebAppStartup.start(Integer.parseInt(args[0]), "/uams", args[1]);
		System.out.println("SERVER UP");
		System.in.read();
		System.exit(0);
	}
}
