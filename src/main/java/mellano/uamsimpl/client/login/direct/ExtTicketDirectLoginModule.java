package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.login.DirectLoginContext;
import mellano.uamsimpl.shared.login.ExtTicketDirectLoginContext;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
* This class implements an extended direct login service.
* After a successful login, the "appId" value of the indata parameter (if present)
* is stored in the attributes bag of the ticket, using the ticket attributes helper
* configured by "ticket.attr.helper", and an ExtTicketDirectLoginContext is returned.
*	
* CONFIGURATION EXAMPLE:
*
* # ticket.attr.helper is a module that implements UamsTicketAttrHelper
* ticket.attr.helper=ticket.attr.helper.module
* 
*/
public class ExtTicketDirectLoginModule extends DirectLoginServiceModule {
    /**
     * Names the module that init looks up as the ticket attribute helper. The property is
     * mandatory.
     */
    public static final String PN_TICKET_ATTR_HELPER   = "ticket.attr.helper";
    /** Attributes helper */
    protected UamsTicketAttrHelper helper	= null;
   
	/**
     * Module initialization
     *
     * @param ctx The module management context
     * @param props The module configuration properties
     *
     * @exception UamsOperationException in case of failure
     */
    public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException {
		// The base login service is initialised before the helper lookup. A missing helper still
		// fails init, but only afterwards.
		super.init(ctx, props);

		String name = props.getString(PN_TICKET_ATTR_HELPER, null);
		if (name == null) 
			throw new UamsConfigurationException("Service "+PN_TICKET_ATTR_HELPER+ " was not configured." );

		// The cast throws ClassCastException if the named service is not a UamsTicketAttrHelper. A
		// null lookup result is handled below.
		helper = (UamsTicketAttrHelper)ctx.lookup(name);
		if (helper == null)
			throw new UamsConfigurationException("Service "+name+" was not faound." );

	}

	 /**
	 * Terminates the module
	 *
	 */
	 public void terminate() throws UamsOperationException {
		super.terminate();
		helper = null;
	 }

	 /**
	 * Return the service implementation
	 *
	 * @return The service implementation
	 *
	 * @exception UamsOperationException in case of failure
	 */
	 protected UamsService createService() throws UamsOperationException {
		// The tracing variant is always returned.
		return new TraceExtTicketDirectLogin();
	 }


    /////////////////////////////////////////////////////////////////////////
    // ExtTicketDirectLogin Service Implementation
    //////////////////////////////////////////////////////////////////////////
    /**
     * Implementation of DirectLoginService
     *
     */
    protected class ExtTicketDirectLogin extends MyLoginService {
        /**
         * Constructor of ExtTicketDirectLogin.
         */
        protected ExtTicketDirectLogin()  {
			super();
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
                                 String accessHost, Hashtable indata )  {
			
			// The base login authenticates first. The appId is attached to the ticket only after a
			// successful status.
			UamsDirectLoginContext response = super.login(ctx, name, cred, target, req_flags, clientHost, accessHost, indata);

			// Check login status
			if (response.getStatus() != 1) { // fails
				return response; 
			}

			// With no indata, or with no "appId" in it, the base response is returned unchanged
			// rather than wrapped in an ExtTicketDirectLoginContext.
			if (indata == null) {
				return response;
			}

			// indata is not null which means that we need to update
			// external ticket attribute bags
			UamsTicketAttribute[] setAttr = new UamsTicketAttribute[1];
			setAttr[0] = new UamsTicketAttributeImpl( "appId" );
			// The cast throws ClassCastException if "appId" holds a value that is not a String.
			String val = (String)indata.get("appId");
			if (val == null) 
				return response;
			
			try {
				// A value rejected by add is ignored, and the attribute is still passed to the
				// helper without it.
				setAttr[0].add(val);
			} catch (UamsIllegalArgumentException noAction) { }

			String ticket = null;
			try {
				// The base ticket fills both of the first two arguments. The ticket the helper
				// returns is the one handed to the caller.
				ticket = helper.setAttributes(response.getTicket(), response.getTicket(), setAttr, null);
			}
			catch (UamsException ex) {
				// If the helper fails, the successful base login is discarded and the caller gets
				// a failure context carrying the exception message.
				DebugLog.log( UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Failed to set ticket attributes ; "+ex.getMessage() );
				// return LoginContext with a failure status
				return  new DirectLoginContext( LoginContext.FAILURE_CTX, ex.getMessage() );
			}

			// The new context combines the base response with the updated ticket.
			return new ExtTicketDirectLoginContext(response, ticket);
		 }

    }


    /////////////////////////////////////////////////////////////////////////
    // Trace implementation for ExtTicketDirectLogin Service
    //////////////////////////////////////////////////////////////////////////
    /**
     * Implementation of DirectLoginService with tracing
     *
     */
    protected class TraceExtTicketDirectLogin extends ExtTicketDirectLogin {
		/**
		 * Constructor of TraceExtTicketDirectLogin.
		 */
		protected TraceExtTicketDirectLogin()  {
			super();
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
			// The super call runs the ticket update, so the exit record shows the final context,
			// including a failure context created when the helper throws.
			UamsDirectLoginContext returnObject = super.login(ctx, name, cred, target, req_flags, clientHost, accessHost, indata);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return returnObject;

		}
    }

}
