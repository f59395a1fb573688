package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
* This class extends DirectLoginWrapperModule with an ability to add property values as 
* indata parameters of the original direct login service.
* This is done in the following way:
* 		Each property that isn't inside indata hashtable is merged into it
* 		(key of each property becomes a name of the indata parameter)
*/
public class PropsDirectLoginWrapperModule extends DirectLoginWrapperModule {
	/**
	 * The module properties are kept from init so each login can merge every configuration entry
	 * into its indata.
	 */
	protected UamsConfigProperties props;

	/**
     * Module initialization
     *
     * @param ctx The module management context
     * @param props The module configuration properties
     *
     * @exception UamsOperationException in case of failure
     */
    public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) 
		throws UamsOperationException {

		super.init(ctx, props);
		// The properties are stored only after the base init succeeds, so a failed init leaves
		// props unset.
		this.props = props;

	}

	/**
	* Terminates the module
	*
	*/
	public void terminate() throws UamsOperationException {
		super.terminate();
		// Once props is null, any later fillIndata call fails with NullPointerException.
		props = null;
	}


	/**
	* Return the service implementation
	*
	* @return The service implementation
	*
	* @exception UamsOperationException in case of failure
	*/
	protected UamsService createService() throws UamsOperationException {
		return new TracePropsDirectLoginWrapper() ;
	}

    /////////////////////////////////////////////////////////////////////////
    // PropsDirectLoginWrapper Service Implementation
    //////////////////////////////////////////////////////////////////////////

    /**
     * Implementation of DirectLoginServiceWrapper
     *
     */
    protected class PropsDirectLoginWrapper implements DirectLoginServiceWrapper {
		/**
		* For each property of the module properties we add parameters to the indata 
		* of the login
		*
		* @param indata The login indata
		*/
		protected void fillIndata(Hashtable indata) {
			// Keys already in indata take precedence. A property is added only when its key is
			// absent. Example: indata {appId=A} with props {appId=B, x=1} gives {appId=A, x=1}.
			Iterator iter = props.entrySet().iterator();
			
			Map.Entry entry;
			
			while (iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				if (!indata.containsKey(entry.getKey()))
					indata.put(entry.getKey(), entry.getValue());
			}
		}

		/**
         * Logins using user name and password
         *
         * @param user The user name attribute
         * @param password The user password
         *
         * @return A login context object
         */
         public UamsDirectLoginContext login( String user, String password) {
			 // This class does not extend DirectLoginWrapper; it reuses the outer loginService and
			 // localHost. The table filled here is filled again by the full login, and that second
			 // pass adds nothing because every key is already present.
			 Hashtable indata = new Hashtable();
			 fillIndata(indata);			 
             return login( null, user, new UamsPasswordCredential(password), null, 0, localHost, localHost, indata );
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
              Hashtable indata = new Hashtable();
			  // Properties are merged before appId is put. A non-null applicationId therefore
			  // overrides any configured "appId", while a null one keeps the configured value.
			  fillIndata(indata);
              if (applicationId != null)
                indata.put("appId", applicationId);

			  return login( null, user, new UamsPasswordCredential(password), null, 0, localHost, localHost, indata );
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
              Hashtable indata = new Hashtable();
			  // The same order applies to both appId and the environment key: non-null arguments
			  // override configured values, and null arguments leave them in place.
			  fillIndata(indata);
              if (applicationId != null)
                indata.put("appId", applicationId);
              if (evironment != null)
                indata.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, evironment);
              
			  return login( null, user, new UamsPasswordCredential(password), null, 0, localHost, localHost, indata );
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
			
			 // A null indata becomes an empty table so the configuration properties still reach
			 // the delegate. A caller's non-null table is modified in place.
			 if (indata == null) indata = new Hashtable();
			 fillIndata(indata);
			 return loginService.login( ctx, name, cred, target, req_flags, clientHost, accessHost, indata );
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
    // Trace implementation for PropsDirectLoginWrapper Service
    //////////////////////////////////////////////////////////////////////////
    /**
     * Implementation of DirectLoginServiceWrapper with tracing
     *
     */
    protected class TracePropsDirectLoginWrapper extends PropsDirectLoginWrapper {

		protected void fillIndata(Hashtable indata) {
			// fillIndata is traced on its own, so a short-form login logs it twice: once directly
			// and once from the full login it calls.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("indata", (indata == null ? "null" : indata));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			super.fillIndata(indata);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// The exit record carries an empty table because fillIndata returns nothing.
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
		}

		public UamsDirectLoginContext login( String user, String password, String applicationId )  {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("user", (user == null ? "null" : user));
				params.put("password", (password == null ? "null" : "****"));
				params.put("applicationId", (applicationId == null ? "null" : applicationId));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			// The super call reaches the traced fillIndata and the traced 8-argument login, so
			// their records appear nested inside this method's entry and exit.
			UamsDirectLoginContext returnObject = super.login(user, password, applicationId);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);			
			}
			return returnObject;
			}

        public UamsDirectLoginContext login( String user, String password, String applicationId, String evironment )  {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("user", (user == null ? "null" : user));
				params.put("password", (password == null ? "null" : "****"));
				params.put("applicationId", (applicationId == null ? "null" : applicationId));
				params.put("evironment", (evironment == null ? "null" : evironment));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			UamsDirectLoginContext returnObject = super.login(user, password, applicationId, evironment);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return  returnObject;

		}

		public UamsDirectLoginContext login( UamsLoginContext ctx, String name,
										 UamsCredential cred, String target, long req_flags, String clientHost,
										 String accessHost, Hashtable indata )  {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", (ctx == null ? "null" : ctx));
				params.put("name", (name == null ? "null" : name));
				params.put("cred", (cred == null ? "null" : cred));
				params.put("target", (target == null ? "null" : target));
				params.put("req_flags", new Long(req_flags));
				params.put("clientHost", (clientHost == null ? "null" : clientHost));
				params.put("accessHost", (accessHost == null ? "null" : accessHost));
				params.put("indata", (indata == null ? "null" : indata));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			// The entry record shows indata before properties are merged. The merge happens inside
			// the super call.
			UamsDirectLoginContext returnObject = super.login(ctx, name, cred, target, req_flags, clientHost, accessHost, indata);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return returnObject;
		}

		public UamsDirectLoginContext login( String user, String password)  {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("user", (user == null ? "null" : user));
				params.put("password", (password == null ? "null" : "****"));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			UamsDirectLoginContext returnObject = super.login(user, password);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return returnObject;
		}

		public boolean isValidTicket( String ticket )  {
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			params.put("ticket", (ticket == null ? "null" : ticket));
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
		}
		boolean  returnObject = super.isValidTicket(ticket);
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			params.put("returnObject", new Boolean(returnObject));
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
		}
		return returnObject;
		}

		public  boolean logout( String ticket )  {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ticket", (ticket == null ? "null" : ticket));
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			boolean returnObject = super.logout(ticket);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
		return returnObject;
		}

    }

}
