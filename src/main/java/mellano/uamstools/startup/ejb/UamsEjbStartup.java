package mellano.uamstools.startup.ejb;

import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.server.ejb.admin.ObjectManagerBean;

import java.io.File;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.openejb.ri.sp.PseudoSecurityService;

/**
 * Hosts the session beans of META-INF/ejb-jar.xml: starts UAMS, then embedded OpenEJB with the
 * beans and a security realm that checks a JNDI login against the user's password in UAMS (or takes
 * a UAMS ticket as the user, as WebLogic's UAMS providers assert it), and
 * publishes the homes in the WebLogic naming tree, where the clients look them up.
 */
public class UamsEjbStartup {
	public static final String[] HOMES = {"uams.ObjectManagerHome", "uams.PublicServiceHome", "mellano.uams.EJBCallback", "UamsEjbBasicLogin"};

	/**
	 * The container's security realm: a JNDI login is checked against the user's password in UAMS, or its
	 * user is a ticket the published UamsLoginSP holds valid. The caller is a serializable principal,
	 * as the remote (ejbd) protocol sends it back with each call.
	 */
	public static class Realm extends PseudoSecurityService {
		static final ThreadLocal CALLER = new ThreadLocal();

		public Object login(String realm, String user, String pass) throws LoginException {
			if (!checkPassword(user, pass) && !validTicket(user))
				throw new FailedLoginException(user);
			return new UamsPrincipalImpl(user);
		}

		/** A login of the remote protocol. */
		public Object login(String realm, String user, String pass, long timeout) throws LoginException {
			return login(realm, user, pass);
		}

		public Object login(String user, String pass) throws LoginException {
			return login(null, user, pass);
		}

		public void associate(Object id) { CALLER.set(id); }

		public Object disassociate() { Object id = CALLER.get(); CALLER.remove(); return id; }

		public Principal getCallerPrincipal() { return (Principal) CALLER.get(); }

		static boolean checkPassword(String user, String pwd) {
			try {
				UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
				UamsUser u = (UamsUser) dm.getObject(null, user, dm.getTypeId(UamsUser.class.getName()));
				return u.checkCredentials(new UamsPasswordCredential(pwd));
			} catch (UamsException e) {
				return false;
			}
		}

		static boolean validTicket(String ticket) {
			try {
				return ((UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP")).isValidTicket(ticket);
			} catch (UamsException e) {
				return false;
			}
		}
	}

	/**
	 * Starts UAMS (from mellano.security.home) and the container (its files in mellano.security.root),
	 * and binds the homes under the same names in the WebLogic naming tree, as the server would.
	 */
	public static EJBContainer start() throws Exception {
		UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		String root = new File(System.getProperty("mellano.security.root", ".")).getAbsolutePath();
		Properties p = new Properties();
		p.put("openejb.home", root);
		p.put("openejb.base", root);
		p.put("uamsRealm", "new://SecurityService?class-name=" + Realm.class.getName());
		// the remote (ejbd) protocol, when -Dopenejb.embedded.remotable=true asks for it (port and bind from -Dejbd.port, -Dejbd.bind)
		p.put("openejb.embedded.remotable", System.getProperty("openejb.embedded.remotable", "false"));
		p.put(EJBContainer.MODULES, new File(ObjectManagerBean.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		EJBContainer container = EJBContainer.createEJBContainer(p);
		Context oe = context("org.apache.openejb.core.LocalInitialContextFactory"), wl = context("weblogic.jndi.WLInitialContextFactory");
		for (int i = 0; i < HOMES.length; i++)
			wl.rebind(HOMES[i], oe.lookup(HOMES[i]));
		return container;
	}

	static Context context(String factory) throws Exception {
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		p.put(Context.PROVIDER_URL, "t3://localhost:7001");
		return new InitialContext(p);
	}

	/** Starts the container and keeps serving until the JVM is stopped. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("UAMS EJB container started: " + java.util.Arrays.asList(HOMES));
		Object lock = new Object();
		synchronized (lock) {
			lock.wait();
		}
	}
}
