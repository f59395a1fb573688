/*
 * Gates every object-manager call behind a role check before passing it on to the delegate object
 * manager. init reads the allow and deny role lists, the deny-priority flag and a role hierarchy
 * service that it looks up by name. AuthZObjectManager runs checkPermission on each of the six
 * operations and then either forwards to the inherited delegating implementation or throws
 * UamsSecurityException. ifAllow and ifDeny both ask the role hierarchy whether the session holds
 * any listed role, stopping at the first match.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;

public class AuthZObjectManagerModule extends DelegationObjectManagerModule {
	// PROPERTIES {
	public static final String PN_ALLOW_ROLE_LIST = "allow.roles";

	public static final String PN_DENY_ROLE_LIST = "deny.roles";

	public static final String PN_DENY_PRIORITY = "deny.priority";

	public static final String PN_ROLE_HIERARCHY = "role.hierarchy.service";

	// PROPERTIES }

	// DEFAULTS {
	public static final boolean DEFAULT_DENY_PRIORITY = true;

	// DEFAULTS }
	protected String[] allow_roles;

	/**
	 * A null or empty deny list means no session is refused on role grounds; checkPermission
	 * consults it only when deny_priority is true.
	 */
	protected String[] deny_roles;

	/**
	 * When true a deny match wins over an allow match; when false the deny list is never checked
	 * at all.
	 */
	protected boolean deny_priority;

	/**
	 * Looked up in init and cleared in terminate; every role test made by the service goes through
	 * it.
	 */
	protected UamsRoleHierarchyService roleHierarchy;

	//
	// UamsModule Implementation
	//
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// The base init runs first so the delegate is resolved; the inner service reads these
		// fields at each call, so values set after super.init are still seen by it.
		super.init(ctx, props);
		allow_roles = props.getStringArray(PN_ALLOW_ROLE_LIST, null);
		deny_roles = props.getStringArray(PN_DENY_ROLE_LIST, null);
		deny_priority = props.getBoolean(PN_DENY_PRIORITY, DEFAULT_DENY_PRIORITY);
		// initialize RoleHierarchy
		String temp = props.getString(PN_ROLE_HIERARCHY, null);
		// A missing hierarchy name fails configuration even when both role lists are empty and the
		// hierarchy would never be consulted.
		if (temp == null) {
			throw new UamsConfigurationException("Role Hieararchy service not configured.");
		}
		roleHierarchy = (UamsRoleHierarchyService) ctx.lookup(temp);
		if (roleHierarchy == null) {
			throw new UamsConfigurationException("Role Hieararchy service " + temp + " not found.");
		}
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		roleHierarchy = null;
	}

	protected UamsService createService() {
		return new AuthZObjectManager();
	}

	protected class AuthZObjectManager extends DelegationObjectManagerModule.DelegationManagerService {
		protected AuthZObjectManager() {
			super();
		}

		//
		// internal methods
		//
		protected boolean ifAllow(Object session) throws UamsException {
			// With no allow list every session passes this step, and the session is not even
			// checked for null.
			if (allow_roles == null || allow_roles.length == 0) {
				return true;
			}
			if (session == null) {
				throw new UamsIllegalArgumentException("Session is null.");
			}
			UamsSession sess = null;
			try {
				// A non-UamsSession argument raises ClassCastException here, which is rethrown as
				// UamsIllegalArgumentException carrying its message.
				sess = (UamsSession) session;
			} catch (Exception e) {	
				throw new UamsIllegalArgumentException(e.getMessage());
			}
			for (int i = 0; i < allow_roles.length; i++) {
				// The same session is passed as both arguments; the first role that matches ends
				// the loop.
				if (roleHierarchy.isInRole(sess, sess, allow_roles[i])) {
					return true;
				}
			}
			return false;
		}

		protected boolean ifDeny(Object session) throws UamsException {
			// With no deny list no session is refused, again without looking at the session.
			if (deny_roles == null || deny_roles.length == 0) {
				return false;
			}
			if (session == null) {
				throw new UamsIllegalArgumentException("Session is null.");
			}
			UamsSession sess = null;
			try {
				sess = (UamsSession) session;
			} catch (Exception e) {	
				throw new UamsIllegalArgumentException(e.getMessage());
			}
			for (int i = 0; i < deny_roles.length; i++) {
				if (roleHierarchy.isInRole(sess, sess, deny_roles[i])) {
					return true;
				}
			}
			return false;
		}

		protected boolean checkPermission(Object session) throws UamsException {
			// Example: allow = admin, deny = guest, and a session holding both roles. With
			// deny_priority true, ifDeny returns true and access is refused; with false, only
			// ifAllow runs and access is granted.
			if (deny_priority) {
				if (ifDeny(session))
					return false;
				return ifAllow(session);
			}
			return ifAllow(session);
		}

		public void addObject(Object session, UamsObject object) throws UamsException {
			if (checkPermission(session)) {
				super.addObject(session, object);
				return;
			}
			// A call that fails the check throws here and never reaches the delegate.
			throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public void removeObject(Object session, String name) throws UamsException {
			if (checkPermission(session)) {
				super.removeObject(session, name);
				return;
			}
			throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsObject getObject(Object session, String name) throws UamsException {
			if (checkPermission(session)) {
				return super.getObject(session, name);
			}
			throw new UamsSecurityException("Unsufficient permissions to access method.");

		}

		public void setObject(Object session, UamsObject user) throws UamsException {
			if (checkPermission(session)) {
				super.setObject(session, user);
				return;
			}
			throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsException {
			if (checkPermission(session)) {
				return super.getObjects(session, filter, max);
			}
			throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			if (checkPermission(session)) {
				return super.getNames(session, filter, max);
			}
			throw new UamsSecurityException("Unsufficient permissions to access method.");
		}
	}
}
