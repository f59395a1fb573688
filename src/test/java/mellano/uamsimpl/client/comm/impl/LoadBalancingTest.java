/*
 * Starts two server JVMs that differ only in server.name and points a client at both through two
 * module chains. Each chain is a proxy for the local properties manager over an invoker with two
 * connections. spreadThenFailOver reads server.name repeatedly through each proxy to see which
 * servers answered, then kills A and expects answers only from B.
 */
package mellano.uamsimpl.client.comm.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.util.TreeSet;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two server JVMs (A, B); the client spreads calls over both through UamsInvokerModule and
 * through the lc variant (UamsLcInvokerModule, LcLoadBalancingModule); once A stops, idempotent calls go to B.
 */
public class LoadBalancingTest {
	static Process a, b;

	@BeforeClass
	public static void boot() throws Exception {
		int pa = RemoteAccessTest.freePort(), pb = RemoteAccessTest.freePort();
		a = RemoteAccessTest.startServer(RemoteAccessTest.serverHome(pa, "server.name=A"));
		b = RemoteAccessTest.startServer(RemoteAccessTest.serverHome(pb, "server.name=B"));
		// The client home's server port is A's; B is reached only through the connections added
		// below that use hb.
		File home = RemoteAccessTest.clientHome("conf/client", "uams.server.port=" + pa);
		// B's connections use this machine's address directly, while A's lc connection uses the
		// uams.server.host placeholder, which clientHome sets to the same address.
		String hb = InetAddress.getLocalHost().getHostAddress() + ":" + pb, ha = "%uams.server.host%:" + pa;
		String c = "mellano.uamsimpl.client.comm.impl.";
		UamsTestHome.append(new File(home, "uams.modules"),
			RemoteAccessTest.module("comm.conn2", c + "TCPConnModule", "private", "property.url=" + hb),
			RemoteAccessTest.module("lb.invoker", c + "UamsInvokerModule", "private", "property.invoker.connnames=comm.conn,comm.conn2",
				"dependency.0=comm.conn", "dependency.1=comm.conn2", "dependency.2=comm.impl.LoadBalancingModule"),
			RemoteAccessTest.module("LbProps", c + "UamsLocalPropertiesManagerProxyModule", "public", "bindname.0=LbProps",
				"property.invoker.class=lb.invoker", "property.servicename=UamsLocalPropertiesManager", "dependency.0=lb.invoker"),
			RemoteAccessTest.module("lc.conn1", c + "TCPConnModule", "private", "property.url=" + ha),
			RemoteAccessTest.module("lc.conn2", c + "TCPConnModule", "private", "property.url=" + hb),
			RemoteAccessTest.module("lc.balancer", c + "lc.LcLoadBalancingModule", "private"),
			RemoteAccessTest.module("lc.invoker", c + "lc.UamsLcInvokerModule", "private", "property.invoker.connnames=lc.conn1,lc.conn2",
				"property.balancer.class=lc.balancer", "dependency.0=lc.conn1", "dependency.1=lc.conn2", "dependency.2=lc.balancer"),
			RemoteAccessTest.module("LcProps", c + "UamsLocalPropertiesManagerProxyModule", "public", "bindname.0=LcProps",
				"property.invoker.class=lc.invoker", "property.servicename=UamsLocalPropertiesManager", "dependency.0=lc.invoker"));
	}

	@AfterClass
	public static void stop() {
		a.destroyForcibly();
		b.destroyForcibly();
	}

	/**
	 * Collects the distinct answers in a sorted set, so the result reads [A, B] whenever each
	 * server answered at least one call, whatever the order.
	 */
	static String names(String service, int calls) throws Exception {
		UamsLocalPropertiesManager lp = (UamsLocalPropertiesManager) UamsSystem.getService(null, service);
		TreeSet seen = new TreeSet();
		for (int i = 0; i < calls; i++)
			seen.add(lp.get(null, "server.name", null));
		return seen.toString();
	}

	@Test
	public void spreadThenFailOver() throws Exception {
		assertEquals("[A, B]", names("LbProps", 4));
		assertEquals("[A, B]", names("LcProps", 4));
		a.destroyForcibly();
		// Waiting for the process to end ensures that A no longer answers before the next calls.
		a.waitFor();
		assertEquals("[B]", names("LbProps", 4));
		assertEquals("[B]", names("LcProps", 4));
	}
}
