// Driver standing in for the WebLogic server's security realm (WebLogic can't run here): it does
// the host's part only. It loads each provider named by its configuration MBean and initializes
// it, runs the authentication providers' login modules through a JAAS LoginContext with a
// name/password callback handler, runs identity assertion, asks the role mappers, the access
// decisions and the adjudicator, and deploys and undeploys policies and roles.
// main: [wl7|wl9] [user password] against the UAMS of mellano.security.home (conf/ + conf/weblogic/).
package weblogic.security.service;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import weblogic.management.security.ProviderMBean;
import weblogic.security.principal.WLSUserImpl;
import weblogic.security.spi.*;

/**
 * The constructor only works when one of the providers is an AdjudicationProvider, because it
 * calls that provider's adjudicator at its end.
 */
public class SecurityRealmDriver {
	public static final String[] PROVIDERS = { "UamsAuthenticationProviderImpl", "UamsAuthorizationProviderImpl",
			"UamsAdjudicationProviderImpl", "UamsRoleMapperProviderImpl" };

	private final List providers = new ArrayList();
	/**
	 * Every version 9 policy deployment and deleteApplicationPolicies call gets this same object.
	 * ApplicationInfo declares no members here, while WebLogic's ApplicationInfo names the
	 * application being deployed.
	 */
	private final ApplicationInfo application = new ApplicationInfo() {
	};
	private final Map handles = new HashMap();
	private Adjudicator adjudicator;

	/** Loads and initializes the provider each MBean names, as the server does at boot. */
	public SecurityRealmDriver(ProviderMBean[] mbeans) throws Exception {
		List decisions = new ArrayList();
		for (int i = 0; i < mbeans.length; i++) {
			SecurityProvider p = (SecurityProvider) Class.forName(mbeans[i].getProviderClassName()).newInstance();
			// Each provider gets an empty SecurityServices. Unlike WebLogic's, it hands the
			// provider no services, such as the auditor.
			p.initialize(mbeans[i], new SecurityServices() {
			});
			providers.add(p);
			if (p instanceof AdjudicationProvider)
				adjudicator = ((AdjudicationProvider) p).getAdjudicator();
			if (p instanceof DeployableAuthorizationProvider || p instanceof DeployableAuthorizationProviderV2)
				decisions.add(p.getClass().getName());
		}
		// The adjudicator is told the class names of every provider that checks access. With the
		// four UAMS providers that is the authorization provider only.
		adjudicator.initialize((String[]) decisions.toArray(new String[0]));
	}

	/** The realm of the UAMS providers of one WebLogic version ("wl7" or "wl9"). */
	public static SecurityRealmDriver uams(String version) throws Exception {
		ProviderMBean[] m = new ProviderMBean[PROVIDERS.length];
		for (int i = 0; i < m.length; i++)
			m[i] = mbean("Uams" + i, "mellano.uamsimpl.server.ejb." + version + ".providers." + PROVIDERS[i]);
		return new SecurityRealmDriver(m);
	}

	public static ProviderMBean mbean(final String name, final String providerClass) {
		return new ProviderMBean() {
			public String getName() {
				return name;
			}

			public String getProviderClassName() {
				return providerClass;
			}
		};
	}

	private List entries(boolean assertion) {
		List l = new ArrayList();
		for (int i = 0; i < providers.size(); i++) {
			Object p = providers.get(i);
			if (p instanceof AuthenticationProvider)
				l.add(assertion ? ((AuthenticationProvider) p).getAssertionModuleConfiguration()
						: ((AuthenticationProvider) p).getLoginModuleConfiguration());
			else if (p instanceof AuthenticationProviderV2)
				l.add(assertion ? ((AuthenticationProviderV2) p).getAssertionModuleConfiguration()
						: ((AuthenticationProviderV2) p).getLoginModuleConfiguration());
		}
		return l;
	}

	private Subject login(Subject subject, CallbackHandler handler, boolean assertion) throws LoginException {
		final AppConfigurationEntry[] e = (AppConfigurationEntry[]) entries(assertion).toArray(new AppConfigurationEntry[0]);
		LoginContext lc = new LoginContext("weblogic", subject, handler, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return e;
			}
		});
		lc.login();
		return lc.getSubject();
	}

	/** Password login: the login modules fill the subject from the name and password callbacks. */
	public Subject authenticate(final String user, final String password) throws LoginException {
		return login(new Subject(), new CallbackHandler() {
			public void handle(Callback[] cb) throws UnsupportedCallbackException {
				for (int i = 0; i < cb.length; i++)
					if (cb[i] instanceof NameCallback)
						((NameCallback) cb[i]).setName(user);
					else if (cb[i] instanceof PasswordCallback)
						((PasswordCallback) cb[i]).setPassword(password.toCharArray());
					else
						throw new UnsupportedCallbackException(cb[i]);
			}
		}, false);
	}

	/** Identity assertion of a token: the assertion modules check a subject whose user is the token. */
	public Subject assertIdentity(String token) throws LoginException {
		Subject s = new Subject();
		s.getPrincipals().add(new WLSUserImpl(token));
		return login(s, new CallbackHandler() {
			public void handle(Callback[] cb) throws UnsupportedCallbackException {
				throw new UnsupportedCallbackException(cb[0]);
			}
		}, true);
	}

	/** A principal is accepted when the validator of its provider (by base class) accepts it. */
	public boolean validate(Principal principal) {
		for (int i = 0; i < providers.size(); i++) {
			Object p = providers.get(i);
			// Only the first provider whose validator's base class matches the principal decides.
			// A principal that no validator covers is rejected.
			PrincipalValidator v = p instanceof AuthenticationProvider ? ((AuthenticationProvider) p).getPrincipalValidator()
					: p instanceof AuthenticationProviderV2 ? ((AuthenticationProviderV2) p).getPrincipalValidator() : null;
			if (v != null && v.getPrincipalBaseClass().isInstance(principal))
				return v.validate(principal);
		}
		return false;
	}

	/** The roles of all role mappers. */
	public Map getRoles(Subject subject, Resource resource, ContextHandler handler) {
		Map roles = new HashMap();
		for (int i = 0; i < providers.size(); i++)
			if (providers.get(i) instanceof DeployableRoleProvider)
				roles.putAll(((DeployableRoleProvider) providers.get(i)).getRoleMapper().getRoles(subject, resource, handler));
		return roles;
	}

	/** The result of each authorization provider, asked with the subject's roles. */
	public Result[] decisions(Subject subject, Resource resource, ContextHandler handler) throws InvalidPrincipalException {
		Map roles = getRoles(subject, resource, handler);
		List r = new ArrayList();
		for (int i = 0; i < providers.size(); i++) {
			Object p = providers.get(i);
			AccessDecision d = p instanceof DeployableAuthorizationProvider ? ((DeployableAuthorizationProvider) p).getAccessDecision()
					: p instanceof DeployableAuthorizationProviderV2 ? ((DeployableAuthorizationProviderV2) p).getAccessDecision() : null;
			// The roles map is gathered once, from all role mappers, and then passed to each
			// access decision.
			if (d != null)
				r.add(d.isAccessAllowed(subject, roles, resource, handler, Direction.ONCE));
		}
		return (Result[]) r.toArray(new Result[0]);
	}

	public boolean adjudicate(Result[] results) {
		return adjudicator.adjudicate(results);
	}

	public boolean isAccessAllowed(Subject subject, Resource resource, ContextHandler handler) throws InvalidPrincipalException {
		return adjudicate(decisions(subject, resource, handler));
	}

	public void deployPolicy(Resource resource, String[] roles) throws Exception {
		for (int i = 0; i < providers.size(); i++) {
			Object p = providers.get(i);
			if (p instanceof DeployableAuthorizationProvider)
				((DeployableAuthorizationProvider) p).deployPolicy(resource, roles);
			else if (p instanceof DeployableAuthorizationProviderV2) {
				DeployableAuthorizationProviderV2 v2 = (DeployableAuthorizationProviderV2) p;
				DeployPolicyHandle h = v2.startDeployPolicies(application);
				v2.deployPolicy(h, resource, roles);
				v2.endDeployPolicies(h);
				// Each version 9 provider keeps only its latest handle, so a second deployPolicy
				// replaces the first. undeployPolicy then removes every policy of that handle and
				// the application, not just the given resource.
				handles.put(p, h);
			}
		}
	}

	public void undeployPolicy(Resource resource) throws Exception {
		for (int i = 0; i < providers.size(); i++) {
			Object p = providers.get(i);
			if (p instanceof DeployableAuthorizationProvider)
				((DeployableAuthorizationProvider) p).undeployPolicy(resource);
			else if (p instanceof DeployableAuthorizationProviderV2) {
				((DeployableAuthorizationProviderV2) p).undeployAllPolicies((DeployPolicyHandle) handles.remove(p));
				((DeployableAuthorizationProviderV2) p).deleteApplicationPolicies(application);
			}
		}
	}

	public void deployRole(Resource resource, String role, String[] principals) throws RoleCreationException {
		for (int i = 0; i < providers.size(); i++)
			if (providers.get(i) instanceof DeployableRoleProvider)
				((DeployableRoleProvider) providers.get(i)).deployRole(resource, role, principals);
	}

	public void undeployRole(Resource resource, String role) throws RoleRemovalException {
		for (int i = 0; i < providers.size(); i++)
			if (providers.get(i) instanceof DeployableRoleProvider)
				((DeployableRoleProvider) providers.get(i)).undeployRole(resource, role);
	}

	public void shutdown() {
		for (int i = 0; i < providers.size(); i++)
			((SecurityProvider) providers.get(i)).shutdown();
	}

	/** A resource as the server builds it: type, key/value pairs, parent. */
	public static class SimpleResource implements Resource {
		private final String type;
		private final String[] keys, values;
		private final Resource parent;

		public SimpleResource(String type, String[] keys, String[] values, Resource parent) {
			this.type = type;
			this.keys = keys;
			this.values = values;
			this.parent = parent;
		}

		/** An EJB method: application/module, bean and method. */
		public static Resource ejb(String module, String ejb, String method) {
			String[] k = { "application", "module", "ejb", "method" };
			// The application key is always "app", and only four keys are built, while WebLogic's
			// EJB resources also carry the method interface and signature. For example,
			// ejb("bank", "Account", "deposit") gives the values [app, bank, Account, deposit].
			// Its parent is ejb("bank", "Account", null), and that parent has no parent.
			return new SimpleResource("<ejb>", k, new String[] { "app", module, ejb, method }, method == null ? null : ejb(module, ejb, null));
		}

		public String getType() {
			return type;
		}

		public long getID() {
			return toString().hashCode();
		}

		public String[] getKeys() {
			return keys;
		}

		public String[] getValues() {
			return values;
		}

		public Resource getParentResource() {
			return parent;
		}

		public String toString() {
			return "type=" + type + ", " + Arrays.asList(keys) + "=" + Arrays.asList(values);
		}
	}

	/** The request context: name/value pairs. */
	public static class SimpleContextHandler implements ContextHandler {
		private final Map values = new HashMap();

		public SimpleContextHandler(String[] names, Object[] vals) {
			for (int i = 0; i < names.length; i++)
				values.put(names[i], vals[i]);
		}

		public String[] getNames() {
			return (String[]) values.keySet().toArray(new String[0]);
		}

		public ContextElement[] getValues(String[] names) {
			ContextElement[] e = new ContextElement[names.length];
			for (int i = 0; i < names.length; i++)
				e[i] = new ContextElement(names[i], values.get(names[i]));
			return e;
		}

		public Object getValue(String name) {
			return values.get(name);
		}
	}

	public static void main(String[] args) throws Exception {
		String user = args.length > 2 ? args[1] : "root", pwd = args.length > 2 ? args[2] : "root";
		SecurityRealmDriver realm = uams(args.length > 0 ? args[0] : "wl7");
		Subject s = realm.authenticate(user, pwd);
		Principal p = s.getPrincipals().iterator().next();
		System.out.println("login " + user + ": " + p.getClass().getName() + "(" + p.getName() + "), validated: " + realm.validate(p));
		try {
			realm.authenticate(user, pwd + "x");
		} catch (LoginException e) {
			System.out.println("login with a wrong password: " + e.getMessage());
		}
		System.out.println("identity assertion of the ticket: " + new ArrayList(realm.assertIdentity(p.getName()).getPrincipals()));
		ContextHandler ctx = new SimpleContextHandler(new String[] { "request" }, new Object[] { "driver" });
		Resource granted = SimpleResource.ejb("bank", "Account", "deposit"), other = SimpleResource.ejb("bank", "Account", "close");
		realm.deployPolicy(granted, new String[] { "admin" });
		realm.deployPolicy(other, new String[] { "auditor" });
		System.out.println("deposit: " + Arrays.asList(realm.decisions(s, granted, ctx)) + " -> " + realm.isAccessAllowed(s, granted, ctx));
		System.out.println("close: " + Arrays.asList(realm.decisions(s, other, ctx)) + " -> " + realm.isAccessAllowed(s, other, ctx));
		realm.deployRole(granted, "Teller", new String[] { "admin" });
		System.out.println("roles on deposit: " + realm.getRoles(s, granted, ctx).keySet());
		realm.undeployRole(granted, "Teller");
		realm.undeployPolicy(granted);
		System.out.println("roles after undeployRole: " + realm.getRoles(s, granted, ctx).keySet());
		realm.shutdown();
		System.exit(0);
	}
}
