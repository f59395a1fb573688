/*
 * Starts AdminServer in this JVM without a static system start, then works on the sess.ctrl module
 * context through the MBean server and through the HTML adaptor's pages. It reads and sets
 * Startup, reads BindNames, changes Access and adds a property, then saves. It checks the saved
 * context through UamsAdminManager, and an unknown dependency must be refused. The adaptor is
 * stopped in finally. A second agent started in a child JVM on the same home and root must then
 * fail on the system credential and load no modules.
 */
package mellano.uamsimpl.tools.admin.mm.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.module.UamsModuleContext;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

public class AdminServerTest {
	@Test
	public void moduleContextAttributesReadAndChangedThroughMBeanServerAndHtmlAdaptor() throws Exception {
		UamsTestHome.prepare();
		System.setProperty(UamsSystem.PN_START_STATIC, "false");
		AdminServer.main(new String[0]);
		// Takes the first MBean server found, which AdminServer.main is expected to have
		// registered.
		MBeanServer mbs = MBeanServerFactory.findMBeanServer(null).get(0);
		// no static start, so no system credential: none replaces the manager
		assertFalse(UamsSystem.setUamsManager(new mellano.uams.UamsPasswordCredential("any"), null));
		try {
			assertEquals(Boolean.TRUE, mbs.getAttribute(new ObjectName("Uams Server:name=server"), "IsStarted"));
			ObjectName sc = new ObjectName("UAMS Module:name=sess.ctrl");
			assertEquals("enabled", mbs.getAttribute(sc, "Startup"));
			// The value is set through JMX here, and the SetForm page below must show it, so both
			// paths work on the same context.
			mbs.setAttribute(sc, new Attribute("Startup", "disabled"));
			assertTrue(Arrays.asList((String[]) mbs.getAttribute(sc, "BindNames")).contains("UamsSessionControl"));

			// This request also sets Access to private, which is checked on the saved context
			// later.
			String page = get("/SetForm//UAMS%20Module:name=sess.ctrl?Access=private");
			assertTrue(page, page.contains("<td>Startup</td><td>java.lang.String</td><td>RW</td><td>disabled</td>"));
			page = get("/InvokeAction//UAMS%20Module:name=sess.ctrl/action=addProperty?p0=color&p1=blue");
			assertTrue(page, page.contains("color=blue"));
			get("/InvokeAction//UAMS%20Module:name=sess.ctrl/action=save");
			// The context is read back from UamsAdminManager only after the save action has been
			// requested.
			UamsModuleContext ctx = (UamsModuleContext) ((UamsObjectManager) UamsSystem.getService(null, "UamsAdminManager")).getObject(null, "sess.ctrl");
			assertEquals("private", ctx.getAccess());
			assertEquals("blue", ctx.getProperties().get("color"));
			// an unknown module dependency is refused with the code's own message
			try {
				mbs.invoke(sc, "addDependency", new Object[] {"no.such.module"}, new String[] {"java.lang.String"});
				fail();
			} catch (javax.management.MBeanException e) {
				// The MBeanException wraps the module's own exception, and its cause carries the
				// message.
				assertEquals("UAMS module no.such.module does not exist.", e.getCause().getMessage());
			}
		} finally {
			// Stopped in finally so the adaptor's port is freed even when an assertion fails.
			mbs.invoke(new ObjectName("Adaptor:name=html,port=8082"), "stop", null, null);
		}
		// each start generates a new system password, and this one stored its credential in <root>/uams_mm.store:
		// a second agent on the same security root is refused and registers nothing
		String out = UamsTestHome.runJava("-D" + UamsTestHome.HOME + "=" + System.getProperty(UamsTestHome.HOME),
			"-D" + UamsTestHome.ROOT + "=" + System.getProperty(UamsTestHome.ROOT), "-D" + UamsSystem.PN_START_STATIC + "=false",
			AdminServer.class.getName());
		assertTrue(out, out.contains("Illegal UAMS system credential"));
		// The refusal must come before module loading, so the loaded banner must not appear.
		assertTrue(out, !out.contains("UAMS Modules Loaded."));
	}

	/**
	 * Fetches a path from the local HTML adaptor, fails unless the status is 200, and returns the
	 * body decoded as UTF-8; the timeouts keep a hung adaptor from blocking the test.
	 */
	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8082" + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Copies byte by byte until read returns -1 at the end of the stream.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}
}
