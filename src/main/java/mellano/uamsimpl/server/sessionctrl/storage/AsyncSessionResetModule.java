package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionStorageService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <br>
 *
 * <b>Properties used:</b>
 * <br>
 * <table border="1" cellpadding="2" cellspacing="0">
 *
 * <tr>
 * <td><b>Property name</b></td>
 * <td><b>Description</b> </td>
 * </tr>
 * <tr>
 * <td><code>delegate.session.storage</code></td>
 * <td>name of the delegate session storage service.</td>
 * </tr>
 * <tr>
 * <td><code>idle.refresh.time</code></td>
 * <td>Time interval to refresh local copy of the session idle time with delegate service.
 * {@link #DEFAULT_REFRESH_TIME default} is 5. Units: seconds</td>
 * </tr>
 *
 * <br>
 */
public class AsyncSessionResetModule extends UamsAbstractModule
{
    /**
     * delegate session storage property name.
     */
    public static final String PN_DELEGATE_STORAGE =
        "delegate.session.storage";
    
    /**
     * the delegate session storage.
     */
    protected UamsSessionStorageService delegate = null;
    
    /** 
     * the service for sync processing.
     */ 
    protected UamsService service = null; 
    
    /**
     * refresh time property name.
     */
    public static final String PN_REFRESH_TIME =
        "idle.refresh.time";

    
    /**
     * {@link #PN_REFRESH_TIME refresh time} default value.
     */
    protected static int DEFAULT_REFRESH_TIME = 5;
    
    /**
     * refresh time loaded from configuration.
     */
    protected int refreshTime;
        
    /**
     * the secret passed to the delegate on idle time reset.
     */
    protected Object m_secret  = null;
    
    /**
     * @return null.
     */
    public UamsModuleDescriptor introduce()
    {
        return null;
    }

    /**
     * initialize module.
     *
     * @param ctx       module management context.
     * @param props     module configration.
     *
     * @exception UamsOperationException
     * throw if initialization failed.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
    throws UamsOperationException
    {
        // A null default is the only way to detect a missing setting, so an absent delegate name
        // stops initialization here.
        String storName = props.getString(PN_DELEGATE_STORAGE, null);

        if (storName == null)
        {
            throw new UamsConfigurationException("Not configured: " + PN_DELEGATE_STORAGE);
        }
        // The cast requires the named service to be a UamsSessionStorageService; any other type
        // fails with a ClassCastException instead of the not-found error below.
        delegate = (UamsSessionStorageService) ctx.lookup(storName);
        if (delegate == null)
            throw new UamsOperationException("Session storage service " + storName + " was not found.");

        // The setting is in seconds and is stored in milliseconds for Thread.sleep; the default 5
        // gives 5000.
        refreshTime = 1000*props.getInt(PN_REFRESH_TIME, DEFAULT_REFRESH_TIME);
        
        // This must run after the lookup, because the service takes the delegate in its
        // constructor; creating it earlier would pass null.
        service = createService();
    } 
    
    /**
     * terminate work.
     *
     * @exception UamsOperationException
     * throw if termination failed.
     */
   public void terminate()
   throws UamsOperationException
   {
       // Only the references are dropped; the runner thread stops by reading m_active, not through
       // anything done here.
       delegate = null;
       service = null;
   }

    /**
     * activate work.
     *
     * @exception UamsOperationException
     * throw if activation failed.
     */
   public void activate()
   throws UamsOperationException
   {
       // The cast holds only while createService returns an AsyncSessionResetService. Each call
       // starts another runner thread, so activating twice gives two runners draining the same
       // set.
       super.activate();
       ((AsyncSessionResetService)service).startRun();
   }

    /**
     * @return service for session syncronized storage.
     */
    public UamsService getService()
    {
        return service;
    }
    
    /** 
     * create service for session synchronized storage.
     */ 
    protected UamsService createService()
    {
       // The delegate is handed over at creation, so this has to be called after the delegate is
       // looked up.
       return new AsyncSessionResetService(delegate);
    }
    
    
    /** 
     * provides asynchronous "resetIdleTime" over basic session managemnet 
     * service.
     */
    protected class AsyncSessionResetService extends AbstractSessionUpdatableStorageService
    {
        /**
         * create service.
         *
         * @param delegate     the session storage.
         */
        public AsyncSessionResetService(UamsSessionStorageService delegate)
        {
            super(delegate);
        }
        
        /**
         * sessions waiting for idle time reset.
         */
        Set toReset = Collections.synchronizedSet(new HashSet());
        
        /**
         * Schedule the idle time reset of the session with specified sessionID;
         * the delegate is updated later by the background runner.
         *
         * @param sessionID     the session name.
         *
         * @exception UamsException
         * any internal error.
         */
        public void resetIdleTime(Object reserved, String sessionID)
            throws UamsException
        {
            // The set ignores duplicates, so a session requested many times between passes is
            // reset once. The call returns at once and ignores reserved, so delegate errors never
            // reach the caller.
            if (toReset.contains(sessionID))
                return;
            toReset.add(sessionID);
        }
        
        protected void startRun()
        {
            // start runner.
            Thread th = new Thread(createRunner());
            // A daemon thread, so the runner does not keep the JVM alive on shutdown.
            th.setDaemon(true);
            th. start();
        }
        
        protected Runnable createRunner()
        {
            return new AsyncUpdateRunner();
        }
        
        protected class AsyncUpdateRunner implements Runnable
        {
            public void run()
            {
                while(m_active)
                {
                    // This works on a snapshot, so callers can keep adding while the delegate is
                    // called. IDs added during a pass wait for the next pass.
                    Object[] arrList = toReset.toArray().clone();
                    int arrLen = arrList.length;
                    // m_active is checked per session, so deactivation stops a pass midway and
                    // leaves the rest queued until the clear below.
                    for(int i=0;m_active && i<arrLen;i++)
                    {
                        String sessionID = (String)arrList[i];
                        try
                        {
                            delegate.resetIdleTime(m_secret, sessionID);
                            // An ID leaves the set only after the delegate succeeds or reports it
                            // not found. Other failures keep it queued for the next pass.
                            AsyncSessionResetService.this.toReset.remove(sessionID);
                        }
                        catch(UamsNotFoundException nfe)
                        {
                            // don't bother already dead:)
                            AsyncSessionResetService.this.toReset.remove(sessionID);
                        }
                        catch(Exception ex)
                        {
                            // The ID stays in toReset, so a session that keeps failing is retried
                            // and logged on every pass.
                            System.out.println(":::: Session reset idle failed : " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                    try
                    {
                        // An interrupt only ends the wait early; the loop then re-checks m_active.
                        Thread.sleep(refreshTime);
                    }
                    catch(InterruptedException iex)
                    {}
                }
                // Resets still pending when the loop ends are dropped without reaching the
                // delegate.
                AsyncSessionResetService.this.toReset.clear();
            }
        }
        

        /**
         * Get the session object.
         *
         * @param session     requesting session object.
         * @param name        the object name.
         *
         * @return the session object.
         *
         * @exception UamsNotFoundException
         * there is not name in the range.
         * @exception UamsNotActiveException
         * if module is not active.
         * @exception UamsException
         * any internal error.
         */
        public UamsObject getObject(Object session, String name)
        throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            // Everything except resetIdleTime goes straight to the delegate on the caller's
            // thread.
            return delegate.getObject(session, name);
        }

        /**
         * Get enumeration of session's names.
         *
         * @param     session  requesting session object.
         * @param     filter   the selection filter.
         * @param     max      maximal number of names.
         *
         * @return    enumeration of {@link String session's names}.
         *
         * @exception UamsNotActiveException
         * if module is not active.
         * @exception UamsException
         * any internal error.
         */
        public UamsEnumeration getNames(Object session, String filter, long max)
        throws UamsNotActiveException,UamsException
        {
            return delegate.getNames(session, filter, max);
        }

        /**
         * Add to storage new object.
         *
         * @param session       requesting session object.
         * @param obj           new object.
         *
         * @exception UamsDuplicationException
         * object with same name already exists.
         * @exception UamsVerificationException
         * new object is invalid.
         * @exception UamsNotActiveException
         * if module is not active.
         *
         * @exception UamsException
         * any internal error.
         */
        public void addObject(Object session, UamsObject obj)
        throws
            UamsDuplicationException, UamsVerificationException
            , UamsNotActiveException, UamsException
        {
            delegate.addObject(session, obj);
        }

        /**
         * Remove from storage the object with specified name.
         *
         * @param session     requesting session object.
         * @param name          the object name.
         *
         * @exception UamsNotFoundException
         * object not found.
         * @exception UamsNotActiveException
         * if module is not active.
         * @exception UamsException
         * any internal error.
         */
        public void removeObject(Object session, String name)
        throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            delegate.removeObject(session, name);
        }

        /**
         * Set to storage or overwrite (insert or replace) object if same
         * object already present.
         *
         * @param session     requesting session object.
         * @param obj         new object.
         *
         * @exception UamsNotFoundException
         * object not found.
         * @exception UamsVerificationException
         * object invalid.
         * @exception UamsNotActiveException
         * if module is not active.
         * @exception UamsException
         * any internal error.
         */
        public void setObject(Object session, UamsObject obj)
        throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            delegate.setObject(session, obj);
        }

        /**
         * Get enumeration of objects.
         *
         * @param session     requesting session object.
         * @param filter      the selection filter.
         * @param max         maximal number of objects.
         *
         * @return enumeration of objects.
         *
         * @exception UamsNotActiveException
         * if module is not active.
         * @exception UamsException
         * any internal error.
         */
        public UamsEnumeration getObjects(Object session, String filter, long max)
        throws UamsNotActiveException, UamsException
        {
            return delegate.getObjects(session, filter, max);
        }
        
        /**
         * remove sessions.
         */
        public void removeObjects(Object reserved, String filter)
            throws UamsException
        {
            // IDs already queued for these sessions stay in toReset. Their later reset is dropped
            // if the delegate reports them not found.
            delegate.removeObjects(reserved, filter);
        }
    }
}
