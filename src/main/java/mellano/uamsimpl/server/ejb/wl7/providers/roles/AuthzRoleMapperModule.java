package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uamsimpl.server.ejb.wl7.util.UamsEjbWL7ResourceSpec;
import mellano.uamsimpl.shared.authz.pdp.UamsAccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import weblogic.security.service.ContextElement;
import weblogic.security.service.ContextHandler;
import weblogic.security.spi.Resource;
import weblogic.security.spi.RoleMapper;

/**
 * <p>Module that creates service of the RoleMapper type, that can be
 * registered in WLS to delegate the role mapping workload to UAMS.</p>
 */
public class AuthzRoleMapperModule extends UamsAbstractModule {
	/**
	 * Ticket helper service, that should be used to verify ticket validity.
	 */
	public static final String PN_TICKET_HELPER = "ticket.helper";

	/**
	 * Authorization service, that should be used to verify permission.
	 */
	public static final String PN_AUTHZ_SERVICE = "authz.service";
	
	// value to return as default result
	private static final Map NO_ROLES = Collections.unmodifiableMap(new HashMap(1));
	
    /**
     * Authorization service used to check access and obtain roles.
     */
	protected UamsAuthorizationService authz_service = null;
    /**
     * Ticket helper used to validate tickets.
     */
	protected UamsTicketHelper ticket_helper = null;
	
	/**
	 * Secret passed to the ticket helper when validating tickets.
	 */
	protected Object m_secret = null;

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
        
        // The base module is initialised first, so the shared setup is in place before either
        // delegate service is looked up.
        super.init(ctx, props);

        String delegateServiceName = null;
		
		// The authorization service is mandatory: a missing property fails with a configuration
		// error, and a name that the context cannot resolve fails with an operation error.
		delegateServiceName = props.getString(PN_AUTHZ_SERVICE, null);
		if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + PN_AUTHZ_SERVICE);			
		} else {
			authz_service = (UamsAuthorizationService) ctx.lookup(delegateServiceName);
			
            if (authz_service == null) {
                throw new UamsOperationException("Service not found: " + delegateServiceName);			
            }
		}
		
		// The ticket helper is mandatory too and is resolved the same way, after the authorization
		// service.
		delegateServiceName = props.getString(PN_TICKET_HELPER, null);
		if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);			
		} else {
			ticket_helper = (UamsTicketHelper) ctx.lookup(delegateServiceName);
			
            if (ticket_helper == null) {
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
        
        // After this, a mapper already handed out by createService can no longer reach either
        // service.
        authz_service = null;
        ticket_helper = null;
    }

    /*-------------------------------------------------------------------------*
   	 * Protected methods (internal implementation)
   	 *-------------------------------------------------------------------------*/
    
    /**
     * <p>Method to create instance of the service, implementing the RoleMapper class.</p>
     *
     * @return created <code>UamsService</code> instance, implementing RoleMapper class
     * @throws UamsOperationException
     */
    protected UamsService createService() throws UamsOperationException {
    	// The tracing subclass is always returned. Its overrides also catch the calls that
    	// getRoles makes to getTicket, the helper getRoles and traceException, so nested calls are
    	// logged as well.
    	UamsService rc = new TraceAuthzRoleMapper(); // just return reference
		return rc;
    }

    /*--------------------------------------------------------------------------*
	 *  Implementation class: AuthzRoleMapper
	 *--------------------------------------------------------------------------*/

    /**
     * Class that implements RoleMapper interface and acts as UAMS
     * role mapper.
     *
     */
    protected class AuthzRoleMapper implements RoleMapper, UamsService {

    	/**
    	 * Walks from the resource up through its parents to the first protected resource
    	 * and collects its roles, then adds the roles that are not bound to a resource.
    	 */
        public Map getRoles(Subject subject, Resource resource,
                            ContextHandler context) {
        	// A subject with no principal that passes as a valid ticket gets the shared,
        	// unmodifiable empty map.
        	String ticket = getTicket(subject);
        	if (ticket == null) {
        		return NO_ROLES;
        	} else {
				Map roles = new HashMap();
				Resource res = resource;
				// Walks up the parent chain and stops at the first protected resource. The loop
				// ends when the walk passes the top-level resource or when res is set to null
				// after a match.
				while (res != null) {
					try {
						UamsResource uamsRes = null;
						try {
							// If one level fails verification, that level is skipped and the walk
							// moves to its parent instead of giving up.
							uamsRes = authz_service.newResourceInstance(ticket, new UamsEjbWL7ResourceSpec(res));
						} catch (UamsVerificationException ex) {
							traceException("Don't get roles for resource " + res, ex);
							res = res.getParentResource();
							continue;
						}
						if (! authz_service.isProtectedResource(ticket, uamsRes)) {
							res = res.getParentResource();
						} else {
							getRoles(uamsRes, ticket, roles, context);
							// Only the first protected resource contributes roles. Protected
							// ancestors above it are not asked.
							res = null;
						}
					} catch (UamsException ex) {
						// Any other UAMS error discards every role gathered so far, including the
						// global ones.
						traceException("Return " + NO_ROLES + " as a result of UAMS error", ex);
						return NO_ROLES;
					}
				}
				// get roles defined for any resource and thus above available for specific resource
				getRoles(null, ticket, roles, context);
				
				// An empty result comes back as the shared NO_ROLES instance, which cannot be
				// modified. A non-empty result is a fresh, modifiable map.
				return roles.isEmpty() ? NO_ROLES : roles;
        	}
        }

        protected void traceException(String msg, Exception ex) {
        	// no-op here; the tracing mapper logs the exception
        }

        protected String getTicket(Subject subject) {
            // The result depends on the iteration order of the principal set when more than one
            // principal holds a valid ticket.
            Iterator iter = subject.getPrincipals().iterator();

            // Return the first principal name that is a valid ticket
            String ticket = null;
            while (iter.hasNext()) {
            	Principal pr = (Principal) iter.next();
            	ticket = pr.getName();
            	try {
            		if (! ticket_helper.isValid(m_secret, ticket)) {
            			// This is reset so that a name that fails validation is never returned.
            			// The method returns null when no principal passes.
            			ticket = null;
            		} else {
            			break;
            		}
				} catch (UamsException ex) {
					// An error on one principal does not stop the search. The next principal is
					// still tried.
					ticket = null;
					traceException("Ignore UAMS error", ex);
				}
            }

            return ticket;
        }
        
        /**
         * This adds the roles granted for one resource, or for no resource when it is null, to the
         * map. A UAMS error leaves the map as it was.
         */
        protected void getRoles(UamsResource resource, String ticket, Map roles,
        	ContextHandler context) {
        	try {
				// handler can be null. In this case pass at least UAMS specific
				// attributes.
				ContextElement[] values = null;
				if (context != null) {
					values = context.getValues(context.getNames());
				}
                // Slots 0 and 1 are reserved for the two UAMS role-list names, with null values.
                // Context elements follow from slot 2. For example, 3 elements give arrays of
                // length 5, filled at 2 to 4.
                String[] names = new String[values != null? values.length + 2 : 2];
                Object[] vals = new Object[values != null? values.length + 2 : 2];
                names[0] = "roleList";
                names[1] = "WeblogicRoleList";
				if (values != null) {
				    for (int i = 0; i < values.length; i++) {
				        names[i + 2] = values[i].getName();
				        vals[i + 2] = values[i].getValue();
				    }
				}
                UamsAccessContext ctx = new UamsAccessContextImpl(names, vals);
                
				UamsAuthorizationContextImpl authzCtx = new UamsAuthorizationContextImpl(
														ticket, resource, null, ticket, ctx);
                UamsAuthorizationResult result = authz_service.checkAccess(authzCtx);
                // Only a decision of 1 adds roles. Any other decision leaves the map unchanged.
                if (result.getDecision() == 1) {
                    ctx = result.getAccessContext();
                    // The role list is read back from the context that the decision returned. A
                    // missing list adds nothing.
                    String[] wlroles = (String []) ctx.getValue("WeblogicRoleList");
                    // Add to the role "stack" 
                    for (int i = 0; (wlroles != null) && (i < wlroles.length); i++) {
                        // Roles are keyed by name, so a duplicate name keeps only the last entry.
                        roles.put(wlroles[i], new UamsSecurityRoleImpl(wlroles[i]));
                    }
                }
			} catch (UamsException ex) {
				traceException("Ignore UAMS error", ex);
			}
        }
    }

    /**
     * Tracing implementation of RoleMapper: acts as proxy between
     * caller and real implementation.
     *
     */
    protected class TraceAuthzRoleMapper extends AuthzRoleMapper {

        protected void getRoles(UamsResource resource, String ticket, Map roles,
        	ContextHandler context) {
            // Parameters are logged only when this debug level is enabled. Nulls are replaced by
            // the string "null" because a Hashtable rejects null values.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("resource", resource == null ? "null" : resource);
                p.put("ticket", ticket == null ? "null" : ticket);
                p.put("roles", roles == null ? "null" : roles);
                p.put("handler", context == null ? "null" : context);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", p);
            }
            super.getRoles(resource, ticket, roles, context);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", p);
            }
        }

        public Map getRoles(Subject subject, Resource resource,
                            ContextHandler context) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("subject", subject == null ? "null" : subject);
                p.put("resource", resource == null ? "null" : resource);
                p.put("handler", context == null ? "null" : context);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", p);
            }
            // The exit entry is written only on a normal return. An exception skips it.
            Map returnObject = super.getRoles(subject, resource, context);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("returnObject", returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", p);
            }
            return returnObject;
        }
        
        protected String getTicket(Subject subject) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("subject", subject == null ? "null" : subject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", p);
            }
            String returnObject = super.getTicket(subject);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("returnObject", returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", p);
            }
            return returnObject;
        }
        
        /**
         * The message and exception are logged as an entry record, and the no-op base method is
         * then called.
         */
        protected void traceException(String msg, Exception ex) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                p.put("message", msg == null ? "null" : msg);
                p.put("exception", ex == null ? "null" : ex);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", p);
            }
            super.traceException(msg, ex);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                Hashtable p = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", p);
            }
        }
        
    }

}
