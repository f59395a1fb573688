/*
 * Runs a background refresher that keeps SUM sessions alive for UAMS sessions that have not yet
 * expired. init reads the timing and naming settings and looks up a session control service and a
 * JoltAccessService by their configured names. activate starts a daemon thread running
 * SumSessionRefresh, which repeatedly lists unexpired sessions and sleeps sumRefreshPeriod between
 * passes. For each session that carries a "sum.sess.id" property, the thread calls the configured
 * Jolt service with the operator id, the transaction mode and that id. terminate raises
 * isTerminated and clears joltAccess, so the loops stop at their next check and pending calls
 * return early.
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
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Date;

public class JoltSessionRefreshModule extends UamsAbstractModule
{
    /**
     * Configuration keys whose values are names looked up in the module context during init.
     */
    public static final String PN_JOLT_ACCESS = "jolt.access";
    public static final String PN_SESSCTRL_SERVICE = "sessctrl.service";

    protected UamsSessionCtrlService sessCtrService = null;
    /**
     * Passed as the first argument of getSessions when listing sessions; it stays null unless a
     * subclass sets it.
     */
    protected Object m_secret = null;

    public static final String PN_REFRESH_PERIIOD = "refresh.period";
    protected int DEFAULT_REFRESH_PERIIOD= 100;
    public static final String PN_RUN_QUIET = "run.quiet";
    protected boolean DEFAULT_RUN_QUIET = false;
    /**
     * Serves as the getSessions limit and also as the count that makes the do-while run another
     * query.
     */
    protected int MAX_FETCH = Integer.MAX_VALUE;

    protected int refreshPeriod;
    /**
     * Sleep between refresh passes in milliseconds, read from "sum.refresh.period" given in
     * seconds.
     */
    protected int sumRefreshPeriod;
    protected boolean runQuiet;
    /**
     * Volatile because terminate writes it on the caller's thread while the refresh thread reads
     * it.
     */
    protected volatile boolean isTerminated = false;
    /**
     * Used both as the JoltDataSet name and as the service name passed to callService.
     */
    protected String gnSndStamp = null;
    protected JoltAccessService joltAccess;
    /**
     * Prepended to every input field name sent to the Jolt service.
     */
    protected String prefix="";
    protected byte transactionMode;
    protected int operatorId;

    public static final String PN_SUM_REFRESH_PERIIOD = "sum.refresh.period";

    protected static Byte useId = null;

    @Override
    public UamsModuleDescriptor introduce()
    {
        return null;
    }
    
	/**
	 * init
	 * @param ctx UamsModuleManagmentContext
	 * @param props UamsConfigProperties
	 * @throws UamsOperationException
	 */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);

        if (sessCtrlServiceName == null)
        {
            throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
        }

        sessCtrService  = (UamsSessionCtrlService)ctx.lookup(sessCtrlServiceName);

        if (sessCtrService == null) {
            throw new UamsOperationException("session_ctrl service not found: " + sessCtrlServiceName);
        }

        // Both periods are configured in seconds and share the same default, so an unset value
        // gives 100 * 1000 = 100000 ms.
        refreshPeriod  = 1000*props.getInt(PN_REFRESH_PERIIOD, DEFAULT_REFRESH_PERIIOD);
        runQuiet      = props.getBoolean(PN_RUN_QUIET, DEFAULT_RUN_QUIET);
        
        sumRefreshPeriod = 1000*props.getInt(PN_SUM_REFRESH_PERIIOD, DEFAULT_REFRESH_PERIIOD);
        // Reset here so that after a terminate, a new init and activate start a thread that
        // actually loops.
        isTerminated = false;
        
		// GET Namings
		//============
        this.transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
        this.operatorId = props.getInt("operatorid", 8267);
        this.prefix = props.getString("fieldprefix","");
        
        gnSndStamp = props.getString("sesndstamp.servicename","gnSndStamp00");
		if (gnSndStamp == null)
		{
			throw new UamsOperationException("seSndStamp Tuxedo Service Name not defined");
		}

        /** get jolt ec **/
        String name = props.getString(PN_JOLT_ACCESS, null);
        
        if(name==null)
        {
        	throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured.");
        }
        
        // The looked-up object must be a JoltAccessService, otherwise the cast throws
        // ClassCastException.
        joltAccess = (JoltAccessService)ctx.lookup(name);
        
		if (joltAccess == null)
        {
			throw new UamsConfigurationException("JoltAccessService " + name + " was not found.");			        	
        }
    }

    @Override
    public void activate() throws UamsOperationException
    {
        // The thread is started only after the base class activation has run.
        super.activate();

        SumSessionRefresh refresh = createRefresh();
        Thread th = new Thread(refresh, "ThSumSessRefresh");
        // As a daemon thread it does not keep the JVM running on its own.
        th.setDaemon(true);
        th.start();
    }

    @Override
	public void terminate() throws UamsOperationException
    {
        // The refresh thread notices this only at its loop checks, so a sleep in progress runs to
        // its end first.
        isTerminated = true;
        joltAccess = null;
    }

    @Override
    public UamsService getService()
    {
        return null;
    }

    protected SumSessionRefresh createRefresh()
    {
        return new SumSessionRefresh();
    }
    
    protected class SumSessionRefresh implements Runnable
    {
        @Override
        public void run()
        {
            while (m_active && !isTerminated)
            {
                long expiredTime = System.currentTimeMillis();
                // Selects sessions whose expiration is later than now; with expiredTime 1000 the
                // filter is "( !(expiration <= 1000))".
                String filter = "( !(expiration <= " + expiredTime + "))";

                if (!runQuiet)
                {
                    System.out.println("<< UAMS >> Sum Session Refresh: " + new Date(expiredTime) + "\n"); //$NON-NLS-1$
                }

                try
                {
                    int fetchesCount;

                    // One query takes every unexpired session: the same filter returns the same
                    // first sessions again, so MAX_FETCH has no limit and no second batch follows.
                    do
                    {
                        fetchesCount = 0;

                        UamsEnumeration sessions = sessCtrService.getSessions(m_secret, filter, MAX_FETCH);

                        while (sessions.hasMore() && !isTerminated)
                        {
                            try
                            {
                                String sessName = ((UamsSession)sessions.next()).getName();
                                // Fetched again by name to get the current session; one removed
                                // since the listing is expected to raise UamsNotFoundException,
                                // which is skipped.
                                UamsSession sess = sessCtrService.getSession(null, sessName);
                                refreshSession(sess);

                                // Counts every session for which refreshSession returned normally,
                                // including those it skipped without a call.
                                ++fetchesCount;
                            }
                            catch (UamsNotFoundException unfe)
                            {
                                // ignore it.
                            }
                            catch (Exception e)
                            {
                                // Other failures are logged for this session only, and the loop
                                // goes on to the next one.
                                DebugLog.log("N/A", this, "run()", e);  //$NON-NLS-1$//$NON-NLS-2$
                                e.printStackTrace();
                            }
                        } // of while
                    }
                    while (fetchesCount == MAX_FETCH);
                }
                catch (Exception e)
                {
                    // A failure while listing or iterating abandons this pass; the sleep below
                    // still runs before the next pass.
                    DebugLog.log("N/A", e); //$NON-NLS-1$
                    e.printStackTrace();
                }

                try
                {
                    // An interrupt is swallowed, so the loop simply rechecks m_active and
                    // isTerminated.
                    Thread.sleep(sumRefreshPeriod);
                }
                catch (Exception e)
                {
                    // ignore it
                }
            } // outer-most while
        }

        private void refreshSession(UamsSession sess) throws UamsException
        {
            Integer sumSessionId = (Integer)sess.getProperty("sum.sess.id");
            
            // Sessions for which flag 4 is set are not refreshed.
            if (sess.getFlags(4L)) return;
            
            if (sumSessionId == null)
            {
            	// A session with no SUM id is logged and skipped without an error.
            	DebugLog.log(sess.getUserName(), getClass().getName(), "refreshSession", "There is no SUM session for UAMS session " + sess.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            
			/**Call refresh  sess and ignore the result**/
			int sessId = sumSessionId;
        	JoltDataSet input = null;
        	JoltResult result = null;
			
			try
			{
        		input = new JoltDataSet(gnSndStamp);
        		// Each refresh call carries new data, so the request is marked not cacheable.
        		input.setCacheable(false);
        		input.addInt(prefix + "OPERATOR_ID",operatorId);
	        	input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
	        	input.addInt(prefix + "US_SESSION_ID", sessId);
	        	
	        	// Read once into a local so that terminate clearing the field between the check
	        	// and the call cannot cause a NullPointerException.
	        	JoltAccessService access = joltAccess;
	        	if (access == null) return;
	        	result = access.callService(gnSndStamp, input);
			}
			
			catch (UamsException e)
			{
				// UamsExceptions from the call pass through unchanged, so the run loop logs them
				// per session.
				throw e;
			}
			catch (Exception e)
			{
				String[] params = new String[1];
				params[0] = gnSndStamp;
				
				// Any other failure is wrapped with the service name as its single parameter,
				// logged, and then thrown.
				UamsOperationException uoe = new UamsOperationException(100016, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;
			}
        }
    }
}
