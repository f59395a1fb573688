/*
 * Boots the kernel once for the whole class and then checks the booted system from several sides.
 * The boot prepares a test home, appends property and module lines to its files, sets one JVM
 * property and then looks up a service. The tests share that static home and that one booted
 * system. They check the published service list and index lookup, the account policy values, how
 * home, root and JVM properties layer, and the added environment module. They also check edits
 * written to uams.properties and uams.modules through the managers, and the console fallback of
 * the debug log.
 */
package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import mellano.uams.UamsServiceAccessInfo;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamstest.UamsTestHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** UamsSystem boots from a copy of conf/ (no UamsDebugLog sink) and serves its services and properties. */
public class UamsSystemBootTest {
	/**
	 * Test home returned by prepare; later tests read uams.properties, its .bak copy and
	 * uams.modules from it.
	 */
	static File home;

	@BeforeClass
	public static void boot() throws Exception {
		home = UamsTestHome.prepare();
		// kernel.a is placed in both the home and root files, and kernel.c in home and JVM
		// properties, so the merge test can check which layer wins; kernel.d and kernel.e use the
		// spaced and colon separators that the read-back test later edits.
		UamsTestHome.append(new File(home, "uams.properties"), "kernel.a=home", "kernel.c=home", "kernel.d = home", "kernel.e : home");
		UamsTestHome.append(new File(UamsTestHome.root(home), "uams.properties"), "kernel.a=root", "kernel.b=root");
		// Set before the boot lookup so the merged properties include it.
		System.setProperty("kernel.c", "jvm");
		// Adds a public environment loader module bound as UamsConfEnvironment; its security.home
		// property refers to %mellano.security.home%, which is filled from the JVM property when
		// uams.modules is read.
		UamsTestHome.append(new File(home, "uams.modules"), "uams.conf.env.mcid=uams.conf.env",
			"uams.conf.env.class=mellano.uamsimpl.shared.module.UamsConfEnvironmentLoaderModule",
			"uams.conf.env.access=public", "uams.conf.env.bindname.0=UamsConfEnvironment",
			"uams.conf.env.property.security.home=%mellano.security.home%", "uams.debug.log.startup=disabled");
		// This first lookup triggers the boot from the prepared home; the returned service is not
		// used.
		UamsSystem.getService(null, "UamsSystemProperties");
	}

	@Test
	public void servicesPublishedByNameAndIndex() throws Exception {
		Set names = new HashSet();
		// Only the names are compared, as a set, so the order of the published services and any
		// extra services do not affect the test.
		UamsServiceAccessInfo[] info = UamsSystem.publishServices(null);
		for (int i = 0; i < info.length; i++)
			names.add(info[i].getName());
		assertTrue(names.containsAll(java.util.Arrays.asList(new String[] {"UamsSystemProperties", "MCManager",
			"UamsLocalPropertiesManager", "UamsConfEnvironment"})));
		// The index looked up for a name must resolve to the very same instance as the lookup by
		// name.
		int index = UamsSystem.getServiceIndex(null, "MCManager");
		assertSame(UamsSystem.getService(null, "MCManager"), UamsSystem.getService(null, index));
		assertTrue(UamsSystem.getService(null, "UamsSystemProperties") instanceof UamsSystemPropertiesReader);
	}

	@Test
	public void accountPolicyFromSystemPropertiesModule() throws Exception {
		// policy.account.lockout.count=%account.lockout.count%, set to 3 in uams.properties
		assertEquals(3, UamsSystem.getMaxBadLogin());
		// The lockout time is returned in milliseconds: 900 seconds gives 900000.
		assertEquals(900 * 1000L, UamsSystem.getLockoutTime());
		UamsSystemPropertiesReader reader = (UamsSystemPropertiesReader) UamsSystem.getService(null, "UamsSystemProperties");
		// The default passed is 0, so reading 14 shows the property is actually present.
		assertEquals(14, reader.getInt(null, "policy.account.expiring.time", 0));
	}

	@Test
	public void propertiesMergedBehindJvmProperties() {
		// Traced from boot: kernel.a is in home and root and home wins; kernel.b is only in root;
		// kernel.c is in home and the JVM and the JVM wins.
		assertEquals("home", UamsSystem.getProperty("kernel.a", null));
		assertEquals("root", UamsSystem.getProperty("kernel.b", null));
		assertEquals("jvm", UamsSystem.getProperty("kernel.c", null));
	}

	@Test
	public void confEnvironmentTakesJvmVariable() throws Exception {
		UamsEnvironmentLoader env = (UamsEnvironmentLoader) UamsSystem.getService(null, "UamsConfEnvironment");
		// The expected value is read from the JVM at test time instead of being fixed in the test.
		assertEquals(System.getProperty("mellano.security.home"), env.getProperty("security.home"));
	}

	@Test
	public void localPropertiesEditedWithBackup() throws Exception {
		UamsLocalPropertiesManager props = (UamsLocalPropertiesManager) UamsSystem.getService(null, "UamsLocalPropertiesManager");
		// The backup is expected to exist as soon as the manager is running, before any edit is
		// made.
		assertTrue(new File(home, "uams.properties.bak").exists());
		// Writing the same key twice must replace its line, not add a second one, as the file
		// check below shows.
		props.set(null, "kernel.new", "v1");
		props.set(null, "kernel.new", "v2");
		assertEquals("v2", props.get(null, "kernel.new", null));
		String text = UamsTestHome.read(new File(home, "uams.properties"));
		assertTrue(text.contains("kernel.new=v2") && !text.contains("kernel.new=v1"));
	}

	@Test
	public void localPropertiesReadBackFromTheFile() throws Exception {
		UamsLocalPropertiesManager props = (UamsLocalPropertiesManager) UamsSystem.getService(null, "UamsLocalPropertiesManager");
		// These edits cover the awkward cases of the properties syntax: keys first written with "
		// = " and " : ", a value with backslashes, and a key holding a space and '=' together with
		// a value that has a leading space and a non-ASCII character.
		props.set(null, "kernel.d", "changed");
		props.remove(null, "kernel.e");
		props.set(null, "kernel.path", "C:\\temp\\new");
		props.set(null, "kernel key=x", " caf\u00e9");
		// The file is read back with java.util.Properties instead of the manager, so the escaping
		// must round-trip through the standard format.
		java.util.Properties file = new java.util.Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(new File(home, "uams.properties"))) {
			file.load(in);
		}
		assertEquals("changed", file.getProperty("kernel.d"));
		assertNull(file.getProperty("kernel.e"));
		assertEquals("C:\\temp\\new", file.getProperty("kernel.path"));
		assertEquals(" caf\u00e9", file.getProperty("kernel key=x"));
	}

	@Test
	public void moduleContextsEditedInUamsModules() throws Exception {
		UamsObjectManager mcm = (UamsObjectManager) UamsSystem.getService(null, "MCManager");
		// sys.props.reader comes from the stock conf; its class name shows that the manager reads
		// its contexts from uams.modules.
		UamsModuleContext ctx = (UamsModuleContext) mcm.getObject(null, "sys.props.reader");
		assertEquals("mellano.uamsimpl.shared.service.SystemPropertiesReaderModule", ctx.getClassName());
		Vector binds = new Vector();
		binds.add("KernelTestService");
		// A context added through the manager must be written to uams.modules as lines prefixed by
		// its mcid.
		mcm.addObject(null, new UamsModuleContext("kernel.test", "mellano.uamsimpl.shared.service.SystemPropertiesReaderModule",
			null, "optional", "public", "disabled", "N/A", "N/A", new Vector(), binds, new mellano.uams.UamsProperties()));
		String text = UamsTestHome.read(new File(home, "uams.modules"));
		assertTrue(text.contains("kernel.test.class=mellano.uamsimpl.shared.service.SystemPropertiesReaderModule"));
	}

	@Test
	public void debugLogFallsBackToConsole() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so the console comes back
		// even if logging throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// With no sink bound to UamsDebugLog, this message must reach the swapped standard
			// output.
			DebugLog.log(2, 4096, "kernel console message");
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("kernel console message"));
	}
}
