/*
 * Profile step that loads the profile through the user's session and an application id, instead of
 * through the ticket alone. init relies on the parent to require the profile service, then
 * requires a session control service and reads which shared-state key holds the application id.
 * login takes the session from shared state under "UAMS_SESSION", or else from the session control
 * service by ticket. A missing session yields status 3 with error 200001, and a failed profile
 * lookup yields status 3 with error 100002. On success, the profile is stored through setProfile.
 */
package mellano.uamsimpl.server.login.step.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class MemoryProfileStepModule extends ProfileStepModule {

	public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";
	/**
	 * Property naming the shared-state key that holds the application id; when it is unset,
	 * PN_DEFAULT_APPID_NAME, "appId", is used.
	 */
	public final static String PN_APPID_NAME = "appid.name";
	public static final String PN_DEFAULT_APPID_NAME = "appId";
	
	protected UamsSessionCtrlService m_sessionService = null;
    protected String appName = null;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// The parent init runs first, so a missing profile service fails before the session
		// service is checked.
		super.init(ctx,props);
		String name = props.getString(PN_SESSCTRL_SERVICE,null);
		if (name == null) {
			throw new UamsConfigurationException("Session control service not configured : " + PN_SESSCTRL_SERVICE);
		}
		m_sessionService = (UamsSessionCtrlService)ctx.lookup(name);
		if (m_sessionService == null) {
			throw new UamsConfigurationException("Session control service " + name + " was not found.");
		}
		appName = props.getString(PN_APPID_NAME, PN_DEFAULT_APPID_NAME);
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
		m_sessionService = null;
	}

	@Override
	protected UamsService createService() throws UamsOperationException {
		return new TraceMemProfileStep();
	}

	protected class MemProfileStep extends ProfileStep {
		protected MemProfileStep() {
			super();
		}
			
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) { 

			Hashtable state        = getSharedState(ctx);
			UamsSession session    = (UamsSession) state.get("UAMS_SESSION");
			// When the key is absent, appId is null and is passed to getProfile as is.
			String appId = (String)state.get(appName);
			
			if (session == null) {
				try {
					// A null secret is passed on to the session control service.
					session = getSession(null, ctx);
					if (session == null) {
						// A null session is turned into an exception so that it and a lookup error
						// share one handling path; the catch wraps either as the cause of a new
						// 200001 error carrying the ticket.
						throw new UamsException(200001, new String[] {ctx.getTicket()}, (UamsException) null);
					}
				} 
				catch (UamsException e) {
					String[] param = new String[1];
					param[0] = ctx.getTicket();
					UamsException ue = new UamsException(200001, param, e);
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, ue);
					return new SPResponse(setStatus(ctx, 3), ue);
				}
			}
			Hashtable profile = null;
			try {
				// The session overload of getProfile is used here, unlike the ticket-only lookup
				// in ProfileStep.
				profile = profileService.getProfile(session, appId);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User " + session.getUserName() + " : Profile =" + profile.toString());
			}
			catch (UamsException e) {
				String[] param = new String[1];
				param[0] = "get profile";
				UamsException ue = new UamsException(100002, param, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,ue);
				return new SPResponse(setStatus(ctx,3), ue);
			}
			// The status of the response comes from setProfile.
			return new SPResponse(setProfile(ctx, profile), null);
		}
		/**
		 * Checks shared state again and falls back to the session control service only on a miss.
		 * The return value may be null when storage has no session for the ticket.
		 */
		protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException {
			Hashtable state = getSharedState(ctx);
			UamsSession session = (UamsSession)state.get("UAMS_SESSION");
			if (session == null)
			{
				session = m_sessionService.getSession(m_secret, ctx.getTicket());
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"Session not found in memory and retrieved from storage: " + (session==null ? "null" : session.getName()));
			}
			else
			{				
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"Session taken from memory: " + session.getName());
			}
			return session;
		}

	}

	protected class TraceMemProfileStep extends MemProfileStep {

		protected TraceMemProfileStep() {
			super();
		}

		/**
		 * Debug entry and exit tracing around MemProfileStep.login; null arguments and results are
		 * recorded as "null" because Hashtable rejects null values.
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx==null ? "null" : ctx); 
				params.put("data", data==null ? "null" : data); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
			}
			UamsLoginSPResponse returnObject = super.login(ctx, data);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject==null ? "null" : returnObject); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
			}
			return returnObject;
		}
	}
}
