/*
 * Records login successes, login failures and logouts as audit events through a configured log
 * service. init looks up an optional log service and a required ticket helper from the module
 * context, and loads the UamsEvents bundle that formats and sends the events. createService hands
 * out TraceLogStep, which wraps each LogStep method with debug entry and exit logging. LogStep
 * reads user, host, application and login SP values from the step's shared state, reporting
 * success on commit and failure on rollback. Without a log service, commit, rollback and logout
 * return true at once; any reporting error is logged as a warning and the step still returns true.
 */
package mellano.uamsimpl.server.login.step.log;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.server.sessionctrl.UamsSessionHelper;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

public class LogStepModule extends AbstractStepModule {

	/**
	 * Property naming the log service; if it is absent, logService stays null and no events are
	 * reported.
	 */
	public static final String PN_LOG_SERVICE = "log.service";
	/**
	 * Property naming the ticket helper service, which init requires.
	 */
	public static final String PN_TICKET_HELPER = "ticket.helper";
	
	protected UamsEvents logEvents = null;
	protected UamsLogService logService = null;

	protected UamsTicketHelper ticketHelper = null;
	
	/**
	 * Passed as the first argument to ticketHelper.getPrincipalName in logout.
	 */
	protected Object m_secret = null;

	/**
	 * Initiates the service
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		super.init(ctx, props);
		
		String _serviceName;
		String tmp_serviceName;
		
		// Only a configured name triggers a lookup, so an unset property leaves reporting switched
		// off instead of failing init.
		tmp_serviceName = props.getString(PN_LOG_SERVICE, null);
		if (tmp_serviceName != null) {
			logService = (UamsLogService)ctx.lookup(tmp_serviceName); 
		}
		
		
		
		_serviceName = PN_TICKET_HELPER;
		tmp_serviceName = props.getString(_serviceName, null);
		// A missing property throws UamsConfigurationException, while a name the context cannot
		// resolve throws UamsOperationException below.
		if (tmp_serviceName == null) { 
			throw new UamsConfigurationException( "Ticket helper not configured : " +
			    _serviceName);
		}
		ticketHelper = (UamsTicketHelper) ctx.lookup(tmp_serviceName);
		if (ticketHelper == null)  
			throw new UamsOperationException( 
			    "Ticket helper not found: " + tmp_serviceName);
			
		// The bundle is fetched by the UamsEvents class name and cast, so it must be a UamsEvents
		// instance.
		logEvents = (UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());
	
	}

	/**
	 * Terminates the service
	 */
	public void terminate() throws UamsOperationException {
		// Once logService is cleared, the step methods return true without reporting.
		super.terminate();
		ticketHelper = null;
		logService = null;
		logEvents = null; 
	}

	@Override
	protected UamsService createService() throws UamsOperationException {
		return new TraceLogStep();
	}
	
	protected class LogStep extends AbstractStep {
		
		protected LogStep() {
			super();
		}

		/**
		 * Resolves the principal from the ticket through the ticket helper, using "N/A" when it
		 * yields null, and takes the client host from the session helper. "UAMS" is passed as both
		 * the first and the third argument of the logout event.
		 */
		public boolean logout(String ticket, Map state) {
			String _TYPE = "UAMS";
			String name = "N/A";
			if (logService == null) return true;
			try {
				name = ticketHelper.getPrincipalName(m_secret, ticket);
				if (name == null) name = "N/A";
				String clientHost = UamsSessionHelper.getClientHost(ticket);
				logEvents.reportLOGOUTEvent(_TYPE, ticket, _TYPE, name, clientHost, logService); 
			} catch(Exception ex) { 
				String[] params = new String[1];
				params[0] = "logout";
				UamsOperationException uoe = new UamsOperationException(100013, params, ex);
				DebugLog.log(UamsLog.S_UAMS_WARNING,UamsLog.F_UAMS_LOGIN_SERVICE,uoe);
			} 
			return true;
		}
		
		/**
		 * Returns login.username, or "N/A" when it is absent, unless auth.impersonation is TRUE
		 * and the login input credential is a UamsTicketCredential, in which case that
		 * credential's DN is returned instead. Example: username "alice", impersonation TRUE and a
		 * ticket credential give the DN rather than "alice".
		 */
		private String getPrincipalName(StepLoginContext ctx) {
			String principalName = (String)getSharedState(ctx).get("login.username");
			if(principalName == null) {
				principalName = "N/A";
			}
			Boolean impersonation = (Boolean)getSharedState(ctx).get("auth.impersonation");
			// The null check comes before the comparison because unboxing a null Boolean would
			// throw.
			if(impersonation != null && impersonation == true) //impersonated login
			{
				// The login input data is read from login.props under "InDataKey"; if either is
				// absent, the call throws, and commit and rollback catch this as a reporting
				// error.
				UamsPropertiesReader loginProps = (UamsPropertiesReader)getSharedState(ctx).get("login.props");
				LoginInputData loginInputData = (LoginInputData)loginProps.getProperty("InDataKey");
				UamsCredential cred = loginInputData.getCredential();
				if(cred != null && cred instanceof UamsTicketCredential) //if impersonated login, replace the value of login.username with DN
				{
					return ((UamsTicketCredential)cred).getDN();
				}
			}
			return principalName;
		}

		/**
		 * Reports login success with the resolved principal and, separately, the raw
		 * login.username value, which may be null here. The user status comes from the context.
		 */
		public boolean commit(StepLoginContext ctx) throws UamsException {
			String _TYPE = "UAMS";
			String name = "N/A";
			if (logService == null) return true;
			try {
				String principalName = getPrincipalName(ctx);
				name = (String)getSharedState(ctx).get("login.username");
				String clientHost = (String)getSharedState(ctx).get("login.client.host");
				String accessHost = (String)getSharedState(ctx).get("login.access.host");
				String appId = (String)getSharedState(ctx).get("appId");
				String loginSpName = (String)getSharedState(ctx).get("loginsp.name");
				// A missing appId becomes "N/A"; a present one is trimmed, so " app1 " is reported
				// as "app1".
				logEvents.reportLOGIN_SUCCESSEvent(principalName, ctx.getTicket(), _TYPE,	accessHost, clientHost, appId==null ? "N/A" : appId.trim(), ctx.getUserStatus(), name, loginSpName, logService); 
			} catch(Exception ex) { 
				String[] params = new String[1];
				params[0] = "login success";
				UamsOperationException uoe = new UamsOperationException(100013, params, ex);
				DebugLog.log(UamsLog.S_UAMS_WARNING,UamsLog.F_UAMS_LOGIN_SERVICE,uoe);}
			return true;
		}

		/**
		 * Reports login failure with the same values as commit, except for the user status.
		 */
		public boolean rollback(StepLoginContext ctx) throws UamsException {
			String _TYPE = "UAMS";
			String name = "N/A";
			if (logService == null) return true;
			try {
				// The status from the context is used only when the shared state has no
				// login.user.status entry. Example: a context status of 0 and a stored 5L report
				// 5.
				long userStatus = ctx.getUserStatus();
				// A value that is not a Long throws ClassCastException, which is caught below and
				// logged as a warning.
				Long userStatusObj = (Long)getSharedState(ctx).get("login.user.status");
				if (userStatusObj != null) {
					userStatus = userStatusObj.longValue();
				}
				String principalName = getPrincipalName(ctx);
				name = (String)getSharedState(ctx).get("login.username");
				String clientHost = (String)getSharedState(ctx).get("login.client.host");
				String accessHost = (String)getSharedState(ctx).get("login.access.host");
				String appId = (String)getSharedState(ctx).get("appId");
				String loginSpName = (String)getSharedState(ctx).get("loginsp.name");
				logEvents.reportLOGIN_FAILUREEvent(principalName, ctx.getTicket(), _TYPE, accessHost, clientHost, appId==null ? "N/A" : appId.trim(), userStatus, name, loginSpName, logService); 
			} catch(Exception ex) {               
				String[] params = new String[1];
				params[0] = "login failure";
				UamsOperationException uoe = new UamsOperationException(100013, params, ex);
				DebugLog.log(UamsLog.S_UAMS_WARNING,UamsLog.F_UAMS_LOGIN_SERVICE,uoe);}
			return true;
		}
	}
	
	// Inner Trace Class
	protected class TraceLogStep extends LogStep {

		protected TraceLogStep() {
			super();
		}

		/**
		 * Both debug checks run only at debug level, so the wrapper adds no work otherwise; the
		 * result of LogStep is returned unchanged.
		 */
		public boolean logout(String ticket, Map state) {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// Hashtable rejects null values, so null arguments are recorded as the string
				// "null".
				params.put("ticket", ticket==null ? "null" : ticket); 
				params.put("state", state==null ? "null" : state); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
			}
			boolean returnObject = super.logout(ticket, state);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject)); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
			}
			return returnObject;
		}

		/**
		 * Same entry and exit tracing around LogStep.commit; an exception from the parent skips
		 * the exit log.
		 */
		public boolean commit(StepLoginContext ctx) throws UamsException {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx==null ? "null" : ctx); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
			}
			boolean returnObject = super.commit(ctx);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject)); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
			}
			return returnObject;
		}

		/**
		 * Same entry and exit tracing around LogStep.rollback.
		 */
		public boolean rollback(StepLoginContext ctx) throws UamsException {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx==null ? "null" : ctx); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
			}
			boolean returnObject = super.rollback(ctx);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject)); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
			}
			return returnObject;
		}
	}
}
