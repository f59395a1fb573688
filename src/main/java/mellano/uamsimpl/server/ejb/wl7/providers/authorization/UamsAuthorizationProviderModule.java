/*
 * Connects a UAMS authorization service to the WebLogic security provider interfaces for resources
 * whose type is "<ejb>". init looks up five collaborators by the names configured for it, activate
 * resolves the numeric type ids for resources and policies, and createService hands out the
 * tracing variant of the inner provider. The provider reads all of these outer fields, so init and
 * then activate must run before any access check or deployment, and terminate clears the
 * collaborator references again. Access checks turn a WebLogic resource and a ticket into a UAMS
 * decision, and deployment stores a rule policy listing the deployment-descriptor roles.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.authorization;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.ejb.wl7.util.UamsEjbWL7ResourceSpec;
import mellano.uamsimpl.server.ejb.wl7.util.UamsWL7AccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Hashtable;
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

public class UamsAuthorizationProviderModule extends UamsAbstractModule
{

    /**
     * Property keys read by init; each value except ignore.existing names an object to look up in
     * the management context, and ignore.existing is a boolean that defaults to false.
     */
    public static final String PN_AUTHZ_SERVICE = "authz.service";
    public static final String PN_TICKET_HELPER = "ticket.helper";
    public static final String PN_OBJECT_FACTORY = "object.factory";
    public static final String PN_RESOURCE_MANAGER = "resource.manager";
    public static final String PN_POLICY_MANAGER = "policy.manager";
    public static final String PN_IGNORE_EXISTING = "ignore.existing";

    /**
     * Collaborators filled in by init and cleared by terminate; the inner provider dereferences
     * them on every call.
     */
    protected UamsAuthorizationService authzService = null;
    protected UamsTicketHelper ticket_helper = null;
    protected UamsObjectFactory object_factory = null;
    protected UamsObjectManager res_manager = null;
    protected UamsObjectManager policy_manager = null;
    /**
     * Passed as the first argument of every UAMS call in this class: object creation, lookups,
     * writes, access checks and ticket validation.
     */
    protected Object m_secret = null; 
    /**
     * Type ids used with object_factory.newObject; they stay -1 until activate resolves them, and
     * terminate does not reset them.
     */
    protected int resourceType = -1;
    protected int policyType = -1;
    /**
     * When true, deployPolicy leaves a stored policy untouched and returns before any write.
     */
    private boolean m_ignoreExisting = false;


    /**
     * Reads each name and then looks it up, in a fixed order: authz service, ticket helper, object
     * factory, resource manager, policy manager. The first absent name or failed lookup throws
     * UamsConfigurationException, so later collaborators are left unset. A looked-up object of the
     * wrong type fails at the cast with ClassCastException instead.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        super.init(ctx, props);

        String name = props.getString(PN_AUTHZ_SERVICE, null);
        if (name == null)
            throw new UamsConfigurationException("Not configured: "+PN_AUTHZ_SERVICE);
        
        authzService = (UamsAuthorizationService)ctx.lookup(name);
        if (authzService == null)
            throw new UamsConfigurationException("Service not found: "+name);
        
        name = props.getString(PN_TICKET_HELPER, null);
        if (name == null)
            throw new UamsConfigurationException("Not configured: "+PN_TICKET_HELPER);
        
        ticket_helper = (UamsTicketHelper)ctx.lookup(name);
        if (ticket_helper == null)
            throw new UamsConfigurationException("Service not found: "+name);
        
        name = props.getString(PN_OBJECT_FACTORY, null);
        if (name == null)
            throw new UamsConfigurationException("Not configured: "+PN_OBJECT_FACTORY);
        
        object_factory = (UamsObjectFactory)ctx.lookup(name);
        if (object_factory == null)   
            throw new UamsConfigurationException("Service not found: "+name);
        
        name = props.getString(PN_RESOURCE_MANAGER, null);
        if (name == null)
            throw new UamsConfigurationException("Not configured: "+PN_RESOURCE_MANAGER);

        // Read between the resource manager's name check and its lookup; the flag does not depend
        // on either, so its position changes nothing.
        m_ignoreExisting = props.getBoolean(PN_IGNORE_EXISTING, false);
        
        res_manager = (UamsObjectManager)ctx.lookup(name);
        if (res_manager == null)   
            throw new UamsConfigurationException("Service not found: "+name);
        
        name = props.getString(PN_POLICY_MANAGER, null);
        if (name == null)
            throw new UamsConfigurationException("Not configured: "+PN_POLICY_MANAGER);
        
        policy_manager = (UamsObjectManager)ctx.lookup(name);
        if (policy_manager == null)   
            throw new UamsConfigurationException("Service not found: "+name);
    }

    /**
     * Needs object_factory from init. A failure resolving either type id is wrapped in
     * UamsOperationException with code 1400002 and the module name as its only parameter, which
     * leaves resourceType or policyType at -1.
     */
    public void activate() throws UamsOperationException
    {
        super.activate();
        try
        {
            resourceType = object_factory.getTypeId(UamsResource.class.getName());
            policyType = object_factory.getTypeId(UamsPolicy.class.getName());
        }
        catch (UamsException e)
        {
            throw new UamsOperationException(1400002,
                    new String[]{getName()}, e);
        }
    }

    /**
     * Only the collaborator references are cleared; a provider method invoked afterwards would
     * dereference these null fields.
     */
    public void terminate() throws UamsOperationException
    {
        super.terminate();
        authzService = null;
        object_factory = null;
        policy_manager = null;
        res_manager = null;
        ticket_helper = null;
    }

    /**
     * The tracing subclass adds debug entry and exit logging around the methods it overrides and
     * otherwise behaves like AuthorizationProviderImpl.
     */
    protected UamsService createService () throws UamsOperationException 
    {
        return new TraceAuthorizationProviderImpl();
    }

    /**
     * One inner instance plays both roles: it is the deployable provider and, through
     * getAccessDecision returning this, its own access decision. Being a non-static inner class,
     * it reads the outer module's collaborators and type ids directly.
     */
    protected class AuthorizationProviderImpl implements DeployableAuthorizationProvider,
        	AccessDecision, VersionableApplicationProvider, UamsService
    {
        public AccessDecision getAccessDecision()
        {
            return this;
        }


        /**
         * The map and direction arguments are not consulted: the UAMS check always uses the action
         * "invoke" with UamsDirection.PRIOR. A subject with no valid ticket is denied before the
         * authorization service is called, and any UamsException while building the resource or
         * checking access also yields DENY.
         */
        public Result isAccessAllowed(Subject subject,
               Map map,
               Resource resource,
               ContextHandler contextHandler,
               Direction direction)
               throws InvalidPrincipalException
        {
        	// Double check to avoid premature exceptions here
        	if (!resource.getType().equals("<ejb>"))
                return Result.ABSTAIN;
        	
        	// Scans the subject's principals; see getTicket.
        	String ticket = getTicket(subject);
            if (ticket == null)
                return Result.DENY;
        	
        	try {

        	    // The WebLogic resource is wrapped in a spec and turned into a UAMS resource, and
        	    // the context handler is wrapped so the service can read the request context.
        	    UamsResource ures = authzService.newResourceInstance(m_secret,
                        new UamsEjbWL7ResourceSpec(resource));
        	    UamsAccessContext accessCtx = new UamsWL7AccessContextImpl (contextHandler);
        	    UamsAuthorizationResult result = authzService.checkAccess(
        	            new UamsAuthorizationContextImpl(m_secret, ures,
        	                    "invoke", ticket, accessCtx, UamsDirection.PRIOR));
        		
        		// Decision 1 permits, 0 abstains, anything else denies
        		switch (result.getDecision ())
        		{
        		case 1:
        			return Result.PERMIT;
        		case 0:
        			return Result.ABSTAIN;
        		default:
        			return Result.DENY;
        		}
				
        	} catch (UamsException e) {

                traceException ("Return Result.DENY as a result of UAMS error", e);
                return Result.DENY;
			}
        	
        }

        /**
         * The message is concatenated directly with the exception's string form, so callers end
         * their messages with a space or separator. Nothing is logged unless toTrace is set.
         */
        protected void traceException (String message, UamsException exception)
        {
            if (toTrace)
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, message + exception);
        }


        /**
         * Resources that are not "<ejb>" are reported as unprotected by this provider. If building
         * the resource or asking the service fails, the method answers true, so the resource is
         * still treated as protected rather than let through unchecked.
         */
        public boolean isProtectedResource(Subject subject, Resource resource)
            throws InvalidPrincipalException
        {
        	if (!resource.getType().equals("<ejb>")) 
                return false;

        	try {
        	    UamsResource ures = authzService.newResourceInstance(m_secret,
                        new UamsEjbWL7ResourceSpec(resource));

        		if (!authzService.isProtectedResource (m_secret, ures))
        			return false;
        	        
        		return true;
        		
			} catch (UamsException e) {

                traceException ("Return true as a result of UAMS error", e);
                return true;
			}
        }

        /**
         * Builds or refreshes the policy attached to an EJB resource so it holds one rule listing
         * the given roles, then stores the resource with its policy name. An unverifiable resource
         * spec is traced and skipped without an exception; duplication errors are logged as
         * warnings; every other UamsException becomes a ResourceCreationException.
         */
        public void deployPolicy (Resource resource, String [] roles) 
            throws ResourceCreationException
        {
        	// Double check first
        	if (!resource.getType().equals("<ejb>"))
                return;
        	
        	String policyname = null;
        	
        	try {
            	// Get Resource
            	boolean notFound = false;
                UamsEjbResourceSpec resspec = null;
                try
                {
                    resspec = new UamsEjbWL7ResourceSpec(resource);
                }
                catch (UamsVerificationException e)
                {
                    traceException("Policy for resource " + resource + 
                            " is not deployed as a result of UAMS error", e);
                    return;
                }
            	// A transient resource is built from the spec with a null name; only its derived
            	// name is used, as the key for the stored copy.
            	UamsResource res = (UamsResource)object_factory.newObject(
            			m_secret,
            			null,
            			resspec,
            			resourceType);
            	
            	try
            	{
            	    // The stored copy replaces the transient one when it exists; when it is
            	    // missing, the transient object is kept and notFound makes the final step add
            	    // it instead of updating it.
            	    res = (UamsResource)res_manager.getObject(m_secret, res.getName());
            	}
            	catch (UamsNotFoundException e)
            	{
            	    traceException("Resource not found " + res.getName(), e);
            	    notFound = true;
            	}
                
                // The resource's own policy name wins. Without one, the name is "policy" +
                // delimiter + resource name; for example, with a delimiter of ':' and resource
                // name X it becomes "policy:X".
                policyname = res.getPolicy();
                if (policyname == null) {
                	policyname = "policy" + resspec.getDelim() + res.getName();
                	res.setPolicy(policyname);
                }
                UamsRulePolicy policy = null;
                try
                {
                    policy = (UamsRulePolicy) policy_manager.getObject(m_secret, policyname);
                }
                catch (UamsNotFoundException e)
                {
                    traceException("Ignore UAMS error when getting policy " , e);
                    // Ignored
                }
                // Returning here skips every write, so a resource that was not found in storage is
                // not added either.
                if (policy != null && m_ignoreExisting)
                    return;
                
                // Otherwise a new, empty policy object replaces the one read above; it is added
                // only when none is stored yet. A UamsDuplicationException from any add in this
                // block lands in the catch below and is only logged.
                boolean policyFound = policy != null;
                policy = (UamsRulePolicy)object_factory.newObject(m_secret, policyname, null, policyType);
                // policyname is already set on res by this point, either from storage or by the
                // branch above, so this call leaves it unchanged.
                res.setPolicy(policyname);
                if (!policyFound)
                    policy_manager.addObject(m_secret, policy);
            	
            	// Every deployment builds the rule under the same name, and the existing one is
            	// removed before this one is added.
            	UamsRoleRule rule = new UamsRoleRule("WeblogicRoleList",
            	        "Weblogic deployment descriptor access roles.");
                // An empty roles array produces a rule with no roles; a null array throws
                // NullPointerException, which the UAMS catch clauses below do not handle.
                for (int j = 0; j < roles.length; j++)
                    rule.addRole(roles [j]);

                try
                {
                    policy.removeRule(rule);
                }
                catch (UamsNotFoundException e)
                {
                    // A UamsNotFoundException from removing the rule is only traced, so deployment
                    // goes on to add the rule.
                    traceException("Ignore UAMS error when deploing policy " , e);
                    // Ignored
                }
            	
                policy.addRule(rule);

                // This write stores the policy with the role rule, replacing any stored one.
                policy_manager.setObject(m_secret, policy);
                // notFound decides between add and update, so a resource missing from storage is
                // created here under the name derived earlier.
                if (notFound)
                    res_manager.addObject(m_secret, res);
                else
                    res_manager.setObject(m_secret, res);

			} catch (UamsDuplicationException e) {
                
                // Logged as a warning and swallowed: the method returns normally, so the
                // deployment continues even if some writes above did not happen.
                DebugLog.log(UamsLog.S_UAMS_WARNING,
                        UamsLog.F_UAMS_AUTHORIZATION_SERVICE,
                        "UamsDuplicationException for resource/policy ignored."
                         + " Policy name " + policyname + " " + e);
			} catch (UamsException e) {
			    // Any other UAMS failure is logged at error level and rethrown as
			    // ResourceCreationException, with the original as its cause.
			    ResourceCreationException ex = new ResourceCreationException(e.getMessage(), e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, ex);
                throw ex;
			}
        }

        /**
         * The stored resource and its policy remain after undeploy, so a later deployPolicy finds
         * them again.
         */
        public void undeployPolicy(Resource resource) throws ResourceRemovalException
        {
            // No action is performed for un-deploy
        }

        /**
         * Takes nothing from WebLogic; every collaborator comes from the outer module's init.
         */
        public void initialize(ProviderMBean providerMBean,
                                 SecurityServices securityServices)
        {

        }

        public String getDescription()
        {
            return null;
        }

        public void shutdown()
        {

        }
        
    

        /**
         * Returns the name of the first principal, in the subject's set iteration order, that the
         * ticket helper accepts as a valid ticket. A UamsException on one principal is traced and
         * the scan moves on. Without principals, or with none valid, the result is null, which
         * isAccessAllowed turns into DENY.
         */
        protected String getTicket (Subject subject)
        {
            Iterator iter = subject.getPrincipals().iterator();
            while (iter.hasNext())
            {
                Principal pr = (Principal)iter.next();
                String ticket = pr.getName();
                try
                {
                    if (ticket_helper.isValid(m_secret, ticket))
                        return ticket;
                }
                catch (UamsException e)
                {
                    traceException ("Ignore UAMS error when getting ticket from Subject ", e);
                    // Ignored
                }
            }
            return null;
        }
    
    
        // Application version handling is not used by this provider
                
        public void createApplicationVersion(String applicationName, String versionName)
    	  throws ApplicationVersionCreationException {
        }
        
        /**
         * Nothing stored is removed when an application is deleted.
         */
        public void deleteApplication(String applicationName)
          throws ApplicationRemovalException{
    	        
        }

        @Override
        public void deleteApplicationVersion(String versionName)
          throws ApplicationVersionRemovalException {
              
        }
        
	}
    

    /**
     * Wraps each overridden method with debug "method entry" and "method exit" logs under the
     * connectivity facility. Parameters go into a Hashtable, which rejects null values, so nulls
     * are replaced by the string "null". If the wrapped method throws, no exit entry is written.
     */
    protected class TraceAuthorizationProviderImpl extends AuthorizationProviderImpl
    {

	    public Result isAccessAllowed(Subject subject,
	            Map map,
	            Resource resource,
	            ContextHandler contextHandler,
	            Direction direction)
	    	throws InvalidPrincipalException
        {
            // Checked before building the map so that no logging work is done when debug output is
            // off.
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("subject", (null == subject) ? "null" : subject);
                params.put("map", (null == map) ? "null" : map);
                params.put("resource", (null == resource) ? "null" : resource);
                params.put("contextHandler", (null == contextHandler) ? "null" : contextHandler);
                params.put("direction", (null == direction) ? "null" : direction);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method entry",
                    params);
            }
            // The decision itself comes entirely from the parent; this class only records
            // arguments and the result.
            Result returnObject = super.isAccessAllowed(subject, map, resource, contextHandler, direction);
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", (null == returnObject) ? "null" : returnObject);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method exit",
                    params);
            }
            return returnObject;
        }

	    /**
	     * Because isAccessAllowed calls getTicket and traceException on this object, these
	     * overrides log nested entry and exit pairs inside the outer access check.
	     */
	    protected String getTicket (Subject subject)
        {
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("subject", (null == subject) ? "null" : subject);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method entry",
                    params);
            }
            String returnObject = super.getTicket(subject);
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", (null == returnObject) ? "null" : returnObject);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method exit",
                    params);
            }
            return returnObject;
        }
        
	    /**
	     * The debug entry carries the message and exception. super.traceException writes its
	     * error-level log only when toTrace is set, so the two outputs are controlled separately.
	     */
	    protected void traceException (String message, UamsException exception)
        {
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("message", (null == message) ? "null" : message);
                params.put("exception", (null == exception) ? "null" : exception);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method entry",
                    params);
            }
            super.traceException (message, exception);
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method exit",
                    params);
            }
        }

	    public boolean isProtectedResource(Subject subject, Resource resource)
	        throws InvalidPrincipalException
        {
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("subject", (null == subject) ? "null" : subject);
                params.put("resource", (null == resource) ? "null" : resource);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method entry",
                    params);
            }
            boolean returnObject = super.isProtectedResource(subject, resource);
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                // The primitive result is boxed because a Hashtable stores only objects.
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method exit",
                    params);
            }
            return returnObject;
        }

        /**
         * Entry parameters are logged before delegation; if the parent throws
         * ResourceCreationException, the exit entry is not written.
         */
        public void deployPolicy (Resource resource, String [] roles) 
        throws ResourceCreationException
        {
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("resource", (null == resource) ? "null" : resource);
                params.put("roles", (null == roles) ? "null" : roles);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method entry",
                    params);
            }
            super.deployPolicy(resource, roles);
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method exit",
                    params);
            }
        }

        /**
         * Logs around the parent's undeployPolicy, which does nothing, so only the entry and exit
         * records appear.
         */
        public void undeployPolicy(Resource resource) throws ResourceRemovalException
        {
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                params.put("resource", (null == resource) ? "null" : resource);
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method entry",
                    params);
            }
            super.undeployPolicy(resource);
            if (DebugLog.isLoggable(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(
                    UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_CONNECTIVITY,
                    "method exit",
                    params);
            }
        }

    }    
}
