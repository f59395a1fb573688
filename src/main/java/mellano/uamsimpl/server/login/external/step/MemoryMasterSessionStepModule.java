/*
 * Keeps the master session step's login flow but serves the session from the login's shared state
 * instead of always going to the session control service. MemMultiBackendSessionStep changes only
 * the two session hooks. getSession prefers a session cached under "UAMS_SESSION" and otherwise
 * asks the service, and putSession writes back into that cache alone. createService returns the
 * tracing subclass, which adds debug entry and exit logging around commit, login and logout.
 */
package mellano.uamsimpl.server.login.external.step;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

public class MemoryMasterSessionStepModule extends MasterSessionStepModule {
    
    /**
     * Replaces the parent's choice, so the memory-backed step is created instead of the
     * storage-backed one.
     */
    protected UamsService createService() throws UamsOperationException {
        return new TraceMemMultiBackendSessionStep();
    }
    
    // ----------------------------------------------------------------------------------------------
    
    public class MemMultiBackendSessionStep extends MultiBackendSessionStep {

        public MemMultiBackendSessionStep() {
            super();
        }
        
        /**
         * A session already cached in shared state is returned without contacting the service.
         * Otherwise the service result is returned but not cached here, so the cache fills only
         * when putSession runs at the end of login. A null result from the service is logged as
         * "null" and passed on, and login then returns its error response.
         */
        protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException {
            Hashtable state = getSharedState(ctx);
            UamsSession session = (UamsSession)state.get("UAMS_SESSION");
            if(session == null) {
                session = m_sessionService.getSession(m_secret, ctx.getTicket());
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Session not found in cache and retrieved from storage: " + (session == null ? "null": session.getName()));
            } else {
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Session taken from memory: " + session.getName()); 
            }
            return session;
        }
        
        /**
         * Only the cached shared-state entry is replaced; the session control service is not
         * called, so the login's changes stay in this shared state. The secret argument is unused.
         */
        protected void putSession(Object m_secret, StepLoginContext ctx, UamsSession session) throws UamsException {
            Hashtable state = getSharedState(ctx);
            state.put("UAMS_SESSION", session);
        }    
    } // end of MemMultiBackendSessionStep
    
    // -------------------------------------------------------------------------------
    
    protected class TraceMemMultiBackendSessionStep extends MemMultiBackendSessionStep {

        protected TraceMemMultiBackendSessionStep() {
            super();
        }
        
        /**
         * Gives the same debug entry and exit logging as the tracing step in
         * MasterSessionStepModule. The session reads and writes inside login go through the
         * shared-state cache.
         */
        public boolean commit(StepLoginContext ctx)  throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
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
    } // end of TraceMemMultiBackendSessionStep
}
