package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Date;

/**
 * This module periodically closes expired UAMS sessions:
 * (1) It uses the configured session control service to close the sessions.
 * (2) The service will be called every X seconds, after each call, this module
 *     will sleep for X seconds.
 * (3) The service will be called for closing all sessions that expired 
 *     (expiration time) more than Y seconds ago.
 */
public class SessionCleanerModule extends UamsAbstractModule
{

    public static final String SESS_CLEANER_NAME = "UamsSessCleaner";
    
    /**
     * Config property: PN_SESSCTRL_SERVICE
     * This service will be used for closing obsolete user sessions 
     */
    public static final String PN_SESSCTRL_SERVICE = "session_ctrl.service";
    protected UamsSessionCtrlService sessCtrService = null;

    /**
     * Passed to session service when closing an obsolete session 
     */
    protected Object m_secret = null;
    
    /**
     * Config property: PN_POSTEXPIRATION_TIMEOUT
     * time (in seconds) to pass expiration of session
     * before it is closed by the cleaner.
     */
    public static final String PN_POSTEXPIRATION_TIMEOUT = "postexpiration.timeout";
    
    /**
     * Default Post expiration timeout, time (in seconds) to pass
     * expiration of session before it is closed.
     */
    protected int DEFAULT_POSTEXPIRATION_TIMEOUT = 3600;

    
    /**
     * Config property: PN_CLEANER_SLEEP
     * Time (in seconds) the session-cleaning thread sleeps between each 
     * two deletion requests.
     */
    public static final String PN_CLEANER_SLEEP = "cleaner.sleep";
    
    /**
     * Default value for cleaner's sleep time.
     */
    protected int DEFAULT_CLEANER_SLEEP  = 60;  

    /**
     * Config property: PN_RUN_QUIET
     * When set, no console message is printed on each cleaning pass.
     */
    public static final String PN_RUN_QUIET = "run.quiet";
    
    protected boolean DEFAULT_RUN_QUIET  = false;  
    
    
    protected int  sleepTime;
    protected int  postExpirationTimeout;
    protected boolean runQuiet;
    protected volatile boolean isTerminated = false;
    // Advanced on every activate; a cleaner stops once it no longer matches.
    protected volatile int cleanerGeneration = 0;
    
    
    
    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException
    {

        String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
        if (sessCtrlServiceName == null)
            throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
        
        sessCtrService = (UamsSessionCtrlService)ctx.lookup(sessCtrlServiceName);
        if (sessCtrService == null)
            throw new UamsOperationException("session_ctrl service not found: " + sessCtrlServiceName);        

        
        // Seconds from config are converted to milliseconds: the default 3600 becomes 3,600,000
        // ms. The product is an int, so values above 2,147,483 seconds overflow.
        postExpirationTimeout = 1000 * 
            props.getInt(PN_POSTEXPIRATION_TIMEOUT, DEFAULT_POSTEXPIRATION_TIMEOUT);
        
        // Same conversion: the default 60 s gives a sleep of 60,000 ms between passes.
        sleepTime = 1000 * 
        props.getInt(PN_CLEANER_SLEEP, DEFAULT_CLEANER_SLEEP); 
        
        runQuiet = props.getBoolean(PN_RUN_QUIET, DEFAULT_RUN_QUIET);
        // Cleared so that a module initialised again after terminate can run its cleaner.
        isTerminated = false;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#activate()
     */
    public void activate() throws UamsOperationException
    {
        super.activate();
        cleanerGeneration++;
        // A new cleaner thread is started on every activate call.
        Cleaner cleaner = createCleaner();
        Thread th = new Thread(cleaner);
        // Daemon, so the cleaner thread never keeps the JVM from exiting.
        th.setDaemon(true);
        th.start();
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException
    {
        // Only sets the flag; the thread notices it after its current sleep, so it may run up to
        // sleepTime longer.
        isTerminated = true;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService()
    {
        return null;
    }


    /**
     * Factory method. 
     * @return the Cleaner which is going to use
     */
    protected Cleaner createCleaner()
    {
        return new Cleaner();
    }

    /**
     * Cleaner thread which loops as long as module is active and not terminated.
     * Every iteration, sleep for x timeout and then close ALL sessions 
     * that expired more than y timeout ago.
     */
    protected class Cleaner implements Runnable
    {
        protected final int generation = cleanerGeneration;

        public void run()
        {
            
            // The first pass happens only after one full sleep, not at activation.
            while (m_active && (!isTerminated) && generation == cleanerGeneration)
            {
                try { Thread.sleep(sleepTime); }
                catch (Exception e) {}
                
                // Re-checked after sleeping, so a terminate or deactivation during the sleep stops
                // the thread before another close request.
                if ((!m_active) || (isTerminated) || generation != cleanerGeneration) break;
                // Example: at now = 10,000,000 ms with the default timeout, expiredTime is
                // 6,400,000 and the filter is "(expiration <= 6400000)".
                long expiredTime =  
                    System.currentTimeMillis() - postExpirationTimeout;
                StringBuffer filter = new StringBuffer();
                filter.append('(').append(
                        "expiration").append(
                        " <= ").append(expiredTime).append(')');
                if (!runQuiet)
                    System.out.println(
                        "<< UAMS >> Session storage cleaner: cleaning for: " + new Date(expiredTime));

                
                // Any failure is logged and the loop continues with the next pass.
                try { sessCtrService.closeSessions(m_secret, filter.toString()); }
                catch (Exception e) { DebugLog.log("Session Cleaner", e);}
            }
        }

    }

}
