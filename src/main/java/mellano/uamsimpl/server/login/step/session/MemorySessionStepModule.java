/*
 * Keeps a login's session in the context's shared state while the login runs. On commit it either
 * stores the session through the inherited session path or adds it to a configured object manager,
 * chosen by a Boolean "session.in.db" flag in that state. init has to succeed first: it resolves
 * the required object manager and an optional constraints service by name through the management
 * context. New sessions come from the inherited factory and are optionally passed through the
 * constraints service with the login properties. The created service only adds debug entry and
 * exit logging around login, logout, commit and rollback.
 */
package mellano.uamsimpl.server.login.step.session;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.BaseSessionSpec;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintsService;
import mellano.uamsimpl.server.sessionctrl.UamsSessionSpec;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

public class MemorySessionStepModule extends SessionStepModule {

	/**
	 * Names the object manager that receives sessions not flagged for storage; init fails if this
	 * is missing.
	 */
	public static final String PN_OBJECT_MANAGER = "session.manager";
	/**
	 * Names an optional constraints service; when it is absent, constrService stays null and
	 * openSession skips constraints.
	 */
	public static final String PN_SESSION_CONSTRAINTS_SERVICE = "session.constraints.service";

	protected SessionConstraintsService constrService = null;
	protected UamsObjectManager manager = null;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		String tmp_serviceName = props.getString(PN_OBJECT_MANAGER, null);
		// A missing name is reported as a configuration error, while a name that resolves to
		// nothing below is an operation error.
		if (tmp_serviceName == null) {
			throw new UamsConfigurationException("Session manager not configured : " + PN_OBJECT_MANAGER);
		}
		manager = (UamsObjectManager)ctx.lookup(tmp_serviceName);
		if (manager == null) {
			throw new UamsOperationException("Session manager not found: "+tmp_serviceName);
		}
		String sessConstrServiceName = props.getString(PN_SESSION_CONSTRAINTS_SERVICE, null);
		// The service is looked up only when a name is configured, but once configured it must
		// resolve or init fails.
		if (sessConstrServiceName != null) {
			constrService = (SessionConstraintsService)ctx.lookup(sessConstrServiceName);
			if (constrService == null) {
				throw new UamsOperationException("constraints service not found: "+sessConstrServiceName);
			}
		}
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		// Releases the looked-up services and the inherited factory; init must run again before
		// this module can open or commit sessions.
		manager = null;
		constrService = null;
		sessionFactory = null;
	}

	protected UamsService createService() throws UamsOperationException {
		return new TraceMemSessionStep();
	}

	protected class MemSessionStep extends SessionStep {

		protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException {
			UamsSession session;

			// The in-memory copy under "UAMS_SESSION" takes precedence; only when it is absent is
			// the session service asked with the context's ticket, and that result is not cached
			// here.
			Hashtable state = getSharedState(ctx);
			session = (UamsSession)state.get("UAMS_SESSION");
			if (session==null) {
				session = m_sessionService.getSession(m_secret, ctx.getTicket());
				// The fallback lookup may return null, so the name is guarded before logging.
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Session not found in memory and retrieved from storage: "+(session==null?"null":session.getName()));
			} else {
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Session taken from memory: "+session.getName());
			}
			return session;
		}

		/**
		 * This override only puts the session in the shared state; nothing reaches storage or the
		 * manager until commitSession.
		 */
		protected void putSession(Object m_secret, StepLoginContext ctx, UamsSession session) throws UamsException {
			Hashtable state = getSharedState(ctx);
			state.put("UAMS_SESSION", session);
		}

		protected UamsSession openSession(Object m_secret, String newSessionName, UamsUser user, UamsPropertiesReader loginProps, StepLoginContext ctx) throws UamsException {
			UamsSession session;

			UamsSessionSpec spec = new BaseSessionSpec(newSessionName, user);
			// The spec carries just the new name and user; constraints run after creation, so a
			// session is still built when no service is configured.
			session = sessionFactory.createInstance(spec);
			if (constrService != null) {
				constrService.runOn(session, loginProps);
			}

			return session;
		}

		protected void commitSession(Object m_secret, UamsSession session, StepLoginContext ctx) throws UamsException {
			Hashtable state = getSharedState(ctx);
			boolean sessionInDb = false;
			// An absent flag counts as false, so by default the session goes to the object manager
			// rather than storage.
			if (state.get("session.in.db") != null){
				sessionInDb = ((Boolean)state.get("session.in.db")).booleanValue();
			}

			if (sessionInDb) {
				// super.putSession reaches SessionStep's implementation, not the in-memory
				// override above, so a flagged session goes to storage.
				super.putSession(m_secret, ctx, session);
			} else {
				manager.addObject(m_secret, session);
			}
			// The memory entry is dropped after the hand-off, so a later getSession on this
			// context falls back to the session service.
			state.remove("UAMS_SESSION");

		}

		protected void closeSession(StepLoginContext ctx) throws UamsException {
			Hashtable state = getSharedState(ctx);
			boolean sessionInDb = false;
			if (state.get("session.in.db") != null){
				sessionInDb = ((Boolean)state.get("session.in.db")).booleanValue();
			}
			// Storage is touched only for flagged sessions; otherwise closing just forgets the
			// in-memory copy, and nothing is removed from the object manager here.
			if (sessionInDb) {
				super.closeSession(ctx);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Remove session "+ctx.getTicket()+" from storage");
			}

			state.remove("UAMS_SESSION");

			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Remove session "+ctx.getTicket()+" from memory");
		}
	}
	/**
	 * Delegates each call to MemSessionStep unchanged, adding entry and exit records that are
	 * built only when the debug facility is loggable.
	 */
	protected class TraceMemSessionStep extends MemSessionStep{
		protected TraceMemSessionStep(){}
		public mellano.uams.login.UamsLoginSPResponse login(mellano.uamsimpl.shared.login.step.StepLoginContext ctx, mellano.uams.login.UamsLoginInputData data){if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			// Nulls become the string "null" because Hashtable refuses null values.
			params.put("ctx",((ctx == null) ? "null" : ctx )); params.put("data",((data == null) ? "null" : data )); 
			DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
		}

			mellano.uams.login.UamsLoginSPResponse returnObject = super.login(ctx, data);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject",((returnObject == null) ? "null" : returnObject )); 
				DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}


			return returnObject;
 }
		public boolean logout(String ticket, java.util.Map state){if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			params.put("ticket",((ticket == null) ? "null" : ticket )); params.put("state",((state == null) ? "null" : state )); 
			DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
		}

			boolean returnObject = super.logout(ticket, state);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// The boolean result is boxed because a Hashtable can hold only objects.
				params.put("returnObject",new Boolean(returnObject)); 
				DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}


			return returnObject;
 }
		public boolean commit(mellano.uamsimpl.shared.login.step.StepLoginContext ctx) throws mellano.uams.UamsException{if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			params.put("ctx",((ctx == null) ? "null" : ctx )); 
			DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
		}

			boolean returnObject = super.commit(ctx);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject",new Boolean(returnObject)); 
				DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}


			return returnObject;
 }
		public boolean rollback(mellano.uamsimpl.shared.login.step.StepLoginContext ctx) throws mellano.uams.UamsException{if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			params.put("ctx",((ctx == null) ? "null" : ctx )); 
			DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
		}

			boolean returnObject = super.rollback(ctx);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject",new Boolean(returnObject)); 
				DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}


			return returnObject;
 }}

}
