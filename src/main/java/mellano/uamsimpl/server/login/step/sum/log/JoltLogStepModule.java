/*
 * Writes login, logout and failed-login events to a remote logging service over Jolt, as one step
 * of the login process. init reads the configuration and looks up the session-control and Jolt
 * access services, and createService hands out the inner step that uses them. The step's commit,
 * rollback and logout callbacks gather user name, host and environment and pass them to writeLog,
 * which builds one request and calls the service. The step reads the module's fields, so init must
 * finish before any callback runs.
 */
package mellano.uamsimpl.server.login.step.sum.log;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Map;

/** 
 * Sub-System: Universal Authorization Management system
 * Sub-System Part: Server
 */
public class JoltLogStepModule extends AbstractStepModule {

	public static final String PN_JOLT_ACCESS				= "jolt.access";
	public static final String PN_SESSCTRL_SERVICE        = "session.ctrl.service";
	protected UamsSessionCtrlService sessCtrService     = null;
	protected Object m_secret                           = null;
	protected String gnInsrtLog					= null; 
	protected JoltAccessService joltAccess				= null;
	protected String prefix								= "";
	/**
	 * Static, so all instances share one value and each init overwrites whatever an earlier
	 * instance set.
	 */
	protected static Byte useId							= null;

	/** event severity parameters */
	public static final String 	PN_EVENT_SEVERITY    	= "event.severity";
	public static final short	DEFAULT_EVENT_SEVERITY	= 2;
	/** delete indicator parameters  */
	public static final String 	PN_DELETE_INDICATOR    	= "delete.indicator";
	public static final boolean	DEFAULT_DELETE_INDICATOR= false;
	/** message severity parameters */
	protected short 			eventSeverity;
	protected Byte				delInd;
	protected int				operatorId;
	protected byte				transactionMode;
	protected String			applicationId;
	/**
	 * @param ctx      -> UamsModuleManagmentContext object  
	 * @param props    -> UamsConfigProperties object
	 * 
	 * @throws UamsOperationException
	 */
	public void init (UamsModuleManagmentContext ctx, UamsConfigProperties props)
	throws UamsOperationException {
		// Runs first so the base module is set up before any lookup below can throw.
		super.init(ctx, props);

		String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
		if(sessCtrlServiceName == null) {
		  throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
		}

		// A missing registration gives null and is turned into an error here rather than a later
		// NullPointerException in logout.
		sessCtrService = (UamsSessionCtrlService) ctx.lookup(sessCtrlServiceName);
		if (sessCtrService == null){
		  throw new UamsOperationException("session_ctrl service not found: "+ sessCtrlServiceName);
		}
		
		eventSeverity       = (short)props.getInt(PN_EVENT_SEVERITY, DEFAULT_EVENT_SEVERITY);
		// The flag is stored as the byte of 'Y' or 'N' because writeLog sends it as a byte field.
		if(props.getBoolean(PN_DELETE_INDICATOR, DEFAULT_DELETE_INDICATOR))
			delInd = new Byte((byte)'Y');
		else
			delInd = new Byte((byte)'N');
		
		prefix = props.getString("fieldprefix", "");
		
		if (props.getBoolean("useid", false))
			useId = new Byte((byte)'Y');
		else
			useId = new Byte((byte)'N');

		// The value is parsed as a signed byte, so a non-numeric value or one outside -128..127
		// makes init fail with NumberFormatException.
		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);
		applicationId = props.getString("appid", "UAMS");

		gnInsrtLog = props.getString("insrtlog.servicename", "gnInsrtLog00");
		if (gnInsrtLog == null)
			throw new UamsOperationException("InsrtLog Tuxedo Service Name not defined");
		
		String name = props.getString(PN_JOLT_ACCESS, null);
		if(name == null)
			throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured.");

		// The Jolt access service must be registered in the module context under the name given by
		// jolt.access, and writeLog sends every event through it.
		joltAccess = (JoltAccessService) ctx.lookup(name);
		if(joltAccess == null) throw new UamsConfigurationException("JoltAccessService " + name + " was not found.");
	}
     /**  
	  * @return Object: instance of Service
	 */
	protected UamsService createService() {
		return new JoltLogStep();
	}
	/** 
	 * @throws UamsOperationException
	 */
	public void terminate() throws UamsOperationException {
		super.terminate();
		joltAccess				= null;
	}
    /** 
	 * The JoltLogStep implements the commit, logout, and rollback methods, to insert the login ,
	 * logout, and rollback, information to a SUM server logging Tuxedo service.
    */
	protected class JoltLogStep extends AbstractStep {
	/**
	 * 
	 */
	protected JoltLogStep() {
		super();
	}
    /** 
	 * @param StepLoginContext object
     * @throws UamsException
	 * 
	 * @return boolean 
	 */
	public boolean commit(StepLoginContext ctx) throws UamsException {
		// The three values come from the shared state of this login, and a missing key gives null,
		// which is passed on to writeLog as is.
		String userHost	= (String)getSharedState(ctx).get("login.client.host");
		String userName	= (String)getSharedState(ctx).get("login.username");
		String env		= (String)getSharedState(ctx).get("sum.login.env");
		String msg		= "Login for user <" + userName + "> COMPLETE";
		short severity  = getSeverity(ctx);

		try {
			// Any UamsException from the log write is only debug-logged, and the method still
			// returns true, so a failed log write does not stop the login from completing.
			writeLog(severity, userHost, userName, env, msg);
		} catch(UamsException ue) {
			DebugLog.log(userName, ue);
		}

		return true;
	}
    /** 
	 * @param String Session Ticket 
	 * @param Map    commit state
	 * 
	 * @return boolean 
	 */
	public boolean logout(String ticket, Map state) {
		UamsSession sess = null;
		// Stays "N/A" when getSession throws, so the debug entry below still names something.
		String name = "N/A";

		try {
			sess = sessCtrService.getSession(m_secret, ticket);
			name = sess.getUserName();
			String msg = "Logout for user <" + name + "> COMPLETE";
			short severity = getSeverity(ticket, state);

			// Host and environment come from session properties here, not from the login shared
			// state that commit and rollback read.
			writeLog(severity, (String)sess.getProperty("sum.user.host"), 
			     name, (String)sess.getProperty("sum.login.env"), msg);
			
			return true;

		} catch(UamsException ue) {
			DebugLog.log(name, "Write to SUM Log in Logout failed: " + ue.getMessage());
			// Unlike commit and rollback, a failed write here is reported to the caller as false.
			return false;
		}
	}
    /** 
	 * @param StepLoginContext object
	 * 
	 * @return short severity code
	 */
	protected short getSeverity(StepLoginContext ctx) {
		// Both overloads return the configured severity, and a subclass can override them to pick
		// a severity per event.
		return eventSeverity;
	}
    /** 
	 * @param String session ticket
	 * @param Map commit state
	 * 
	 * @return short severity code
	 */
	protected short getSeverity(String ticket, Map state) {
		return eventSeverity;
	}
    /** 
	 * @param short message severity 
	 * @param String user application computer name
	 * @param String user name
	 * @param String user operation environment
	 * @param String Event description 
     * @throws UamsException
	 */
	protected void writeLog(short severity, String userHost, String name, String env, String mesg) throws UamsException {
        JoltDataSet input = null;
        JoltResult result = null;

		try {
			input= new JoltDataSet(gnInsrtLog);
			input.setCacheable(false);
			//constructing the data set sent to the service
			input.addInt(prefix + "OPERATOR_ID", operatorId);
			input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
			input.addString(prefix + "EFFECTED_USER_ID", name);
			input.addString(prefix + "APPLICATION_ID", applicationId);
			// The same application value fills both the id and the name field.
			input.addString(prefix + "APPLICATION_NAME", applicationId);
			input.addString(prefix + "COMPUTER_LOCATION", userHost);
			input.addString(prefix + "EFFECTED_ENVIRONMENT", env);
			input.addString(prefix + "EFFECTED_PROFILE_ID", "****");
			input.addString(prefix + "EVENT_DESCRIPTION", mesg);
			input.addShort(prefix + "EVENT_SEVERITY", severity);
			input.addByte(prefix + "DELETE_INDICATOR", delInd);
			
		    result = joltAccess.callService(gnInsrtLog, input);
		} catch (UamsException e){
		  // UamsExceptions from the Jolt call are passed on unchanged, so callers see the
		  // service's own error.
		  throw e;
		} catch (Exception e) {
		  String[] params = new String[]{gnInsrtLog};
		  // Any other failure is wrapped with code 100016 and the service name as its parameter,
		  // then logged at error level before it is thrown.
		  UamsOperationException uoe = new UamsOperationException(100016, params, e);
		  DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
		  throw uoe;
		}
	}
    /** 
	 * @param StepLoginContext object
     * @throws UamsException
	 * 
	 * @return boolean 
	 */
	public boolean rollback(StepLoginContext ctx) throws UamsException {
		String userHost	= (String)getSharedState(ctx).get("login.client.host");
		String userName	= (String)getSharedState(ctx).get("login.username");
		String env		= (String)getSharedState(ctx).get("sum.login.env");
		
		// A missing environment becomes a single space here, while commit passes null through.
		if(env == null)
			env = " ";
		
		short severity = getSeverity(ctx);
		String logMessage = getErrorLogMessage(ctx, userName);
		
		try {
			writeLog(severity, userHost, userName, env, logMessage);
		} catch(UamsException ue) {
			DebugLog.log(userName, "Write to SUM Log in rollback failed: " + ue.getMessage());
		}

		return true;
	}
	
	/** 
	 * @param StepLoginContext object
	 * @param String user name
	 * 
	 * @return String log message
	 */
	protected String getErrorLogMessage(StepLoginContext ctx, String userName) {
		// For user "bob" this gives "Login for user <bob> FAILED", and a subclass can override it
		// to describe the failure differently.
		return "Login for user <" + userName + "> FAILED";
	}
}
}
