/*
 * Extends the multi-backend authentication step so the user's session can be kept in the login's
 * shared state and handed to a separately configured object manager. init also resolves that
 * manager. getSession reads the cached "UAMS_SESSION" entry first. storeSession checks the
 * "session.in.db" flag in shared state: without it, addSession hands the session to the manager
 * and sets the flag, and once it is set the inherited putSession is used. createService returns
 * the tracing subclass, which logs entry and exit of login, rollback and logout.
 */
package mellano.uamsimpl.server.login.external.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

public class MemoryMultiBackendAuthStepModule extends MultiBackendAuthStepModule {
    
    /**
     * Configuration key naming the object manager that addSession gives sessions to.
     */
    public static final String PN_OBJECT_MANAGER = "session.manager";
    protected UamsObjectManager manager = null;

    /**
     * The inherited init runs first. A missing key then throws UamsConfigurationException and a
     * name that resolves to null throws UamsOperationException, so manager is set once init
     * succeeds.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);

        String tmp_serviceName = props.getString(PN_OBJECT_MANAGER, null);
        if (tmp_serviceName == null)
            throw new UamsConfigurationException("Session manager not configured : " + PN_OBJECT_MANAGER);
        manager = (UamsObjectManager) ctx.lookup(tmp_serviceName);
        if (manager == null)
            throw new UamsOperationException("Session manager not found: " + tmp_serviceName);
    }

    protected UamsService createService() throws UamsOperationException {
        return new TraceMemMultiBackendAuthStep();
    }
    
    // ----------------------------------------------------------------------------------------------
    
    public class MemMultiBackendAuthStep extends MultiBackendAuthStep {

        public MemMultiBackendAuthStep() {
            super();
        }
        
        /**
         * Uses the same lookup order as the memory master step: the cached session first,
         * otherwise the inherited m_sessionService for the ticket. A session loaded from the
         * service is not cached here.
         */
        protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException {
            Hashtable state = getSharedState(ctx);
            UamsSession session = (UamsSession) state.get("UAMS_SESSION");
            if(session == null) {
                session = m_sessionService.getSession(m_secret, ctx.getTicket());
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Session not found in memory and retrieved from storage: " + (session == null ? "null": session.getName()));
            } else {
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Session taken from memory: " + session.getName());
            }
            return session;
        }
        
        /**
         * The "session.in.db" flag counts as false when it is absent. Example: on the first call
         * the flag is absent, so addSession gives the session to the manager and sets the flag to
         * true, and a later call with the same shared state takes the inherited putSession path.
         * Both branches drop the cached "UAMS_SESSION" entry, so the next getSession reads from
         * the session service again. Both paths pass a null secret.
         */
        protected void storeSession(UamsSession session, StepLoginContext ctx) throws UamsException {
            Hashtable state = getSharedState(ctx);
            boolean sessionInDb = false;
            if(state.get("session.in.db") != null) {
                sessionInDb = ((Boolean)state.get("session.in.db")).booleanValue();
            }
            if(sessionInDb) {
                super.putSession(null, ctx, session);
                state.remove("UAMS_SESSION");
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Session stored in storage: " + session.getName());
            } else {
                addSession(null, ctx, session);
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Session stored in memory: " + session.getName());
            }
        }
        
        /**
         * The session is given to the object manager, then the cache entry is cleared and the flag
         * set. Later storeSession calls with this shared state therefore use putSession instead of
         * adding the session again.
         */
        protected void addSession(Object m_secret, StepLoginContext ctx, UamsSession session) throws UamsException {
            manager.addObject(m_secret, session);
            Hashtable state = getSharedState(ctx);
            state.remove("UAMS_SESSION");
            state.put("session.in.db", new Boolean(true));
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Status is continue needed. Session stored in repository: " + session.getName());

        }
    } // end of MemMultiBackendAuthStep
    
    // -------------------------------------------------------------------------------
    
    protected class TraceMemMultiBackendAuthStep extends MemMultiBackendAuthStep {

        protected TraceMemMultiBackendAuthStep() {
            super();
        }
        
        /**
         * Logs arguments on entry and the result on exit at debug level, and builds the parameter
         * table only when that level is enabled. A null argument appears as the string "null"
         * because a Hashtable cannot hold null values.
         */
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
        /**
         * Wraps the inherited rollback with the same entry and exit logging and returns its result
         * unchanged.
         */
        public boolean rollback(StepLoginContext ctx) throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", ((ctx == null) ? "null" : ctx));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
        
            boolean returnObject = super.rollback(ctx);
        
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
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
    } // end of TraceMemMultiBackendAuthStep
}
