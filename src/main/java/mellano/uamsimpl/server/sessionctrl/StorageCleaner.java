/*
 * Closes, in an endless loop, every session whose expiration lies more than a configured timeout
 * in the past. The constructor reads the timeout and the pause between passes as seconds and turns
 * them into milliseconds. Each pass builds a filter from the current time, fetches up to max
 * sessions, closes each one by name and sleeps.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

public class StorageCleaner {
    /**
     * Both property values are read in seconds.
     */
    public static final String SESSION_EXPIRATION_TIMEOUT_PN =
        "session.cleaner.expiration.timeout";
    protected static final int DEFAULT_SESSION_EXPIRATION_TIMEOUT = 900;
    public static final String SESSION_STORAGE_CLEANER_SLEEP_PN =
        "session.cleaner.sleep";
    protected static final int DEFAULT_SESSION_STORAGE_CLEANER_SLEEP = 60;
    protected long expirationTimeout = -1;
    protected long sleepTime = -1;
    protected UamsSessionCtrlService service = null;
    /**
     * Sessions beyond this count per pass are left for later passes.
     */
    protected static int max = 5000;

    public static void main(String[] args) throws Exception {
        StorageCleaner cleaner = new StorageCleaner();
        cleaner.activate();
    }

    public StorageCleaner() throws Exception {
        service = UamsSessionCtrl.getSessionCtrlService();
        // Seconds to milliseconds: the default 900 gives 900000 ms.
        expirationTimeout =
                1000 * UamsSystem.getPropertyInt(SESSION_EXPIRATION_TIMEOUT_PN,
                                                 DEFAULT_SESSION_EXPIRATION_TIMEOUT);
        sleepTime =
                1000 * UamsSystem.getPropertyInt(SESSION_STORAGE_CLEANER_SLEEP_PN,
                                                 DEFAULT_SESSION_STORAGE_CLEANER_SLEEP);
    }

    /**
     * Never returns normally; an exception from getSessions or closeSession leaves the loop and
     * ends the cleaner.
     */
    public void activate() throws Exception {
        UamsSession session;
        while (true) {
            long currTime = System.currentTimeMillis();
            // With currTime 1000000000 and a 900000 ms timeout the filter is "(expiration <=
            // 999100000)".
            String filter =
                "(expiration <= " + (currTime - expirationTimeout) + ")";
            UamsEnumeration sessions =
                service.getSessions(null, filter, max);

            while (sessions.hasMore()) {
                session = (UamsSession)sessions.next();
                service.closeSession(null, session.getName());
            }

            try {
                // Any exception during the pause is ignored and the next pass starts.
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
    }

}
