/*
 * Starts an embedded, non-persistent ActiveMQ broker on localhost:7001 with topic UamsTopic. It
 * then resets the RDBMS tables and boots a home whose users storage takes its JDBC pool from the
 * ha.cluster service. Tests switch the cluster's active pool in three ways: by running
 * UamsJMSSender in a child JVM, by invoking the UamsJMXHATrigger MBean, or by calling the
 * UamsHATrigger service directly. After each switch they check the active pool and that storage
 * still answers. The broker, cluster and dm are static and shared by all tests. Each test reads or
 * waits for the pool it needs instead of assuming the state left by another test.
 */
package mellano.uamsimpl.server.storage.ha;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.mbean.UamsJMXHATrigger;
import mellano.uams.storage.ha.ClusterInformation;
import mellano.uams.storage.ha.UamsHATrigger;
import mellano.uams.tools.UamsJMSSender;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.server.obj.storage.rdbms.RdbmsObjectStorageTest;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


/** The HA pool cluster of conf/ha, bounced over JMS (UamsJMSSender, UamsJMXHATrigger). */
public class HAPoolSwitchTest {
	/**
	 * Passed to the sender and the MBean; its host and port are those of the broker's tcp
	 * connector.
	 */
	static final String URL = "t3://localhost:7001";
	static BrokerService broker;
	static ClusterInformation<String> cluster;
	static UamsDataManager dm;

	/**
	 * The broker must be listening before the home boots, so that the HA module can subscribe to
	 * UamsTopic while it starts.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		// the host's part (as weblogic.jms.JMSServerDriver 7001 UamsTopic): the JMS server at the t3 URL, a broker
		broker = new BrokerService();
		broker.setBrokerName("uams");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:7001");
		// Declaring the topic up front lets getDestination find it before any client has used it.
		broker.setDestinations(new ActiveMQDestination[] {new ActiveMQTopic("UamsTopic")});
		broker.start();
		RdbmsObjectStorageTest.resetTables();
		File home = UamsTestHome.prepare("conf", null);
		// The appended lines make ha.cluster dependency 2 of users.storage and its
		// jdbc.pool.service.
		UamsTestHome.append(new File(home, "uams.modules"), read("conf/rdbms/uams.modules"), read("conf/ha/uams.modules"),
			"users.storage.dependency.2=ha.cluster", "users.storage.property.jdbc.pool.service=ha.cluster");
		cluster = (ClusterInformation<String>) UamsSystem.getService(null, "UamsJDBCCluster");
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		// Polls every 100 ms while the topic is absent or has no consumer. Checking for null first
		// keeps getConsumers from being called on a missing destination.
		for (int i = 0; i < 100 && broker.getDestination(new ActiveMQTopic("UamsTopic")) == null
			|| broker.getDestination(new ActiveMQTopic("UamsTopic")).getConsumers().isEmpty(); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
	}

	/**
	 * The wait has two phases. First it polls the active pool for up to 50 × 100 ms and asserts
	 * that it equals pool. Then it retries a read of root up to 50 times and returns on the first
	 * success, because an UamsOperationException means the cluster is not yet handing out
	 * connections.
	 */
	static void waitFor(String pool) throws Exception {
		for (int i = 0; i < 50 && !pool.equals(cluster.getActivePool()); i++)
			Thread.sleep(100);
		assertEquals(pool, cluster.getActivePool());
		for (int i = 0; i < 50; i++) { // the switch ends when the cluster hands out connections again
			try {
				dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName()));
				return;
			} catch (mellano.uams.UamsOperationException e) {
				Thread.sleep(100);
			}
		}
	}

	static String read(String f) throws Exception {
		return UamsTestHome.read(new File(f));
	}

	/** Adds, reads and removes a user through the storage over the cluster. */
	static void useStorage() throws Exception {
		// One type id serves the add, the get and the remove.
		int ut = dm.getTypeId(UamsUser.class.getName());
		Hashtable h = new Hashtable();
		h.put("credentials", "secret");
		// The user is added, read back and then removed, so hauser never remains for the next
		// call.
		dm.addObject(null, dm.newObject(null, "hauser", new UamsObjectHashtableSpec(h), ut), ut);
		assertEquals("hauser", dm.getObject(null, "hauser", ut).getName());
		dm.removeObject(null, "hauser", ut);
	}

	/** UamsJMSSender in a second JVM: a pool the cluster does not hold (redundant2) is refused, then the cluster switches to the redundant pool. */
	@Test
	public void senderBouncesCluster() throws Exception {
		// Both pools are read before any switch; to is where the sender without a pool name should
		// move the cluster.
		String from = cluster.getActivePool(), to = cluster.getRedundantPoolOf(from);
		useStorage();
		// Naming redundant2 must not print Failed, but the active pool must still be from after
		// the one-second wait.
		String out = UamsTestHome.runJava(UamsJMSSender.class.getName(), "uams", "uams", URL, "WL", "JDBC_CLUSTER", "redundant2");
		assertFalse(out, out.contains("Failed"));
		Thread.sleep(1000);
		assertEquals(from, cluster.getActivePool());
		// With no pool named, the cluster is expected to move to the redundant pool of from.
		out = UamsTestHome.runJava(UamsJMSSender.class.getName(), "uams", "uams", URL, "WL", "JDBC_CLUSTER");
		assertFalse(out, out.contains("Failed"));
		waitFor(to);
		useStorage();
	}

	@Test
	public void jmxSwitchesToPoolAndAll() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName n = new ObjectName("mellano.uams:type=UamsJMXHATrigger");
		mbs.registerMBean(new UamsJMXHATrigger(), n);
		// conns is the broker's live connection list, and before is a copy taken ahead of the
		// MBean calls for comparison afterwards.
		java.util.List conns = broker.getTransportConnectors().get(0).getConnections(), before = new java.util.ArrayList(conns);
		String s = String.class.getName();
		// Each of the six parameters is declared as String in the signature array.
		mbs.invoke(n, "switchClusterToPool", new Object[] {"uams", "uams", URL, "WL", "JDBC_CLUSTER", "redundant1"},
			new String[] {s, s, s, s, s, s});
		waitFor("redundant1");
		// switchAll takes only the credentials, the URL and WL, and is expected to bring the
		// cluster back to primary.
		mbs.invoke(n, "switchAll", new Object[] {"uams", "uams", URL, "WL"}, new String[] {s, s, s, s});
		waitFor("primary");
		// Polls until every current connection was already present before the calls, meaning the
		// senders opened by the MBean are gone.
		for (int i = 0; i < 50 && !before.containsAll(conns); i++)
			Thread.sleep(100);
		assertTrue("each JMX call closes its sender: " + conns, before.containsAll(conns));
		useStorage();
	}

	@Test
	public void unknownClusterOrPoolIsRefused() throws Exception {
		// The trigger is used directly, with no JMS on the way.
		UamsHATrigger trigger = (UamsHATrigger) UamsSystem.getService(null, "UamsHATrigger");
		String active = cluster.getActivePool();
		try {
			trigger.bounce("uams", "localhost", "NO_CLUSTER");
			fail();
		} catch (UamsOperationException e) {
			// An unknown cluster and an unknown pool are told apart by their error codes.
			assertEquals(1200004, e.getErrorCode());
		}
		try {
			trigger.bounce("uams", "localhost", "JDBC_CLUSTER", "redundant9");
			fail();
		} catch (UamsOperationException e) {
			assertEquals(1200002, e.getErrorCode());
		}
		// Neither refused bounce moved the active pool.
		assertEquals(active, cluster.getActivePool());
	}
}
