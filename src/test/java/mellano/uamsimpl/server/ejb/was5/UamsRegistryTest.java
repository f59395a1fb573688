/*
 * Drives the UAMS WebSphere registry the way the application server would, through
 * CustomRegistryDriver. The first test starts UAMS through the startup bean and then checks
 * several things: realm and logins, re-checking a ticket, groups and lookups, and a ticket carried
 * in a caller Subject under WSSubject.doAs. It ends by checking that stopping the bean is refused.
 * The second test runs the driver class through UamsTestHome.runJava with user/password pairs as
 * arguments and matches its printed report.
 */
package mellano.uamsimpl.server.ejb.was5;

import static org.junit.Assert.*;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.security.auth.Subject;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

import com.ibm.websphere.security.CustomRegistryDriver;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.auth.WSSubject;

/** WebSphere's part played by CustomRegistryDriver (stubs/): the startup bean starts UAMS, then the custom registry answers. */
public class UamsRegistryTest {
	@Test
	public void startupBeanAndRegistryAsWebSphereCallsThem() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/appserver/uams.modules");
		// The startup bean must run before registry() so that UAMS is up when the registry is
		// asked; the bean is kept for the stop call at the end.
		Object bean = CustomRegistryDriver.startupBean();
		final UserRegistry r = CustomRegistryDriver.registry();
		assertEquals("customRealm", r.getRealm());
		assertEquals("system", r.checkPassword("system", "Websphere0"));
		assertEquals(Arrays.asList("001"), r.getUniqueGroupIds("system"));
		// Unlike the system user, a normal user gets a ticket back rather than its own name.
		// Passing that ticket as the user name with an empty password returns the same ticket.
		final String ticket = r.checkPassword("root", "root");
		assertNotEquals("root", ticket);
		assertEquals(ticket, r.checkPassword(ticket, ""));
		assertTrue(r.getUniqueGroupIds(ticket).toString(), r.getUniqueGroupIds(ticket).toString().contains("admin"));
		assertEquals(Arrays.asList("system"), r.getUsers("system", 10).getList());
		assertEquals("root", r.getUniqueUserId("root"));
		// root can log in, yet isValidUser gives false for the plain name, and
		// getGroupSecurityName for admin must throw EntryNotFoundException.
		assertFalse(r.isValidUser("root"));
		try {
			r.getGroupSecurityName("admin");
			fail();
		} catch (EntryNotFoundException e) {
		}
		// With the root ticket as a principal of the caller Subject, checkPassword for an unknown
		// user and a wrong password returns that ticket. Any exception is returned instead of
		// thrown, so assertEquals shows it.
		Subject caller = new Subject();
		caller.getPrincipals().add(new UamsPrincipalImpl(ticket));
		assertEquals(ticket, WSSubject.doAs(caller, new PrivilegedAction() {
			public Object run() {
				try {
					return r.checkPassword("someone", "x");
				} catch (Exception e) {
					return e;
				}
			}
		}));

		// "none" has the kernel generate the system password at start, so the bean's stop("none") is refused.
		String stop = CustomRegistryDriver.stop(bean);
		assertTrue(stop, stop.startsWith("refused") && stop.contains("Illegal UAMS system credential"));
	}

	@Test
	public void driverLogsInTwoUsersAndRefusesAWrongPassword() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/appserver/uams.modules");
		// Passes the test home and root system properties on to the driver run, along with three
		// pairs: root, system, and root with a wrong password.
		String out = UamsTestHome.runJava("-D" + UamsTestHome.HOME + "=" + System.getProperty(UamsTestHome.HOME),
			"-D" + UamsTestHome.ROOT + "=" + System.getProperty(UamsTestHome.ROOT), CustomRegistryDriver.class.getName(),
			"root", "root", "system", "Websphere0", "root", "wrong");
		assertTrue(out, out.contains("realm: customRealm"));
		assertTrue(out, out.contains("getUniqueGroupIds: [admin]"));
		assertTrue(out, out.contains("checkPassword system: system\n  getUniqueUserId: system\n  getUniqueGroupIds: [001]"));
		assertTrue(out, out.contains("checkPassword root: refused: Login cannot be completed for user root"));
	}
}
