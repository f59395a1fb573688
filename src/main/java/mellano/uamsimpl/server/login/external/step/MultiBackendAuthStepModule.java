/*
 * Runs a login step that signs a user in to an ordered list of backend security callbacks and
 * gathers each backend's native token into the user's session. init looks up the session control
 * service and the callback manager by their configured names, and reads the callback list and the
 * per-callback login types. activate refuses to start if any listed callback has no handler. login
 * walks the handlers from a saved index: mandatory callbacks end the step on error, while optional
 * ones are logged and skipped, and a callback that asks for more data pauses the walk with its
 * state kept in shared state so the next call resumes there. rollback and logout use the gathered
 * tokens to clean up or log out of each backend, and createService returns a subclass that adds
 * debug entry and exit logging around login, rollback and logout.
 */
package mellano.uamsimpl.server.login.external.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.external.MultiBackendUtils;
import mellano.uamsimpl.server.login.external.WrapperRejectReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginData;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.object.UamsObjectHelper;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.ChangePasswordAdditionalLoginData;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MultiBackendAuthStepModule extends  AbstractStepModule {
    /**
     * Configuration keys read by init. The first two name services that are looked up in the
     * module context, the list gives the callbacks in login order, and the types map each callback
     * name to its login type.
     */
    public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";
    public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";
    public static final String PN_CALLBACK_LOGIN_LIST  = "callback.login.list";
    public static final String PN_CALLBACK_LOGIN_TYPES  = "callback.login.types";


    /**
     * Holds each user's session, which keeps the map of native tokens under "native.tokens"
     * between login and logout.
     */
    protected UamsSessionCtrlService m_sessionService = null;
    protected SecurityCallbackManagementService m_multiBackendManager = null;
    /**
     * Keyed by the handler's name, not its list entry. A missing or unparsable value makes the
     * callback mandatory (type 0).
     */
    protected Properties m_callbackLoginTypes = null;
    /**
     * Positions in this array match positions in the handler array returned by getHandlers, and
     * the resume index saved in shared state refers to the same positions.
     */
    protected String[] m_callbackLoginList = null;
    /**
     * Passed as the secret on every session read and write made by the step.
     */
    protected Object m_secret = null;

    /* Instantiates a MultiBackendAuthStepModule.*/
    public MultiBackendAuthStepModule() {}

    /* Initializes a multi backend module.*/
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // Base initialisation runs first, so the base class is set up before the service lookups
        // below can throw.
        super.init(ctx, props);

        // A missing key throws a configuration exception, while a name that resolves to no service
        // throws an operation exception.
        String tmp = props.getString(PN_SESSCTRL_SERVICE, null);
        if (tmp == null)
            throw new UamsConfigurationException("Not configured: " + PN_SESSCTRL_SERVICE);
        m_sessionService = (UamsSessionCtrlService) ctx.lookup(tmp);
        if (m_sessionService == null)
            throw new UamsOperationException("Service " + tmp + " not found");

        tmp = props.getString(PN_MULTI_BACKEND_MANAGER, null);
        if (tmp == null)
            throw new  UamsConfigurationException("Not configured: " + PN_MULTI_BACKEND_MANAGER);
        m_multiBackendManager = (SecurityCallbackManagementService) ctx.lookup(tmp);
        if (m_multiBackendManager == null)
            throw new UamsOperationException("Service " + tmp + " not found");

        // Both settings are optional and default to an empty array and an empty Properties.
        m_callbackLoginList  = props.getStringArray(PN_CALLBACK_LOGIN_LIST , new String[0]);
        m_callbackLoginTypes = props.getPropertyList(PN_CALLBACK_LOGIN_TYPES, new Properties());
    }

    /* Terminates the service manager releasing all resources.*/
    public void terminate() throws UamsOperationException {
        // References are cleared only after the base terminate has run.
        super.terminate();

        m_callbackLoginList = null;
        m_callbackLoginTypes = null;
        m_multiBackendManager = null;
        m_sessionService = null;

    }

    public void activate () throws UamsOperationException {
        // A null entry at position i means no handler exists for list entry i, so activation fails
        // and super.activate is never reached.
        SecurityCallbackHandler [] handlers =  m_multiBackendManager.getHandlers(m_callbackLoginList);
        for(int i = 0; i < handlers.length; i++) if (handlers[i]==null){
            UamsOperationException e = new UamsOperationException("Security Callback " + m_callbackLoginList[i]+ " was not found");
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
            throw e;
        }
        super.activate ();
    }


    /**
     * Hands out the traced variant, so every login, rollback and logout passes through its debug
     * logging.
     */
    protected UamsService createService() throws UamsOperationException {
        return new TraceMultiBackendAuthStep();
    }

    /**
     * Behaves exactly like MultiBackendAuthStep and only adds entry and exit logging when debug is
     * enabled. Null arguments are logged as the string "null" because Hashtable rejects null
     * values.
     */
    protected class TraceMultiBackendAuthStep extends MultiBackendAuthStep
    {
        protected TraceMultiBackendAuthStep() {
            super();
        }

        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx == null ? "null" : ctx);
                params.put("data", data == null ? "null" : data);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            UamsLoginSPResponse returnObject = super.login(ctx, data);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }

            return returnObject;
        }
        public boolean rollback(StepLoginContext ctx)  throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx == null ? "null" : ctx);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.rollback(ctx);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                // Hashtable needs an object, so the boolean result is boxed before it is logged.
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        public boolean logout(String ticket, Map state) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", ticket == null ? "null" : ticket);
                params.put("state", state == null ? "null" : state);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.logout(ticket, state);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }
    }

    /**
     * The step that does the backend logins; its state between calls lives in the shared state of
     * the StepLoginContext and in the session.
     */
    public class MultiBackendAuthStep extends AbstractStepModule.AbstractStep {

        public MultiBackendAuthStep () {
            super();
        }

        /**
         * Returns status 3 with an exception for a mandatory failure, 4 with a reject reason for a
         * mandatory reject, 2 with additional data when a callback needs more input, and otherwise
         * the context with whatever status it last set. Any UamsException escaping the loop,
         * including one from the final session store, becomes a status 3 failure.
         */
        public UamsLoginSPResponse login (StepLoginContext ctx, UamsLoginInputData data) {
            SPResponse response = null;

            try {
                // Shared state survives between calls of one login and carries the resume index,
                // the paused callback's name and context, the accumulated data and the tokens.
                Hashtable state = getSharedState (ctx);
                String ticket = ctx.getTicket ();
                UamsSession session = getSession(m_secret, ctx);
                // Tokens from earlier calls are kept so that a resumed login adds to them instead
                // of starting over.
                Map tokens = (Map) session.getProperty ("native.tokens");
                if (tokens == null){
                    tokens =  new Hashtable ();
                }
                // Profile entries from completed callbacks are merged in here and passed as input
                // to the callbacks that follow.
                Hashtable accumData = (Hashtable) state.get
                        ("accumulated.login.data");
                if (accumData == null){
                    accumData =  new Hashtable ();
                    state.put ("accumulated.login.data", accumData);
                }

                // Set only when a callback returns CONTINUE_NEEDED. For example, with three
                // callbacks where the second asks for more data, the index is saved as 1 and the
                // next call starts at the second callback, so the first is not called again.
                Integer lastIdx = ( Integer) state.get("current.callback.idx");
                int start = lastIdx != null ? lastIdx.intValue() : 0;
                // The callback with this name is always skipped here.
                String master = (String)state.get("master.name");

                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback list size is "+m_callbackLoginList.length);

                SecurityCallbackHandler [] handlers =  m_multiBackendManager.getHandlers(m_callbackLoginList);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Found handlers list size is "+handlers.length);

                SecurityCallback tmpCallback = null;
                SecurityLoginContext loginCtx = null;

                for (int i=start;handlers != null && i< handlers.length;i++){

                    // Null handlers are logged and skipped, so one missing backend does not stop
                    // the others.
                    if(handlers[i]==null){
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Handler for Security Callback "+m_callbackLoginList[i]+" was not found");
                        continue;
                    }

                    String name = handlers[i].getName();

                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Login to callback "+name);

                    // login type: 0 mandatory (default), 2 lazy, other values optional
                    String temp = null;
                    // Defaults to 0. For example, "2" makes the callback lazy, "1" makes it
                    // optional, and "x" logs a warning and leaves it mandatory.
                    int type = 0;
                    temp = (String)m_callbackLoginTypes.get(name);
                    if (temp != null){
                        try{
                            type = Integer.parseInt(temp);
                        }
                        catch(Exception e){
                            DebugLog.log(UamsLog.S_UAMS_WARNING,
                                    UamsLog.F_UAMS_LOGIN_SERVICE,
                                    "Failed to parse callback login type:"+temp+
                                            ".Callback " + name + " considered as mandatory");
                        }
                    }

                    if (name.equals(master))
                        continue;

                    // Status 2 means the previous call paused for more data. While it holds, every
                    // callback except the saved one is skipped, so the user's answer reaches the
                    // callback that asked for it.
                    boolean continue_needed = ctx.getStatus() == 2;
                    String  continue_name = (String) state.get("callback.name");
                    if (continue_needed && continue_name!=null){
                        if (!name.equals(continue_name)){
                            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Continue needed. Looking for callback "+continue_name);
                            continue;
                        }
                    }
                    // Lazy callbacks are never logged in by this step.
                    if (type == 2) {
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                                "Callback  " + name + " is lazy. Continue.");
                        continue;
                    }

                    tmpCallback = handlers[i].getCallback();

                    // A callback that does not report support for the checked activity flag fails
                    // the step with status 3, whatever its login type.
                    if (!tmpCallback.checkSupportedActivities(1L)){
                        String[] params = {"login", name};
                        UamsOperationException e = new UamsOperationException(1800003, params);
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);

                        return new SPResponse(setStatus(ctx,
                                3), e);
                    }

                    // Each callback gets a fresh context unless the step is resuming, in which
                    // case the context saved when it paused is reused.
                    SecurityLoginContext context = new SecurityLoginContext ();

                    // when continuing after additional login data, reuse the stored callback context
                    if (continue_needed && state.get("callback.context")!=null){
                        context = (SecurityLoginContext) state.get("callback.context");
                    }
                    // Clearing the markers and setting status 1 makes the callbacks after this one
                    // run normally in the same pass, instead of being skipped as not the awaited
                    // callback.
                    if (continue_needed) {
                        state.remove("callback.name");
                        state.remove("callback.context");
                        setStatus(ctx, 1);
                    }

                    SecurityLoginResponse callbackResponse = null;

                    // Any exception from building the input, storing the session or calling the
                    // callback lands in the catch below. A mandatory callback then fails the step
                    // with status 3, and any other type moves on to the next handler.
                    try{
                        // Input is built from the ticket, the incoming data and the accumulated
                        // data, then filtered by the handler's own filter and allowed list.
                        SecurityLoginInputData loginInputData =
                                MultiBackendUtils.convertLoginData(ticket,
                                        data,
                                        accumData,
                                        handlers[i].getFilterLoginInputData(),
                                        handlers[i].getAllowedList());

                        loginInputData.setProperty("master.slave.flag",new Boolean(false));

                        // persist the session with the native tokens gathered so far
                        storeSession(session, ctx);
                        callbackResponse = tmpCallback.login(
                                context,
                                loginInputData);
                    }
                    catch (Exception e){

                        if(type == 0){
                            String[] params = {"Login failure"};
                            UamsOperationException e1 = new UamsOperationException(100002, params, e);
                            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e1);

                            return new SPResponse(setStatus(ctx,
                                    3), e1);
                        }
                        else{
                            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback " + name +
                                    " is not mandatory. Login to calback " + name + " failed . Continue.");
                            continue;
                        }
                    }

                    // A null response is logged. Only a mandatory callback ends the step here;
                    // other types fall through to the next handler.
                    if (callbackResponse == null) {
                        String[] params = {name, "SecurityLoginResponse","login"};
                        UamsOperationException e = new UamsOperationException(1800007, params);
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);

                        if (type == 0) {
                            return new SPResponse(setStatus(ctx,
                                    3), e);
                        }

                    } else {
                        loginCtx = callbackResponse.getLoginContext ();

                        // A missing login context is handled the same way as a missing response.
                        if (loginCtx == null) {
                            String[] params = {name, "SecurityLoginContext","login"};
                            UamsOperationException e = new UamsOperationException(1800007, params);
                            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);

                            if (type == 0) {
                                return new SPResponse(setStatus(ctx,
                                        3), e);
                            }

                        } else {

                            int status = loginCtx.getStatus ();
                            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback "+name+": returned tocken is: " +(loginCtx.getNativeToken() == null ? "null" : "present"));

                            // Every completed callback gets an entry in the token map under its
                            // name, and one without a native token gets an entry built by
                            // createDummyToken.
                            if (status == SecurityLoginContext.COMPLETE) {

                                if(loginCtx.getNativeToken()!=null)
                                    tokens.put(name, loginCtx.getNativeToken());
                                else
                                    tokens.put(name,MultiBackendUtils.createDummyToken(name));

                                state.put ("native.tokens", tokens);

                                // The cleaned profile goes into the session only for keys it does
                                // not hold yet, while the raw profile is merged into accumData for
                                // later callbacks.
                                Map userProfile = loginCtx.getUserProfile();
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Callback "+name+": returned profile is: "+
                                (userProfile == null? "null": userProfile.toString()));

                                // copy the returned profile entries into the session
                                updateSessionWithProfile(session,UamsObjectHelper.cleanProfileMap(userProfile));

                                if(userProfile != null) accumData.putAll(userProfile);

                                setStatus(ctx,1);
                                session.setProperty("native.tokens", tokens);
                            }
                            else if (status == SecurityLoginContext.CONTINUE_NEEDED) {
                                // The index is saved before any return below, so a resumed call
                                // starts again at this callback.
                                state.put("current.callback.idx", new Integer(i));

                                if (callbackResponse.getAdditionalData() == null) {
                                    String[] params = {name, "AdditionalLoginData","login"};
                                    UamsOperationException e = new UamsOperationException(1800007, params);
                                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);

                                    if(type == 0){
                                        return new SPResponse(setStatus(ctx,
                                                3), e);
                                    }

                                } else {
                                    // Change-password additional data is not passed on. A
                                    // mandatory callback fails the step, and any other type
                                    // continues with the next handler.
                                    if (callbackResponse.getAdditionalData() instanceof ChangePasswordAdditionalLoginData){
                                        String[] params = {name};
                                        UamsOperationException e = new UamsOperationException(1800011, params);
                                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);

                                        if (type == 0) {
                                            return new SPResponse(setStatus(ctx,
                                                    3), e);
                                        }
                                    }
                                    else{
                                    // The name and context are saved and the session is stored
                                    // before returning status 2. The returned data carries the
                                    // callback's name so the caller can send its answer back to
                                    // this callback.
                                    state.put("callback.name",name);
                                    state.put("callback.context",loginCtx);
                                    try{
                                        storeSession(session, ctx);
                                    }
                                    catch(UamsException e){
                                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Failed to store session "+session.getName());
                                        return new SPResponse(setStatus(ctx,
                                                3), e);
                                    }
                                    return new SPResponse(setStatus(ctx, 2), new UamsAdditionalLoginData(callbackResponse.getAdditionalData(),name));
                                    }

                                }

                            }
                            else if (status == SecurityLoginContext.REJECTED) {

                                // A mandatory reject returns status 4 and flags a wrong password
                                // in shared state. A reject from any other type only resets the
                                // status to 1.
                                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Multi backend " + name + " login rejected: "+loginCtx.getErrorMessage());

                                if(type == 0){
                                    state.put ("native.tokens", tokens);
                                    getSharedState(ctx).put("login.wrong.password.value",new Boolean(true));
                                    return new SPResponse(setStatus(ctx,
                                            4),new WrapperRejectReason(loginCtx));
                                }
                                else{
                                    // a non-mandatory callback's reject does not fail the login
                                    setStatus(ctx,1);

                                }
                            }
                            else if (status == SecurityLoginContext.FAILURE) {
                                // The callback's own error is wrapped as the cause. Only a
                                // mandatory callback ends the step; any other type resets the
                                // status to 1 and continues.
                                String[] params = {name, "Login failure"};
                                UamsOperationException e = new UamsOperationException(
                                        1800005,
                                        params,
                                        callbackResponse.getError ());
                                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);


                                if(type == 0){
                                    state.put ("native.tokens", tokens);
                                    return new SPResponse(setStatus(ctx,
                                            3), e);
                                }
                                else{
                                    // a non-mandatory callback's failure does not fail the login
                                    setStatus(ctx,1);
                                }
                            }
                            else {
                                // Any status not handled above is reported with its numeric value
                                // and is fatal only for a mandatory callback.
                                String[] params = {name, String.valueOf(status)};
                                UamsOperationException e = new UamsOperationException(
                                        1800008,params);
                                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);

                                if(type == 0){
                                    return new SPResponse(setStatus(ctx,
                                            3), e);
                                }
                            }
                        }
                    }
                }

                //putting all tokens into session
                session.setProperty("native.tokens",tokens);
                // Persists the final token map. A failure here goes to the outer catch and fails
                // the step.
                storeSession(session,ctx);

            }

            catch (UamsException e) {
                String[] params = {"Login failure"};
                UamsOperationException e1 = new UamsOperationException(100002, params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e1);
                return new SPResponse(setStatus(ctx,
                        3), e1);
            }
            // The context is returned with the status last set in the loop, or unchanged if no
            // callback ran.
            response = new SPResponse(ctx, null);

            return response;
        }

        /**
         * Every session write by the step goes through this method, which delegates to putSession.
         */
        protected void storeSession(UamsSession session, StepLoginContext ctx) throws UamsException{
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Putting session to DB");
            putSession(m_secret, ctx, session);
        }


        /**
         * Looks the session up by the login's ticket; subclasses can override this and putSession
         * to change how sessions are reached.
         */
        protected UamsSession getSession (Object secret, StepLoginContext ctx) throws UamsException {
            UamsSession session = null;

            session = m_sessionService.getSession(secret, ctx.getTicket());

            return session;
        }

        protected void putSession (Object secret, StepLoginContext ctx, UamsSession session) throws UamsException {
            m_sessionService.setSession(secret, session);
        }

        /**
         * Reads the tokens that login placed in shared state, and passes them to cleanTokens
         * together with the handlers, the master name and the token-login flag, which defaults to
         * false when absent. Only then does the base rollback run.
         */
        public boolean rollback (StepLoginContext ctx) throws UamsException {
            Map tokens = (Map) getSharedState(ctx).get("native.tokens");

            SecurityCallbackHandler [] handlers =  m_multiBackendManager.getHandlers(m_callbackLoginList);
            Boolean isTokenLogin = (Boolean)getSharedState(ctx).get("token.login");

            if (isTokenLogin == null){
            isTokenLogin = new Boolean(false);
            }
            String master_name = (String)getSharedState(ctx).get("master.name");

            MultiBackendUtils.cleanTokens(tokens,handlers,master_name,isTokenLogin);

            return super.rollback(ctx);
        }

        /**
         * Values already in the session win. For example, if an earlier callback set "mail", a
         * later callback's "mail" is ignored.
         */
        private void updateSessionWithProfile(UamsSession session, Map userProfile){
            if ((userProfile != null) &&(userProfile.size() >0)){
                Iterator keysIt = userProfile.keySet().iterator();
                while (keysIt.hasNext()){
                    String key = (String)keysIt.next();
                    if (session.getProperty(key)== null){
                        session.setProperty(key,userProfile.get(key));
                    }
                }
            }

        }

        /**
         * Reads the token map and master name from the session and calls logout on each backend
         * other than the master whose token does not start with "DummyNativeToken". When no master
         * name is stored, no backend is called.
         */
        public boolean logout(String ticket, Map state) {
            // Holds the key being processed, so the generic catch can name the backend involved.
            String backend = "";
            try {
                UamsSession session = m_sessionService.getSession(m_secret,ticket);

                Map tokens = (Map) session.getProperty(
                        "native.tokens");

                String masterName = (String)session.getProperty("master.name");
                Map.Entry entry = null;

                 for(Iterator i = tokens.entrySet().iterator(); i.hasNext(); ) {
                     entry = (Map.Entry)i.next();
                     backend = (String)entry.getKey();
                     String token = (String)entry.getValue();
                     // skip the master backend and dummy tokens
                     if(masterName != null && !masterName.equals(backend) && !token.startsWith("DummyNativeToken")){
                         SecurityCallback sc = m_multiBackendManager.getHandler(backend).getCallback();
                         boolean logout = sc.logout(token);
                         DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE,"Callback "+m_multiBackendManager.getHandler(backend).getName()+": Ticket: " + ticket + " Logout :" + logout);
                     }
                 }
            }
            catch (UamsException ue) {
                String[] params = {"Logout failure"};
                UamsOperationException oe = new UamsOperationException(
                        100002, params, ue);

                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            }
            catch (Exception e) {
                String[] params = {"logout", backend};
                UamsOperationException oe =
                        new UamsOperationException(
                        1800003,params,e);

                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            }

            return super.logout(ticket, state);
        }
    }

}
