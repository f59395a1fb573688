/*
 * Configures a role-based authorization decision service. init looks up four collaborating
 * services by the names given in the module properties, activate resolves the numeric type id for
 * resources, and createService hands out the tracing variant of the inner service. A decision
 * first walks up the resource's parent chain to the nearest registered resource and reads its role
 * list. It then resolves the subject into a role player and asks the role hierarchy whether that
 * player holds any listed role, writing the first matching role into the caller's access context
 * before granting. The inner classes read the outer module's fields, so init and activate must
 * have run before the service is used, and terminate clears those references.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsContextEntry;
import mellano.uams.obj.UamsResource;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Module lifecycle runs init, then activate, then terminate; the four service references stay null
 * until init succeeds.
 */
public class RoleAuthorizationServiceModule extends UamsAbstractModule
{

    /**
     * Property keys whose values are the lookup names of the collaborating services in the module
     * management context.
     */
    public static final String PN_RES_MANAGER = "res.manager";
    public static final String PN_USER_MANAGER = "user.manager";
    public static final String PN_ROLE_HIERARCHY = "role.hierarchy";
    public static final String PN_OBJECT_FACTORY = "object.factory";

    /**
     * Filled in by init; res_manager holds the registered resources and user_manager resolves
     * subjects given as strings.
     */
    protected UamsObjectManager res_manager = null;
    protected UamsObjectManager user_manager = null;
    protected UamsRoleHierarchyService role_hier = null;
    protected UamsObjectFactory object_factory = null;
    /**
     * Stays -1 until activate stores the factory's type id for resources; newResourceInstance
     * passes it to the factory.
     */
    protected int resourceType = -1;

    public void init( UamsModuleManagmentContext ctx,
                      UamsConfigProperties props )
        throws UamsOperationException
    {
        // Base init runs first so the base module state exists before any lookup; each of the four
        // services then fails the whole init with a configuration exception, either when its
        // property is absent or when its name resolves to nothing.
        super.init( ctx, props );
        String name = props.getString( PN_RES_MANAGER, null );
        if( name == null )
            throw new UamsConfigurationException(
                "Service " + PN_RES_MANAGER + " was not configured." );
        
        // The cast means a name bound to a service of another type fails here with a
        // ClassCastException rather than at first use.
        res_manager = (UamsObjectManager) ctx.lookup( name );
        if( res_manager == null )
            throw new UamsConfigurationException(
                "Service " + name + " was not found." );
        
        name = props.getString( PN_OBJECT_FACTORY, null );
        if( name == null )
            throw new UamsConfigurationException(
                "Service " + PN_OBJECT_FACTORY + " was not configured." );
         object_factory = (UamsObjectFactory) ctx.lookup( name );
        if( object_factory == null )
            throw new UamsConfigurationException(
                "Service " + name + " was not found." );

        name = props.getString( PN_ROLE_HIERARCHY, null );
        if( name == null )
            throw new UamsConfigurationException(
                "Service " + PN_ROLE_HIERARCHY + " was not configured." );
         role_hier = (UamsRoleHierarchyService) ctx.lookup( name );
        if( role_hier == null )
            throw new UamsConfigurationException(
                "Service " + name + " was not found." );

        name = props.getString( PN_USER_MANAGER, null );
        if( name == null )
            throw new UamsConfigurationException(
                "Service " + PN_USER_MANAGER + " was not configured." );
         user_manager = (UamsObjectManager) ctx.lookup( name );
        if( user_manager == null )
            throw new UamsConfigurationException(
                "Service " + name + " was not found." );

    }

    public void activate()
        throws UamsOperationException
    {
        super.activate();
        try
        {
            // Needs object_factory from init, so activate must follow a successful init.
            resourceType = object_factory.getTypeId( 
                    UamsResource.class.getName() );
        }
        catch( UamsOperationException e )
        {
            // Operation exceptions pass through unchanged; any other UamsException from the type
            // lookup is wrapped with code 400002, logged at fatal level and rethrown, so callers
            // see an operation exception either way.
            throw e;
        }
        catch( UamsException e )
        {
            UamsOperationException oe = 
                new UamsOperationException( 400002, e );
            DebugLog.log( UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, oe );
            throw oe;
        }
        
    }

    public void terminate()
        throws UamsOperationException
    {
        // References are cleared after the base terminate; resourceType keeps its value.
        super.terminate();
        res_manager = null;
        object_factory = null;
        role_hier = null;
        user_manager = null;
    }

    protected UamsService createService()
        throws UamsOperationException
    {
        // The tracing subclass is returned, so every service call goes through its debug logging.
        return new TraceRoleAuthorizationServiceImpl();
    }

    /**
     * Inner class reading the enclosing module's managers, so each instance works against that
     * module's state.
     */
    protected class RoleAuthorizationServiceImpl implements UamsAuthorizationService
    {
        public UamsAuthorizationResult checkAccess( UamsAuthorizationContext authzCtx )
            throws UamsSecurityException, UamsException
        {
            
            // The nearest registered ancestor of the requested resource; when there is none this
            // service has no opinion and returns decision 0 (indifferent).
            UamsResource inner_res = getProtectedResource( 
                authzCtx.getCaller(), authzCtx.getResource() );
            if( inner_res == null )
            {
                return new UamsAuthorizationResultImpl( 0 );
            }
            
            // A registered resource with a missing or empty role list is denied outright (decision
            // 2), before the subject is resolved.
            String[] roles = (String[]) inner_res.getProperty( "roleList" );
            if (roles==null || roles.length==0 )
            	return new UamsAuthorizationResultImpl( 2 );
            	
            UamsRolePlayer owner = null;
        	// The subject becomes the role player: a session is cast directly, a string is looked
        	// up as a name in user_manager, and any other type is logged as an error and rejected
        	// with an operation exception carrying code 400004 and the subject's text.
        	if(authzCtx.getSubject() instanceof UamsSession)
        	  owner = (UamsRolePlayer)authzCtx.getSubject();
        	else
        	{
        	  if(authzCtx.getSubject() instanceof String)
        	  {
	    	  owner = (UamsRolePlayer) user_manager.getObject( authzCtx.getCaller(), 
	    			authzCtx.getSubject().toString() );
        	  }
              else
              {
                  UamsOperationException e = 
                      new UamsOperationException( 400004,
                              new String[]{ authzCtx.getSubject().toString() } );
                  DebugLog.log( UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, e );
                  throw e;
              }
        	}
            
                       
            // Roles are tried in list order and the first one the owner holds wins; e.g. with
            // roleList {"admin","viewer"} and an owner in viewer only, admin fails, viewer matches
            // and entries[0] receives {"viewer"}. If no role matches, the loop ends and the result
            // is a deny.
            for(int i = 0; i < roles.length; i++)
            {
            	String role = roles[i];
            
            // Membership, including any inherited through the hierarchy service, is decided there,
            // called with the caller as its session argument.
            if(role_hier.isInRole( authzCtx.getCaller(),
                                      			 owner , role) == true)
            	
            {
	            // The access context is optional; without one the grant is still returned, just
	            // with a null context.
	            final UamsAccessContext ctx = authzCtx.getAccessContext();
	            if (ctx != null)
	            {
	                // With at least one entry back, the first receives the matched role as a one-element
	                // array. The second entry, when present, receives the resource's
	                // WeblogicRoleList if the resource has one.
	                final UamsContextEntry[] entries = ctx.getValues(
	                		new String[] {"roleList", "WeblogicRoleList"});
	                // Setting the CTX ROLE
	                if(entries!= null && entries.length >= 1 && entries[0] != null)
		                entries[0].setValue(new String[] {role});	                
	                
	                // Setting the Caller WeblogicRoles.
	                String[] wlroles = (String[])inner_res.getProperty("WeblogicRoleList");
	
	                // The resource's second list is copied only when the resource defines it and
	                // the context returned a second, non-null entry.
	                if(wlroles!=null && entries!=null && entries.length > 1 && entries[1]!=null)
	                	entries[1].setValue(wlroles);
	            }
	            // The grant (decision 1) carries the same access context object, now holding the
	            // entries written above.
	            return new UamsAuthorizationResultImpl(
	                 1,
	                 ctx);
	            
            			} 

            }  
            return new UamsAuthorizationResultImpl( 2 ); 
        }

        /**
         * A resource counts as protected when it or any ancestor is registered in res_manager.
         */
        public boolean isProtectedResource( Object session, UamsResource resource )
            throws UamsSecurityException, UamsException
        {
            return getProtectedResource( session, resource ) != null;
        }

        /**
         * Asks res_manager for each name from resource up its parent chain; a not-found exception
         * moves the search to the parent, while any other exception ends it and propagates.
         * Returns null for a null resource or when the chain runs out; e.g. for a chain c, then b,
         * then a with only a registered, c and b miss and a is returned.
         */
        protected UamsResource getProtectedResource( Object session, UamsResource resource )
            throws UamsException
        {
            UamsResource inner_res = null;
            UamsResource checked_res = resource;
            while( ( inner_res == null ) && ( checked_res != null ) )
            {
                try
                {
                    inner_res = (UamsResource) res_manager.getObject( 
                        session, checked_res.getName() );
                }
                catch( UamsNotFoundException e )
                {
                    inner_res = null;
                    checked_res = checked_res.getParentResource();
                }
            }
            return inner_res;
        }
        
        public UamsResource newResourceInstance( Object session, UamsObjectSpec spec )
            throws UamsSecurityException, UamsException
        {
            // Creates through the factory with null in the second position and the resource type
            // id; before activate that id is still -1.
            return (UamsResource) object_factory.newObject( 
                    session, null, spec, resourceType);
        }
    }
    
   

    /**
     * Wraps each service method with debug entry and exit logs. Because the base checkAccess and
     * isProtectedResource call getProtectedResource through dynamic dispatch, that nested call is
     * logged as well. No exit log is written when the wrapped call throws.
     */
    protected class TraceRoleAuthorizationServiceImpl extends RoleAuthorizationServiceImpl
    {
        protected TraceRoleAuthorizationServiceImpl()
        {
            super();
        }

        public UamsAuthorizationResult checkAccess( UamsAuthorizationContext authzCtx )
            throws UamsSecurityException, UamsException
        {
            // The loggability check guards building the parameter table, so with debug off the
            // wrapper adds only this test; nulls are logged as the string "null" because Hashtable
            // rejects null values.
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "authzCtx", authzCtx == null ? "null" : authzCtx );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params );
            }
            UamsAuthorizationResult returnObject = super.checkAccess( authzCtx );
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ) ? "null" : ( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params );
            }
            return returnObject;
        }
                
        public boolean isProtectedResource( Object session, UamsResource resource )
            throws UamsSecurityException, UamsException
        {
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "session", session == null ? "null" : session );
                params.put( "resource", resource == null ? "null" : resource );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params );
            }
            boolean returnObject = super.isProtectedResource( session, resource );
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                // Hashtable holds objects only, so the boolean result is boxed.
                params.put( "returnObject", new Boolean( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params );
            }
            return returnObject;
        }
                
        protected UamsResource getProtectedResource( Object session, UamsResource resource )
            throws UamsException
        {
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "session", session == null ? "null" : session );
                params.put( "resource", resource == null ? "null" : resource );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params );
            }
            UamsResource returnObject = super.getProtectedResource( session, resource );
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ) ? "null" : ( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params );
            }
            return returnObject;
        }
                
        public UamsResource newResourceInstance( Object session, UamsObjectSpec spec )
            throws UamsSecurityException, UamsException
        {
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "session", session == null ? "null" : session );
                params.put( "spec", spec == null ? "null" : spec );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params );
            }
            UamsResource returnObject = super.newResourceInstance( session, spec );
            if( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE ) )
            {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ) ? "null" : ( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params );
            }
            return returnObject;
        }
                
    }
}
