package mellano.uamsimpl.server.login.step.env;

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
 * Environment login step that keeps the session in the shared login state during the login cycle.
 * The session is taken from the session manager only when it is not found in the shared state,
 * and is written to the repository when an environment still has to be selected.
 */
public class MemoryEnvStepModule
      extends EnvStepModule
{
	/**
	 * Hands out the memory variant, so login reads and writes the session through the shared
	 * state.
	 */
	protected   UamsService createService()
		throws UamsOperationException
	{
		return new TraceMemEnvStep();
	}


	protected   class MemEnvStep
		extends EnvStep
	{
		protected MemEnvStep() {}
	
	
		protected   UamsSession    getSession(Object m_secret,StepLoginContext ctx)
			 throws UamsException
		{
			Hashtable state=getSharedState(ctx);
			// A session in the shared state wins over the manager. Only when it is absent is the
			// ticket looked up, which may still give null.
			UamsSession       session=(UamsSession) state.get("UAMS_SESSION");
		
			if (session==null)
			{
				session=(UamsSession)manager.getObject(m_secret,ctx.getTicket());
				DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_LOGIN_SERVICE,"Session not found in cache and retrieved from storage: "+(session==null ? "null" : session.getName()));
			}
			else
			{
				DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_LOGIN_SERVICE,"Session taken from memory: "+session.getName());
			}
			return   session;
		}
	
		// keeps the session in shared state instead of the manager
		protected   void     putSession(Object m_secret,StepLoginContext ctx, UamsSession session)
			 throws UamsException
		{
			Hashtable state=getSharedState(ctx);
			// Nothing reaches the manager here; the session goes to storage only through
			// storeSession.
			state.put("UAMS_SESSION",session);
		}
		
		// updates the session in the repository if it is already there, otherwise adds it
		protected   void     storeSession(UamsSession session, StepLoginContext ctx)
			throws UamsException
		{
			Hashtable   table = getSharedState(ctx);
			boolean     sessionInDb = false;
			// A missing "session.in.db" flag counts as false.
			if (table.get("session.in.db") != null) {
				sessionInDb = ((Boolean)table.get("session.in.db")).booleanValue();
			}
			if(sessionInDb) {
				// Already stored, so the session is updated through the manager and the memory
				// copy is dropped. The next getSession then reads the stored one.
				super.putSession(null,ctx,session); 
				// remove from memory
				table.remove("UAMS_SESSION");
				DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_LOGIN_SERVICE,"Session stored in storage:" + session.getName());
			} else {
				addSession(null,ctx,session); // add the session to the repository -- new session
				DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_LOGIN_SERVICE,"Session stored in memory: " + session.getName());
			}
		}

		protected void      addSession(Object m_secret, StepLoginContext ctx, UamsSession session) throws UamsException
		{
			// The first save adds the session, clears the memory copy and sets the flag, so a
			// later storeSession updates instead of adding again.
			manager.addObject(m_secret,session);
			getSharedState(ctx).remove("UAMS_SESSION"); // remove from memory
			getSharedState(ctx).put("session.in.db", new Boolean(true));
			DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_LOGIN_SERVICE,"Status is continue needed. Session stored in repository: "+session.getName());
		}
	}

	
	protected   class     TraceMemEnvStep
		 extends MemEnvStep
	{
		protected TraceMemEnvStep() {}
	
		 public UamsLoginSPResponse login(StepLoginContext ctx,UamsLoginInputData data)
		{
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE))
				{
					Hashtable   params=new Hashtable();
					params.put("ctx",ctx==null ? "null" : ctx);
					params.put("data",data==null ? "null" : data);
					DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
				}
				UamsLoginSPResponse   returnObject=super.login(ctx,data);
				if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE))
				{
					Hashtable   params=new Hashtable();
					params.put("returnObject",returnObject==null ? "null" : returnObject);
					DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
				}
				return  returnObject;
		}
	}
	 
}
