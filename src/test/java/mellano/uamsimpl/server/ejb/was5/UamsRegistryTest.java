package mellano.uamsimpl.server.ejb.was5;

import static org.junit.Assert.*;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Properties;

import javax.security.auth.Subject;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.startup.was.UamsWsServerStartupBean;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.auth.WSSubject;

/** Job 5: WebSphere's part played by this driver: the startup bean starts UAMS, then the custom registry answers. */
public class UamsRegistryTest {
	@Test
	public void startupBeanAndRegistryAsWebSphereCallsThem() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/appserver/uams.modules");
		UamsWsServerStartupBean bean = new UamsWsServerStartupBean();
		bean.setSessionContext(null);
		bean.ejbCreate();
		assertTrue(bean.start());

		final UserRegistry r = new UamsRegistry();
		r.initialize(new Properties());
		assertEquals("customRealm", r.getRealm());
		assertEquals("system", r.checkPassword("system", "Websphere0"));
		assertEquals(Arrays.asList("001"), r.getUniqueGroupIds("system"));
		final String ticket = r.checkPassword("root", "root");
		assertNotEquals("root", ticket);
		assertEquals(ticket, r.checkPassword(ticket, ""));
		assertTrue(r.getUniqueGroupIds(ticket).toString(), r.getUniqueGroupIds(ticket).toString().contains("admin"));
		assertEquals(Arrays.asList("system"), r.getUsers("system", 10).getList());
		assertEquals("root", r.getUniqueUserId("root"));
		assertFalse(r.isValidUser("root"));
		try {
			r.getGroupSecurityName("admin");
			fail();
		} catch (EntryNotFoundException e) {
		}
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
		try {
			bean.stop();
			fail();
		} catch (java.rmi.RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Illegal UAMS system credential"));
		}
		bean.ejbRemove();
	}
}
