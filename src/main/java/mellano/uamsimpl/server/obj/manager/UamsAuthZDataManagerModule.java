/*
 * Wraps the delegating data manager service with a role check, so that each write and, unless
 * configured otherwise, each read is passed on only when the calling session's roles allow it.
 * init reads the allow and deny role lists, the deny-priority and expose-read flags, and looks up
 * the role hierarchy service by name. The inner service then consults these shared fields on every
 * call through checkPermission. A call that passes goes to the inherited implementation unchanged,
 * and one that fails raises UamsSecurityException. init must run before the service is used, since
 * roleHierarchy is set only there.
 */
package mellano.uamsimpl.server.obj.manager;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;

public class UamsAuthZDataManagerModule extends DelegationDataManagerModule
{
	/**
	 * Configuration property names for authZ module.
	 */
	public static final String PN_ALLOW_ROLE_LIST = "allow.roles";
	public static final String PN_DENY_ROLE_LIST = "deny.roles";

	/**
	 * When true, a session holding any deny role is refused even if it also holds an allow role;
	 * when false, the deny list is not consulted at all.
	 */
	public static final String PN_DENY_PRIORITY = "deny.priority";
	public static final String PN_ROLE_HIERARCHY = "role.hierarchy.service";
	/**
	 * When true, the getObject, getObjects and getNames methods skip the role check entirely, so
	 * reads need no allow role and not even a non-null session.
	 */
	public static final String PN_EXPOSE_READ = "expose.read.methods";

	public static final boolean DEFAULT_DENY_PRIORITY = true;
	public static final boolean DEFAULT_EXPOSE_READ = false;

	protected UamsDataManager delegateManager = null;

	/**
	 * Role names read from configuration; either may be null when the property is absent, which
	 * the checks treat the same as an empty list.
	 */
	protected String[] allow_roles;
	protected String[] deny_roles;
	protected boolean deny_priority;
	protected UamsRoleHierarchyService roleHierarchy;
	protected boolean expose_read;

	/**
	 * @see mellano.uams.module.UamsAbstractModule#init(UamsModuleManagmentContext,
	 *      UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// The parent is initialised first; the role settings are then read from the same
		// properties.
		super.init(ctx, props);
		allow_roles = props.getStringArray(PN_ALLOW_ROLE_LIST, null);
		deny_roles = props.getStringArray(PN_DENY_ROLE_LIST, null);
		deny_priority = props.getBoolean(PN_DENY_PRIORITY, DEFAULT_DENY_PRIORITY); 
		expose_read = props.getBoolean(PN_EXPOSE_READ, DEFAULT_EXPOSE_READ);
		
		String temp = props.getString(PN_ROLE_HIERARCHY, null);
		// The role hierarchy service is mandatory: a missing property and a name the context
		// cannot resolve both fail init with UamsConfigurationException.
		if (temp == null) throw new UamsConfigurationException("Role Hierararchy service not configured.");
		roleHierarchy = (UamsRoleHierarchyService)ctx.lookup(temp);
		if (roleHierarchy == null) throw new UamsConfigurationException("Role Hieararchy service " + temp + " not found.");
	}

	protected UamsService createService()
	{
		return new UamsAuthZDataManagerImpl();
	}

	public void terminate() throws UamsOperationException
	{
		super.terminate();
		// Cleared after the parent has terminated; only init sets it again.
		roleHierarchy = null;		
	}
	
	protected class UamsAuthZDataManagerImpl extends DelegationDataManagerService
	{
		protected UamsAuthZDataManagerImpl()
		{
			super();
		}

		/**
		 * Returns true at the first allow role the session is found in, checked in list order
		 * through the role hierarchy with the session passed as both session arguments; a null or
		 * empty list gives false, so with no allow roles configured no session is ever allowed.
		 */
		protected boolean ifAllow(UamsSession session) throws UamsException
		{
			if (allow_roles != null && allow_roles.length != 0)
			{
				for (int i = 0; i < allow_roles.length; i++)
					if (roleHierarchy.isInRole(session, session, allow_roles[i]))
						return true;
				return false;
			}
			return false;
		}

		/**
		 * Same scan over the deny list: true at the first deny role the session holds, false when
		 * none match or the list is null or empty.
		 */
		protected boolean ifDeny(UamsSession session) throws UamsException
		{
			if (deny_roles != null && deny_roles.length != 0)
			{
				for (int i = 0; i < deny_roles.length; i++)
					if (roleHierarchy.isInRole(session, session, deny_roles[i]))
						return true;
				return false;
			}
			return false;
		}

		/**
		 * Takes the session as a plain Object, as the data manager methods do; a null session or
		 * one that is not a UamsSession raises UamsIllegalArgumentException rather than a security
		 * error.
		 */
		protected boolean checkPermission(Object session) throws UamsException
		{
			if (session == null) throw new UamsIllegalArgumentException("Session is null.");

			UamsSession sess = null;
			try
			{
				// A ClassCastException from a wrong type is caught here and turned into the
				// illegal-argument error.
				sess = (UamsSession)session;
			}
			catch(Exception e)
			{
				throw new UamsIllegalArgumentException("Session object is not an instance of UamsSession.");	
			}			
		
			// Example: allow = [admin], deny = [guest], session in both roles. With deny priority
			// the guest match returns false; without it the deny list is skipped and the admin
			// match returns true.
			if (deny_priority)
			{
				if (ifDeny(sess)) return false;
				return ifAllow(sess);
			}
			else
				return ifAllow(sess);			
		}


		/**
		 * Write methods always require checkPermission to pass; expose_read has no effect on them.
		 */
		public void addObject(Object session, UamsObject obj, int type) throws UamsDuplicationException,
				UamsVerificationException, UamsNotActiveException, UamsException
		{
			if (checkPermission(session))
			{
				super.addObject(session, obj, type);
				return;
			}
			else throw new UamsSecurityException("Unsufficient permissions to access method.");

		}

		public void removeObject(Object session, String name, int type) throws UamsNotFoundException,
				UamsNotActiveException, UamsException
		{
			if (checkPermission(session))
			{
				super.removeObject(session, name, type);
				return;
			}
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsObject getObject(Object session, String name, int type) throws UamsNotFoundException,
				UamsNotActiveException, UamsException
		{
			// With expose_read set the call goes straight through, so the session is not validated
			// here; otherwise the same role check as for writes applies.
			if (expose_read)
				return super.getObject(session, name, type);	
			else if (checkPermission(session))
				return super.getObject(session, name, type);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsObject getObject(Object session, String name, int type, UamsObjectView view)
				throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			if (expose_read)
				return super.getObject(session, name, type, view);	
			else if (checkPermission(session))
				return super.getObject(session, name, type, view);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public void setObject(Object session, UamsObject obj, int type) throws UamsNotFoundException,
				UamsVerificationException, UamsNotActiveException, UamsException
		{
			if (checkPermission(session))
			{
				super.setObject(session, obj, type);
				return;
			}
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsEnumeration getObjects(Object session, String filter, long max, int type)
				throws UamsNotActiveException, UamsException
		{
			if (expose_read)
				return super.getObjects(session, filter, max, type);	
			else if (checkPermission(session))
				return super.getObjects(session, filter, max, type);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsEnumeration getObjects(Object session, String filter, long max, int type,
				UamsObjectView view) throws UamsNotActiveException, UamsException
		{
			if (expose_read)
				return super.getObjects(session, filter, max, type, view);	
			else if (checkPermission(session))
				return super.getObjects(session, filter, max, type, view);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsEnumeration getNames(Object session, String filter, long max, int type)
				throws UamsNotActiveException, UamsException
		{
			if (expose_read)
				return super.getNames(session, filter, max, type);	
			else if (checkPermission(session))
				return super.getNames(session, filter, max, type);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		/**
		 * Creating an object counts as a write, so all four newObject overloads are guarded even
		 * when reads are exposed.
		 */
		public UamsObject newObject(Object session, String name, int type)
				throws UamsIllegalArgumentException, UamsException
		{
			if (checkPermission(session))
				return super.newObject(session, name, type);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type)
				throws UamsIllegalArgumentException, UamsException
		{
			if (checkPermission(session))
				return super.newObject(session, name, spec, type);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");			
		}

		public UamsObject newObject(Object session, String name, int type, UamsObjectView view)
				throws UamsIllegalArgumentException, UamsException
		{
			if (checkPermission(session))
				return super.newObject(session, name, type, view);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}

		public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type,
				UamsObjectView view) throws UamsIllegalArgumentException, UamsException
		{
			if (checkPermission(session))
				return super.newObject(session, name, spec, type, view);
			else throw new UamsSecurityException("Unsufficient permissions to access method.");
		}
	}

}
