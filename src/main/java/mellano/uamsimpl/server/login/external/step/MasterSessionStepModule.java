/*
 * Runs a login step that asks the master backend's callback to bind its native token to the login
 * ticket, then records the master name, the token map, the token-login flag and profile values in
 * the user's session. init resolves the session control service and the callback management
 * service from configuration, and login needs both. createService hands out the tracing subclass,
 * so every step call passes through debug entry and exit logging first. getSession and putSession
 * are the only places the session is loaded and saved, and subclasses override them to use other
 * storage.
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
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MasterSessionStepModule extends AbstractStepModule {
    
    /**
     * Configuration key whose value names the session control service; init fails with a
     * configuration exception when it is absent.
     */
    public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";
    /**
     * Configuration key whose value names the callback management service that supplies each
     * backend's handler.
     */
    public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";

    protected SecurityCallbackManagementService m_multiBackendManager = null;
    protected UamsSessionCtrlService m_sessionService = null;
    
    /**
     * Passed as the first argument of every session-service call from the steps; it starts as null
     * and no method here assigns it.
     */
    protected Object m_secret = null;
    
    /**
     * super.init runs first. A missing service name throws UamsConfigurationException, and a name
     * that resolves to null throws UamsOperationException, so a module that initialises without
     * error holds both services.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);
        /*
         * Session control service
         */
        String tmp = props.getString(PN_SESSCTRL_SERVICE, null);
        if (tmp == null) 
            throw new UamsConfigurationException("Not configured: " + PN_SESSCTRL_SERVICE);
        m_sessionService = (UamsSessionCtrlService)ctx.lookup(tmp);
        if (m_sessionService == null) 
            throw new UamsOperationException("Service " + tmp + " not found");
        /*
         * Multi-backend login administration service
         */
        tmp = props.getString(PN_MULTI_BACKEND_MANAGER, null);
        if (tmp == null) 
            throw new UamsConfigurationException("Not configured: " + PN_MULTI_BACKEND_MANAGER);
        m_multiBackendManager = (SecurityCallbackManagementService)ctx.lookup(tmp);
        if (m_multiBackendManager == null) 
            throw new UamsOperationException("Service " + tmp + " not found");
    }

    public void terminate() throws UamsOperationException {
        super.terminate();
        m_multiBackendManager = null;
    }

    /**
     * Returns the tracing variant, so debug entry and exit logging wraps every call to the step.
     */
    protected UamsService createService() throws UamsOperationException {
        return new TraceMultiBackendSessionStep();
    }
    
    // ----------------------------------------------------------------------------------------------
    
    public class MultiBackendSessionStep extends AbstractStep {

        public MultiBackendSessionStep() {
            super();
        }
        
        public boolean commit(StepLoginContext ctx) throws UamsException {
            return super.commit(ctx);
        }

        /**
         * Expects shared state to hold "master.name" and a "native.tokens" map keyed by backend
         * name. Any exception, including one from a missing token map, is logged and returned as
         * an SPResponse carrying it, with the context's status set to 3. On success the response
         * carries no exception.
         */
        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
            try {
                Hashtable state = getSharedState(ctx);
                String master = (String)state.get("master.name");
                Map tokens = (Map)state.get("native.tokens");
                String masterToken = (String)tokens.get(master);
                String ticket = ctx.getTicket();
                
                SecurityCallbackHandler masterHandler = m_multiBackendManager.getHandler(master);
                String token = masterHandler.getCallback().bind(masterToken, ticket);
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "The bind() method of master callback: " + master + " called");
                
                // The entry is replaced only by a new non-null token: with stored token A, a
                // result of B stores B, while null or A keeps A. The map is the object held in
                // shared state, so the change shows there as well.
                if (token != null && !token.equals(masterToken)) {
                    tokens.put(master, token);
                }
                // Loaded through the overridable hook; every property below is set on this object
                // before putSession saves it.
                UamsSession session = getSession(m_secret, ctx);
                session.setProperty("master.name", master);
                session.setProperty("native.tokens", tokens);

                //Keeping Boolean indication which 'login' type was made
                Boolean isTokenLogin = (Boolean)state.get("token.login");
                // Only a true flag is copied; false or absent leaves the session as it was.
                if (isTokenLogin != null && isTokenLogin.booleanValue()) {
                    session.setProperty("token.login", isTokenLogin);
                }
                
                // update profile information in the session
                if (ctx.getProfile() != null) {
                    // Merging happens after the step's own properties are set, so a profile key
                    // such as "master.name" cannot replace them.
                    Map masterProfile = ctx.getProfile();
                    updateSessionWithProfile(session, masterProfile);
                }
                
                putSession(m_secret, ctx, session);
                return new SPResponse(ctx, null);
            } catch (Exception e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                return new SPResponse(setStatus(ctx, 3), e);
            }
        }
        
        /**
         * Loads the session for the context's ticket from the session control service. The
         * parameter shadows the outer m_secret field; login passes that field's value.
         */
        protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException {
            return m_sessionService.getSession(m_secret, ctx.getTicket());
        }
        /**
         * Writes the session through the session control service. The context is unused here; the
         * override in MemoryMasterSessionStepModule uses it to reach shared state.
         */
        protected void putSession(Object m_secret, StepLoginContext ctx, UamsSession session) throws UamsException {
            m_sessionService.setSession(m_secret, session);
        }
        
        public boolean logout(String ticket, Map state) {
            return super.logout(ticket, state);
        }
        
        /**
         * Copies only profile entries whose key has no session property yet. Example: session
         * {master.name=M} and profile {master.name=X, mail=m} give {master.name=M, mail=m}. A null
         * or empty profile does nothing. The removal afterwards changes only the profile map,
         * after the copy loop has run.
         */
        private void updateSessionWithProfile(UamsSession session, Map userProfile) {
            if(userProfile != null && userProfile.size() > 0) {
                Iterator keysIt = userProfile.keySet().iterator();
                while(keysIt.hasNext()) {
                    String key = (String)keysIt.next();
                    if(session.getProperty(key) == null) {
                        session.setProperty(key, userProfile.get(key));
                    }
                }
                userProfile.remove("external.credentials.map");
            }
        }
    } // end of MultiBackendSessionStep
    
    // -------------------------------------------------------------------------------
    
    protected class TraceMultiBackendSessionStep extends MultiBackendSessionStep {

        protected TraceMultiBackendSessionStep() {
            super();
        }
        
        /**
         * Each override logs its arguments on entry and its result on exit at debug level, then
         * returns the superclass result unchanged. isLoggable is checked first, so no table is
         * built when debug logging is off.
         */
        public boolean commit(StepLoginContext ctx)  throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                // A null argument is logged as the string "null" because a Hashtable cannot hold
                // null values.
                params.put("ctx", ((ctx == null) ? "null" : ctx));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
        
            boolean returnObject = super.commit(ctx);
        
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }
        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", ((ctx == null) ? "null" : ctx));
                params.put("data", ((data == null) ? "null" : data));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
        
            UamsLoginSPResponse returnObject = super.login(ctx, data);
        
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", ((returnObject == null) ? "null" : returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }
        public boolean logout(String ticket, Map state) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", ((ticket == null) ? "null" : ticket));
                params.put("state", ((state == null) ? "null" : state));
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
    } // end of TraceMultiBackendSessionStep
}
