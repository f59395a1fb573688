/*
 * Keeps SUM sessions stamped for UAMS sessions that have not yet expired. init looks up the
 * session control service and the Jolt pool and reads periods, operator id, transaction mode and
 * field prefix. activate starts a daemon thread whose loop, while the module is active and not
 * terminated, lists every unexpired session, calls the send-stamp service with each session's
 * "sum.sess.id", and then sleeps for sumRefreshPeriod. terminate only sets the volatile flag that
 * the loop checks at the top of each pass. Each stamp call takes and returns its own pooled
 * session.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Date;
import java.util.Hashtable;

public class SumSessionRefreshModule extends UamsAbstractModule {
	public static final String	PN_SESSCTRL_SERVICE = "sessctrl.service";
	protected UamsSessionCtrlService sessCtrService = null;
	

	/**
	 * Passed as the first argument to getSessions; it is left null in this class.
	 */
	protected Object				m_secret = null;
	
	public static final String	PN_REFRESH_PERIIOD = "refresh.period";
	protected int				DEFAULT_REFRESH_PERIIOD = 100;
	
	public static final String	PN_RUN_QUIET = "run.quiet";
	protected boolean			DEFAULT_RUN_QUIET = false;    
	
	/**
	 * This is the page size asked of getSessions in each query. It has no limit, as the same
	 * filter returns the same first page again, so one query must take every session.
	 */
	protected  int 				MAX_FETCH = Integer.MAX_VALUE;
	/**
	 * Both values are in milliseconds; the loop sleeps on sumRefreshPeriod, and refreshPeriod is
	 * only stored.
	 */
	protected int				refreshPeriod;
	protected int				sumRefreshPeriod;
	protected boolean			runQuiet;
	/**
	 * Volatile so that a write by terminate on another thread is seen by the refresh thread.
	 */
	protected volatile boolean	isTerminated = false;
	protected String gnSndStamp = null;
	protected JoltConnectionPool jPoolSec;
    protected String prefix ="";
	protected byte transactionMode;
	protected int  operatorId;

	
	public SumSessionRefreshModule() {
		super();
	}

	/**
	* @see mellano.uams.module.UamsModule#introduce()
	*/
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
    public static final String   PN_SUM_REFRESH_PERIIOD = "sum.refresh.period";
	protected static Byte useId = null;

	/**
	 * @see mellano.uams.module.UamsModule#init(UamsModuleManagmentContext, UamsConfigProperties)
	 */		
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
	throws UamsOperationException {
		String	sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
		if (sessCtrlServiceName == null) {
			throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
		}

		sessCtrService = (UamsSessionCtrlService)ctx.lookup(sessCtrlServiceName);
        if (sessCtrService == null) {
            throw new UamsOperationException("session_ctrl service not found: "+sessCtrlServiceName);
        }
		
		
		// Configured in seconds and multiplied by 1000; the default of 100 gives 100000 ms, and
		// values above 2147483 overflow int.
		refreshPeriod = 1000*props.getInt(PN_REFRESH_PERIIOD, DEFAULT_REFRESH_PERIIOD);
		runQuiet      = props.getBoolean(PN_RUN_QUIET, DEFAULT_RUN_QUIET);
		// Falls back to the same default constant, so an unset key also means 100000 ms.
		sumRefreshPeriod = 1000*props.getInt(PN_SUM_REFRESH_PERIIOD, DEFAULT_REFRESH_PERIIOD);
		// Cleared so that a module initialized again after terminate can run its loop.
		isTerminated = false;

		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
        operatorId      = props.getInt("operatorid",8267);
        prefix          = props.getString("fieldprefix","");
		gnSndStamp      = props.getString("sesndstamp.servicename", "gnSndStamp00");
		if (gnSndStamp == null) {
            		throw new UamsOperationException("seSndStamp Tuxedo Service Name not defined");
        	}
        
        	jPoolSec = (JoltConnectionPool) ctx.lookup(props.getString(
				"jolt.pool.service", null));

		if (jPoolSec == null) 
			throw new UamsConfigurationException(
					"Failed to intialialize JOLT pool object");
        
        

	}
	

	/**
	 * @see mellano.uams.module.UamsModule#activate()
	 */		
	public void activate() throws UamsOperationException{
		super.activate();
		// A new thread is started on every activate; as a daemon it does not keep the JVM alive.
		SumSessionRefresh refresh = createRefresh();
		Thread	th = new Thread(refresh, "ThSumSessRefresh");
		th.setDaemon(true);
		th.start();
	}

	/**
	* @see mellano.uams.module.UamsModule#terminate()
	*/		
	public void terminate() throws UamsOperationException{
		// No interrupt is sent, so the thread notices the flag only after its current pass and
		// sleep, up to sumRefreshPeriod later.
		isTerminated = true;
	}
	
	public UamsService getService(){
		return null;
	}
	
	/**
	 * creates the session refresh task
	 */
	protected SumSessionRefresh createRefresh() {
		return new SumSessionRefresh();
	}
	


	protected class SumSessionRefresh implements Runnable{
		
		public void run() {
			while (m_active && !isTerminated) {
				long expiredTime = System.currentTimeMillis();
				// Selects sessions whose expiration is not at or before the pass's start time;
				// with now 1000, expiration 1500 is included and 900 is excluded.
				String filter = "( !(expiration <= " + expiredTime + "))";
				if(!runQuiet) System.out.println("<< UAMS >> Sum Session Refresh: "+new Date(expiredTime) + "\n");
				try {
					do {
						int fetchesCount = 0;
						UamsEnumeration sessions = sessCtrService.getSessions(m_secret, filter, MAX_FETCH);
						while (sessions.hasMore()) {
							try {
								String sessName = ((UamsSession)sessions.next()).getName();
								
								// Each listed session is looked up again by name with a null
								// secret; one removed in between raises UamsNotFoundException and
								// is skipped silently.
								UamsSession sess = sessCtrService.getSession(null, sessName);
								refreshSession(sess);
								// Only sessions that return without exception are counted,
								// including those skipped for flag 4 or a missing id.
								fetchesCount++;
							}
							catch(UamsNotFoundException unfe) {
								//ignore
							}
							catch(Exception e) {
								// Any other failure is logged and printed, and the loop moves on
								// to the next session.
								DebugLog.log("N/A", this, "run()", e);
								e.printStackTrace();
							}
						}
						// The page has no limit, so a full page is never reached.
						if (fetchesCount != MAX_FETCH) break;
					}
					while (true);
				}
				catch (Exception e) {
					// A failure of getSessions itself ends only this pass; the thread still sleeps
					// and tries again.
					DebugLog.log("N/A", e);
					e.printStackTrace();
				}
				try {
					// Interruptions and other sleep failures are ignored, and the loop condition
					// is rechecked.
					Thread.sleep(sumRefreshPeriod);
				}catch (Exception e) {
					//ignore
				}				
			}
		}

		/**
		* 
		* @param sess
		* 
		* @throws UamsException
		*/
		private void refreshSession(UamsSession sess) throws UamsException{

			// The property must be an Integer or absent; any other type throws ClassCastException,
			// which run logs.
			Integer i = (Integer)sess.getProperty("sum.sess.id");
			// Sessions with flag 4 set are skipped before the id check, so they are neither
			// stamped nor logged.
			if(sess.getFlags(4L))return;
			if (i == null){
				DebugLog.log(sess.getUserName(), this.getClass().getName(), 
					"refreshSession", "There is no SUM session for UAMS session " + sess.getName());
					return;
			}
			int sessId = i.intValue();
    	   	JoltSession joltS = null;
    	   	boolean delOnRelease;
			JoltRemoteService gnSndStmp = null;
    	   	try {
    	   		joltS = (JoltSession) jPoolSec.getIndividualResource();
    	   		delOnRelease = true;
    	   	} catch (Exception e) {
    	   		String msg = "Failed to get Jolt session: " + e.getMessage();
    	   		throw new UamsException(UamsException.getNestedMessage(msg, e));
    	   	}
    	   	try {
				try {
					gnSndStmp =
						new JoltRemoteService(gnSndStamp, joltS);
				}catch (Exception e) {
		      		String msg = "Security Send Stamp service not avaliable : " + e.getMessage();
					throw new UamsException(UamsException.getNestedMessage(msg, e)); 
               	}
               try{
               	try {
		 			gnSndStmp.addInt(prefix+"OPERATOR_ID", operatorId);
		 			// prepare input fields
		 			gnSndStmp.addByte  (prefix+"TRANSACTION_MODE", transactionMode);
					gnSndStmp.addInt   (prefix+"US_SESSION_ID",	sessId);
                    		}
                    		catch (NoSuchFieldError nsfe) { 
		         		// Unlike a missing field elsewhere, a missing input field here aborts the
		         		// stamp with UamsException.
		         		throw new UamsException("Input field not found: " + nsfe.getMessage());
		         	}
			 	// Call the gnSndStmp service
			 	JoltMessage inputs = gnSndStmp.getInputs();
			 	DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                    		"Calling Tuxedo service: "+ gnSndStmp.getName(), inputs == null ? new Hashtable() : inputs.getHashTable());
			 		gnSndStmp.call(null);
			 		JoltMessage outputs = gnSndStmp.getOutputs();
			 		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                                    	"Tuxedo service successful: "+ gnSndStmp.getName(), 
			 								outputs == null ? new Hashtable() : outputs.getHashTable());
		 	}
		 	catch (Exception e) {
		 		String msg = "Tuxedo service gnSndStmp failed : " + e.getMessage();
				throw new UamsException(UamsException.getNestedMessage(msg, e));
		 	} 
	    		// Reached only when the call did not throw, so only a failed call releases the
	    		// session with true.
	    		delOnRelease = false;
				// Inside the try, so the finally block releases the session even when this throws.
				checkError(gnSndStmp);
			}
			finally {
					jPoolSec.releaseResource(joltS, delOnRelease);
			} 
 		}
		private void checkError(JoltRemoteService service) 
			throws UamsException
			{
				int errCounter = service.getIntDef("ERR_COUNTER",0);
				// ERR_TEXT is added to the message only when ERR_COUNTER is positive; both are
				// read without the prefix.
				String errMsg = service.getStringDef("ERR_TEXT","");
				if (errCounter > 0){
					throw new UamsException(this.getClass().getName()+" : unexpected error executing "+
                    					service.getName()+" service. The tuxedo msg is: "+errMsg);
				}
			}
	}	
}
