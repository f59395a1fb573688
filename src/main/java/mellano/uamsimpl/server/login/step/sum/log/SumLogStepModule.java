package mellano.uamsimpl.server.login.step.sum.log;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;
import java.util.Map;

/** 
 * Sub-System: Universal Authorization Management system
 * Sub-System Part: Server
 */
public class SumLogStepModule extends AbstractStepModule {

	public static final String PN_SESSCTRL_SERVICE        = "session.ctrl.service";
	protected UamsSessionCtrlService sessCtrService     = null;
	protected Object m_secret                           = null;
	protected String gnInsrtLog					= null; 
	protected JoltConnectionPool jPoolSec               = null;
	protected String prefix								= "";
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
		super.init(ctx, props);

		// The session control service name and its lookup result are both required, and init fails
		// before reading any other property if either is missing.
		String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
		if(sessCtrlServiceName == null) {
		  throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
		}

		sessCtrService = (UamsSessionCtrlService) ctx.lookup(sessCtrlServiceName);
		if (sessCtrService == null){
		  throw new UamsOperationException("session_ctrl service not found: "+ sessCtrlServiceName);
		}
		
		// The cast keeps only the low 16 bits, so a configured value must fit in a short; 70000
		// would be sent as 4464.
		eventSeverity      = (short)props.getInt(PN_EVENT_SEVERITY, DEFAULT_EVENT_SEVERITY);
		if(props.getBoolean(PN_DELETE_INDICATOR, DEFAULT_DELETE_INDICATOR))
			delInd = new Byte((byte)'Y');
		else
			delInd = new Byte((byte)'N');
		
		// Prepended to every field name in writeLog. With prefix "X_" the operator field becomes
		// "X_OPERATOR_ID", and with the default "" names go out bare.
		prefix = props.getString("fieldprefix", "");
		
		// This field is static, so all instances share it and the module initialised last decides
		// its value.
		if (props.getBoolean("useid", false))
			useId = new Byte((byte)'Y');
		else
			useId = new Byte((byte)'N');

		// Must parse as a decimal in -128..127; anything else throws NumberFormatException out of
		// init.
		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		
		operatorId = props.getInt("operatorid", 8267);

		applicationId = props.getString("appid", "UAMS");
		
		gnInsrtLog = props.getString("insrtlog.servicename", "gnInsrtLog00");
		if (gnInsrtLog == null)
			throw new UamsOperationException("InsrtLog Tuxedo Service Name not defined");

		// The pool service name has no default. The object found must be a JoltConnectionPool, or
		// the cast throws ClassCastException.
		jPoolSec = (JoltConnectionPool)ctx.lookup(props.getString("jolt.pool.service", null));
		if(jPoolSec == null)
			throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
	}
     /**  
	  * @return Object: instance of Service
	 */
	protected UamsService createService() {
		return new SumLogStep();
	}
	/** 
	 * @throws UamsOperationException
	 */
	public void terminate() throws UamsOperationException {
		super.terminate();
		// After this, writeLog fails on every call. The callers catch that failure, so no log
		// records are written.
		jPoolSec				= null;
	}
    /** 
	 * The SumLogStep implements the commit, logout, and rollback methods, to insert the login ,
	 * logout, and rollback, information to a SUM server logging Tuxedo service.
    */
	protected class SumLogStep extends AbstractStep {
	/**
	 * 
	 */
	protected SumLogStep() {
		super();
	}
    /** 
	 * @param StepLoginContext object
     * @throws UamsException
	 * 
	 * @return boolean 
	 */
	public boolean commit(StepLoginContext ctx) throws UamsException {
		// Missing shared-state values are passed on as null, and a null user name appears as
		// "null" in the message.
		String userHost	= (String)getSharedState(ctx).get("login.client.host");
		String userName	= (String)getSharedState(ctx).get("login.username");
		String env		= (String)getSharedState(ctx).get("sum.login.env");
		String msg		= "Login for user <" + userName + "> COMPLETE";
		short severity  = getSeverity(ctx);

		// A failed log write is only recorded in the debug log, and commit returns true, so
		// logging never blocks a login.
		try {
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
		String name = "N/A";

		try {
			// If the session lookup throws, name stays "N/A" for the debug entry below.
			sess = sessCtrService.getSession(m_secret, ticket);
			name = sess.getUserName();
			String msg = "Logout for user <" + name + "> COMPLETE";
			short severity = getSeverity(ticket, state);

			writeLog(severity, (String)sess.getProperty("sum.user.host"), 
			     name, (String)sess.getProperty("sum.login.env"), msg);
			
			return true;

		} catch(UamsException ue) {
			// Unlike commit and rollback, logout reports a logging failure to the caller as false.
			DebugLog.log(name, "Write to SUM Log in Logout failed: " + ue.getMessage());
			return false;
		}
	}
    /** 
	 * @param StepLoginContext object
	 * 
	 * @return short severity code
	 */
	protected short getSeverity(StepLoginContext ctx) {
		// Hook for subclasses; this version always returns the configured severity.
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
		JoltSession joltS;
		boolean delOnRelease;
		
		try {
			// Acquired outside the try/finally, because if getting the session fails there is
			// nothing to release.
			joltS = (JoltSession) jPoolSec.getIndividualResource();
			// Starts true so the pool discards the session if anything fails before the service
			// call returns.
			delOnRelease = true;

		} catch (Exception e) {
			String msg = "Failed to get Jolt session: " + e.getMessage();
			throw new UamsException(UamsException.getNestedMessage(msg, e));
		}

		try {
			JoltRemoteService insrLog;
			// create Jolt remote service for sum log
			try {
			  insrLog = new JoltRemoteService(gnInsrtLog, joltS);
			} catch (Exception e) {
				String msg = "Security Insrt Log service not avaliable : " + e.getMessage();
				throw new UamsException(UamsException.getNestedMessage(msg, e));
			}
			
			// call the log service on JOLT
			try {

				// NoSuchFieldError means the service's buffer lacks a field. Fields added before
				// it stay, and the call is still made.
				try {
					//populate Tuxedo service request data block
					insrLog.addInt(prefix + "OPERATOR_ID", operatorId);
					insrLog.addByte(prefix + "TRANSACTION_MODE", transactionMode);
					insrLog.addString(prefix + "EFFECTED_USER_ID", name);
					insrLog.addString(prefix + "APPLICATION_ID", applicationId);
					insrLog.addString(prefix + "APPLICATION_NAME", applicationId);
					insrLog.addString(prefix + "COMPUTER_LOCATION", userHost);
					insrLog.addString(prefix + "EFFECTED_ENVIRONMENT", env);
					insrLog.addString(prefix + "EFFECTED_PROFILE_ID", "****");
					insrLog.addString(prefix + "EVENT_DESCRIPTION", mesg);
					insrLog.addShort(prefix + "EVENT_SEVERITY", severity);
					insrLog.addByte(prefix + "DELETE_INDICATOR", delInd);
				} catch (NoSuchFieldError nsfe){
					// Do not populate data - no data fields in this request buffer 
				}

				Hashtable params;
				// send request to server
				JoltMessage inputs = insrLog.getInputs();
				// A null message is logged as an empty table, so the debug entry always gets a
				// map.
				params = (inputs == null) ? new Hashtable() : inputs.getHashTable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + insrLog.getName(), params);
				// Passing null means the call is not made within a Jolt transaction.
				insrLog.call(null);

				// get response and test service success
				JoltMessage outputs = insrLog.getOutputs();
				params = (outputs == null) ? new Hashtable() : outputs.getHashTable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + insrLog.getName(), params);

			} catch (Exception e) {
				String msg = "Tuxedo service gnInsrtLog failed : " + e.getMessage();
				throw new UamsException(UamsException.getNestedMessage(msg, e));
			}
	
	   // Set after a successful call but before checkError, so a session whose reply only carried
	   // application errors goes back to the pool for reuse.
	   delOnRelease = false;
	   checkError(insrLog);	
		} finally {
			// Runs whenever a session was acquired, so the session is never left checked out.
			jPoolSec.releaseResource(joltS, delOnRelease);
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
		
		// Only rollback substitutes a single space for a missing environment; commit sends null.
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
		return "Login for user <" + userName + "> FAILED";
	}
	/**
	 * Checks for application and Tuxedo errors on JOLT call. Throws UamsOperationException in case errors found.
	 *   
	 * @param service instance of remote service used for JOLT call.  
	 */
	private void checkError(JoltRemoteService service) throws UamsException{
		// A reply without ERR_COUNTER counts as success. ERR_TEXT occurrences are indexed from 0;
		// a count of 2 gives " error #0: a error #1: b", with "" for a missing text.
		int errCounter = service.getIntDef("ERR_COUNTER", 0);
		if (errCounter > 0){
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < errCounter; i++){
				sb.append(" error #" + i + ": ").append(service.getStringItemDef("ERR_TEXT", i, ""));
			}
			String msg = sb.toString();
			throw new UamsOperationException("Unexpected Tuxedo error executing " + service.getName() + " service. " + msg);
		}
	}
}
}
