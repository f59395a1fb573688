package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.PermanentSessionStorage;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.SchedulledQ;

/**
 * <p>
 * A LRUTable which can register to an outside persistent
 * storage and update its values as needed at the fixed
 * frequency.
 * </p>
 * 
 * <p>
 * When the AutoSynchedCache if filling up and it needs to 
 * get rid of some less-desired objects, it can simply
 * forget about them, no need to return them back to
 * a persistent storage, since most likely they are
 * already in (if not, it is not too big deal, then).
 * </p>
 *
 * <p>
 * Class provides the following properties:
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="0">
 *
 * <tr>
 * <td><b>Property name</b></td>
 * <td><b>Description</b> </td>
 * </tr>
 * <tr>
 * <td><code>session.cache.refresh.threads</code></td>
 * <td>number of threads used for updating objects in the
 * cache.</td>
 * </tr>
 *
 * </table>
 *
 *
 */
class AutoSynchedCache extends LRUTable {
  public static final String PN_REFRESHER_THREADS =
      "session.cache.refresh.threads";
  public static int DEFAULT_REFRESHER_THREADS = 1;  

  /**
   * This is read per instance at construction. It must be at least 1, because put depends on
   * refreshRunner being set by init.
   */
  int refreshersNum = UamsSystem.getPropertyInt(PN_REFRESHER_THREADS,
                                                DEFAULT_REFRESHER_THREADS);

  SchedulledQ q2Refresh = null;
  long postExpirationTimeout = -1;
  PermanentSessionStorage stor = null;

  /**
   * the cache refresher sessions are registered with.
   */
  BaseCacheSynchronizer refreshRunner = null;

  /**
   * Create Automatically Synchronized cache with specified parameters.
   *
   * @param max                   maximal size of the table.
   * @param ttl                   max time to live of the entries.
   * @param i_postExpiration      time until which contents is still held
   * while being themselves expired.
   * @param i_stor                the storage the cached sessions are synchronized with.
   */
  AutoSynchedCache(int max, int ttl, long i_postExpiration,
                   PermanentSessionStorage i_stor) {
    super(max, ttl);

    postExpirationTimeout = i_postExpiration;
    stor = i_stor;

    // This must exist before init, because every runner takes this same queue.
    q2Refresh = new SchedulledQ();

    init();
  }

  /**
   * Initialize the cache.
   */
  void init() {
    for (int i = 0; i < refreshersNum; i++) {
      // All runners share one queue, cache and storage. Only the last is kept for registering,
      // since a push from any runner lands in the shared queue.
      refreshRunner = getRunner();

      Thread th = new Thread(refreshRunner);
      th.setDaemon(true);

      th.start();
    }
  }

  /**
   * {@inheritDoc}
   */
  public CacheResult put(Object key, Object value) {
    if (value == null) {
      // A null value marks a known-missing session; it is stored without scheduling a refresh.
      return super.put(key, value);
    }

    UamsSession session = (UamsSession) value;

    // The synchronizer's own put after a refresh also comes through here, which schedules that
    // session's next refresh.
    refreshRunner.registrateToRefresh(session);

    long expiration = session.getExpiration();

    // The entry outlives the session by postExpirationTimeout ms: expiration 100000 with 30000
    // gives 130000.
    return super.put(key, value, expiration + postExpirationTimeout);
  }

  /**
   * {@inheritDoc}
   */
  public CacheResult put(Object key, Object value, long expiredAt) {
    if (value == null) {
      return super.put(key, value, expiredAt);
    }

    UamsSession session = (UamsSession) value;

    refreshRunner.registrateToRefresh(session);

    return super.put(key, value, expiredAt);
  }

  /**
   * Return the refresher used by the synchronizer.
   */
  protected BaseCacheSynchronizer getRunner() {
    return new BaseCacheSynchronizer(q2Refresh, this, stor);
  }


}
