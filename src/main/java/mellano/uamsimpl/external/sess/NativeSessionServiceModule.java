/*
 * Keeps, for each user ticket, a map from backend names to native tokens in the session property
 * "native.tokens", and hands those tokens out. init must run first: it resolves the callback
 * management service, the session control service and the ticket helper by their configured names.
 * createService returns an inner instance that reads these shared fields. When a token is missing
 * or the backend's callback judges it invalid, getNativeToken logs in to that backend lazily,
 * stores the new token, merges the returned profile into the session and saves it. The other
 * methods check, log out or resolve a session object through the same per-backend callback
 * handlers.
 */
package mellano.uamsimpl.external.sess;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.external.sess.UamsNativeSessionService;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.object.UamsObjectHelper;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NativeSessionServiceModule extends UamsAbstractModule {

    /**
     * Configuration key whose value is the context name of the callback management service; init
     * fails when the key is absent.
     */
    public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";

    public static final String PN_SESS_CTRL_SERVICE = "sess.ctrl.service";

    public static final String PN_TICKET_HELPER = "ticket.helper";

    /**
     * Resolved in init; supplies the SecurityCallbackHandler for a backend name, and each backend
     * call in the inner service starts from it.
     */
    protected SecurityCallbackManagementService m_multiBackendManager = null;

    protected UamsSessionCtrlService m_sessCtrl = null;

    protected UamsTicketHelper m_ticketHelper = null;

    /**
     * Passed as the first argument to ticket validation and session lookup in getNativeTokens;
     * nothing in this class assigns it, so it stays null.
     */
    protected Object m_secret = null;

    /**
     * @see mellano.uams.module.UamsModule#init(mellano.uams.module.UamsModuleManagmentContext,
     *      mellano.uams.module.UamsConfigProperties)
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties confProps) throws UamsOperationException {
        // Base initialisation runs first. Each of the three lookups below needs a configured name
        // and a service found under it, so init stops at the first one missing and the fields
        // after it stay null.
        super.init(ctx, confProps);

        String tmp = confProps.getString(PN_MULTI_BACKEND_MANAGER, null);
        if (tmp == null) {
            throw new UamsConfigurationException("Not configured: " + PN_MULTI_BACKEND_MANAGER);
        }
        // A lookup result of another type fails here with a ClassCastException rather than with
        // the not-found error.
        m_multiBackendManager = (SecurityCallbackManagementService) ctx.lookup(tmp);
        if (m_multiBackendManager == null) {
            throw new UamsOperationException("Service " + tmp + " not found");
        }

        tmp = confProps.getString(PN_SESS_CTRL_SERVICE, null);
        if (tmp == null) {
            throw new UamsConfigurationException("Not configured: " + PN_SESS_CTRL_SERVICE);
        }
        m_sessCtrl = (UamsSessionCtrlService) ctx.lookup(tmp);
        if (m_sessCtrl == null) {
            throw new UamsOperationException("Service " + tmp + " not found");
        }

        tmp = confProps.getString(PN_TICKET_HELPER, null);
        if (tmp == null) {
            throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
        }
        m_ticketHelper = (UamsTicketHelper) ctx.lookup(tmp);
        if (m_ticketHelper == null) {
            throw new UamsConfigurationException("Service " + tmp + " not found");
        }
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    @Override
    protected UamsService createService() throws UamsOperationException {
        // Each call creates a new inner instance, and all of them share the services this module
        // resolved in init.
        return new NativeSessionServiceImpl();
    }

    /**
     * Non-static so that it reads the services the enclosing module resolved in init.
     */
    public class NativeSessionServiceImpl implements UamsNativeSessionService {

        /**
         * @see mellano.uams.external.sess.UamsNativeSessionService#getNativeToken(java.lang.String,
         *      java.lang.String)
         */
        @Override
        public String getNativeToken(String ticket, String backend) throws UamsSecurityException,
                UamsOperationException, UamsNotFoundException {
            UamsOperationException oe;
            // Checked here before _getToken, so a missing backend gets this error code rather than
            // the one _getToken raises.
            if (backend == null) {
                String[] params = {"Backend name"};
                oe = new UamsOperationException(1700002, params);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                throw oe;
            }
            // Null when the session has no token map or no entry for this backend; _getToken first
            // validates the ticket through getNativeTokens.
            String token = _getToken(ticket, backend);
            // A stored token starting with DummyNativeToken makes the caller get null, with no
            // validation or login attempted.
            if (token != null && token.startsWith("DummyNativeToken")) {
                return null;
            }
            // A missing token counts as invalid without asking the backend; otherwise the
            // backend's callback decides.
            if (token == null || !_isTokenValid(token, backend)) {
                DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_SESSION_CONTROL, "Invalid Native Token for backend " + backend);
                SecurityCallbackHandler handler = getHandler(backend);
                SecurityCallback sc = handler.getCallback();
                // The callback must report support for activity 1L, named login in the error,
                // before a lazy login is attempted.
                if (!sc.checkSupportedActivities(1L)) {
                    String[] params = {"login", backend};
                    oe = new UamsOperationException(1800003, params);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                    throw oe;
                }

                try {
                    // The ticket's user name and the session's AccumulatedLoginData map become the
                    // login input, so the backend gets the data the earlier login collected.
                    String user = m_ticketHelper.getPrincipalName(null, ticket);
                    UamsSession session = m_sessCtrl.getSession(null, ticket);
                    Map sessionIndata = (Map) session.getProperty("AccumulatedLoginData");

                    SecurityLoginInputData data = new SecurityLoginInputData(user, null, ticket, sessionIndata);
                    SecurityLoginResponse response = sc.login(new SecurityLoginContext(), data);
                    if (response == null) {
                        String[] params = {backend, "SecurityLoginResponse", "login"};
                        oe = new UamsOperationException(1800007, params);
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                        throw oe;
                    }

                    SecurityLoginContext loginCtx = response.getLoginContext();
                    if (loginCtx == null) {
                        String[] params = {backend, "SecurityLoginContext", "login"};
                        oe = new UamsOperationException(1800007, params);
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                        throw oe;
                    }

                    int status = loginCtx.getStatus();
                    // Only status 1 stores a token. For example, status 1 with new token T2 puts
                    // backend to T2 into native.tokens, saves the session, logs out any old token
                    // and returns T2. Status 1 with a null native token changes nothing, and the
                    // old token is returned.
                    if (status == 1) {
                        String old_token = token;
                        token = loginCtx.getNativeToken();
                        if (token != null) {
                            // The map is created on first use and attached to the session before
                            // the put, so the setSession call below persists it.
                            Map tokens = (Map) session.getProperty("native.tokens");
                            if (tokens == null) {
                                tokens = new HashMap();
                                session.setProperty("native.tokens", tokens);
                            }
                            tokens.put(backend, token);

                            Map userProfile = loginCtx.getUserProfile();
                            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback " + backend + ": returned profile is: "
                                    + ((userProfile == null) ? "null" : userProfile.toString()));
                            // After cleaning, profile entries only fill session properties that
                            // are still null; existing properties keep their values.
                            userProfile = UamsObjectHelper.cleanProfileMap(userProfile);
                            updateSessionWithProfile(session, userProfile);
                            // The session is saved before the old token is logged out, so the new
                            // token is persisted even if that logout fails.
                            m_sessCtrl.setSession(null, session);
                            try {
                                // Any Throwable from logging out the replaced token is swallowed,
                                // so the new, already saved token is still returned.
                                if (old_token != null) {
                                    sc.logout(old_token);
                                }
                            } catch (Throwable t) {
                                // failures while logging out the old token are ignored
                            }
                            DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_SESSION_CONTROL, "Replaced Native Token for backend " + backend);
                        }
                    } else {
                        DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, "Lazy login failed for backend " + backend + " with status " + status + ". Error: "
                                + loginCtx.getErrorMessage());
                    }

                    // Statuses 2 to 4 only produce the warning above and fall through to return
                    // the previous token, which may be null or invalid; for example, status 3 with
                    // no stored token returns null. Any other status except 1 raises an error.
                    if (status < 1 || status > 4) {
                        String[] params = {backend, String.valueOf(status)};
                        oe = new UamsOperationException(1800008, params);
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                        throw oe;
                    }
                } catch (ActivityNotSupportedException e) {
                    String[] params = {"login", backend};
                    oe = new UamsOperationException(1800003, params, e);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                    throw oe;
                } catch (UamsOperationException e) {
                    throw e;
                } catch (UamsException e) {
                    String[] params = {ticket};
                    oe = new UamsOperationException(200001, params, e);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                    throw oe;
                }
            }
            return token;
        }

        /**
         * Copies each profile entry into the session only when the session has no value under that
         * key. Keys must be Strings or the cast fails, and a null or empty profile does nothing.
         * The caller persists the session afterwards.
         */
        private void updateSessionWithProfile(UamsSession session, Map userProfile) {
            if ((userProfile != null) && (userProfile.size() > 0)) {
                Iterator keysIt = userProfile.keySet().iterator();
                while (keysIt.hasNext()) {
                    String key = (String) keysIt.next();
                    if (session.getProperty(key) == null) {
                        session.setProperty(key, userProfile.get(key));
                    }
                }
            }
        }

        /**
         * Turns a null from the manager into a logged UamsNotFoundException, so callers can use
         * the returned handler without a null check.
         */
        private SecurityCallbackHandler getHandler(String backend) throws UamsNotFoundException {
            UamsNotFoundException nfe;
            SecurityCallbackHandler handler = m_multiBackendManager.getHandler(backend);
            if (handler == null) {
                nfe = new UamsNotFoundException("Backend " + backend + " not found");
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, nfe);
                throw nfe;
            }
            return handler;
        }

        /**
         * @see mellano.uams.external.sess.UamsNativeSessionService#isNativeSessionValid(java.lang.String,
         *      java.lang.String)
         */
        @Override
        public boolean isNativeSessionValid(String ticket, String backend) throws UamsSecurityException, UamsNotFoundException, UamsOperationException {
            // A backend with no stored token passes null to the callback, which decides the
            // result.
            String token = _getToken(ticket, backend);
            return _isTokenValid(token, backend);
        }

        /**
         * Requires both backend and ticket, then reads the backend's entry from the session's
         * token map. A missing map is logged at debug level only and yields null, the same as a
         * missing entry.
         */
        private String _getToken(String ticket, String backend) throws UamsSecurityException, UamsOperationException {
            UamsOperationException e;
            if (backend == null) {
                e = new UamsOperationException(1800200, new String[0]);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
                throw e;
            }

            if (ticket == null) {
                e = new UamsOperationException(1800203, new String[0]);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
                throw e;
            }

            String token = null;
            Map tokens = getNativeTokens(ticket);
            if (tokens == null) {
                // This exception is only logged, not thrown.
                e = new UamsOperationException(1800202, new String[] {ticket});
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, e);
            } else {
                token = (String) tokens.get(backend);
            }
            return token;
        }

        /**
         * Asks the backend's callback whether the token is valid. A failing check becomes a logged
         * UamsOperationException, and a handler without a callback raises UamsNotFoundException.
         */
        private boolean _isTokenValid(String token, String backend) throws UamsNotFoundException, UamsOperationException {
            UamsNotFoundException e;
            SecurityCallbackHandler handler = getHandler(backend);
            if (handler == null) {
                e = new UamsNotFoundException("Security callback " + backend + " was not found.");
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
                throw e;
            }

            SecurityCallback callback = handler.getCallback();
            try {
                if (callback != null)
                    return callback.isTokenValid(token);
            } catch (OperationException nserviceE) {
                String[] params = {handler.getName(), "Token validation failed"};
                UamsOperationException oe = new UamsOperationException(1800005, params, nserviceE);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                throw oe;
            }
            // Reached only when the handler returned no callback.
            e = new UamsNotFoundException("Callback not found for backend " + backend);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
            throw e;
        }

        /**
         * @see mellano.uams.external.sess.UamsNativeSessionService#invalidateNativeSession(java.lang.String,
         *      java.lang.String)
         */
        @Override
        public boolean invalidateNativeSession(String token, String backend) throws UamsSecurityException, UamsNotFoundException, UamsOperationException {

            // Logs the given native token out of the backend and returns the callback's result;
            // the session's token map is left as it is.
            UamsOperationException e;
            if (backend == null) {
                String[] params = {"Backend name"};
                e = new UamsOperationException(1700002, params);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
                throw e;
            }

            SecurityCallbackHandler handler = getHandler(backend);
            SecurityCallback callback = handler.getCallback();
            if (callback != null) {
                try {
                    return callback.logout(token);
                } catch (ActivityNotSupportedException nserviceE) {
                    String[] params = {"logout", backend};
                    UamsOperationException oe = new UamsOperationException(1800003, params, nserviceE);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                    throw oe;
                }
            }
            e = new UamsOperationException("Callback not found for backend " + backend);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
            throw e;
        }

        /**
         * @see mellano.uams.external.sess.UamsNativeSessionService#getNativeTokens(java.lang.String)
         */
        @Override
        public Map getNativeTokens(String ticket) throws UamsSecurityException, UamsOperationException {

            UamsSession sess = null;

            //validate ticket
            boolean valid = m_ticketHelper.isValid(m_secret, ticket);

            // An invalid ticket raises a security exception before session control is asked for
            // the session.
            if (!valid) {
                String[] params = {ticket};
                UamsSecurityException se = new UamsSecurityException(1700004, params);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, se);
                throw se;
            }

            // Security and operation exceptions are logged and rethrown as they are; other
            // framework exceptions are wrapped with the ticket.
            try {
                sess = m_sessCtrl.getSession(m_secret, ticket);
            } catch (UamsSecurityException se) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, se);
                throw se;
            } catch (UamsOperationException oe) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                throw oe;
            } catch (UamsException e) {
                String[] params = {ticket};
                UamsOperationException oe = new UamsOperationException(200001, params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                throw oe;
            }

            Map sessProps = sess.getProperties();
            // Returns the map stored under native.tokens, or null if the session has none;
            // getNativeToken writes into the map it reads from the session.
            Map tokens = (Map) sessProps.get("native.tokens");

            return tokens;
        }

        /**
         * @see mellano.uams.external.sess.UamsNativeSessionService#getNativeSession(java.lang.String,
         *      java.lang.String)
         */
        @Override
        public Object getNativeSession(String ticket, String backend) throws UamsSecurityException, UamsNotFoundException, UamsOperationException {
            // Goes through getNativeToken, so a missing or invalid token triggers the lazy login
            // first; a DummyNativeToken entry becomes a null token passed to getSessionObject.
            String token = getNativeToken(ticket, backend);
            try {
                return m_multiBackendManager.getHandler(backend).getCallback().getSessionObject(token);
            } catch (SessionValidationException e) {
                String[] params = {token, backend, ticket};
                UamsOperationException se = new UamsOperationException(1800006, params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, se);
                throw se;
            } catch (OperationException operationE) {
                String[] params = {backend, "Get session object failed"};
                UamsOperationException oe = new UamsOperationException(1800005, params, operationE);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
                throw oe;
            }
        }
    }

}
