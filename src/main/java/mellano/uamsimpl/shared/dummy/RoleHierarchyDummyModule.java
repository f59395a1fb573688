package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;

/**
 * Role Hierarchy Dummy module
 * returns all roles passed via configuration.
 */
public class RoleHierarchyDummyModule extends UamsAbstractModule {


	//configurable param: role.list=Tomcat_admin, Tomcat_worker, Weblogic_admin
	/**
	 * Param name
	 */
	public final static String PN_ROLE_LIST = "role.list"; 

	private String[] roleListFromProperties = null;
	
	/**
	 * Initialize from properties file
	 * @see UamsAbstractModule#init(UamsModuleManagmentContext, UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws	UamsOperationException {

		super.init(ctx, props);

		roleListFromProperties = props.getStringArray(PN_ROLE_LIST, null);
        if (roleListFromProperties == null) {
            throw new UamsConfigurationException("Role list not configured.");
        }		
	}

	/**
	 * @see UamsAbstractModule#createService()
	 */
	protected UamsService createService() throws UamsOperationException {
		return new RoleHierarchyDummyImpl();
	}

	//Inner class implementing the service interface -----------------
	protected class RoleHierarchyDummyImpl implements UamsRoleHierarchyService {

		/**
		 * Role hierarchy always true.
		 * @see UamsRoleHierarchyService#isInRole(java.lang.Object, mellano.uams.UamsRolePlayer, java.lang.String)
		 */
		public boolean isInRole(Object session, UamsRolePlayer owner, String role)
			throws UamsException {

            return true;
        }

		/**
		 * Role hierarchy always all roles from configuration.
		 * @see UamsRoleHierarchyService#getRoles(java.lang.Object, java.lang.String)
		 */
		public UamsEnumeration getRoles(Object session, String ticket)
			throws UamsException {

            return new UamsArrayEnumeration(roleListFromProperties);
        }

		/**
		 * Role hierarchy always true.
		 * @see UamsRoleHierarchyService#isInRole(java.lang.Object, java.lang.String, java.lang.String)
		 */
		public boolean isInRole(
			Object session, 
			String ticket, 
			String role) 
			throws UamsException {
            return true;
		}

		/**
		 * Role hierarchy always all roles from configuration.
		 * @see UamsRoleHierarchyService#getRoles(java.lang.Object, mellano.uams.UamsRolePlayer)
		 */
		public UamsEnumeration getRoles(Object session, UamsRolePlayer owner)
			throws UamsException {

    		return new UamsArrayEnumeration(roleListFromProperties);
        }


		/**
		 * Role hierarchy always true.
		 */
		protected boolean isInRole(
		    Object session,
			UamsRolePlayer owner, 
			String role, 
			int depth)
			throws UamsException {
            return true;
		}
	}
}
