/*
 * Checks that starting the shipped setup registers the HA trigger MBean named in mbean.list on the
 * platform MBean server, exposing three operations.
 */
package mellano.uamsimpl.server.mbean;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uamstest.UamsTestHome;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

/** The shipped setup registers the MBeans of mbean.list on the platform MBean server. */
public class UamsMBeanRegistratorModuleTest {
	@Test
	public void mbeansOfTheListRegistered() throws Exception {
		UamsTestHome.prepare();
		// The lookup is made so that the system starts and registers the listed MBeans before the
		// checks.
		UamsSystem.getService(null, "UamsSystemProperties");
		ObjectName name = new ObjectName("UamsJMXHATrigger:name=UamsJMXHATrigger");
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
		assertEquals(3, ManagementFactory.getPlatformMBeanServer().getMBeanInfo(name).getOperations().length);
	}
}
