/*
 * Groups sessions into fixed-size time windows by their idle deadline and hands each window's
 * sessions to a registered listener when that window comes due. handleSession works out the window
 * from the session's absolute idle time, measured from when the manager was built. It then either
 * adds the session name and a new touch time to that window's map, or, if the dumper thread has
 * already passed the window, sends a one-entry map to the listener at once. The daemon dumper
 * thread moves forward one window per pass, removes the matching map, passes it to the listener
 * and sleeps out the rest of the window. Both sides share m_timeFrameBuckets and lock it when
 * creating or removing a window.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.sessionctrl.UamsExtendedSession;
import mellano.uamsimpl.server.log.filter.LogFilteringModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionIdleTimeframeManager {

    /**
     * When null, handleSession stores every session in a bucket, and the dumper removes buckets
     * without delivering them anywhere.
     */
    private ITimeframeUpdateListener m_updateListener;
    private TimeframeDumperThread m_dumperThread;
    /**
     * Volatile so the dumper thread sees a stop request made from another thread; it is checked
     * once per pass, so the thread can keep sleeping for up to one timeframe before it exits.
     */
    private volatile boolean m_stopThread = false;
    /**
     * Keys are bucket ids: millisecond offsets from m_firstTimeFrame, rounded to a multiple of
     * m_timeframeSize. Values map session name to new touch time and are plain HashMaps, so
     * writers lock them.
     */
    private Map<Long, Map<String, Long>> m_timeFrameBuckets = null;
    /**
     * Origin for every bucket id, fixed at construction, so ids from handleSession and from the
     * dumper's pass count line up.
     */
    private final long m_firstTimeFrame;
    private long m_timeframeSize;
    /**
     * SimpleDateFormat is not thread-safe, which is why formatTimeForDebug is synchronized.
     */
    private SimpleDateFormat m_dateFormater;

    private Logger m_logger = null;
    private static final String m_logName = "uams.sessionIdle";
    /**
     * Decided once in the constructor; later changes to the logger level do not switch tracing on
     * or off.
     */
    private boolean m_isInDebugMode = false;

    /**
     * The dumper thread is created here but not started, and as a daemon it does not keep the JVM
     * alive; timeframeSize is in milliseconds and must not be zero, since it is used as a modulo
     * divisor and a sleep length.
     */
    public SessionIdleTimeframeManager(long timeframeSize) {
        m_firstTimeFrame = System.currentTimeMillis();
        m_dateFormater = new SimpleDateFormat("HH:mm:ss");
        m_timeFrameBuckets = new ConcurrentHashMap<Long, Map<String, Long>>();
        m_dumperThread = new TimeframeDumperThread();
        m_dumperThread.setDaemon(true);
        m_timeframeSize = timeframeSize;
        LogFilteringModule.initiateJavaLogger(m_logName,
                m_logName + ".log", //file name for local file handeller
                false, //use custom log filters
                63);
        m_logger = Logger.getLogger(m_logName);
        // Logger.getLevel returns null when no level was set on this logger, and null differs from
        // OFF, so an unset level also turns tracing on.
        m_isInDebugMode = m_logger.getLevel() != Level.OFF;

    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void registerIdleTimeUpdater(ITimeframeUpdateListener updateListener) {
        m_updateListener = updateListener;
    }

    public void handleSession(UamsExtendedSession session) throws UamsException {
        long bucketID = calculateBucketForSession(session);
        long now = System.currentTimeMillis();
        StringBuffer sessionDebugInfo = null;
        if (m_isInDebugMode) {
            sessionDebugInfo = new StringBuffer();
            sessionDebugInfo.append(session.getName()).append(formatNowIdleForDebug(session.getAbsoluteIdleTime()));
        }
        long newLastTouchTime = -1;
        // A touch time already at or past now is pushed forward half a window instead of being
        // reset; with size 1000 and lastTouch = now + 200, the stored time is now + 700.
        if (session.getLastTouchTime() >= now) {
            newLastTouchTime = session.getLastTouchTime() + (m_timeframeSize / 2);
        } else {
            newLastTouchTime = now;
        }
        if (m_isInDebugMode) {
            sessionDebugInfo.append(" NewIdle=").append(formatTimeForDebug(newLastTouchTime + session.getIdleTimeout()));
            sessionDebugInfo.append(formatBucketForDebug(bucketID));
            logDebug(sessionDebugInfo.toString());
        }
        // The dumper only moves forward, so a bucket at or below its last id would never be
        // flushed; with size 1000, last processed 5000 and bucket 4000, the session is sent right
        // away.
        boolean sessionBucketWasAlreadyDumped = (bucketID <= m_dumperThread.getLastProccesedBucket());
        if (sessionBucketWasAlreadyDumped && m_updateListener != null) {//the session's bucket was already processed - flush the session immediately
            // The idle deadline has already passed, so no refresh is sent for this session.
            if (session.getAbsoluteIdleTime() < now) {
                if (m_isInDebugMode) {
                    sessionDebugInfo.append(" Session is idled, ignoring refresh request ").append(formatNowIdleForDebug(session.getAbsoluteIdleTime()));
                    logDebug(sessionDebugInfo.toString());
                }
                return;
            }
            if (m_isInDebugMode) {
                sessionDebugInfo.append(" Session bucket was already dumpped.Flushing session ").append(formatNowIdleForDebug(session.getAbsoluteIdleTime())).append(formatBucketForDebug(bucketID));
                logDebug(sessionDebugInfo.toString());
            }
            Map<String, Long> updateMap = new HashMap<String, Long>();
            // The one-entry map carries the current time, not newLastTouchTime.
            updateMap.put(session.getName(), now);
            m_updateListener.updateTimeFrame(updateMap);
            return;
        }
        Map<String, Long> sessionTimeframeBucket = null;
        // Holding the outer lock across lookup-or-create and the put means no entry is ever
        // written into a bucket after the dumper has removed it under the same lock.
        synchronized (m_timeFrameBuckets) {
            if (m_timeFrameBuckets.containsKey(bucketID)) {
                sessionTimeframeBucket = m_timeFrameBuckets.get(bucketID);
            } else {
                sessionTimeframeBucket = new HashMap<String, Long>();
                m_timeFrameBuckets.put(bucketID, sessionTimeframeBucket);
            }
            synchronized (sessionTimeframeBucket) {
                // A second call for the same session name in the same bucket overwrites the
                // earlier touch time.
                sessionTimeframeBucket.put(session.getName(), newLastTouchTime);
            }
        }
    }

    /**
     * Rounds the relative idle time toward zero to a multiple of the window: with m_firstTimeFrame
     * 10000, idle at 13450 and size 1000, 3450 % 1000 = 450 gives bucket 3000. Since Java's %
     * keeps the sign, relative -1450 gives -1000, which counts as already dumped.
     */
    private long calculateBucketForSession(UamsExtendedSession session) {
        long relativeIdleToSystemStartup = getRalativeTime(session.getAbsoluteIdleTime());
        long cyclicCalculation = relativeIdleToSystemStartup % m_timeframeSize;
        return relativeIdleToSystemStartup - cyclicCalculation;
    }

    private long getRalativeTime(long absoluteTime) {
        return absoluteTime - m_firstTimeFrame;
    }

    private String formatBucketForDebug(long bucketId) {
        // The label shows the range that starts at the id. Size 1000 and id 3000 give [3000-3999].
        long bucketUpperBound = bucketId + m_timeframeSize - 1;
        return " Bucket=[" + bucketId + "-" + bucketUpperBound + "]";
    }

    /**
     * Shows wall-clock time followed by the offset from m_firstTimeFrame in brackets; the lock
     * guards the shared formatter.
     */
    private synchronized String formatTimeForDebug(long time) {
        return m_dateFormater.format(new Date(time)) + "[" + getRalativeTime(time) + "]";
    }

    public String formatNowIdleForDebug(long idle) {
        return " Now=" + formatTimeForDebug(System.currentTimeMillis()) + " Idle=" + formatTimeForDebug(idle);
    }

    /**
     * May be called only once, because Thread.start throws IllegalThreadStateException on a second
     * call; until it runs, every bucket id of 0 or below counts as dumped.
     */
    public void startDumperThread() {
        m_dumperThread.start();
    }

    /**
     * Only sets the flag without interrupting, so a sleeping dumper finishes its sleep first, and
     * the thread cannot be started again afterwards.
     */
    public void stopDumperThread() {
        m_stopThread = true;
    }

    private void logDebug(String message) {
        m_logger.log(Level.FINEST, message);
    }

    /**
     * Errors go both to the java.util.logging logger and to DebugLog.
     */
    private void logError(String message) {
        m_logger.log(Level.SEVERE, message);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, message);
    }

    private class TimeframeDumperThread extends Thread {

        // The first pass checks m_timeframeSize, so bucket 0 counts as already dumped.
        private long m_lastProccesedBucket = 0;
        /**
         * Pass counter; pass n checks bucket id n * m_timeframeSize, so ids follow the count of
         * passes rather than the clock.
         */
        private long m_iteration = 0;

        @Override
        public void run() {

            while (!m_stopThread) {
                try {
                    m_iteration++;
                    long iterationStartTime = System.currentTimeMillis();
                    long bucketID = m_iteration * m_timeframeSize;

                    // The presence check runs without the lock; only the removal is locked, so the
                    // removed map is owned by this thread afterwards.
                    if (m_timeFrameBuckets.containsKey(bucketID)) {
                        logDebug("TimeframeDumper: Now=" + formatTimeForDebug(System.currentTimeMillis()) + " proccessing " + formatBucketForDebug(bucketID));
                        Map<String, Long> bucketToFlush;
                        synchronized (m_timeFrameBuckets) {
                            bucketToFlush = m_timeFrameBuckets.remove(bucketID);
                        }
                        if (m_updateListener != null) {
                            try {
                                m_updateListener.updateTimeFrame(bucketToFlush);
                            } catch (UamsException e) {
                                // The bucket was already removed, so on failure its entries are
                                // logged about but not retried.
                                logError("Failed to update idle timeframe bucket " + formatBucketForDebug(bucketID) + "." + e.getMessage());
                            }
                        }
                    }

                    // Advanced even when no bucket existed for this id; handleSession reads it to
                    // choose immediate delivery.
                    m_lastProccesedBucket = bucketID;
                    long iterationTime = System.currentTimeMillis() - iterationStartTime;
                    // Sleep is measured from the start of the pass so passes begin about one
                    // window apart: size 1000 and a 120 ms pass give an 880 ms sleep; a pass
                    // longer than the window skips sleeping.
                    if (iterationTime < m_timeframeSize) {
                        long nextRun = m_timeframeSize - iterationTime;
                        Thread.sleep(nextRun);//sleep from the beginning of the timeframe
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Called by handleSession on other threads.
         */
        public long getLastProccesedBucket() {
            return m_lastProccesedBucket;
        }
    }

    /**
     * Receives a map from session name to touch time, called either on the dumper thread with a
     * removed bucket or on the handleSession caller's thread with a one-entry map.
     */
    public static interface ITimeframeUpdateListener {

        public void updateTimeFrame(Map<String, Long> timeFrameBucket) throws UamsException;
    }
}
