package mellano.uamsimpl.server.comm.war;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamstest.UamsTestHome;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: the server JVM boots conf/ and runs TransportServlet (Java serialization) and UamsTransportServlet
 * (UAMS serialization) in embedded Tomcat 9; the client PUTs its requests there through URLObjectConnModule.
 */
public class HttpTransportTest {
	static Process server;

	@BeforeClass
	public static void boot() throws Exception {
		int port = RemoteAccessTest.freePort(), tcp = RemoteAccessTest.freePort();
		server = RemoteAccessTest.startServer(RemoteAccessTest.serverHome(tcp), HttpTransportTest.class.getName(), "" + port);
		File home = RemoteAccessTest.clientHome("conf/client", "uams.server.port=" + tcp);
		String url = "http://127.0.0.1:" + port, c = "mellano.uamsimpl.client.comm.impl.";
		UamsTestHome.append(new File(home, "uams.modules"),
			RemoteAccessTest.module("http.java", c + "URLObjectConnModule", "private", "property.url=" + url + "/transport"),
			RemoteAccessTest.module("http.uams", c + "URLObjectConnModule", "private", "property.url=" + url + "/uamstransport",
				"property.uams.serialization=true"),
			RemoteAccessTest.module("inv.java", c + "UamsInvokerModule", "private", "property.invoker.connnames=http.java", "dependency.0=http.java",
				"dependency.1=comm.impl.LoadBalancingModule"),
			RemoteAccessTest.module("inv.uams", c + "UamsInvokerModule", "private", "property.invoker.connnames=http.uams", "dependency.0=http.uams",
				"dependency.1=comm.impl.LoadBalancingModule"),
			RemoteAccessTest.module("JavaProps", c + "UamsLocalPropertiesManagerProxyModule", "public", "bindname.0=JavaProps",
				"property.invoker.class=inv.java", "property.servicename=UamsLocalPropertiesManager", "dependency.0=inv.java"),
			RemoteAccessTest.module("UamsProps", c + "UamsSystemPropertiesReaderProxyModule", "public", "bindname.0=UamsProps",
				"property.invoker.class=inv.uams", "property.servicename=UamsSystemProperties", "dependency.0=inv.uams"));
	}

	@AfterClass
	public static void stop() {
		server.destroyForcibly();
	}

	@Test
	public void requestsArePutToTheServlets() throws Exception {
		UamsSystemPropertiesReader sys = (UamsSystemPropertiesReader) UamsSystem.getService(null, "UamsProps");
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

	/** Server JVM: boots UamsSystem, then serves both transport servlets on 127.0.0.1:args[0] until stdin closes. */
	public static void main(String[] args) throws Exception {
		UamsSystem.publishServices(null);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty(UamsTestHome.ROOT), "tomcat").getPath());
		tomcat.setPort(Integer.parseInt(args[0]));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "transport", new TransportServlet());
		ctx.addServletMappingDecoded("/transport", "transport");
		Tomcat.addServlet(ctx, "uamstransport", new UamsTransportServlet());
		ctx.addServletMappingDecoded("/uamstransport", "uamstransport");
		tomcat.start();
		System.out.println("SERVER UP");
		System.in.read();
		System.exit(0);
	}
}
