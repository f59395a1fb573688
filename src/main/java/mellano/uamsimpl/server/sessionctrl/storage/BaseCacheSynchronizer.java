package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.ConstantsAccessor;
import mellano.uamsimpl.server.sessionctrl.PermanentSessionStorage;
import mellano.uamsimpl.shared.utils.Clock;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.SchedulledQ;

/**
 * Updates the elements in the cool at the fixed
 * frequency. Takes elements to process from a
 * callings outside, which has to use a method provided
 * by this class:
 *
 * <xmp>
 *   synchronizer.registrateToRefresh(someSession);
 * </xmp>
 *
 * <br>
 * The classe expects the following properties:
 * <br>
 *
 * <table border="1" cellpadding="2" cellspacing="0">
 *
 * <tr>
 * <td><b>Property name</b></td>
 * <td><b>Description</b> </td>
 * </tr>
 * <tr>
 * <td><code>session.cache.refresh.idletimeout.precheck</code></td>
 * <td>number of second before idle timeout, at which the
 * update is to start, so that the previous object in the
 * cache does not get expired.</td>
 * </tr>
 *
 * <br>
 */
public class BaseCacheSynchronizer implements Runnable {
  public static final String PN_IDLE_PRECHECK =
      "session.cache.refresh.idletimeout.precheck";
  public static int DEFAULT_IDLE_PRECHECK = 60;

  /**
   * Static, so read once per class load; given in seconds, the default 60 becomes 60000 ms.
   */
  protected static long precheck = 1000 *
                          UamsSystem.getPropertyInt(PN_IDLE_PRECHECK,
                                                    DEFAULT_IDLE_PRECHECK);

  protected static long idleTimeout = ConstantsAccessor.getIdleTimeOut();

  SchedulledQ queueToRefresh = null;
  LRUTable cache = null;
  PermanentSessionStorage stor = null;

  /**
   * base constructor.
   */
  BaseCacheSynchronizer(SchedulledQ i_queue, LRUTable i_cache,
                        PermanentSessionStorage i_stor) {
    queueToRefresh = i_queue;
    cache = i_cache;
    stor = i_stor;
  }

  /**
   * Take the object and schedulle it for refresh.
   *
   * @param session  object to be registered for refresh.
   */
  public void registrateToRefresh(UamsSession session) {
    // For example, now 1000000, idleTimeout 900000, getIdleTime 300000 and precheck 60000 give
    // refreshTime 1540000.
    long refreshTime = Clock.getTimeMillis() +
                       (idleTimeout - session.getIdleTime()) - precheck;
    queueToRefresh.push(session, 0, 0, refreshTime);
  }

  /**
   * Refresh objects when their time comes.
   */
  public void run() {
    // Never ends; it runs on the daemon threads AutoSynchedCache starts.
    for (;;) {
      UamsSession session = (UamsSession)queueToRefresh.pop();

      // check if the session is still in there:
      Object obj = cache.get(session.getName());
      if (obj == null) {
        // A session no longer cached is not put back, so it leaves the refresh cycle.
        continue;
      }

      // "idle > sess.idle":
      String filter = "idle > " + session.getIdleTime();

      boolean isMostFresh = true;
      try {
        // The filter lets the storage accept the write only if its copy is idle longer than this
        // one.
        isMostFresh = stor.setSession(session, filter);
      }
      catch (Exception e) {
        // The session is put back, so it is rescheduled and the loop keeps going.
        System.out.println("Error: " + e);
        e.printStackTrace();
        System.out.println("Keeping to try..");
        cache.put(session.getName(), session);
        continue;
      }

      if (!isMostFresh) {
        // The storage rejected the write, so the cached copy is dropped and the next read reloads
        // it.
        cache.remove(session.getName());
        continue;
      }

      // When the cache is an AutoSynchedCache, this put registers the session for its next
      // refresh.
      cache.put(session.getName(), session);
    }
  }
}
