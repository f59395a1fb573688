package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.PermanentSessionStorage;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

import java.util.Vector;

/**
 * virtual session storage. <br>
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
 * <td><code>session.basecache.storage</code></td>
 * <td>name of the class to be used by this storage
 * to store sessions. Defults to
 * {@link #DEFAULT_PERMANENT_STORAGE}.</td>
 * </tr>
 * <tr>
 * <td><code>sessions.basecache.size</code></td>
 * <td>maximal number of sessions held in the cache. Defaults to
 * {@link #DEFAULT_MAX_SESSIONS_NUMBER}. Units: number of sessions</td>
 * </tr>
 * 
 */
public class BaseCachedSessionStorage implements PermanentSessionStorage {

  /**
   * Property name used to get class name being used to store
   * sessions as the underlying storage.
   */
  public static final String PN_PERMANENT_STORAGE =
      "session.basecache.storage";

  /**
   * Default class to use as the underlying session storage.
   */
  public static String DEFAULT_PERMANENT_STORAGE =
      "mellano.uamsimpl.server.sessionctrl.storage.RdbmsSessionStorage";

  /**
   * Property name of the maximal number of cached sessions.
   */
  public static final String PN_MAX_SESSIONS_NUMBER = "sessions.basecache.size";

  /**
   * {@link #PN_MAX_SESSIONS_NUMBER session number} default value.
   */
  public static int DEFAULT_MAX_SESSIONS_NUMBER = 400;

  /**
   * Time till which session is still held after its expiration
   * has already happened.
   */
  protected long postExpirationTimeout = -1;

  /**
   * The storage to store sessions. Initialized in constructor,
   * and never removd.
   */
  protected final PermanentSessionStorage storage;

  /**
   * The cache where sessions are stored.
   */
  protected LRUTable sessionCache = null;

  /**
   * The storage class is named by a property and needs a public no-argument constructor.
   */
  public BaseCachedSessionStorage() throws UamsException {

    String storClassName = UamsSystem.getProperty(PN_PERMANENT_STORAGE,
                                DEFAULT_PERMANENT_STORAGE);

    try {
      storage = (PermanentSessionStorage) Class.forName(storClassName).
                newInstance();
    }
    catch (Exception e) {
      String msg = UamsException.getNestedMessage("Failed to create storage.", e);

      System.out.println(msg);
      // Any failure to load, create or cast the storage class becomes a UamsOperationException.
      throw new UamsOperationException(msg);
    }

    // This must come last: a subclass getCache may hand the already created storage to its cache.
    sessionCache = getCache();
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and stores it
   * internally, in its own case.
   */
  public void addSession(UamsSession session)
      throws UamsException {
    UamsSession sessionClone;

    try {
      // The storage and cache keep a clone, not the caller's object.
      sessionClone = (UamsSession) session.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
      throw new UamsOperationException( -1, e.getMessage());
    }

    // Storage is written first, so if it throws the cache is left unchanged.
    storage.addSession(sessionClone);

    // The cache entry is kept postExpirationTimeout ms past the session's expiration.
    sessionCache.put(sessionClone.getName(), sessionClone,
                     sessionClone.getExpiration() + postExpirationTimeout);
  }

  /**
   * Look up the session in the cache, loading it from the
   * underlying storage on a miss. Missing sessions are
   * cached as well.
   */
  protected UamsSession getStoredSession(String sessionID)
      throws UamsException {
    // Three cases: null is a miss, a result holding null is a cached absence, and anything else is
    // a hit.
    CacheResult res = sessionCache.get(sessionID);

    UamsSession session = (UamsSession) ( (res != null) ? res.getObject() : null);

    if ( (res != null) && (session == null)) {
      // A cached absence fails at once without asking the storage.
      throw new UamsNotFoundException();
    }

    if (res == null) {
      // On a storage miss, null is cached, so later lookups fail fast until addSession or
      // setSession replaces the entry.
      try {
        session = storage.getSession(sessionID);
        sessionCache.put(sessionID, session,
                         session.getExpiration() + postExpirationTimeout);
      }
      catch (UamsNotFoundException nfe) {
        // cache that nothing to find:
        sessionCache.put(sessionID, null);
        session = null;
      }
    }
    else {
      session = (UamsSession) res.getObject();
    }

    if (session == null) {
      throw new UamsNotFoundException(sessionID);
    }

    // This returns the cached instance itself; getSession clones it, and resetIdleTime changes it
    // in place.
    return session;
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and looks up
   * the session internally, in its own cache, in its
   * own case.
   */
  public UamsSession getSession(String sessionID)
      throws UamsException {
    UamsSession session = getStoredSession(sessionID);

    UamsSession sessionClone;

    try {
      // Callers get a clone, so their changes do not reach the cached copy.
      sessionClone = (UamsSession) session.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
      throw new UamsOperationException( -1, e.getMessage());
    }

    return sessionClone;
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and stores the
   * new session in its own cache, in its own case.
   */
  public UamsEnumeration getSessionByUID(String userID)
      throws UamsException {
    UamsEnumeration sessions = storage.getSessionByUID(userID);

    // An empty enumeration is passed back as is. Otherwise every session is read into memory and
    // cached.
    UamsEnumeration resEnum = sessions.hasMore() ?
                              keepEnum(sessions) :
                              sessions;

    return resEnum;
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and stores the
   * new session in its own cache, in its own case.
   */
  public void setSession(UamsSession session)
      throws UamsException {

    UamsSession sessionClone;

    try {
      sessionClone = (UamsSession) session.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
      throw new UamsOperationException( -1, e.getMessage());
    }

    storage.setSession(sessionClone);

    sessionCache.put(sessionClone.getName(), sessionClone,
                     sessionClone.getExpiration() + postExpirationTimeout);
  }

  /**
   * {@inheritDoc}
   * The chashing mechanism takes over and stores the
   * new session in its own cache, in its own case.
   */
  public boolean setSession(UamsSession session, String filter)
      throws UamsException {
    boolean isFound;

    // If the filter rejects the write, the cache is left untouched.
    isFound = storage.setSession(session, filter);

    if (isFound) {
      // The cache is refilled from a second storage read, so it holds the stored version rather
      // than the argument.
      UamsSession s = storage.getSession(session.getName());

      sessionCache.put(session.getName(), s,
                        s.getExpiration() + postExpirationTimeout);
    }

    return isFound;
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and updates its
   * own cache, in its own case.
   */
  public void removeSession(UamsSession session)
      throws UamsException {
    removeSession(session.getName());
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and updates its
   * own cache, in its own case.
   */
  public void removeSession(String sessionID)
      throws UamsException {
    // Storage first; if removal there throws, the cached entry remains.
    storage.removeSession(sessionID);
    sessionCache.remove(sessionID);
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and stores the
   * new session in its own cache, in its own case.
   */
  public UamsEnumeration getSessions(String filter, int max)
      throws UamsException {
    UamsEnumeration sessions = storage.getSessions(filter, max);

    UamsEnumeration resEnum = sessions.hasMore() ?
                              keepEnum(sessions) :
                              sessions;

    return resEnum;
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and updates the
   * its own cache, in its own case.
   */
  public void closeSessions(String filter)
      throws UamsException {
    // Names are read before closing, because afterwards the filter may no longer match.
    // Integer.MAX_VALUE takes every match.
    UamsEnumeration sessions = storage.getSessions(filter, Integer.MAX_VALUE);

    while (sessions.hasMore()) {
      sessionCache.remove( ( (UamsSession) sessions.next()).getName());
    }

    storage.closeSessions(filter);
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and updates the
   * its own cache, in its own case.
   */
  public void resetIdleTime(String sessionName)
      throws UamsException {
    UamsSession session = getStoredSession(sessionName);
    // The cached instance is changed and the reset is passed on to the underlying storage.
    session.resetIdleTime();
    storage.resetIdleTime(sessionName);
  }

  /**
   * {@inheritDoc} <br>
   * The chashing mechanism takes over and updates the
   * its own cache, in its own case.
   */
  public void resetIdleTime(UamsSession session)
      throws UamsException {
    resetIdleTime(session.getName());
  }

  /**
   * Store sessions in the enumeration in the cache.
   *
   * @param keys  session enumaration
   *
   * @return new serializable session enumeration..
   */
  protected UamsEnumeration keepEnum(UamsEnumeration keys) throws UamsException {
    // The whole enumeration is read into memory before anything is cached.
    Vector v = new Vector();

    while (keys.hasMore()) {
      v.addElement(keys.next());
    }

    // cache again:
    int len = v.size();

    for (int i = 0; i < len; i++) {
      UamsSession sess = (UamsSession) v.elementAt(i);
      sessionCache.put(sess.getName(), sess,
                       sess.getExpiration() + postExpirationTimeout);
    }

    // The returned enumeration holds the same instances that were just cached, not clones.
    UamsEnumeration resEnum = new UamsSerializableEnumeration(v.elements());

    return resEnum;
  }

  /**
   * Return the cache that is used.
   */
  protected LRUTable getCache() {
    // When called from the constructor, sessionCache is still null, so each instance builds its
    // own cache; the lock is only shared across instances.
    if (sessionCache == null) {
      synchronized (BaseCachedSessionStorage.class) {
        if (sessionCache == null) {
          int cacheSize = UamsSystem.getPropertyInt(PN_MAX_SESSIONS_NUMBER,
                                                    DEFAULT_MAX_SESSIONS_NUMBER);

          sessionCache = new LRUTable(cacheSize, 0);
        }
      }
    }

    return sessionCache;
  }
}
