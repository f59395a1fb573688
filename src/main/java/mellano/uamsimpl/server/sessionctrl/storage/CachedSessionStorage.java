package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.LRUTable;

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
public class CachedSessionStorage extends BaseCachedSessionStorage
{
    /**
     * The base constructor creates the storage and then calls the getCache below, so the cache
     * receives that storage.
     */
    public CachedSessionStorage()
    throws UamsException
    {
    }
    
    /**
     * Return the cache that is used.
     */
    protected LRUTable getCache()
    { 
      if (sessionCache == null)
      {
        // This is a separate lock from the one in the base getCache, which this method replaces.
        synchronized (CachedSessionStorage.class)
        {
          if (sessionCache == null)
          {
            int cacheSize = UamsSystem.getPropertyInt(PN_MAX_SESSIONS_NUMBER,
                                                         DEFAULT_MAX_SESSIONS_NUMBER);
            
            // Creating the cache starts its refresher threads. postExpirationTimeout holds its
            // field initializer value here, since nothing shown sets it earlier.
            sessionCache = new AutoSynchedCache(cacheSize, 0, postExpirationTimeout, storage);
          }
        }
      }
      
      return sessionCache;
    }
}
