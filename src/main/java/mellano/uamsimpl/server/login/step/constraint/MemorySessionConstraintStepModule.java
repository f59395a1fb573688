package mellano.uamsimpl.server.login.step.constraint;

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

/**
 * Session constraint step module that looks the session up in the
 * shared login state before going to the session storage.
 */
public class MemorySessionConstraintStepModule extends SessionConstraintStepModule {
	/**
	 * Session constraint step that takes the session from the shared
	 * login state when it is there.
	 */
	protected class MemSessionConstraintStep extends SessionConstraintStep {

		/**
		 * Obtain the Session object. The operation accepts null as the security
		 * object.
		 * @exception UamsException - the method failed for some reason
		 * @return session object
		 */
		protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException{
			// An earlier step may have left the session under "UAMS_SESSION". When it has, storage
			// is not read at all.
			Hashtable state = getSharedState(ctx);
			UamsSession session = (UamsSession)state.get("UAMS_SESSION");
			// The fallback reads storage by the login ticket, as the base step does. The result
			// may still be null.
			if (session == null) {
				session = (UamsSession) manager.getObject(
						m_secret,
						ctx.getTicket()
					);
				// A null result is only logged here. The calling login step turns it into error
				// 100011.
				DebugLog.log(UamsLog.S_UAMS_DEBUG,
						     UamsLog.F_UAMS_LOGIN_SERVICE,
						     "Session not found in memory and retrieved from storage: "+(session==null?"null":session.getName()));
			} else {
				DebugLog.log(UamsLog.S_UAMS_DEBUG,
					     UamsLog.F_UAMS_LOGIN_SERVICE,
					     "Session taken from memory: "+session.getName());
			}
			return session;
		}

	}
	protected UamsService createService() throws UamsOperationException
    {
    	// This overrides the base module so that the traced step uses the memory-first session
    	// lookup.
    	return new TraceMemSessionConstraintStep();
    }
	protected class TraceMemSessionConstraintStep extends MemSessionConstraintStep
	{
		/**
		 * Process login, logging the method entry and exit.
		 * @param data user data taken from the user side
		 * @param ctx login context for this invocation
		 * @return step provider response
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			// The map is built only when logging is on. "null" replaces null values because
			// Hashtable cannot store them.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
				Hashtable params = new Hashtable();
				params.put("ctx", (ctx==null)?"null":ctx);
				params.put("data", (data==null)?"null":data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			UamsLoginSPResponse returnObject;
			returnObject = super.login(ctx,data);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject==null)?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return returnObject;
		}
	}

}
