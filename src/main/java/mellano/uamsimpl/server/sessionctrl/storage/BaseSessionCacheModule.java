package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.server.obj.storage.cache.CachingObjectManagerModule;

import java.util.List;

/**
 * base class for session caching management services. <br>
 * 
 * <br>
 * <b>Properties used:</b> <br>
 * <table border="1" cellpadding="2" cellspacing="0">
 * 
 * <tr>
 * <td><b>Property name</b></td>
 * <td><b>Description</b></td>
 * </tr>
 * <tr>
 * <td><code>cache.incomplete.sessions</code></td>
 * <td>add incompleted sessions to cache if flag is
 * specifyed.</td>
 * </tr>
 * 
 * 
 */
public class BaseSessionCacheModule extends CachingObjectManagerModule {
  /**
   * property controling if sessions with incompleted people flag
   * will be put on cache.
   */
  public static final String PN_CACHE_INCOMPLETE_SESSIONS =
      "cache.incomplete.sessions";

  /**
   * the session storage behind the cache. Initialized in init(...)
   * from the underlying object storage.
   */
  protected UamsSessionStorageService session_storage = null;

  /**
   * whether the storage supports bulk session updates.
   */
  private boolean m_updatable;

  /**
   * flag to determine caching of sessions open for updates.
   */
  private boolean m_cacheIncompleteSessions = false;

  /**
   * Initialize <code>CachingObjectManagerModule</code>.
   *
   * @exception UamsOperationException
   * throw if initialization failed.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    super.init(ctx, props);

    // m_storage is set by super.init and must be a session storage, or this cast fails.
    session_storage = (UamsSessionStorageService) m_storage;
    m_updatable = session_storage instanceof
        UamsSessionUpdatableStorageService;

    m_cacheIncompleteSessions = props.getBoolean(PN_CACHE_INCOMPLETE_SESSIONS,
        false);
  }

  /**
   * {@inheritDoc}
   */
  protected UamsService createService() {
    return new BaseSessionCacheService();
  }

  /**
   * local cache client state storage specific service.
   */
  protected class BaseSessionCacheService
      extends CachingObjectManagerModule.ObjectCachingService implements
      UamsSessionUpdatableStorageService {
    /**
     * create client state storage service.
     */
    protected BaseSessionCacheService() {
      super();
    }

    /**
     * {@inheritDoc}
     */
    public void putObject(Object session, UamsObject obj) {
      UamsSession sessObject = (UamsSession) obj;

      // Idle deadline is now - getIdleTime + getIdleTimeout. Now 1000000, idle time 200000 and
      // timeout 300000 give 1100000.
      long idle = System.currentTimeMillis() - sessObject.getIdleTime() +
          sessObject.getIdleTimeout();
      long expre = sessObject.getExpiration();

      // The entry expires at whichever comes first, the idle deadline or the session expiration.
      long min = (idle < expre) ? idle : expre;

      // expire the cached entry a second early:
      min -= 1000;

      // TTL is in seconds; zero or less means no cap is applied.
      long ttl = TTL * 1000L;
      if (ttl > 0) {
        // For example, min 1099000 with TTL 60 at now 1000000 is capped to 1060000.
        min = (min < System.currentTimeMillis() + ttl) ?
            min :
            System.currentTimeMillis() + ttl;
      }
      // flag 4 marks an incomplete session:
      if (sessObject.getFlags(4L) &&
          (!m_cacheIncompleteSessions)) {
        // The entry is removed, not just skipped, so an older complete copy is not served.
        m_cache.remove(sessObject.getName());
      }
      else {
        m_cache.put(sessObject.getName(), obj, min);
      }
    }

    /**
     * Update timestamp accosiated with session with specified sessionID
     * on the current time when any activity (e.g. get session ) is done.
     *
     * @param sessionID     the session name.
     *
     * @exception UamsNotFoundException
     * there is no accessible session with specified sessionID.
     * @exception UamsException
     * any internal error.
     */
    public void resetIdleTime(Object reserved, String sessionID) throws
        UamsException {
      // The cached entry and its expiry are not touched here.
      session_storage.resetIdleTime(reserved, sessionID);
    }

    /**
     * remove sessions matching the filter.
     *
     * @param filter     the selection filter.
     *
     * @exception UamsException
     * any internal error.
     */
    public void removeObjects(Object reserved, String filter) throws
        UamsException {
      // Names are collected before the storage removal, while the filter still matches. Null names
      // are skipped.
      UamsEnumeration names = session_storage.getNames(reserved, filter,
          Long.MAX_VALUE);

      while (names.hasMore()) {
        String name = (String) names.next();

        if (name != null) {
          m_cache.remove(name);
        }
      }

      session_storage.removeObjects(reserved, filter);
    }

    public void updateSessions(List<UamsSession> sessions) throws
        UamsException {
      // Without bulk support, each session is reset one by one, with its name passed as both the
      // reserved and the ID argument.
      if (m_updatable) {
        ((UamsSessionUpdatableStorageService) session_storage).
            updateSessions(sessions);
      }
      else {
        for (UamsSession uamsSession : sessions) {
          session_storage.resetIdleTime(uamsSession.getName(),
              uamsSession.getName());
        }
      }
    }
  }
}
