package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.DirectLoginContext;
import mellano.uamsimpl.shared.login.RejectReason;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.util.Hashtable;
import java.util.Locale;

/**
 * DirectLoginServiceModule
 */
public class DirectLoginServiceModule extends UamsAbstractModule {

    /**
     * loginSP service, that will actually perform login.
     */
    protected UamsLoginSP loginSP = null;

    ////////////////////////////   Module Management Methods \\\\\\\\\\\\\\\

    /**
     * Initialize the module for operation.
     *
     * @param ctx  Interface to a standard set of services available to the module from its container (e.g, which
     *             modules were loaded and lookup mechanism).
     * @param props Set of module presetups as provided by the container.
     * @throws UamsOperationException General exception for operations that fail.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // call super init
        super.init(ctx, props);

        // The LoginSP service name is required; without it init fails.
        String lsp = props.getString("loginsp.service", null);
        if (lsp == null) {
            throw new UamsConfigurationException("LoginSP service is not configured.");
        }
        // The looked-up service must implement UamsLoginSP, or the cast fails here.
        loginSP = (UamsLoginSP) ctx.lookup(lsp);
        if (loginSP == null) {
            throw new UamsConfigurationException("LoginSP " + lsp + " is not found.");
        }
    }

    /**
     * Terminate the module's operation.
     *
     * @throws UamsOperationException General exception for operations that fail.
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        // Services created earlier read this field, so they must not be used after terminate.
        loginSP = null;
    }

    /**
     * Service factory
     *
     * @return create the new service.
     * @throws UamsOperationException General exception for operations that fail.
     */
    protected UamsService createService() throws UamsOperationException {
        // The tracing subclass is returned, so every call is logged on entry and exit around the
        // work done by MyLoginService.
        return new TraceMyLoginService();
    }

    /**
     * Direct login service implementation class. This just invokes appropriate LoginSP module
     */
    protected class MyLoginService implements DirectLoginService {
        /**
         * This function allows to re-login in different target, environment or just continue on specific login
         * conditions
         * such as on expired password. To handle other response statuses that might be returned, use the same interface
         * as for Access Point AuthenticatorManager.login. When ctx is not null, some parameters can be null.
         *
         * @param ctx        previous authentication context to continue on fail conditions.
         * @param name       user name (and domain) to authenticate.
         * @param cred       appropriate user credentials (such as ticket, password or CTC).
         * @param target     Target (this can be different than it was in the original authentication, for
         * re-targetting).
         * @param req_flags  AuthenticationRequestFlags as defined (may be used for AuthenticationLevelPolicy
         * enforcement).
         * @param clientHost the IP address where the user request is coming from.
         * @param accessHost the IP Address of the host of this access point.
         * @param indata     Hashtable with optional parameters for authentication. The Constants
         * IND_LOGIN_LOCALE_MODE, IND_LOGIN_LOCALE, IND_LOGIN_MESSAGE_MODE and IND_LOGIN_PROFILE_MODE may be passed that
         * may affect the result authentication context returned. Also @see DirectLoginService#login(UamsLoginContext,
         * String, UamsCredential, String, long, String, String, Hashtable)
         * @return authentication context with the results of authentication, either a ticket and profile or a failure
         * message.
         */
        public UamsDirectLoginContext login(UamsLoginContext ctx, String name, UamsCredential cred, String target, long req_flags, String clientHost, String accessHost, Hashtable indata) {

            // indata is wrapped by reference, so the LoginSP sees the same table, including
            // entries added by callers such as CTCLoginWrapperModule.
            UamsLoginInputData data = new LoginInputData(name, cred, target, req_flags, clientHost, accessHost, indata);

            // unwrap a direct login context to the underlying login context
            if (ctx instanceof DirectLoginContext) {
                // A context returned by an earlier call is a DirectLoginContext wrapper; the
                // LoginSP must receive the context it produced itself.
                ctx = ((DirectLoginContext) ctx).getContext();
            }

            UamsLoginSPResponse response = loginSP.login(ctx, data);
            // Interaction data may be null or of any type. Each check below depends on both the
            // status and the type of this data.
            Object outdata = response.getInteractionData();
            DirectLoginContext context = new DirectLoginContext(response.getLoginCtx());

            // look up for interaction data and build further actions
            if (context.getStatus() == 4 && outdata instanceof RejectReason) {
                // "Locale" is an optional indata entry; without it (or without indata) the resource
                // default locale is used, here and on the status 2 paths below.
                Locale locale = indata == null ? null : (Locale) indata.get("Locale");
                if (locale == null) {
                    locale = UamsLanguageResource.getLocale();
                }
                context.setErrorMessage(((RejectReason) outdata).getMessage(locale));
            }
            if (context.getStatus() == 3 && outdata instanceof Exception) {
                // The exception's message may itself be null, and it is then set as the error
                // message.
                context.setErrorMessage(((Exception) outdata).getMessage());
            }
            // Messages for status 2 come from the LOGINSTATUSCONTINUENEEDED keys at the end of
            // this class, unless the interaction data carries its own text.
            if (context.getStatus() == 2) {
                if (outdata instanceof CredChangeNotVerifiedAdditionalData) {
                    String message = ((CredChangeNotVerifiedAdditionalData) outdata).getMessage();
                    // A message supplied with the data takes precedence over the localized
                    // default.
                    if (message != null) {
                        context.setErrorMessage(message);
                    } else {
                        Locale locale = indata == null ? null : (Locale) indata.get("Locale");
                        if (locale == null) {
                            locale = UamsLanguageResource.getLocale();
                        }
                        context.setErrorMessage(UamsLanguageResource.getString(LOGINSTATUSCONTINUENEEDED_cred_change_not_verified, locale));
                    }
                } else if (outdata instanceof CredExpiredRespAdditionalData) {
                    Locale locale = indata == null ? null : (Locale) indata.get("Locale");
                    if (locale == null) {
                        locale = UamsLanguageResource.getLocale();
                    }
                    context.setErrorMessage(UamsLanguageResource.getString(LOGINSTATUSCONTINUENEEDED_cred_expired, locale));
                } else if (outdata != null) {
                    // Any other non-null data is shown through its toString(). With no data, no
                    // message is set.
                    context.setErrorMessage(outdata.toString());
                }
            }
            // For any status not handled above, the context is returned as the LoginSP produced
            // it, with no error message added.
            return context;
        }

        /**
         * Check the validity of a ticket usually before trying to use it for something.
         *
         * @param ticket ticket string to check.
         * @return true if the ticket is valid - false otherwice.
         */
        public boolean isValidTicket(String ticket) {
            return loginSP.isValidTicket(ticket);
        }

        /**
         * Ends the session - at best invalidating the previously allocated ticket. Similar to ShutdownHook. Should not
         * throw (even internal) exceptions.
         *
         * @param ticket ticket string to logout.
         * @return success/failure of operation.
         */
        public boolean logout(String ticket) {
            return loginSP.logout(ticket);
        }
    }

    /**
     * Tracing decorator for service.
     */
    protected class TraceMyLoginService extends MyLoginService {
        // Class constructor
        protected TraceMyLoginService() {
        }

        /**
         * This function allows to re-login in different target, environment or just continue on specific login
         * conditions
         * such as on expired password. To handle other response statuses that might be returned, use the same interface
         * as for Access Point AuthenticatorManager.login. When ctx is not null, some parameters can be null.
         *
         * @param ctx        previous authentication context to continue on fail conditions.
         * @param name       user name (and domain) to authenticate.
         * @param cred       appropriate user credentials (such as ticket, password or CTC).
         * @param target     Target (this can be different than it was in the original authentication, for
         * re-targetting).
         * @param req_flags  AuthenticationRequestFlags as defined (may be used for AuthenticationLevelPolicy
         * enforcement).
         * @param clientHost the IP address where the user request is coming from.
         * @param accessHost the IP Address of the host of this access point.
         * @param indata     Hashtable with optional parameters for authentication. The Constants
         * IND_LOGIN_LOCALE_MODE, IND_LOGIN_LOCALE, IND_LOGIN_MESSAGE_MODE and IND_LOGIN_PROFILE_MODE may be passed that
         * may affect the result authentication context returned. Also @see DirectLoginService#login(UamsLoginContext,
         * String, UamsCredential, String, long, String, String, Hashtable)
         * @return authentication context with the results of authentication, either a ticket and profile or a failure
         * message.
         */
        public UamsDirectLoginContext login(UamsLoginContext ctx, String name, UamsCredential cred, String target, long req_flags, String clientHost, String accessHost, Hashtable indata) {
            // Checking the level first means the parameter tables are built only when tracing is
            // on. Nulls are replaced with "null" because Hashtable rejects null values.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx == null ? "null" : ctx);
                params.put("name", name == null ? "null" : name);
                params.put("cred", cred == null ? "null" : cred);
                params.put("target", target == null ? "null" : target);
                // The primitive is boxed because Hashtable holds only objects.
                params.put("req_flags", new Long(req_flags));
                params.put("clientHost", clientHost == null ? "null" : clientHost);
                params.put("accessHost", accessHost == null ? "null" : accessHost);
                params.put("indata", indata == null ? "null" : indata);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            // Exceptions from the delegate propagate without an exit trace.
            UamsDirectLoginContext returnObject = super.login(ctx, name, cred, target, req_flags, clientHost, accessHost, indata);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * Check the validity of a ticket usually before trying to use it for something.
         *
         * @param ticket ticket string to check.
         * @return true if the ticket is valid - false otherwice.
         */
        public boolean isValidTicket(String ticket) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", ticket == null ? "null" : ticket);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.isValidTicket(ticket);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * Ends the session - at best invalidating the previously allocated ticket. Similar to ShutdownHook. Should not
         * throw (even internal) exceptions.
         *
         * @param ticket ticket string to logout.
         * @return success/failure of operation.
         */
        public boolean logout(String ticket) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", ticket == null ? "null" : ticket);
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

    // message keys for error messages
    protected final static String LOGINSTATUSCONTINUENEEDED_cred_expired = "LOGINSTATUSCONTINUENEEDED.cred_expired";

    /**
     * Both keys are looked up in UamsLanguageResource with the caller's locale or the default one.
     */
    protected final static String LOGINSTATUSCONTINUENEEDED_cred_change_not_verified = "LOGINSTATUSCONTINUENEEDED.cred_change_not_verified";
}
