package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * This class is a wrapper for a direct login service.
 * Every login is forwarded to the direct login service whose name is
 * configured by the "delegate.direct.login" property.
 * 
 * CONFIGURATION EXAMPLE:
 * 
 * # delegate.direct.login is the name of the direct login service to delegate to
 * delegate.direct.login=uams.direct.login
 * 
 * @see DirectLoginServiceWrapper
 */
public class DirectLoginWrapperModule extends UamsAbstractModule {
    /** Property name for the name of the direct login service */
    public static final String PN_DELEGATE_DIRECT_LOGIN = "delegate.direct.login";
    /** Direct login service */
    protected DirectLoginService loginService = null;
    /** The local host name */
    protected String localHost = null;

    /**
     * Module initialization
     *
     * @param ctx The module management context
     * @param props The module configuration properties
     *
     * @exception UamsOperationException in case of failure
     */
    public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException {
        // The base module is initialised before the delegate lookup, so a configuration error
        // below is raised after the base init has already run.
        super.init( ctx, props );
        // With a null default, a missing property is reported as a configuration error instead of
        // falling back to some service name.
        String name = props.getString( PN_DELEGATE_DIRECT_LOGIN, null );

        if ( name == null ) {
            throw new UamsConfigurationException( "Service "+PN_DELEGATE_DIRECT_LOGIN+" was not configured." );
        }
        // The cast throws ClassCastException if the named service is not a DirectLoginService. A
        // null lookup result passes the cast and is handled below.
        loginService = (DirectLoginService)ctx.lookup( name );
        if ( loginService == null ) {
            throw new UamsConfigurationException("Service "+name+" was not found." );
        }

        // The host name is resolved once here and reused as both client and access host by every
        // short-form login. A failure aborts init, so init never completes with localHost unset.
        try {
            localHost = InetAddress.getLocalHost().getHostName();
        }
        catch ( Exception ex ) {
            // The cause's message is folded into the text, because the exception thrown below is
            // built from a message only.
            String msg = UamsException.getNestedMessage( "Failed to obtain host name: ", ex );
            DebugLog.log( "NA", ex );
            throw new UamsOperationException( msg );
        }
    }

    /**
     * Terminates the module
     *
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        // After terminate, any call on the wrapper reaches a null delegate and fails with
        // NullPointerException.
        loginService = null;
    }

    /**
     * Return the service implementation
     *
     * @return The service implementation
     *
     * @exception UamsOperationException in case of failure
     */
    protected UamsService createService() throws UamsOperationException {
        // The tracing variant is always handed out. When tracing is off, the only extra cost is
        // the isLoggable checks.
        return new TraceDirectLoginWrapper();
    }


    /////////////////////////////////////////////////////////////////////////
    // DirectLogin Service Implementation
    //////////////////////////////////////////////////////////////////////////

    /**
     * Implementation of DirectLoginServiceWrapper
     *
     */
    protected class DirectLoginWrapper implements DirectLoginServiceWrapper {

        /**
         * Logins using user name and password
         *
         * @param user The user name attribute
         * @param password The user password
         *
         * @return A login context object
         */
         public UamsDirectLoginContext login( String user, String password ) {
             // The short form passes no context, target, flags or indata, and uses the local host
             // name for both client and access host. The 8-argument login is reached through
             // virtual dispatch, so a subclass override of it also applies to this form.
             return login( null, user, new UamsPasswordCredential(password), null, 0, localHost, localHost, null );
         }

         /**
          * Logins using user name, password and application id
          *
          * @param user The user name attribute
          * @param password The user password
          * @param applicationId The application id
          *
          * @return A login context object
          */
          public UamsDirectLoginContext login( String user, String password, String applicationId ) {
              // A capacity of 1 matches the single possible entry. If applicationId is null, an
              // empty table is passed rather than null.
              Hashtable indata = new Hashtable(1);
              if (applicationId != null)
                indata.put("appId", applicationId);
              UamsDirectLoginContext loginContext = login( null, user, new UamsPasswordCredential(password), null, 0, localHost, localHost, indata );
              password = null;
              return loginContext;
          }

         /**
          * Logins using user name, password, application id and user environment
          *
          * @param user The user name attribute
          * @param password The user password
          * @param applicationId The application id
          * @param evironment The selected user environment
          *
          * @return A login context object
          */
          public UamsDirectLoginContext login( String user, String password, String applicationId, String evironment ) {
              // A capacity of 2 matches at most the application id and the selected environment.
              // Each is left out when null, so the delegate may receive an empty table.
              Hashtable indata = new Hashtable(2);
              if (applicationId != null)
                indata.put("appId", applicationId);
              if (evironment != null)
                indata.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, evironment);
              UamsDirectLoginContext loginContext = login( null, user, new UamsPasswordCredential(password), null, 0, localHost, localHost, indata );
              password = null;
              return loginContext;
          }


        /**
         * Extended login function that receives all the
         * standard UAMS login parameters.
         *
         * @param ctx The login context
         * @param name The login name
         * @param cred The credential
         * @param target The login target location (realm).
         * @param req_flags Required flags to be set in the ticket.
         * @param clientHost The client host
         * @param accessHost The access host
         * @param indata The additional input data
         *
         * @return A login context object
         */
        public UamsDirectLoginContext login( UamsLoginContext ctx, String name,
                                 UamsCredential cred, String target, long req_flags, String clientHost,
                                 String accessHost, Hashtable indata ) {
            // All arguments reach the delegate unchanged, and its result, including null, is
            // returned as is.
            UamsDirectLoginContext loginContext = loginService.login( ctx, name, cred, target, req_flags, clientHost, accessHost, indata );
            return  loginContext;
        }


        /**
         * Checks ticket validity.
         *
         * @param ticket  The ticket to check.
         *
         * @return A boolean value indicating if the ticket is valid.
         */
        public boolean isValidTicket( String ticket )  {
            return loginService.isValidTicket( ticket );
        }

        /**
         * Cancels the login session of the ticket (logout)
         *
         * @param ticket  The ticket of the session.
         *
         * @return The result of the delegate logout.
         */
        public boolean logout( String ticket )  {
            return loginService.logout( ticket );
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Trace implementation for DirectLogin Service
    //////////////////////////////////////////////////////////////////////////

    /**
     * Implementation of DirectLoginServiceWrapper with tracing
     *
     */
    protected class TraceDirectLoginWrapper extends DirectLoginWrapper {

        /**
         * The level is checked before any table is built, so nothing is allocated when tracing is
         * off. The password is logged only as "****" or "null". Null values are written as the
         * string "null" because Hashtable rejects null values.
         */
        public UamsDirectLoginContext login( String user, String password, String applicationId ) {
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "user", ( user == null ? "null" : user ) );
                params.put( "password", ( password == null ? "null" : "****" ) );
                params.put( "applicationId", ( applicationId == null ? "null" : applicationId ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            // The super call ends in the 8-argument login, which this class also overrides, so one
            // call logs two nested entry/exit pairs.
            UamsDirectLoginContext returnObject = super.login( user, password, applicationId );
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ? "null" : returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
               password = null;
            return returnObject;
        }

        public UamsDirectLoginContext login( String user, String password, String applicationId, String evironment ) {
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "user", ( user == null ? "null" : user ) );
                params.put( "password", ( password == null ? "null" : "****" ) );
                params.put( "applicationId", ( applicationId == null ? "null" : applicationId ) );
                params.put( "evironment", ( evironment == null ? "null" : evironment ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            // As above, this produces a nested trace of the 8-argument login inside this one.
            UamsDirectLoginContext returnObject = super.login( user, password, applicationId, evironment );
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ? "null" : returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            password = null;
            return returnObject;
        }

        public UamsDirectLoginContext login( UamsLoginContext ctx, String name,
                                        UamsCredential cred, String target, long req_flags, String clientHost,
                                        String accessHost, Hashtable indata ) {
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "ctx", ( ctx == null ? "null" : ctx ) );
                params.put( "name", ( name == null ? "null" : name ) );
                params.put( "cred", ( cred == null ? "null" : cred ) );
                params.put( "target", ( target == null ? "null" : target ) );
                // The long is boxed because a Hashtable holds only objects.
                params.put( "req_flags", new Long( req_flags ) );
                params.put( "clientHost", ( clientHost == null ? "null" : clientHost ) );
                params.put( "accessHost", ( accessHost == null ? "null" : accessHost ) );
                params.put( "indata", ( indata == null ? "null" : indata ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            UamsDirectLoginContext returnObject = super.login( ctx, name, cred, target, req_flags, clientHost, accessHost, indata );
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ? "null" : returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            return returnObject;
        }



        public UamsDirectLoginContext login( String user, String password ) {
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "user", ( user == null ? "null" : user ) );
                params.put( "password", ( password == null ? "null" : "****" ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            // The super call reaches the traced 8-argument login, so the inner call's entry and
            // exit appear between this method's records.
            UamsDirectLoginContext returnObject = super.login( user, password );
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", ( returnObject == null ? "null" : returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            return returnObject;
        }

        public boolean isValidTicket( String ticket ) {
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "ticket", ( ticket == null ? "null" : ticket ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            boolean returnObject = super.isValidTicket( ticket );
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                // The boolean is boxed for the Hashtable. A false result is logged the same way as
                // true.
                params.put( "returnObject", new Boolean( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            return returnObject;
        }

        public  boolean logout( String ticket ) {
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "ticket", ( ticket == null ? "null" : ticket ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params );
            }
            boolean returnObject = super.logout( ticket );
            if ( DebugLog.isLoggable( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE ) ) {
                Hashtable params = new Hashtable();
                params.put( "returnObject", new Boolean( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params );
            }
            return returnObject;
        }

    }
}
