package mellano.uams.invocation;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.sessionctrl.BaseSessionSpec;
import mellano.uamsimpl.server.sessionctrl.UamsSessionFactory;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLogin;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLoginHome;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: a ticket of domain WEST is fetched from WEST's login bean over JNDI and copied locally.
 * The other domain (its naming service and UamsEjbBasicLogin bean) and the container's narrowing
 * are played by the host driver below.
 */
public class SessionProviderManagerTest {
	static UamsSessionCtrlService ctrl;
	static final Set revoked = new HashSet();
	static final String T1 = "Tksmau3WEST-w1", T2 = "Tksmau3WEST-w2";

	/** The WEST domain's naming service: "UamsEjbBasicLogin" is the login bean's home. */
	public static class WestDomain implements InitialContextFactory, InvocationHandler {
		public Context getInitialContext(Hashtable env) {
			assertEquals("t3://west:7001", env.get(Context.PROVIDER_URL));
			return (Context) proxy(Context.class, this);
		}

		public Object invoke(Object p, Method m, Object[] a) throws Exception {
			String n = m.getName();
			if (n.equals("lookup"))
				return proxy(UamsEjbBasicLoginHome.class, this);
			if (n.equals("create"))
				return proxy(UamsEjbBasicLogin.class, this);
			if (n.equals("getLocalSession")) {
				UamsSessionFactory f = (UamsSessionFactory) UamsSystem.getService(null, "UamsSessionFactory");
				return new UamsSessionWrapperImpl(f.createInstance(new BaseSessionSpec((String) a[0], user("wanda"))));
			}
			if (n.equals("isValid"))
				return Boolean.valueOf(!revoked.contains(a[0]));
			return null;
		}

		static Object proxy(Class c, InvocationHandler h) {
			return Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, h);
		}
	}

	/** The container's narrowing of remote references (plain objects here). */
	public static class Narrow implements javax.rmi.CORBA.PortableRemoteObjectDelegate {
		public Object narrow(Object o, Class c) {
			return c.cast(o);
		}

		public void exportObject(java.rmi.Remote r) {
		}

		public void unexportObject(java.rmi.Remote r) {
		}

		public java.rmi.Remote toStub(java.rmi.Remote r) {
			return r;
		}

		public void connect(java.rmi.Remote t, java.rmi.Remote s) {
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", Narrow.class.getName());
		System.setProperty("DOMAIN_NAMES", "WEST");
		System.setProperty("WEST_DOMAIN_URL", "t3://west:7001");
		prepare(null, "sess.provider.manager.access=public", "sess.provider.manager.bindname.0=TestProviderManager",
			"sess.provider.manager.property.local.domain=EAST", "sess.provider.manager.property.domain.names=WEST",
			"sess.provider.manager.property.session.expiration=600", "sess.provider.manager.property.session.idle.time=900",
			"sess.provider.manager.property.domain.initial.ctx.factory=" + WestDomain.class.getName());
		ctrl = UamsSessionCtrl.getSessionCtrlService();
	}

	@Test
	public void foreignTicketFetchedAndCopiedLocally() throws Exception {
		UamsSession s = ctrl.getSession(null, T1);
		assertEquals("wanda", s.getUserName());
		assertTrue(s.getExpiration() > System.currentTimeMillis() + 590 * 1000L);
		assertTrue(list(ctrl.getNames(null, "(uid = wanda)", 10)).contains(T1));
	}

	@Test
	public void staleCopyRefreshedOrRefusedByItsDomain() throws Exception {
		String t = T2;
		{
			UamsSession s = ctrl.getSession(null, t);
			s.setExpiration(System.currentTimeMillis() - 1000);
			ctrl.setSession(null, s);
			assertTrue(ctrl.getSession(null, t).getExpiration() > System.currentTimeMillis());
			s.setExpiration(System.currentTimeMillis() - 1000);
			ctrl.setSession(null, s);
			revoked.add(t);
			try {
				ctrl.getSession(null, t);
				fail();
			} catch (UamsException e) {
			}
		}
	}

	@Test
	public void localTicketsAreNotForwarded() throws Exception {
		ISessionProviderManager pm = (ISessionProviderManager) UamsSystem.getService(null, "TestProviderManager");
		assertFalse(pm.isSecurityTokenSupported("Tksmau3EAST-e1"));
		assertFalse(pm.isSecurityTokenSupported("Tksmau3NORTH-n1"));
		assertTrue(pm.isSecurityTokenSupported(T1));
	}
}
