/*
 * Starts UamsSystem with the app-server modules and an embedded OpenEJB container whose remote
 * ejbd protocol listens on a free local port, then drives the session beans through their client
 * classes. Most tests call in this JVM through the local context factory. One runs the console
 * admin in a child JVM on a copy of conf/client, and others cover the EJB login service, the
 * callback proxies, stateful bean passivation and the failure statuses when a bean can't be found.
 * The data manager, container, client home and ejbd URL set in boot are shared by all tests.
 */
package mellano.uamsimpl.server.ejb.admin;

import static org.junit.Assert.*;

import java.io.File;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.invocation.DomainSessionProvider;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.authentication.cred.AuthServiceImpl;
import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.client.ejb.admin.OldAdmin;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.manager.wl.WLObjectManager;
import mellano.uamsimpl.server.ejb.srv.PublicService;
import mellano.uamsimpl.server.ejb.srv.PublicServiceHome;
import mellano.uamstest.UamsTestHome;
import mellano.uamstools.startup.ejb.UamsEjbStartup;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.callback.ejb.EJBSecurityCallbackProxy;
import mellano.uamsx.external.callback.ejb.EJBWasSecurityCallbackProxy;
import mellano.uamsx.external.callback.ejb.EJBWebLogicSecurityCallbackProxy;
import mellano.uamsx.external.callback.ejb.TraceEJBSecurityCallbackProxy;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;

import org.apache.openejb.core.stateful.SimpleCache;
import org.apache.openejb.core.stateful.StatefulContainer;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session beans of META-INF/ejb-jar.xml deployed by the EJB start (embedded OpenEJB, with its remote
 * protocol and the UAMS TCP server on), called through their clients, in this JVM and from a client JVM.
 */
public class EjbBeansTest {
	/**
	 * Context factory for in-JVM lookups into the embedded container.
	 */
	static final String OPENEJB = "org.apache.openejb.core.LocalInitialContextFactory";
	static EJBContainer container;
	static UamsDataManager dm;
	/**
	 * The copy of conf/client that serves as the child JVM's home.
	 */
	static File client;
	/**
	 * ejbd URL used by the child JVM and by the remote lookups.
	 */
	static String ejbd;

	@BeforeClass
	public static void boot() throws Exception {
		// the client's copy of conf/client first, then this JVM's home: the UAMS TCP server and the ejbd protocol on free ports
		client = UamsTestHome.prepare("conf/client", null);
		// Two separate free ports: one for the UAMS TCP server the client copy connects to, one
		// for ejbd.
		int port = RemoteAccessTest.freePort(), ejbdPort = RemoteAccessTest.freePort();
		UamsTestHome.append(new File(client, "uams.properties"), "uams.server.port=" + port);
		File home = RemoteAccessTest.serverHome(port);
		ejbd = "ejbd://127.0.0.1:" + ejbdPort;
		// OpenEJB settings: make the embedded container remotable, bind ejbd to loopback on its
		// port, and keep the secure and admin listeners off.
		System.setProperty("openejb.embedded.remotable", "true");
		System.setProperty("ejbd.bind", "127.0.0.1");
		System.setProperty("ejbd.port", String.valueOf(ejbdPort));
		System.setProperty("ejbds.disabled", "true");
		System.setProperty("admin.disabled", "true");
		// Set before the first service lookup, so UamsSystem runs from the server home with the
		// app-server modules appended.
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.append(new File(home, "uams.modules"), read("conf/appserver/uams.modules"));
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		// The container starts after UamsSystem is up; close shuts it down after all tests.
		container = UamsEjbStartup.start();
	}

	@AfterClass
	public static void close() {
		if (container != null)
			container.close();
	}

	@Test
	public void objectManagerBeanServesWLObjectManager() throws Exception {
		// The login ticket serves as the principal name when the manager session is opened.
		final String ticket = login("root", "root");
		WLObjectManager m = new WLObjectManager();
		Object s = m.openUamsSession(new Principal() {
			public String getName() { return ticket; }
		});
		UamsUserImpl u = new UamsUserImpl("ejbuser");
		u.setCredentials(new UamsPasswordCredential("pw1"));
		m.addUser(s, u);
		m.addRole(s, new UamsRoleImpl("ejbrole"));
		UamsUser got = m.getUser(s, "ejbuser");
		assertTrue(got.checkCredentials(new UamsPasswordCredential("pw1")));
		got.addRole("ejbrole");
		m.setUser(s, got);
		assertTrue(m.getUser(s, "ejbuser").isInRole("ejbrole"));
		assertEquals("ejbrole", m.getRole(s, "ejbrole").getName());
		// The filter with limit 10 must match only the user just added.
		mellano.uams.UamsEnumeration en = m.getUsers(s, "(user=ejb*)", 10);
		assertEquals("ejbuser", ((UamsUser) en.next()).getName());
		assertFalse(en.hasMore());
		// Once removed, the user must be reported as not found.
		m.removeUser(s, "ejbuser");
		m.removeRole(s, "ejbrole");
		try {
			m.getUser(s, "ejbuser");
			fail();
		} catch (UamsNotFoundException e) {
		}
		m.closeUamsSession(s);
	}

	@Test
	public void oldAdminInAnotherJvmWorksThroughTheBean() throws Exception {
		// Console script: create a role, add one user with a password and that role, add a second
		// user, then read the first back, print it and quit.
		String out = oldAdmin("role clerk\nadd\nuser bob\npwd bobpw1\naddr clerk\nadd\nuser amy\npwd amypw1\nadd\nuser bob\nget\nprint\nquit\n", "root", "root");
		assertTrue(out, out.contains("roles = [clerk]"));
		assertTrue(user("bob").checkCredentials(new UamsPasswordCredential("bobpw1")));
		assertTrue(user("amy").checkCredentials(new UamsPasswordCredential("amypw1")));
		// With a wrong password the child reports code 4 instead of running the script.
		assertTrue(out = oldAdmin("quit\n", "root", "wrong"), out.contains("Code: 4"));
		// Direct JNDI logins over ejbd: a wrong password and an unknown ticket given as principal
		// must both be refused by the realm.
		String[][] refused = {{"root", "wrong"}, {"Tksmau1-no-such-ticket", ""}};
		for (int i = 0; i < refused.length; i++) {
			Properties p = new Properties();
			p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
			p.put(Context.PROVIDER_URL, ejbd);
			p.put(Context.SECURITY_PRINCIPAL, refused[i][0]);
			p.put(Context.SECURITY_CREDENTIALS, refused[i][1]);
			try {
				new InitialContext(p).lookup("uams.ObjectManagerHome");
				fail("the realm took " + refused[i][0]);
			} catch (javax.naming.AuthenticationException e) {
			}
		}
	}

	/** OldAdmin in a child JVM on the client's copy, over WLObjectManager at this JVM's ejbd URL (120 s at most); its output. */
	static String oldAdmin(String input, String user, String pwd) throws Exception {
		// nanoTime in the file name keeps the outputs of separate calls apart.
		File out = new File(UamsTestHome.root(client), "oldadmin-" + System.nanoTime() + ".out");
		// The child uses this JVM's java and class path, the client copy as home and root, and
		// WLObjectManager as the manager class; user, password and ejbd URL are its arguments.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-D" + UamsTestHome.HOME + "=" + client + "/", "-D" + UamsTestHome.ROOT + "=" + UamsTestHome.root(client) + "/",
			"-Dmellano.system.home=" + client + "/", "-Dmanager.service.class=" + WLObjectManager.class.getName(),
			OldAdmin.class.getName(), user, pwd, ejbd).redirectErrorStream(true).redirectOutput(out).start();
		// The script goes to stdin, which is then closed so the console reaches the end of its
		// input.
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		// A child still running after 120 s is killed and waited for, and whatever it wrote so far
		// is returned.
		if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return read(out.getPath());
	}

	@Test
	public void publicServiceBeanAuthenticatesAndChangesOwnPassword() throws Exception {
		// Status 1 and a ticket for correct credentials; status 4 for a wrong password or an
		// unknown user.
		UamsAuthenticationContext ac = new AuthServiceImpl().authenticate(null, "root", new UamsPasswordCredential("root"), null, 0L, 0L, null);
		assertEquals(1, ac.getStatus());
		assertNotNull(ac.getTicket());
		assertEquals(4, new AuthServiceImpl().authenticate(null, "root", new UamsPasswordCredential("bad"), null, 0L, 0L, null).getStatus());
		assertEquals(4, new AuthServiceImpl().authenticate(null, "nosuch", new UamsPasswordCredential("root"), null, 0L, 0L, null).getStatus());
		// Pointing the client at a bean home that doesn't exist gives status 3, not the rejection
		// status 4.
		assertEquals(3, new AuthServiceImpl() {
			protected void init() {
				m_beanHomeName = "uams.NoSuchHome";
			}
		}.authenticate(null, "root", new UamsPasswordCredential("root"), null, 0L, 0L, null).getStatus());
		addUser("pwuser", "old1");
		try {
			// The realm behind the local context factory refuses the wrong password when the
			// context is created.
			context(OPENEJB, "pwuser", "bad");
			fail("the realm took a wrong password");
		} catch (javax.naming.AuthenticationException e) {
		}
		assertEquals(1, new AuthServiceImpl().authenticate(null, "pwuser", new UamsPasswordCredential("old1"), null, 0L, 0L, null).getStatus());
		// The home is looked up with the user's own credentials, so changeCredential acts on that
		// user.
		PublicServiceHome h = (PublicServiceHome) context(OPENEJB, "pwuser", "old1").lookup("uams.PublicServiceHome");
		PublicService ps = h.create();
		// A wrong old password returns false instead of throwing; the right one returns true and
		// changes the stored credential.
		assertFalse(ps.changeCredential(new UamsPasswordCredential("wrong"), new UamsPasswordCredential("new1")));
		assertTrue(ps.changeCredential(new UamsPasswordCredential("old1"), new UamsPasswordCredential("new1")));
		assertTrue(user("pwuser").checkCredentials(new UamsPasswordCredential("new1")));
	}

	@Test
	public void loginBeanServesEjbLoginProxyAndDomainSessions() throws Exception {
		// The login service that goes through the login bean.
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsEjbLoginSP");
		UamsLoginContext ctx = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, null, null, new Hashtable())).getLoginCtx();
		assertEquals(1, ctx.getStatus());
		String ticket = ctx.getTicket();
		assertEquals("root", ctx.getProfile().get("userId"));
		assertTrue(sp.isValidTicket(ticket));
		DomainSessionProvider dsp = new DomainSessionProvider("EAST", "t3://localhost:7001", 300L, "weblogic.jndi.WLInitialContextFactory");
		assertEquals("root", dsp.getSession(ticket).getUserName());
		// After logout the same ticket is no longer valid.
		assertTrue(sp.logout(ticket));
		assertFalse(sp.isValidTicket(ticket));
		assertEquals(4, sp.login(null, new LoginInputData("root", new UamsPasswordCredential("bad"), null, 0L, null, null, new Hashtable())).getLoginCtx().getStatus());
	}

	@Test
	public void callbackBeanAnswersItsProxies() throws Exception {
		Properties p = new Properties();
		// Each proxy is initialized with these properties, logs root in, checks and ends the
		// token, then must reject a bad password with status 4.
		p.setProperty("security.callback.class", "mellano.uamsimpl.external.callback.UamsSecurityCallback");
		p.setProperty("backend.url", "t3://localhost:7001");
		p.setProperty("initial.ctx.factory", OPENEJB);
		SecurityCallback[] proxies = {new EJBSecurityCallbackProxy(), new EJBWebLogicSecurityCallbackProxy(), new EJBWasSecurityCallbackProxy(),
			new TraceEJBSecurityCallbackProxy()};
		for (int i = 0; i < proxies.length; i++) {
			SecurityCallback cb = proxies[i];
			cb.init("uams", p);
			// 8L must be supported by a working proxy; proxiesReportUnreachableBeanAsFailure shows
			// it is not once the bean is missing.
			assertTrue(cb.checkSupportedActivities(8L));
			SecurityLoginContext ctx = cb.login(new SecurityLoginContext(), new SecurityLoginInputData("root", "root".toCharArray())).getLoginContext();
			assertEquals(1, ctx.getStatus());
			String token = ctx.getNativeToken();
			assertTrue(cb.isTokenValid(token));
			assertEquals("root", cb.getUserName(token));
			assertTrue(cb.logout(token));
			assertFalse(cb.isTokenValid(token));
			assertEquals(4, cb.login(null, new SecurityLoginInputData("root", "bad".toCharArray())).getLoginContext().getStatus());
			cb.terminate();
		}
	}

	@Test
	public void callbackProxyAnswersAfterRefreshSession() throws Exception {
		EJBSecurityCallbackProxy cb = new EJBSecurityCallbackProxy();
		String token = callbackLogin(cb);
		// refreshSession runs before and after a read, and the token must stay usable through
		// both.
		cb.refreshSession(token);
		assertEquals("root", cb.getUserName(token));
		cb.refreshSession(token);
		assertTrue(cb.logout(token));
		cb.terminate();
	}

	@Test
	public void callbackBeanAnswersAfterPassivation() throws Exception {
		EJBSecurityCallbackProxy cb = new EJBSecurityCallbackProxy();
		String token = callbackLogin(cb);
		// the container passivates its idle stateful beans (the proxy's among them) as when its cache is full
		SimpleCache cache = (SimpleCache) ((StatefulContainer) SystemInstance.get().getComponent(ContainerSystem.class)
			.getBeanContext("EJBSecurityCallback").getContainer()).getCache();
		// The cache is reached through OpenEJB internals, from the stateful container behind
		// EJBSecurityCallback.
		int capacity = cache.getCapacity();
		// With capacity 0 every idle bean is over the limit, so processLRU passivates them;
		// finally restores the capacity for the later tests.
		cache.setCapacity(0);
		try {
			cache.processLRU();
		} finally {
			cache.setCapacity(capacity);
		}
		// The proxy must still answer after its bean was passivated.
		assertEquals("root", cb.getUserName(token));
		assertTrue(cb.logout(token));
		cb.terminate();
	}

	/** Inits a callback proxy on the bean over UamsSecurityCallback and logs root in through it; the token. */
	static String callbackLogin(SecurityCallback cb) throws Exception {
		Properties p = new Properties();
		p.setProperty("security.callback.class", "mellano.uamsimpl.external.callback.UamsSecurityCallback");
		p.setProperty("backend.url", "t3://localhost:7001");
		p.setProperty("initial.ctx.factory", OPENEJB);
		cb.init("uams", p);
		return cb.login(new SecurityLoginContext(), new SecurityLoginInputData("root", "root".toCharArray())).getLoginContext().getNativeToken();
	}

	@Test
	public void objectManagerBeanRefusesOtherTypesAndDirectories() throws Throwable {
		// A null user gives a context created without credentials.
		ObjectManager om = ((ObjectManagerHome) context(OPENEJB, null, null).lookup("uams.ObjectManagerHome")).create();
		assertTrue(om.getObjects("USER", "(user=root)", 10).hasMore());
		new ObjectManagerBean().finalize(); // another instance collected: this one keeps the shared manager
		try {
			// Type group is refused with an illegal-argument error.
			om.getObjects("group", "(user=*)", 0);
			fail();
		} catch (mellano.uams.UamsIllegalArgumentException e) {
		}
		try {
			// A namespace object is not a class the bean supports, and the message must say so.
			om.addObject(new mellano.uamsimpl.shared.obj.impl.UamsNamespaceImpl("ns"));
			fail();
		} catch (UamsException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Not supported for class"));
		}
	}

	@Test
	public void proxiesReportUnreachableBeanAsFailure() throws Exception {
		Properties p = new Properties();
		p.setProperty("backend.url", "t3://localhost:7001");
		p.setProperty("initial.ctx.factory", OPENEJB);
		// ejb.lookup.name points at a home that doesn't exist, so the proxy can't reach its bean.
		p.setProperty("ejb.lookup.name", "no.such.Home");
		EJBSecurityCallbackProxy cb = new EJBSecurityCallbackProxy();
		cb.init("none", p);
		// 1L stays supported while 8L does not once the bean is unreachable; login then gives
		// status 3 and logout false.
		assertTrue(cb.checkSupportedActivities(1L));
		assertFalse(cb.checkSupportedActivities(8L));
		assertEquals(3, cb.login(new SecurityLoginContext(), new SecurityLoginInputData("root", "root".toCharArray())).getLoginContext().getStatus());
		assertFalse(cb.logout("t"));
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsEjbLoginSP");
		// A ticket credential sent to the EJB login service also ends in status 3.
		LoginInputData other = new LoginInputData("root", new mellano.uams.auth.UamsTicketCredential("x"), null, 0L, null, null, new Hashtable());
		assertEquals(3, sp.login(null, other).getLoginCtx().getStatus());
	}

	static String login(String user, String pwd) throws Exception {
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		return sp.login(null, new LoginInputData(user, new UamsPasswordCredential(pwd), null, 0L, null, null, new Hashtable())).getLoginCtx().getTicket();
	}

	static UamsUser user(String name) throws UamsException {
		// Reads through dm, which boot set.
		return (UamsUser) dm.getObject(null, name, dm.getTypeId(UamsUser.class.getName()));
	}

	static void addUser(String name, String pwd) throws UamsException {
		int t = dm.getTypeId(UamsUser.class.getName());
		UamsUser u = (UamsUser) dm.newObject(null, name, t);
		u.setCredentials(new UamsPasswordCredential(pwd));
		dm.addObject(null, u, t);
	}

	static Context context(String factory, String user, String pwd) throws Exception {
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		p.put(Context.PROVIDER_URL, "t3://localhost:7001");
		// Credentials are added only when a user is given.
		if (user != null) {
			p.put(Context.SECURITY_PRINCIPAL, user);
			p.put(Context.SECURITY_CREDENTIALS, pwd);
		}
		return new InitialContext(p);
	}

	static String read(String file) throws Exception {
		// A relative path resolves against the working directory, as for
		// conf/appserver/uams.modules in boot.
		return UamsTestHome.read(new File(file));
	}
}
