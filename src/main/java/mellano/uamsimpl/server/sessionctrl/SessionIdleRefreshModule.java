/*
 * Wraps a session storage service, found by name in the module context, so that idle-time
 * refreshes are written in batches rather than on every touch. A touch on a session still inside
 * its expiration is handed to a SessionIdleTimeframeManager. When that manager flushes a bucket of
 * session names and touch times back to updateTimeFrame, each cached session's last touch time is
 * raised only where the new value is newer, and the changed sessions go to storage in one call.
 * Every other storage operation passes straight to the delegate. init sets the delegate and frame
 * size that createService reads, and activate and terminate start and stop the manager's dumper
 * thread.
 */
package mellano.uamsimpl.server.sessionctrl;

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
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsExtendedSession;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionIdleRefreshModule extends UamsAbstractModule
{
    /**
     * Property naming the storage service to delegate to; init fails if it is absent.
     */
    private static final String PN_CACHE_STORAGE = "cache.storage.class";
    ///////////////////////////////////////
    // constants/members
    protected int DEFAULT_EXPIRATION = 7200;    // seconds == 2hours
    protected int DEFAULT_IDLE = 900;      // seconds == 15min
    //Session idle refresh time-frame size
    public static final String PN_IDLE_REFRESH_TIMEFRAME_SIZE = "session.idle.refresh.timeframe.size"; //in seconds
    /**
     * Default frame length in seconds; init multiplies it by 1000, so 60 becomes 60000 ms.
     */
    protected int DEFAULT_IDLE_REFRESH_TIMEFRAME_SIZE = 60; //in seconds

    private UamsSessionUpdatableStorageService m_delegate;
    /**
     * Static and public, so every instance shares the value the last init set, in milliseconds.
     */
    public static long SESS_IDLE_REFRESH_TIMEFRAME_SIZE;


    /**
     * initialization code.
     *
     * @param ctx   is the module's management context. see {@link UamsModuleManagmentContext} .
     * @param props is the module's properties collection.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException
    {
        String cacheServiceName = props.getString(PN_CACHE_STORAGE, null);
        if (cacheServiceName == null)
        {
            throw new UamsConfigurationException("Not configured: " + PN_CACHE_STORAGE);
        }

        // The lookup result is cast before the null check, so a service of another type fails here
        // with ClassCastException instead of the not-found error below.
        m_delegate = (UamsSessionUpdatableStorageService)ctx.lookup(cacheServiceName);
        if (m_delegate == null)
        {
            throw new UamsOperationException("Session caching service " + cacheServiceName + " was not found.");
        }

        //Retrieve session idle refresh time frame size in millis
        SESS_IDLE_REFRESH_TIMEFRAME_SIZE = 1000*props.getInt(PN_IDLE_REFRESH_TIMEFRAME_SIZE, DEFAULT_IDLE_REFRESH_TIMEFRAME_SIZE);
        // Runs only after m_delegate and the frame size are set, because createService reads both.
        super.init(ctx, props);
    }

    /**
     * termination code.
     */
    public void terminate()
            throws UamsOperationException
    {
        ((SessionIdleRefreshService)m_service).terminate();
    }

    /**
     *  activates the module. you may perrofm here any required activation process and halt the method on error.
     * @throws UamsOperationException if activation is failed for any reason.
     */
    public void activate()
            throws UamsOperationException
    {
        ((SessionIdleRefreshService)m_service).activate();
    }

    /**
     * factory for service object instance. the returned service is the module's member.
     *
     * @return the implementing service instance of the module.
     */
    protected UamsService createService()
    {
        SessionIdleRefreshService service = new SessionIdleRefreshService();
        // If this ran before init, the service would get a null delegate and a frame size of zero.
        service.init(m_delegate, SESS_IDLE_REFRESH_TIMEFRAME_SIZE);
        return service;
    }

    /**
     * Serves as a storage service by delegating to m_delegate, and as the listener the timeframe
     * manager calls back with buckets to flush.
     */
    protected static class SessionIdleRefreshService implements ISessionIdleTimeControl, SessionIdleTimeframeManager.ITimeframeUpdateListener
    {

        private SessionIdleTimeframeManager m_timeframeManager;
        private UamsSessionUpdatableStorageService m_delegate;

        public void init(UamsSessionUpdatableStorageService delegateService, long idleRefreshTimeFrameSize)
        {
            m_delegate = delegateService;
            m_timeframeManager = new SessionIdleTimeframeManager(idleRefreshTimeFrameSize);
            // Registers this service so that its updateTimeFrame receives each flushed bucket.
            m_timeframeManager.registerIdleTimeUpdater(this);
        }

        /**
         * Called by timeframe manager to update idle time of set of sessions.
         */
        public void updateTimeFrame(Map<String, Long> timeframeBucket) throws UamsException
        {

            //update the sessions in cache
            ArrayList<UamsSession> sessionsToUpdate = new ArrayList<UamsSession>();

            // Each entry maps a session name to the latest touch time recorded for it in the
            // frame.
            for (Map.Entry<String, Long> entry : timeframeBucket.entrySet())
            {
                try
                {
                    // A cache object that is null or not a UamsExtendedSession makes this throw.
                    // The catch below logs the failure and moves on, so one bad entry does not
                    // stop the batch.
                    UamsExtendedSession session = getObjectFromCache(entry.getKey());

                    //Check if The session hasn't been updated ealier during commit.
                    if (session.getLastTouchTime() < entry.getValue())
                    {
                        // The time only moves forward. For example, a stored 1000 with a bucket
                        // value of 1500 becomes 1500, while a stored 2000 with 1500 is skipped, so
                        // a newer commit is never rolled back.
                        session.setLastTouchTime(entry.getValue());
                        sessionsToUpdate.add(session);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,"Flushing Session " + entry.getKey()+m_timeframeManager.formatNowIdleForDebug(session.getAbsoluteIdleTime()));
                    }
                    else
                    {
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Session " + session.getName() + " was already update to higher LTT in database." +
                                "Skipping session update");
                    }
                }
                catch (Exception e)
                {
	                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, "Session " + entry.getKey() + " idle can not be update." + e.getMessage());
                }
            }

            // Every raised session goes to the delegate in a single call, even when the list is
            // empty.
            m_delegate.updateSessions(sessionsToUpdate);
        }

        /**
         * @inheritDoc
         */
        public void resetIdleTime(Object reserved, String sessionID) throws UamsException
        {
            // Throws if the cached object is not a UamsExtendedSession. Otherwise the touch is
            // queued only while the absolute idle time is still below the expiration, and it is
            // dropped silently once past it.
            UamsExtendedSession session = getObjectFromCache(sessionID);

            //Update idle time only if session is still active
            if(session.getAbsoluteIdleTime()< session.getExpiration())
            {
                //register the touch with the timeframe manager
                m_timeframeManager.handleSession(session);
            }
        }

        private UamsExtendedSession getObjectFromCache(String sessionID) throws UamsException
        {
            // The session ID is passed both as the session argument and as the object name.
            Object cachObject = m_delegate.getObject(sessionID, sessionID);
            // instanceof also rejects null, so a session missing from the cache surfaces as this
            // exception.
            if (!(cachObject instanceof UamsExtendedSession))
            {
                throw new UamsException("Unsupported UamsSession implementation. Session object must implement UamsExtendedSession interface");
            }
            return (UamsExtendedSession)cachObject;
        }

        /**
         * @inheritDoc
         */
        public void removeObjects(Object reserved, String filter) throws UamsException
        {
            // This method and the storage methods below forward unchanged to the delegate; only
            // idle refresh is batched.
            m_delegate.removeObjects(reserved, filter);
        }

        /**
         * @inheritDoc
         */
        public void addObject(Object session, UamsObject obj) throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            m_delegate.addObject(session, obj);
        }

        /**
         * @inheritDoc
         */
        public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException
        {
            return m_delegate.getNames(session, filter, max);
        }

        /**
         * @inheritDoc
         */
        public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            return m_delegate.getObject(session, name);
        }

        /**
         * @inheritDoc
         */
        public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException, UamsException
        {
            return m_delegate.getObjects(session, filter, max);
        }

        /**
         * @inheritDoc
         */
        public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            m_delegate.removeObject(session, name);
        }

        /**
         * @inheritDoc
         */
        public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            m_delegate.setObject(session, obj);
        }

        /**
         * The module's terminate routes here, and nothing else stops the dumper thread.
         */
        public void terminate() throws UamsOperationException
        {
            // stop the dumper thread
	        m_timeframeManager.stopDumperThread();
        }

        /**
         * The module's activate routes here, so flushing begins only after activation.
         */
        public void activate() throws UamsOperationException
        {
            // Dumper thread start
	        m_timeframeManager.startDumperThread();
        }

		/**
		 * Converts the sessions into a name-to-last-touch-time map and sends it through the same
		 * raise-only path as a flushed frame. The map skips the timeframe manager, so the write
		 * happens at once.
		 */
		public void updateSessions(List<UamsSession> sessions) throws UamsException
		{

			Map<String, Long> sessionsToUpdates = new HashMap<String, Long>();

			for (UamsSession uamsSession : sessions) {
				// A session that is not a UamsExtendedSession makes the cast throw
				// ClassCastException. If a name appears twice, the later session's time overwrites
				// the earlier one in the map.
				sessionsToUpdates.put(uamsSession.getName(), ((UamsExtendedSession)uamsSession).getLastTouchTime());
			}

			updateTimeFrame(sessionsToUpdates);

		}
    }

    /**
     * A storage service that can also be initialized with a delegate and a frame size in
     * milliseconds.
     */
    public static interface ISessionIdleTimeControl extends UamsSessionUpdatableStorageService
    {
        void init(UamsSessionUpdatableStorageService delegateService, long idleRefreshTimeFrameSize);
    }
}
