// Driver standing in for the WebSphere server's security runtime (WebSphere can't run here): it does
// the host's part only. At server start it runs the startup bean (setSessionContext, ejbCreate,
// start), loads the custom user registry class named in the security settings and calls initialize;
// a login then goes through checkPassword, getUniqueUserId, getUniqueGroupIds and the name lookups;
// at server stop the startup bean's stop is called.
// main: user password [user password ...] against the UAMS of mellano.security.home (conf/ + conf/appserver/).
package com.ibm.websphere.security;

import java.util.Properties;

public class CustomRegistryDriver {
	public static final String STARTUP_BEAN = "mellano.uamsimpl.shared.startup.was.UamsWsServerStartupBean";
	public static final String REGISTRY = "mellano.uamsimpl.server.ejb.was5.UamsRegistry";

	/** Server start: the startup bean is created and its start() called (a failure is thrown). */
	public static Object startupBean() throws Exception {
		Object bean = Class.forName(STARTUP_BEAN).newInstance();
		bean.getClass().getMethod("setSessionContext", new Class[] {javax.ejb.SessionContext.class}).invoke(bean, new Object[] {null});
		bean.getClass().getMethod("ejbCreate", new Class[0]).invoke(bean, new Object[0]);
		if (!Boolean.TRUE.equals(bean.getClass().getMethod("start", new Class[0]).invoke(bean, new Object[0])))
			throw new IllegalStateException("startup bean start() returned false");
		return bean;
	}

	/** The custom registry named in the security settings, initialized with no properties. */
	public static UserRegistry registry() throws Exception {
		UserRegistry r = (UserRegistry) Class.forName(REGISTRY).newInstance();
		r.initialize(new Properties());
		return r;
	}

	/** Server stop: calls the startup bean's stop(); returns "done" or why it was refused. */
	public static String stop(Object bean) throws Exception {
		String done = "done";
		try {
			bean.getClass().getMethod("stop", new Class[0]).invoke(bean, new Object[0]);
		} catch (java.lang.reflect.InvocationTargetException e) {
			done = "refused: " + e.getCause().getMessage();
		}
		bean.getClass().getMethod("ejbRemove", new Class[0]).invoke(bean, new Object[0]);
		return done;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || args.length % 2 != 0) {
			System.out.println("Usage: CustomRegistryDriver user password [user password ...]");
			System.exit(2);
		}
		Object bean = startupBean();
		System.out.println("startup bean start: true");
		UserRegistry r = registry();
		System.out.println("realm: " + r.getRealm());
		for (int i = 0; i < args.length; i += 2) {
			String user = args[i], name;
			try {
				name = r.checkPassword(user, args[i + 1]);
			} catch (PasswordCheckFailedException e) {
				System.out.println("checkPassword " + user + ": refused: " + e.getMessage());
				continue;
			}
			System.out.println("checkPassword " + user + ": " + name);
			String id = r.getUniqueUserId(name);
			System.out.println("  getUniqueUserId: " + id);
			System.out.println("  getUniqueGroupIds: " + r.getUniqueGroupIds(id));
			System.out.println("  getUserSecurityName: " + r.getUserSecurityName(id));
			System.out.println("  isValidUser " + user + ": " + r.isValidUser(user));
			try {
				System.out.println("  getUserDisplayName " + user + ": " + r.getUserDisplayName(user));
			} catch (EntryNotFoundException e) {
				System.out.println("  getUserDisplayName " + user + ": not found: " + e.getMessage());
			}
		}
		System.out.println("startup bean stop: " + stop(bean));
		System.exit(0);
	}
}
