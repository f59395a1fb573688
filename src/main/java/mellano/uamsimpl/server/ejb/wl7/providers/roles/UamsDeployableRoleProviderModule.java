package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.DeployableRoleProvider;
import weblogic.security.spi.Resource;
import weblogic.security.spi.RoleCreationException;
import weblogic.security.spi.RoleMapper;
import weblogic.security.spi.RoleRemovalException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * <p>Module that creates service of the DeployableRoleProvider type, that can be
 * registered in WLS to delegate role deployment workload to UAMS.</p>
 */
public class UamsDeployableRoleProviderModule extends UamsAbstractModule {
	/**
	 * Role storage service, that should be used to store deployed roles.
	 */
	public static final String PN_ROLE_STORAGE = "role.storage";
	
    /**
     * Role storage used to register and remove roles.
     */
	protected UamsWLResourceHelper database = null;

    /*-------------------------------------------------------------------------*
   	 * Overrides of UamsAbstractModule
   	 *-------------------------------------------------------------------------*/
    
    /**
     * Initialize module after it's created and injected with properties and context.
     * <p>Throws 
     * the <code>UamsConfigurationException</code> if mandatory property not defined.
     * @throws UamsOperationException
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        
        // The base module is initialised before the role storage is looked up.
        super.init(ctx, props);

        String delegateServiceName = null;
		
		// Role storage is mandatory: a missing property fails with a configuration error, and an
		// unresolvable name fails with an operation error.
		delegateServiceName = props.getString(PN_ROLE_STORAGE, null);
		if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + PN_ROLE_STORAGE);			
		} else {
			database = (UamsWLResourceHelper) ctx.lookup(delegateServiceName);
			
            if (database == null) {
                throw new UamsOperationException("Service not found: " + delegateServiceName);			
            }
		}
    }

    /**
     * Destroy method - drops allocated services.
     * @throws UamsOperationException
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        
        // After this, deployRole and undeployRole on a provider already handed out can no longer
        // reach the storage.
        database = null;
    }

    /*-------------------------------------------------------------------------*
   	 * Protected methods (internal implementation)
   	 *-------------------------------------------------------------------------*/
    
    /**
     * <p>Method to create instance of the service, implementing the DeployableRoleProvider class.</p>
     *
     * <p>This method is the custom implementation of UAMS deployable role provider.</p>
     *
     * @return created <code>UamsService</code> instance, implementing DeployableRoleProvider class
     * @throws UamsOperationException
     */
    protected UamsService createService() throws UamsOperationException {
    	// The tracing subclass is always returned, so deploy and undeploy calls are logged
    	// whenever the debug level is enabled.
    	UamsService rc = new TraceUamsDeployableRoleProvider(); // just return reference
		return rc;
    }

    /*--------------------------------------------------------------------------*
	 *  Implementation class: UamsDeployableRoleProvider
	 *--------------------------------------------------------------------------*/

    /**
     * Class that implements DeployableRoleProvider interface and acts as UAMS
     * deployable role provider.
     *
     */
    protected class UamsDeployableRoleProvider implements DeployableRoleProvider,
                                                          VersionableApplicationProvider,
                                                          UamsService {

        /**
         * @return This method always returns null.
         */
        public RoleMapper getRoleMapper() {
            // This provider only stores and removes roles. It supplies no mapper of its own.
            return null;
        }

        /**
         * Description is not used.
         * @return null
         */
        public String getDescription() {
            return null;
        }

        /**
         * Does nothing.
         * @param element Provider
         * @param services Security Services
         */
        public void initialize(ProviderMBean element, SecurityServices services) {
            // Nothing here
        }

        /**
         * Does nothing.
         */
        public void shutdown() {
            // Nothing to do here
        }

        /**
         * Registers the role in the database.
         *
         * @param resource The WebLogic resource instance
         * @param roleName The role to be registered
         * @param principalNames The users to be associated with this specific role
         */
        public void deployRole(Resource resource, String roleName, String[] principalNames)
            throws RoleCreationException {
            try {
                // A storage failure is rethrown as the deployment exception, keeping the original
                // message and cause.
                database.setRole(resource, roleName, principalNames);
            } catch (UamsException ex) {
                throw new RoleCreationException(ex.getMessage(), ex);
            }
        }

        /**
         * Removes the corresponding information from the database.
         *
         * @param resource The resource which is being undeployed
         * @param roleName The role name
         */
        public void undeployRole(Resource resource, String roleName)
            throws RoleRemovalException {
            try {
                // A storage failure is rethrown as the removal exception, keeping the original
                // message and cause.
                database.removeRole(resource, roleName);
            } catch (UamsException ex) {
                throw new RoleRemovalException(ex.getMessage(), ex);
            }
        }

        /**
         * Does nothing.
         *
         * @param applicationName Name of application
         * @param masterApplication Master application name
         */
        public void createApplicationVersion(String applicationName, String masterApplication)
            throws ApplicationVersionCreationException {
            // Nothing here
        }

        /**
         * Does nothing.
         *
         * @param applicationName Name of application
         */
        public void deleteApplication(String applicationName)
            throws ApplicationRemovalException {
            // Nothing here
        }

        /**
         * Does nothing.
         *
         * @param applicationName Name of application
         */
        public void deleteApplicationVersion(String applicationName)
            throws ApplicationVersionRemovalException {
            // Nothing here
        }

    }

    /**
     * Tracing implementation of DeployableRoleProvider: acts as proxy between
     * caller and real implementation.
     *
     */
    protected class TraceUamsDeployableRoleProvider extends UamsDeployableRoleProvider {

        /**
         * Creates the role in the database.
         *
         * @param resource The WebLogic resource instance
         * @param roleName The role to be registered
         * @param principalNames The users to be associated with this specific role
         */
        public void deployRole(Resource resource, String roleName, String[] principalNames)
            throws RoleCreationException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("resource", resource == null ? "null" : resource);
                p.put("roleName", roleName == null ? "null" : roleName);
                // The array is logged as an object reference, not element by element.
                p.put("principalNames", principalNames == null ? "null" : principalNames);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", p);
            }
            // If the call throws, the exception propagates and no exit record is written.
            super.deployRole(resource, roleName, principalNames);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", p);
            }
        }

        /**
         * Removes the corresponding information from the database.
         *
         * @param resource The resource which is being undeployed
         * @param roleName The role name
         */
        public void undeployRole(Resource resource, String roleName)
            throws RoleRemovalException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("resource", resource == null ? "null" : resource);
                p.put("roleName", roleName == null ? "null" : roleName);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", p);
            }
            // As with deployRole, the exit record is written only when removal succeeds.
            super.undeployRole(resource, roleName);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", p);
            }
        }

    }

}
