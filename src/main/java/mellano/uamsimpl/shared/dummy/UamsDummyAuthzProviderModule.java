package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import weblogic.management.security.ProviderMBean;
import weblogic.security.service.ContextHandler;
import weblogic.security.spi.AccessDecision;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.DeployableAuthorizationProvider;
import weblogic.security.spi.Direction;
import weblogic.security.spi.InvalidPrincipalException;
import weblogic.security.spi.Resource;
import weblogic.security.spi.ResourceCreationException;
import weblogic.security.spi.ResourceRemovalException;
import weblogic.security.spi.Result;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * DummyAuthzProviderModule is a provider module for WebLogic authorization
 * service.
 */
public class UamsDummyAuthzProviderModule extends UamsAbstractModule {

    /** Property name - ticket helper service name */
    public static final String PN_TICKET_HELPER = "ticket.helper";

	protected UamsTicketHelper ticket_helper = null;
	protected Object m_secret = null;

    /**
     * Init module
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);

		String name = props.getString(PN_TICKET_HELPER, null);
		if (name == null) {
			throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
		}
		ticket_helper = (UamsTicketHelper) ctx.lookup(name);
		if (ticket_helper == null) {
			throw new UamsConfigurationException("Service not found: " + name);
		}
	}


    /**
     * Activate module
     */
    public void activate() throws UamsOperationException {
        super.activate();
    }


    /**
     * Terminate module
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
		ticket_helper = null;
    }


    /**
     * Create WebLogic authorization service
     */
    protected UamsService createService() throws UamsOperationException {
        return new AuthorizationProviderImpl();
    }


    /**
     * Provider implementation class
     */
	protected class AuthorizationProviderImpl
		implements DeployableAuthorizationProvider,
		           VersionableApplicationProvider,
		           AccessDecision,
				   UamsService {


		/** 
		 * Return the AccessDecision interface that is used to 
		 * query about resource access allowed to users 
		 */
        public AccessDecision getAccessDecision() {
			return this;
		}


	    /**
		 * Returns one of the possible decisions about whether or not access to a 
		 * specificset of application-specific resources is allowed for the given 
		 * subject, with the given global context, in the given direction
		 */
		public Result isAccessAllowed(Subject subject,
									  Map global_resource_tokens,
									  Resource resource, 
									  ContextHandler handler,
									  Direction direction) 
			throws InvalidPrincipalException {

            return Result.PERMIT;
		}


        protected void traceException(String msg, UamsException uex) {
        }

         
		 /** 
		  * Returns true or false depending on whether or not the resource of interest 
		  * is protected (either explicitly or by default) by this 
		  * authorization provider  
		  */
        public boolean isProtectedResource(Subject subject, Resource resource) 
			throws InvalidPrincipalException {

            return true;
		}


		/**
		 * Deploy a policy for the given resource; does nothing
		 */
        public void deployPolicy(Resource resource, String[] roles) 
			throws ResourceCreationException {
        }
        

		/**
		 * Undeploy the policy of the given resource; does nothing
		 */
        public void undeployPolicy(Resource resource)
			throws ResourceRemovalException  {
        }
            

		/**
		 * Initialize the MBean when it is intially instantiated by the server
		 */
		public void initialize(ProviderMBean mbean, SecurityServices services) {
		}
		public String getDescription() {
			return null;
		}
		
		/**
		 * Shutdown the MBean when it is destoyed by the server 
		 */
		public void shutdown() {
		}
		

        
        /**
         * Get user ticket
         */
		protected String getTicket(Subject subject) {
            Iterator iter = subject.getPrincipals().iterator();
            while (iter.hasNext()) {
				Principal pr = (Principal)iter.next();
				String ticket = pr.getName();
                try {
					if (ticket_helper.isValid(m_secret, ticket)) {
                        return ticket;
                    }
                }
                catch (UamsException uex) {
                    traceException("Ignore UAMS error", uex);
                }
            }
            return null;
		}

		/**
		 * Creates a new deployment of a particular version of the application bits 
		 * with the given version identifier
		 */
        public void createApplicationVersion(String applicationName, String versionIdentifier) 
			throws ApplicationVersionCreationException {
		}


		/**
		 * Delete a particular version of the application with the given version identifier
		 */
        public void deleteApplicationVersion(String versionIdentifier) 
			throws ApplicationVersionRemovalException {
		}


	    /**
		 * Deletes an application with the given applicationName if the application
		 * exists
		 */
        public void deleteApplication(String applicationName) throws ApplicationRemovalException  {
        }
	}

}
