package mellano.uamsimpl.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;

import java.util.Hashtable;

/**
 * Puts the roles of the session's user, as given by the role hierarchy
 * service, into the profile.
 */
public class RoleProfileCreHandler extends AbstractProfileCreHandlerModule {
    protected Object m_secret = null;

	/**
	 * Creates the service instance.
	 * @return UamsService the service instance
	 */
	protected UamsService createService()
		throws UamsOperationException  {
		// Each service instance uses this module's roleHierarchy, so it needs init to have run
		// first.
		return new RoleLstProfileCreHandler();
	}

	public static final String PN_ROLE_HIERARCHY   = "role.hierarchy.service";
	protected UamsRoleHierarchyService roleHierarchy;

	/**
      * Initializes the module.
      *
      * @throws UamsOperationException if this operation failed
      */
	public void init (UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException {
		// Base init runs first, so a missing handled.scopes fails before the role hierarchy
		// setting is checked.
		super.init(ctx, props);
		String temp = props.getString(PN_ROLE_HIERARCHY, null);
		if (temp == null)
			throw new UamsConfigurationException("Role Hierararchy service not configured.");

		// An unresolved name is reported as a configuration error.
		roleHierarchy = (UamsRoleHierarchyService)ctx.lookup(temp);
		if (roleHierarchy == null)
			throw new UamsConfigurationException("Role Hieararchy service " + temp + " not found.");
	}

	/**
      * Terminates the module.
      *
      * @throws UamsOperationException if this operation failed
      */
	public void terminate()
		throws UamsOperationException {
		super.terminate();
	}

	protected class RoleLstProfileCreHandler implements ProfileCreHandler {
		/**
      	 * Builds the results into the given profile.
      	 * @param profile the Result profile
      	 * @param session the Session.
      	 * @param scope the requested scope.
	 	 * @throws UamsException if this operation failed.
	  	*/
		public void handle(Hashtable profile,
							 UamsSession session,
							 String scope) throws UamsException {

			// The scope argument is not consulted, so roleList is written for every request. The
			// session is passed as both arguments.
			profile.put ("roleList",
						 roleHierarchy.getRoles (session,
												 session));

		}

	}
}
