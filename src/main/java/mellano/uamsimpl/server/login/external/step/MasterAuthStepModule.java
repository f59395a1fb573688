/*
 * Authenticates a login against one configured master backend and records the outcome in the
 * step's shared state for later steps. init resolves the session control service, the
 * multi-backend manager and the master handler from configuration, and activate then checks that
 * the master supports the login activity, so both must run before any login. Each login call turns
 * the input into SecurityLoginInputData, calls the master's callback and maps the resulting login
 * context status to an SPResponse, storing "accumulated.login.data", "master.name",
 * "native.tokens", "roleList" and, for challenges, "callback.name" and "callback.context". logout
 * later reads the master's native token from the session and ends the backend session, and
 * terminate clears all three references.
 */
package mellano.uamsimpl.server.login.external.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.external.MultiBackendUtils;
import mellano.uamsimpl.external.cred.PwdExternalCredentialsWrapper;
import mellano.uamsimpl.server.login.external.WrapperRejectReason;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginData;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.object.UamsObjectHelper;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.cred.PwdExternalCredentials;
import mellano.uamsx.external.login.ChangePasswordAdditionalLoginData;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This step performs authentication against the master backend module.<br>
 * The following step parameters are set in
 * <code>login</code> for use by other steps:
 * <ul>
 * <li><code>accumulated.login.data</code> - storage for all accumulted login
 * data
 * <li><code>master.name</code> - name of the master backend
 * <li><code>native.tokens</code> - java.util.Hashtable of "backend.name"
 * keys and "native token" values. Always contains one entry for the native
 * token issued by the master backend
 * </ul>
 */
public class MasterAuthStepModule extends AbstractStepModule {
    // MODULE PARAMETERS

    /**
     * Security lookup name: multi backend manager is bound to
     */
    public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";

    /**
     * Security lookup name: Session Control service is bound to
     */
    public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";
    /**
     * Configuration key whose value names the master handler fetched from the multi-backend
     * manager in init. The same string is used as the shared-state key under which login records
     * the master's name.
     */
    public static final String PN_MASTER_NAME = "master.name";

    /**
     * Session Control service
     */
    protected UamsSessionCtrlService m_sessionService = null;

    /**
     * User type
     */
    protected int m_userType = 0;

    /**
     * Secret, for storage in service
     */
    protected Object m_secret = null;

    /**
     * Back-end manager
     */
    protected SecurityCallbackManagementService m_multiBackendManager = null;

    /**
     * Master back-end
     */
    protected SecurityCallbackHandler m_master = null;

    /**
     * Basic constructor
     */
    public MasterAuthStepModule() {
        super();
    }

    /**
     * Initialize the module
     * 
     * @param ctx
     *            service context
     * @param props
     *            configuration parameters
     * @throws UamsConfigurationException
     *             invalid configuration
     * @throws UamsOperationException
     *             initizalization error
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        // The base initialization runs first. Each of the three lookups below follows one pattern:
        // a missing configuration value raises UamsConfigurationException, while a value that
        // resolves to nothing raises UamsOperationException naming what was not found.
        super.init(ctx, props);
        // obtain Session Control service
        String tmp = props.getString(PN_SESSCTRL_SERVICE, null);
        if (tmp == null) {
            throw new UamsConfigurationException("Not configured: "
                    + PN_SESSCTRL_SERVICE);
        }
        // The configured value is a lookup name, not the service itself, and the result is cast to
        // the session control type.
        m_sessionService = (UamsSessionCtrlService) ctx.lookup(tmp);
        if (m_sessionService == null) {
            throw new UamsOperationException("Service " + tmp + " not found");
        }
        tmp = props.getString(PN_MULTI_BACKEND_MANAGER, null);
        if (tmp == null) {
            throw new UamsConfigurationException("Not configured: "
                    + PN_MULTI_BACKEND_MANAGER);
        }
        m_multiBackendManager = (SecurityCallbackManagementService) ctx
                .lookup(tmp);
        if (m_multiBackendManager == null) {
            throw new UamsOperationException("Service " + tmp + " not found");
        }
        tmp = props.getString(PN_MASTER_NAME, null);
        if (tmp == null) {
            throw new UamsConfigurationException("Not configured: "
                    + PN_MASTER_NAME);
        }
        // The handler chosen here serves every later login and logout call, so a bad master name
        // fails at init rather than on the first user login.
        m_master = m_multiBackendManager.getHandler(tmp);
        if (m_master == null) {
            throw new UamsOperationException("Callback not found: " + tmp);
        }
    }

    /**
     * Perform post-startup activities
     * 
     * @throws UamsOperationException
     *             activation failed
     */
    public void activate() throws UamsOperationException {
        super.activate();
        // check backend login activity support
        if (!m_master.getCallback().checkSupportedActivities(1L)) {
            // The parameters are the activity name followed by the backend name. login's and
            // logout's ActivityNotSupportedException handlers build message 1800003 with the same
            // order.
            String[] params = new String[] { "login", m_master.getName() };
            UamsOperationException oe = new UamsOperationException(1800003,
                    params);
            // The failure is logged before it is thrown, so it stays recorded even if the caller
            // discards the exception.
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }
    }

    /**
     * Terminate the service
     * 
     * @throws UamsOperationException
     *             termination failed
     */
    public void terminate() throws UamsOperationException {
        // login and logout dereference m_master, and logout also uses m_sessionService, so neither
        // may be called after these references are cleared.
        super.terminate();
        m_master = null;
        m_multiBackendManager = null;
        m_sessionService = null;
    }

    protected UamsService createService()
            throws UamsOperationException {
        // Returning the tracing subclass wraps every login and logout in entry and exit debug
        // logging, while the work itself is still done by MasterAuthStepImpl.
        return new TraceMasterAuthStepImpl();
    }

    // implementation
    public class MasterAuthStepImpl extends AbstractStep {
        /**
         * @param ctx
         *            the security context
         * @param data
         *            the login data
         * @return <code>UamsLoginSPResponse</code> returned
         *         by this step
         */

        public UamsLoginSPResponse login(StepLoginContext ctx,
                UamsLoginInputData data) {
            // OTP verification is not handled by this step
            if ((data.getRequestedFlags() & 4L) != 0) {
                // This check runs before the shared state is touched, so a request with bit 4 set
                // leaves no accumulation map or master name behind.
                UamsOperationException oe = new UamsOperationException(1800004);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            }
            // get accumulation storage
            Hashtable state = getSharedState(ctx);
            // The accumulation map is created only on the first call for a shared state. Later
            // calls, such as further challenge rounds, reuse the same Hashtable, so earlier
            // entries survive.
            Hashtable accumData = (Hashtable) state
                    .get("accumulated.login.data");
            if (accumData == null) {
                accumData = new Hashtable();
                state.put("accumulated.login.data", accumData);
            }
            // The master name is written again on every call, whatever the outcome.
            state.put("master.name", m_master.getName());
            // for the first call, all login input data is converted to
            // SecurityLoginInputData for a possible call to callback.login
            // after this, converted data is already in the accumData
            SecurityLoginInputData loginInputData = MultiBackendUtils
                    .convertLoginData(null, data, accumData, m_master
                            .getFilterLoginInputData(), m_master
                            .getAllowedList());
            // check replacement password presence
            if ((data.getRequestedFlags() & 1L) != 0) {
                // With bit 1 requested, a replacement credential must sit under "new_credential"
                // in the input data. Null input data or a missing entry both yield verification
                // error 100004.
                Hashtable ht = data.getIndata();
                UamsCredential newCredential = null;
                if (ht != null) {
                    newCredential = (UamsCredential) ht.get("new_credential");
                }
                if (ht == null || newCredential == null) {
                    UamsVerificationException e = new UamsVerificationException(
                            100004);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                    return new SPResponse(setStatus(ctx,
                            3), e);
                }
                String new_password = null;
                // Only a password credential is accepted. Any other credential type yields 100005
                // and the backend is not called.
                if (newCredential instanceof UamsPasswordCredential) {
                    new_password = ((UamsPasswordCredential) newCredential)
                            .getPassword();
                } else {
                    UamsVerificationException e = new UamsVerificationException(
                            100005);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                    return new SPResponse(setStatus(ctx,
                            3), e);
                }
                // The password is passed to the backend as a char array under "new.password".
                loginInputData.setProperty("new.password", new_password
                        .toCharArray());
            }
            // set master slave flag
            loginInputData.setProperty("master.slave.flag", new Boolean(true));
            // authenticate using backend
            SecurityLoginResponse response = null;
            // The try covers both choosing the context and the backend call. Any exception other
            // than ActivityNotSupportedException becomes error 1800005 with the detail "Login
            // failure".
            try {
                // start new call to backend -> create new login context
                SecurityLoginContext context = new SecurityLoginContext();

                // check if the last call to backend resulted in a security challenge
                if (ctx.getStatus() == 2) {
                    // A stored context is resumed only when the previous status was 2, the stored
                    // callback name matches the master name after trimming, and a context is
                    // present. Example: "m1 " stored for master "m1" resumes. Otherwise the fresh
                    // context created above is used.
                    String temp = (String) state.get("callback.name");
                    if ((temp != null) && temp.trim().equals(m_master.getName()) && (state.get("callback.context") != null)) {
                        // continue the challenge with the last callback context
                        context = (SecurityLoginContext) state.get("callback.context");
                    }
                }

                response = m_master.getCallback().login(context, loginInputData);
            } catch (ActivityNotSupportedException e) {
                String[] params = new String[] { "login",
                        m_master.getName() };
                UamsOperationException oe = new UamsOperationException(1800003,
                        params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            } catch (Exception e) {
                String[] params = new String[] { m_master.getName(),
                        "Login failure" };
                UamsOperationException oe = new UamsOperationException(1800005,
                        params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            }
            // A null response and a null login context are both reported as 1800007, with the name
            // of the missing object as the second parameter.
            if (response == null) {
                String[] params = new String[] { m_master.getName(),
                        "SecurityLoginResponse", "login" };
                UamsOperationException oe = new UamsOperationException(1800007,
                        params);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            }
            SecurityLoginContext loginCtx = response.getLoginContext();
            if (loginCtx == null) {
                String[] params = new String[] { m_master.getName(),
                        "SecurityLoginContext", "login" };
                UamsOperationException oe = new UamsOperationException(1800007,
                        params);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            }
            // The outcome is decided by the status of the login context the backend returned, not
            // by the response object.
            int status = loginCtx.getStatus();
            if (status == SecurityLoginContext.COMPLETE) {
                // store the master's native token, or a dummy one if none was issued
                Map tokens = new Hashtable();
                // When the backend issued no native token, a token from
                // MultiBackendUtils.createDummyToken is stored instead, so the master always has
                // an entry in the map.
                if (loginCtx.getNativeToken() != null) {
                    tokens.put(m_master.getName(), loginCtx.getNativeToken());
                } else {
                    tokens.put(m_master.getName(), MultiBackendUtils
                            .createDummyToken(m_master.getName()));
                }
                // A new map holding only the master entry replaces any "native.tokens" map already
                // in the shared state, rather than being merged with it.
                state.put("native.tokens", tokens);
                // add "extracted" setup properties to profile
                Map profile = loginCtx.getUserProfile();
                if (profile != null) {
                    // The presence of the credentials map is noted before wrapping. The same flag
                    // later decides whether the map is kept out of the accumulated data.
                    boolean extCredentialMapExists = profile
                            .get("external.credentials.map") != null;
                    if (extCredentialMapExists) {
                        // The credential values are wrapped in place, so both the profile copy
                        // below and the profile map itself see the wrapped objects.
                        formatExternalCredentialsMap(profile);
                    }
                    // An empty profile sets no profile and adds nothing to the accumulated data.
                    // Otherwise the step profile receives the cleaned copy, while the accumulated
                    // data receives the raw entries.
                    if (profile.size() > 0) {
                        Hashtable prof = new Hashtable();
                        prof.putAll(UamsObjectHelper.cleanProfileMap(profile));
                        setProfile(ctx, prof);
                        if (!extCredentialMapExists) {
                            accumData.putAll(profile);
                        } else {
                            // Every profile entry is copied except "external.credentials.map", so
                            // the credentials reach the step profile but not the accumulated login
                            // data.
                            Iterator iter = profile.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                if (entry.getKey().equals(
                                        "external.credentials.map")) {
                                    continue;
                                }
                                accumData.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
                // get user roles from the backend login context
                if (loginCtx.getRolesList() != null
                        && loginCtx.getRolesList().length > 0) {
                    // Roles are stored only when the list is non-empty, so a previous "roleList"
                    // entry is left as it was in that case.
                    state.put("roleList", loginCtx.getRolesList());
                }
                // login success
                setStatus(ctx, 1);
                // A "UserStatus" property, when present, must hold a Long because it is cast
                // before being set as the user status.
                if ((loginCtx.getProperties() != null)
                        && (loginCtx.getProperties().get("UserStatus") != null)) {
                    setUserStatus(ctx, (Long) loginCtx.getProperties().get(
                            "UserStatus"));
                }
                // A successful response carries no additional data.
                return new SPResponse(ctx, null);
            } else if (status == SecurityLoginContext.CONTINUE_NEEDED) {
                // A continuation without additional data cannot be shown to the client, so it is
                // treated as error 1800007.
                if (response.getAdditionalData() == null) {
                    String[] params = new String[] {
                            m_master.getName(),
                            "AdditionalLoginData",
                            "login" };
                    UamsOperationException oe = new UamsOperationException(
                            1800007, params);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                    return new SPResponse(setStatus(ctx,
                            3), oe);
                }
                // The password-change branch sets user status 512 and returns credential-expired
                // data. It stores no callback context, so the next call resumes a context only if
                // one remains from an earlier round.
                if (response.getAdditionalData() instanceof ChangePasswordAdditionalLoginData) {
                    // request to change credential
                    setUserStatus(
                            ctx,
                            512L);
                    return new SPResponse(setStatus(ctx,
                            2),
                            new CredExpiredRespAdditionalData());
                } else {
                    // general case
                    // attach extended context data
                    state.put("callback.name", m_master.getName());
                    // The stored name and context let the next call, made with status 2, resume
                    // this backend conversation. The additional data is tagged with the master
                    // name.
                    state.put("callback.context", loginCtx);
                    return new SPResponse(setStatus(ctx,
                            2),
                            new UamsAdditionalLoginData(response
                                    .getAdditionalData(), m_master.getName()));
                }
            } else if (status == SecurityLoginContext.REJECTED) {
                // A rejection logs the backend's message and sets "login.wrong.password.value" to
                // true in the shared state. It then returns status 4 with a WrapperRejectReason,
                // which copies the context's default and localized messages.
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE,
                        ("Master login rejected: " + loginCtx.getErrorMessage()));
                getSharedState(ctx).put("login.wrong.password.value",
                        new Boolean(true));
                // login failed
                return new SPResponse(setStatus(ctx,
                        4),
                        new WrapperRejectReason(loginCtx));
            } else if (status == SecurityLoginContext.FAILURE) {
                // login error
                String[] params = new String[] { m_master.getName(),
                        "Master login failure" };
                // The error carried by the response becomes the cause of error 1800005.
                UamsOperationException oe = new UamsOperationException(1800005,
                        params, response.getError());
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            } else {
                // An unrecognised status is echoed as text in error 1800008. For example, a status
                // of 7 gives the parameters master name and "7".
                String[] params = new String[] { m_master.getName(),
                        String.valueOf(status) };
                UamsOperationException oe = new UamsOperationException(1800008,
                        params);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                return new SPResponse(setStatus(ctx,
                        3), oe);
            }
        }

        /*
         * Replace all external credentials objects within the
         * "external.credentials.map" object with a wrapping object
         */
        private void formatExternalCredentialsMap(Map profile) {
            // The caller has already checked that the entry exists. The map must be a Hashtable
            // whose values are all PwdExternalCredentials, otherwise a ClassCastException is
            // thrown.
            Hashtable externalCredentialsMap = (Hashtable) profile
                    .get("external.credentials.map");
            Enumeration keys = externalCredentialsMap.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                PwdExternalCredentials credentials = (PwdExternalCredentials) externalCredentialsMap
                        .get(key);
                // Replacing the value of an existing key adds no key, so the enumeration visits
                // each original key once.
                externalCredentialsMap.put(key,
                        new PwdExternalCredentialsWrapper(credentials));
            }
        }

        /**
         * The master token is read from the session's "native.tokens" property and passed to the
         * callback's logout. Null tokens and tokens beginning with "DummyNativeToken" are skipped.
         */
        public boolean logout(String ticket, Map state) {
            String masterName = m_master.getName();
            SecurityCallback sc = m_master.getCallback();
            try {
                UamsSession session = m_sessionService.getSession(m_secret,
                        ticket);
                Map tokens = (Map) session
                        .getProperty("native.tokens");
                String token = (String) tokens.get(masterName);
                if (token != null && !token.startsWith("DummyNativeToken")) {
                    sc.logout(token);
                }
            } catch (UamsException ue) {
                // Each backend or session error, including a missing tokens map caught by the
                // general handler, is logged only as a warning. The result always comes from
                // super.logout below.
                String[] params = new String[] { "Logout failure" };
                UamsOperationException oe = new UamsOperationException(100002,
                        params, ue);
                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);

            } catch (ActivityNotSupportedException e) {
                String[] params = new String[] { "logout", masterName };
                UamsOperationException oe = new UamsOperationException(1800003,
                        params, e);
                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);

            } catch (Exception e) {
                String[] params = new String[] { masterName, "Logout failure" };
                UamsOperationException oe = new UamsOperationException(1800005,
                        params, e);
                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            }
            // backend logout errors are only logged
            return super.logout(ticket, state);
        }
    }

    protected class TraceMasterAuthStepImpl extends MasterAuthStepImpl {
        protected TraceMasterAuthStepImpl() {
            super();
        }

        /**
         * @param ctx
         *            the security context
         * @param data
         *            the login data
         * @return <code>UamsLoginSPResponse</code> returned
         *         by this step
         */

        public UamsLoginSPResponse login(StepLoginContext ctx,
                UamsLoginInputData data) {
            // Null arguments are replaced with the string "null" because a Hashtable does not
            // accept null values.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx == null ? "null" : ctx);
                params.put("data", data == null ? "null" : data);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry",
                        params);
            }
            // The traced call delegates to MasterAuthStepImpl, and its result is returned
            // unchanged after the exit log.
            UamsLoginSPResponse returnObject = super.login(ctx, data);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject",
                        returnObject == null ? "null" : returnObject);
                DebugLog
                        .log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        public boolean logout(String ticket, Map state) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", ticket == null ? "null" : ticket);
                params.put("state", state == null ? "null" : state);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry",
                        params);
            }
            boolean returnObject = super.logout(ticket, state);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                // The boolean result is boxed so it can be stored in the parameter Hashtable.
                params.put("returnObject", new Boolean(returnObject));
                DebugLog
                        .log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }
    }
}
