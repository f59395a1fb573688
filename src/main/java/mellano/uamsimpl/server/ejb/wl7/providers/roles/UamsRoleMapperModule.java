package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import weblogic.security.service.ContextHandler;
import weblogic.security.spi.Resource;
import weblogic.security.spi.RoleMapper;

/**
 * Holder and factory for WL role mapper service.
 */
public class UamsRoleMapperModule extends UamsAbstractModule
{
	/**
	 * Property for object manager service name.
	 */
	public static final String PN_OBJECT_MANAGER = "object.manager";
	/**
	 * Property for session control service name.
	 */
	public static final String PN_SESS_CTRL = "session.ctrl";
	/**
	 * Property for database helper service name.
	 */
	public static final String PN_ROLE_STORAGE = "role.storage";
	/**
	 * Property for ticket helper service name.
	 */
	public static final String PN_TICKET_HELPER = "ticket.helper";
	/**
	 * Property for role hierarchy helper service name.
	 */
	public static final String PN_ROLE_HIERARCHY = "role.hierarchy";
	/**
	 * Property for "do-sessions-exist" flag.
	 */
	public static final String PN_USE_SESSION = "use.sessions";
	/**
	 * Property for "do-sessions-exist" flag default value.
	 */
	public static final boolean DEFAULT_USE_SESSION = true;

	/**
	 * Empty roles map used when no role could be found or in cases of exceptions. 
	 */
	private static final Map NO_ROLES = Collections.unmodifiableMap(new HashMap(1));

	// Configurable
	/**
	 * Ticket helper used to validate user ticket.
	 * Configured with {@link #PN_TICKET_HELPER}.
	 */
	protected UamsTicketHelper ticket_helper = null;
	/**
	 * Shared-secret used to call UAMS services.
	 */
	protected Object m_secret = null;
	/**
	 * Object manager used when session usage is disabled.
	 * configured with {@link #PN_OBJECT_MANAGER}.
	 */
	protected UamsObjectManager manager = null;
	/**
	 * Session control service used when session usage is enabled.
	 * Configured with {@link #PN_SESS_CTRL}.
	 */
	protected UamsSessionCtrlService sessCtrl = null;
	/**
	 * Flags whether session are used.
	 * Configured with {@link #PN_USE_SESSION}.
	 */
	protected boolean useSess = true;
	/**
	 * Database manager used to map roles to principals and vice-versa.
	 * Configured with {@link #PN_ROLE_STORAGE}.
	 */
	protected UamsWLResourceHelper database = null;
	/**
	 * Role hierarchy service.
	 * Configured with {@link #PN_ROLE_HIERARCHY}
	 */
	protected UamsRoleHierarchyService role_helper = null;

	public UamsRoleMapperModule()
	{
		// Empty
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
	throws UamsOperationException
	{
		// Base initialisation runs first; every lookup below goes through ctx.
		super.init(ctx, props);
		String delegateServiceName = null;

		// initialize sesion usage properties
		useSess = props.getBoolean(PN_USE_SESSION, DEFAULT_USE_SESSION);
		// the configurations depend on session usage flag
		if (useSess)
		{
			// check and lookup the session control service
			delegateServiceName = props.getString(PN_SESS_CTRL, null);
			// A missing property and a failed lookup raise different exceptions, so callers can
			// tell configuration errors from lookup errors.
			if (delegateServiceName==null)
				throw new UamsConfigurationException("Not configured: "+PN_SESS_CTRL);
			sessCtrl = (UamsSessionCtrlService)(ctx.lookup(delegateServiceName));
			if (sessCtrl==null)
				throw new UamsOperationException("Service not found: "+delegateServiceName);
		}
		else
		{
			// check and lookup the object manager
			delegateServiceName = props.getString(PN_OBJECT_MANAGER, null);
			if (delegateServiceName==null)
				throw new UamsConfigurationException("Not configured: "+PN_OBJECT_MANAGER);
			manager = (UamsObjectManager)(ctx.lookup(delegateServiceName));
			if (manager==null)
				throw new UamsOperationException("Service not found: "+delegateServiceName);
		}

		// check and lookup database helper
		delegateServiceName = props.getString(PN_ROLE_STORAGE, null);
		if (delegateServiceName==null)
			throw new UamsConfigurationException("Not configured: "+PN_ROLE_STORAGE);
		database = (UamsWLResourceHelper)(ctx.lookup(delegateServiceName));
		if (database==null)
			throw new UamsOperationException("Service not found: "+delegateServiceName);

		// check and lookup ticket helper
		delegateServiceName = props.getString(PN_TICKET_HELPER, null);
		if (delegateServiceName==null)
			throw new UamsConfigurationException("Not configured: "+PN_TICKET_HELPER);
		ticket_helper = (UamsTicketHelper)(ctx.lookup(delegateServiceName));
		if (ticket_helper==null)
			throw new UamsOperationException("Service not found: "+delegateServiceName);

		// check and lookup role hierarchy helper
		delegateServiceName = props.getString(PN_ROLE_HIERARCHY, null);
		if (delegateServiceName==null)
			throw new UamsConfigurationException("Not configured: "+PN_ROLE_HIERARCHY);
		role_helper = (UamsRoleHierarchyService)(ctx.lookup(delegateServiceName));
		if (role_helper==null)
			throw new UamsOperationException("Service not found: "+delegateServiceName);
	}

	public void terminate() throws UamsOperationException
	{
		super.terminate();
		// clean up nulls
		manager = null;
		database = null;
		ticket_helper = null;
	}

	/**
	 * Create role mapper service instance.
	 * The instance is traced if trace is allowed.
	 * @return mapper service instance.
	 * @throws UamsOperationException
	 */
	protected UamsService createService() throws UamsOperationException
	{
		// Always the traced variant; whether anything is logged is decided per call by
		// DebugLog.isLoggable.
		return new TraceUamsRoleMapper();
	}

	/**
	 * The role matcher used by WL to decide whether the subject is associated with specific role.
	 */
	protected class UamsRoleMapper implements RoleMapper, UamsService
	{

		/**
		 * Roles are collected from the resource itself, each parent up to the root, then the null
		 * (repository-wide) resource. For a chain A, parent B, that is three lookups. The map is
		 * keyed by role name, so a role found at several levels appears once. The shared NO_ROLES
		 * is unmodifiable, so callers must not change the returned map.
		 */
		public Map getRoles(Subject subject, Resource resource, ContextHandler handler)
		{
			// Retrieve user principal
			UamsRolePlayer rolePlayer = getRolePlayer(subject);
			// Check user principal found
			if (rolePlayer == null)
				return NO_ROLES;
			// Create roles collection
			Map roles = new HashMap();

			// Visit roles taking resource hierarchy into consideration
			for (Resource res = resource; res != null; res = res.getParentResource())
				getRoles(res, rolePlayer, roles);
			// Visit roles of entire repo - null resource
			getRoles(null, rolePlayer, roles);

			// Return result
			if (roles.isEmpty())
				return NO_ROLES;
			else
				return roles;
		}

		/**
		 * Retrieve user principal or session
		 * @param subject
		 * @return principal
		 */
		protected UamsRolePlayer getRolePlayer(Subject subject)
		{
			// Logical result
			UamsRolePlayer player = null;

			// Find subject ticket principal and retrieve role player
			// Iterate over subject principals
			for (Iterator iter = subject.getPrincipals().iterator(); iter.hasNext(); /*empty*/)
			{
				// Subject principal element
				Principal pr = (Principal) iter.next();
				// Check if that is ticket holder
				String ticket = pr.getName();
				try
				{
					// Only principals whose name is a valid ticket are used; the first one that
					// passes wins and later principals are ignored. With no valid ticket, the
					// result is null.
					if (!ticket_helper.isValid(m_secret, ticket))
						continue;
				}
				catch (UamsException e)
				{
					// A validation failure is not treated as "no roles": it leaves the mapper as
					// an unchecked Error.
					throw new Error(e.getMessage(), e);
				}

				try
				{
					// Get user principal or session
					if (useSess)
					{
						player = sessCtrl.getSession(m_secret, ticket);
						// Every role lookup through a session counts as activity and resets its
						// idle time.
						sessCtrl.resetIdleTime(m_secret, ticket);
					}
					else
						player = (UamsRolePlayer) manager.getObject(m_secret, ticket);
				}
				catch (UamsException e)
				{
					// A failed session or object lookup ends the search instead of trying the next
					// principal, and the caller returns NO_ROLES.
					traceException("Return null as a result of UAMS error", e);
					return null;
				}
				// Exit the loop
				break;
			}
			// Return result
			return player;
		}

		/**
		 * An invitation for trace method called if exception was caught.
		 * The trace messages should be issued at trace level.
		 * @param message
		 * @param exception
		 */
		protected void traceException(String message, UamsException exception)
		{
			// Empty
		}

		/**
		 * Retrieve user roles associated with the resource.
		 * The roles are added to the collection.
		 * @param resource
		 * @param rolePlayer
		 * @param roles
		 */
		protected void getRoles(Resource resource, UamsRolePlayer rolePlayer, Map roles)
		{
			try
			{
				UamsEnumeration e = database.getRoles(resource);
				// Trace existence of roles
				if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
				{
					if (e.hasMore())
						DebugLog
								.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
										"Found roles for resource " + resource);
					else
						DebugLog
								.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
										"Not found roles for resource " + resource);
				}
				while (e.hasMore())
				{
					String role = (String)e.next();
					// Trace found role
					if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
						DebugLog
								.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
										"Found role " + role + " for resource " + resource);
					UamsEnumeration names = database.getPrincipalsForRole(resource, role);
					// The try sits inside the loop, so a failing membership check skips only that
					// principal. An error from the role or principal lookups is caught below and
					// skips the rest of this resource only.
					while (names.hasMore())
						try
						{
							// The principal associated with the role
							String rolePrinc = (String)names.next();
							// Add the role for matching role-player
							if (isInRole(rolePlayer, rolePrinc))
							{
								// Trace the principal addition if required
								if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
									DebugLog.log(UamsLog.S_UAMS_DEBUG,
											UamsLog.F_UAMS_CONNECTIVITY, "Adding role principal "
													+ rolePrinc + " for role " + role);
								// add the role mapping
								roles.put(role, new UamsSecurityRoleImpl(role));
							}
						}
						catch (UamsException e1)
						{
							traceException("Ignoring UAMS error", e1);
						}
				}
			}
			catch (UamsException e)
			{
				// Only used for the trace message; role players that are not UamsObject show
				// "N/A".
				String name = rolePlayer instanceof UamsObject ? ((UamsObject) rolePlayer).getName() : "N/A";
				traceException("Ignoring UAMS error. Name: " + name, e);
			}
		}

		/**
		 * Check if specified role player belongs to role.
		 * @param rolePlayer
		 * @param role
		 * @return whether rolePlayer belongs to role
		 * @throws UamsException
		 */
		protected boolean isInRole(UamsRolePlayer rolePlayer, String role) throws UamsException
		{
			return role_helper.isInRole(null, rolePlayer, role);
		}

	} // END CLASS UamsRoleMapper

	/**
	 * Trace-able role matcher used by WL.
	 */
	protected class TraceUamsRoleMapper extends UamsRoleMapper
	{
		protected TraceUamsRoleMapper()
		{
			super();
		}

		/**
		 * Trace the entry and exit and call the superclass method
		 * @see mellano.uamsimpl.server.ejb.wl7.providers.roles.UamsRoleMapperModule.UamsRoleMapper#getRoles(weblogic.security.spi.Resource, mellano.uams.UamsRolePlayer, java.util.Map)
		 */
		protected void getRoles(Resource resource, UamsRolePlayer rolePlayer, Map roles)
		{
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				// Hashtable rejects null values, so nulls are logged as the string "null".
				Hashtable params = new Hashtable();
				params.put("resource", (resource == null ? "null" : resource));
				params.put("rolePlayer", (rolePlayer == null ? "null" : rolePlayer));
				params.put("roles", (roles == null ? "null" : roles));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method entry", params);
			}
			super.getRoles(resource, rolePlayer, roles);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method exit", params);
			}
		}

		/**
		 * Trace the entry and exit and call the superclass method
		 * @see mellano.uamsimpl.server.ejb.wl7.providers.roles.UamsRoleMapperModule.UamsRoleMapper#getRoles(javax.security.auth.Subject, weblogic.security.spi.Resource, weblogic.security.service.ContextHandler)
		 */
		public Map getRoles(Subject subject, Resource resource, ContextHandler handler)
		{
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				params.put("subject", (subject == null ? "null" : subject));
				params.put("resource", (resource == null ? "null" : resource));
				params.put("handler", (handler == null ? "null" : handler));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method entry", params);
			}
			Map returnObject = super.getRoles(subject, resource, handler);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method exit", params);
			}
			return returnObject;
		}

		/**
		 * Trace the entry and exit and call the superclass method.
		 * @see mellano.uamsimpl.server.ejb.wl7.providers.roles.UamsRoleMapperModule.UamsRoleMapper#getRolePlayer(javax.security.auth.Subject)
		 */
		protected UamsRolePlayer getRolePlayer(Subject subject)
		{
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				params.put("subject", (subject == null ? "null" : subject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method entry", params);
			}
			UamsRolePlayer returnObject = super.getRolePlayer(subject);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method exit", params);
			}
			return returnObject;
		}

		/**
		 * Trace the entry and exit and call the superclass method. The superclass does not trace anything, 
		 * so we shall do it here.
		 * @see mellano.uamsimpl.server.ejb.wl7.providers.roles.UamsRoleMapperModule.UamsRoleMapper#traceException(java.lang.String, mellano.uams.UamsException)
		 */
		protected void traceException(String message, UamsException exception)
		{
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				params.put("message", (message == null ? "null" : message));
				params.put("exception", (exception == null ? "null" : exception));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method entry", params);
			}
			super.traceException(message, exception);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method exit", params);
			}
		}

		/**
		 * Trace the entry and exit and call the superclass method. The superclass does not trace anything, 
		 * so we shall do it here.
		 * @see mellano.uamsimpl.server.ejb.wl7.providers.roles.UamsRoleMapperModule.UamsRoleMapper#isInRole(mellano.uams.UamsRolePlayer, java.lang.String)
		 */
		protected boolean isInRole(UamsRolePlayer rolePlayer, String role) throws UamsException
		{
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				params.put("rolePlayer", (rolePlayer == null ? "null" : rolePlayer));
				params.put("role", (role == null ? "null" : role));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method entry", params);
			}
			boolean returnObject = super.isInRole(rolePlayer, role);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
			{
				Hashtable params = new Hashtable();
				// Hashtable values must be objects, so the boolean result is wrapped.
				params.put("returnObject", (new Boolean(returnObject)));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
						"method exit", params);
			}
			return returnObject;
		}
	}
}
