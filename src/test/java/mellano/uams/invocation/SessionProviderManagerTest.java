/*
 * Runs two UAMS domains in two JVMs and checks that the local session control fetches, refreshes
 * and refuses sessions owned by the remote domain. boot starts the remote JVM first; its main
 * seeds two users and serves the login bean over ejbd. boot then prepares the local home, pointed
 * at that port, and obtains a remote login bean. The tests log in remotely and read the sessions
 * through the local session control service, and all of them share the remote JVM, the login bean
 * and the service held in static fields.
 */
package mellano.uams.invocation;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.list;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;
import mellano.uamstools.startup.ejb.UamsEjbStartup;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLogin;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLoginHome;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Domain EAST (this JVM, conf/domains/east) fetches the sessions of domain WEST
 * (conf/domains/west, its beans served by UamsEjbStartup over OpenEJB's ejbd protocol in another JVM).
 */
public class SessionProviderManagerTest {
	static Process west;
	static UamsEjbBasicLogin westLogin;
	static UamsSessionCtrlService ctrl;

	@BeforeClass
	public static void boot() throws Exception {
		// This one free port serves as the remote JVM's ejbd port, the local domain's URL property
		// and the JNDI provider URL, so all three must stay in step.
		String port = String.valueOf(RemoteAccessTest.freePort());
		File wh = UamsTestHome.prepare("conf", null);
		UamsTestHome.appendFiles(new File(wh, "uams.modules"), "conf/domains/west/uams.modules");
		UamsTestHome.appendFiles(new File(wh, "uams.properties"), "conf/domains/west/uams.properties");
		// The remote JVM runs this class as its main, so its main seeds the users; startServer
		// returns only after SERVER UP, which the remote main prints through
		// RemoteAccessTest.main.
		west = RemoteAccessTest.startServer(wh, "-Dmellano.system.home=" + wh, "-Dopenejb.embedded.remotable=true",
			"-Dejbd.bind=127.0.0.1", "-Dejbd.port=" + port, "-Dejbds.disabled=true", "-Dadmin.disabled=true",
			SessionProviderManagerTest.class.getName());
		// Prepared after the remote home, so this is the home this JVM boots.
		File home = UamsTestHome.prepare("conf", null);
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/domains/east/uams.modules");
		// Binds the provider manager publicly under a name, so that localTicketsAreNotForwarded
		// can look it up.
		UamsTestHome.append(new File(home, "uams.modules"), "sess.provider.manager.access=public",
			"sess.provider.manager.bindname.0=TestProviderManager");
		UamsTestHome.appendFiles(new File(home, "uams.properties"), "conf/domains/east/uams.properties");
		UamsTestHome.append(new File(home, "uams.properties"), "WEST_DOMAIN_URL=ejbd://127.0.0.1:" + port);
		ctrl = UamsSessionCtrl.getSessionCtrlService();
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
		p.put(Context.PROVIDER_URL, "ejbd://127.0.0.1:" + port);
		westLogin = ((UamsEjbBasicLoginHome) PortableRemoteObject.narrow(new InitialContext(p).lookup("UamsEjbBasicLogin"),
			UamsEjbBasicLoginHome.class)).create();
	}

	@AfterClass
	public static void stop() {
		west.destroyForcibly();
	}

	/** Domain WEST's JVM: users ann and lou, then the EJB start with the remote protocol. */
	public static void main(String[] args) throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		int t = dm.getTypeId(UamsUser.class.getName());
		String[] users = { "ann", "lou" };
		for (int i = 0; i < users.length; i++) {
			Hashtable h = new Hashtable();
			h.put("credentials", users[i] + "-pw");
			dm.addObject(null, dm.newObject(null, users[i], new UamsObjectHashtableSpec(h), t), t);
		}
		UamsEjbStartup.start();
		RemoteAccessTest.main(args);
	}

	static String loginAtWest(String user) throws Exception {
		// Passes user-pc as extraData, which the basic login bean forwards as the client host; the
		// new password and the ticket stay null.
		return westLogin.login(user, (user + "-pw").toCharArray(), null, null, user + "-pc");
	}

	@Test
	public void usersOfTheOtherDomainFetchedWithTheirProperties() throws Exception {
		String ta = loginAtWest("ann"), tl = loginAtWest("lou");
		// The ticket must carry the WEST marker, the same form that localTicketsAreNotForwarded
		// expects the provider manager to accept.
		assertTrue(ta, ta.startsWith("Tksmau") && ta.contains("WEST-"));
		UamsSession s = ctrl.getSession(null, ta);
		assertEquals("ann", s.getUserName());
		assertEquals("ann-pc", s.getProperty("clientHost"));
		assertTrue(s.getExpiration() > System.currentTimeMillis() + 590 * 1000L);
		assertTrue(list(ctrl.getNames(null, "(uid = ann)", 10)).contains(ta));
		s = ctrl.getSession(null, tl);
		assertEquals("lou", s.getUserName());
		assertEquals("lou-pc", s.getProperty("clientHost"));
	}

	@Test
	public void loggedOutThereIsRefused() throws Exception {
		String t = loginAtWest("lou");
		westLogin.logout(t);
		try {
			ctrl.getSession(null, t);
			fail();
		} catch (UamsException e) {
		}
	}

	@Test
	public void staleCopyRefreshedOrRefusedByItsDomain() throws Exception {
		String t = loginAtWest("ann");
		UamsSession s = ctrl.getSession(null, t);
		// Expiring the local copy makes the next read depend on the remote domain, which is
		// expected to renew the session while the login lives and to refuse it after logout.
		s.setExpiration(System.currentTimeMillis() - 1000);
		ctrl.setSession(null, s);
		assertTrue(ctrl.getSession(null, t).getExpiration() > System.currentTimeMillis());
		s.setExpiration(System.currentTimeMillis() - 1000);
		ctrl.setSession(null, s);
		westLogin.logout(t);
		try {
			ctrl.getSession(null, t);
			fail();
		} catch (UamsException e) {
		}
	}

	@Test
	public void localTicketsAreNotForwarded() throws Exception {
		ISessionProviderManager pm = (ISessionProviderManager) UamsSystem.getService(null, "TestProviderManager");
		// This provider manager accepts only tickets with the WEST marker; the local EAST ticket
		// and the unknown NORTH ticket are not accepted.
		assertFalse(pm.isSecurityTokenSupported("Tksmau3EAST-e1"));
		assertFalse(pm.isSecurityTokenSupported("Tksmau3NORTH-n1"));
		assertTrue(pm.isSecurityTokenSupported("Tksmau3WEST-w1"));
	}
}
