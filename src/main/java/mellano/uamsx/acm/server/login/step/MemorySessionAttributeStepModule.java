/*
 * Keeps the login session in the login shared state under "UAMS_SESSION" instead of writing it
 * back to storage. getSession reads that entry first and calls the session control service only
 * when it is absent. putSession stores the session into the same map, so a later getSession
 * against that shared state returns the in-memory object. The inherited login flow calls
 * getSession, sets properties, then putSession. createService returns the tracing subclass, which
 * wraps login with debug entry and exit logging.
 */
package mellano.uamsx.acm.server.login.step;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLog;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

/**
 * Session attribute step that keeps the session in the login shared state
 * instead of writing it back to storage.
 */
public class MemorySessionAttributeStepModule extends SessionAttributeStepModule {

  /**
   * Creates the tracing implementation of the step.
   */
  protected UamsService createService() throws UamsOperationException {
    // Returning the tracing subclass means every login through this module gets the debug entry
    // and exit logging.
    return new TraceMemSessAttrStep();
  }

  /**
   * Step that reads and stores the session in the login shared state.
   */
  protected class MemSessAttrStep extends SessionAttributeStepModule.SessAttrStep {

    protected MemSessAttrStep() {
      super();
    }
    
    /*(non-Javadoc)
     * @see mellano.uamsx.acm.server.login.step.SessionAttributeStepModule.SessAttrStep#getSession(java.lang.Object, mellano.uamsimpl.shared.login.step.StepLoginContext)
     */
    protected UamsSession getSession(Object session, StepLoginContext ctx)
        throws UamsException {
      Hashtable state = getSharedState(ctx);
      UamsSession s = (UamsSession)state.get("UAMS_SESSION");
      if (s==null){
        // Fallback when nothing is cached: the session argument is passed through unchanged (login
        // passes null), and the ticket from the context selects the session.
        s = m_sessionService.getSession(session, ctx.getTicket());
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Session not found in memory and retrieved from storage: "
          + ((s==null)?   "null" : s.getName()));
      }else {
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Session taken from memory: " + s.getName());
      }
      return s;
    }
    
    /*(non-Javadoc)
     * @see mellano.uamsx.acm.server.login.step.SessionAttributeStepModule.SessAttrStep#putSession(java.lang.Object, mellano.uamsimpl.shared.login.step.StepLoginContext, mellano.uams.sessionctrl.UamsSession)
     */
    protected void putSession(Object session, StepLoginContext ctx, UamsSession s)
        throws UamsException {
      Hashtable state = getSharedState(ctx);
      // Replaces any earlier entry under the same key, and unlike the inherited putSession does
      // not call setSession on the session control service.
      state.put("UAMS_SESSION", s);
    }
  }
  

  /**
   * Logs the parameters on entry to "login" and the returned value on exit.
   */
  protected class TraceMemSessAttrStep extends MemSessAttrStep  {
    
    protected TraceMemSessAttrStep() {
      super();
    }    

    public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
      // The parameter table is only built when debug logging is enabled, so disabled tracing costs
      // one check.
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
        Hashtable params = new Hashtable();
        // Hashtable rejects null values, so a null argument is recorded as the string "null".
        params.put("ctx", (ctx==null)? "null": ctx);
        params.put("data", (data==null)? "null": data);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);   
      }
      // The result of the inherited login is returned unchanged; the logging around it never
      // alters the response.
      UamsLoginSPResponse returnObject = super.login( ctx,  data);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
        Hashtable params = new Hashtable();
        params.put("returnObject", (returnObject==null)? "null": returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }  
      return returnObject;
    }
  }
  
}
