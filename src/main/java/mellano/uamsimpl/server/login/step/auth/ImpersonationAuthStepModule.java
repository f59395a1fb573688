/*
 * Adds impersonation to the client token login step. A caller presents a ticket, and if the ticket
 * is valid and its holder is in the configured super role, the login may go on as another user.
 * init runs the CTC setup first and then resolves a role hierarchy service, the super role name
 * and the user-object mode. When the user-object mode is off and impersonation is granted, getUser
 * builds a user object locally instead of delegating, with a dummy credential, the request's input
 * data as properties and a configured role list. createService hands out a tracing variant that
 * logs entry and exit of checkImpersonationAccess, login and logout.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.shared.credentials.UamsDummyCredential;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * This module extends the CTC module and implements allowing for impersonation.
 * The module allow for a user with superRole to login using a ticket instead of a credential,
 * and get a valid credential
 */
public class ImpersonationAuthStepModule extends CTCAuthStepModule {

    /**
     * Config key naming the role hierarchy service; init fails if it is missing or cannot be
     * resolved.
     */
    public static final String PN_ROLE_HIERARCHY_SERVICE = "role.hierarchy";
    /**
     * Config key for the role a ticket holder must have to impersonate; it defaults to
     * DEFAULT_SU_ROLE_NAME.
     */
    public static final String PN_SU_ROLE_NAME = "authn.su.rolename";
    public static final String DEFAULT_SU_ROLE_NAME = "SuperUser";
    /**
     * Config key choosing whether getUser always delegates to the superclass (true, the default)
     * or may build an impersonated user locally.
     */
    public static final String PN_GET_USER_OBJECT = "get.user.object";
    public static final boolean DEFAULT_GET_USER_OBJECT = true;
    /**
     * Config key for the roles given to a locally built impersonated user; it is read only when
     * the user-object mode is false.
     */
    public static final String PN_IMPERSONATED_ROLE_LIST = "impersonated.role.list";

    protected UamsRoleHierarchyService uamsRoleHierarchyService;
    protected String superRole;
    protected boolean m_getUserObject;
    /**
     * Stays null when the user-object mode is on or the key is absent; getUser then adds no roles.
     */
    protected String[] m_impersonatedUserRoles = null;

    public ImpersonationAuthStepModule() {
    }

    @Override
    public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

        super.init( ctx, props);
        
        String name = props.getString(PN_ROLE_HIERARCHY_SERVICE, null);
        if (name == null) {
            throw new UamsConfigurationException("Service "+PN_ROLE_HIERARCHY_SERVICE+" was not configured.");
        }
        uamsRoleHierarchyService = (UamsRoleHierarchyService) ctx.lookup(name);
        if (uamsRoleHierarchyService == null){
            throw new UamsOperationException("Uams Role HierarchyService property not found: "+name);			
        }       
        
        this.superRole = props.getString(PN_SU_ROLE_NAME, DEFAULT_SU_ROLE_NAME);
        
        // The role list is read only when getUser may build users itself; in the other mode the
        // list is never used.
        this.m_getUserObject = props.getBoolean(PN_GET_USER_OBJECT,DEFAULT_GET_USER_OBJECT);
        if (!m_getUserObject) {
	        m_impersonatedUserRoles = props.getStringArray(PN_IMPERSONATED_ROLE_LIST, null);
        }
    }
    
    @Override
    public void terminate() throws UamsOperationException {
        super.terminate();        
        this.uamsRoleHierarchyService = null;
        this.superRole = null;
    }

    @Override
    protected UamsService createService() throws UamsOperationException {
        
        return new TraceImpersonationAuthStep();
    }
    
    /**
     * Login step that decides whether a ticket holder may impersonate, and in the local-user mode
     * builds the impersonated user.
     */
    protected class ImpersonationAuthStep extends CTCAuthStep {

        protected ImpersonationAuthStep() {
            super();
        }
        
        @Override
        protected boolean checkImpersonationAccess(StepLoginContext ctx, UamsLoginInputData data)
        {
            boolean impersonationValid = false;
            // The shared-state user name is used only in log messages, so a missing entry just
            // logs "null".
            String name = (String)getSharedState(ctx).get("login.username");
            //On ticket credentials
            String ticket = null;
            if (!(data.getCredential() instanceof UamsTicketCredential))
            {
                //Unable to check impersonation access - there is no ticket credential
                DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,"Credenials for impersonation for user "+name+" are not of UamsTicketCredential");
                return false;    
            }
            ticket = ((UamsTicketCredential)(data.getCredential())).getTicket();
            
            try
            {
                // The validity check runs before the role query so that the role service is asked
                // only about tickets that have passed validation.
                impersonationValid = ticketHelper.isValid(m_secret, ticket);
            }
            catch(UamsException ue)
            {
                String[] params = { name };
                UamsSecurityException e = new UamsSecurityException(1700004, params );
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                return false;
            }
            
            if (impersonationValid)
            {
                //Check user is super user
                try
                {
                    // The same ticket identifies whose roles are queried, so the super role is
                    // checked for the impersonating caller and not for the target user.
                    impersonationValid = uamsRoleHierarchyService.isInRole(m_secret, ticket, superRole);
                    
                }
                catch(UamsException ue) 
                {
                    String[] param = { "isInRole() method for user " + name + " and role " + superRole };
                    UamsException e = new UamsException( 100002, param, ue);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                    return false;
                }			
            }
            else
            {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "The user asking to impersonate has invalid ticket");
            }
            return impersonationValid;
        }

        @Override
        protected UamsUser getUser(String userName, UamsLoginInputData data,StepLoginContext ctx) throws UamsException {
        	if (m_getUserObject) return super.getUser(userName, data, ctx);
        	// Impersonation is requested when the bit with value 4 is set in the requested flags;
        	// for example, flags 5 has it set and flags 3 does not.
        	boolean impersonation = ((data.getRequestedFlags() & 4L) != 0L);
        	// Short-circuit evaluation means the ticket and role checks run only when the
        	// impersonation flag is set; dispatch reaches the tracing override when this runs in
        	// the traced step.
        	if (impersonation && checkImpersonationAccess(ctx, data)) {
        		UamsUserImpl user = new UamsUserImpl(userName);
        		// A dummy credential is attached because the built user has no stored credential
        		// of its own.
        		user.setCredentials(new UamsDummyCredential());
        		UamsProperties props = user.getProperties();
        		// The properties are created when absent so that the input data can always be
        		// copied in.
        		if( props == null ) {
        			props = new UamsProperties();
        			user.setProperties( props );
        		}
				// All request input data becomes user properties; when the input map is null, the
				// properties stay as they were.
				Map in_data = data.getIndata();
        		if (in_data!=null)
        			props.putAll(in_data);
        		// The null test in the loop condition lets a missing role list yield a user with
        		// no roles.
        		for (int i=0; m_impersonatedUserRoles!=null && i<m_impersonatedUserRoles.length; i++) {
        			user.addRole(m_impersonatedUserRoles[i]);
        		}
        		return user;
        	}
        	// Reached when the impersonation flag is not set or access was refused, so the regular
        	// user lookup applies.
        	return super.getUser(userName, data, ctx);
        }

        
    }
    
    /**
     * Adds debug tracing around the inherited behavior; the tracing has no effect on results.
     */
    protected class TraceImpersonationAuthStep extends ImpersonationAuthStep {

        protected TraceImpersonationAuthStep() {
            super();
        }
        
        @Override
        protected boolean checkImpersonationAccess(StepLoginContext ctx, UamsLoginInputData data)
        {
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                // Hashtable rejects null values, so nulls are logged as the string "null".
                params.put( "ctx", ctx == null ? "null" : ctx );
                params.put( "data", data == null ? "null" : data );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            
            boolean returnObject = super.checkImpersonationAccess(ctx, data);
            
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", new Boolean( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            
            return returnObject;
        }
        
        @Override
        public UamsLoginSPResponse login(StepLoginContext ctx, 
        		UamsLoginInputData data) {
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "ctx", ctx == null ? "null" : ctx );
                params.put( "data", data == null ? "null" : data );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            
            UamsLoginSPResponse returnObject = super.login(ctx, data);
            
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", returnObject == null ? "null" : returnObject );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            
            return returnObject;
        }
        
        @Override
        public boolean logout(String ticket, Map state) {
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "ticket", ticket == null ? "null" : ticket );
                params.put( "state", state == null ? "null" : state );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            
            boolean returnObject = super.logout(ticket, state);
            
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", new Boolean( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            
            return returnObject;
        }
        
    
    }
    
}
