/*
 * Adds methods that drop the user cache, the role cache or both by putting new, empty LRUTable
 * instances in place of the old ones, so the next getUser or getRole goes to the backing storage
 * again.
 */
package mellano.uamsimpl.server.storage.cache;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.LRUTable;

/**
 * Caching manager whose internal caches can be reset on demand, using
 * <code>refreshAll</code>, <code>refreshUsers</code> or <code>refreshRoles</code>.
 * 
 */
public class RefreshCachingManagerImpl extends CachingManagerImpl {

    /**
     * removes all internal caches 
     * 
     * @throws UamsException
     */
    public void refreshAll() throws UamsException {
        // Properties are read again, so a changed cache size or TTL takes effect here; cached
        // not-found entries are dropped along with real ones.
        int userTTL = UamsSystem.getPropertyInt(PN_USER_CACHE_TTL,
            DEFAULT_USER_CACHE_TTL);
        m_userCache = new LRUTable(UamsSystem.getPropertyInt(PN_USER_CACHE_SIZE,
            DEFAULT_USER_CACHE_SIZE), userTTL);
        int roleTTL = UamsSystem.getPropertyInt(PN_ROLE_CACHE_TTL,
            DEFAULT_ROLE_CACHE_TTL);
        m_roleCache = new LRUTable(UamsSystem.getPropertyInt(PN_ROLE_CACHE_SIZE,
            DEFAULT_ROLE_CACHE_SIZE), roleTTL);
    }

    /**
     * removes user cache 
     * 
     * @throws UamsException
     */
    public void refreshUsers() throws UamsException {
        int userTTL = UamsSystem.getPropertyInt(PN_USER_CACHE_TTL,
            DEFAULT_USER_CACHE_TTL);
        m_userCache = new LRUTable(UamsSystem.getPropertyInt(PN_USER_CACHE_SIZE,
            DEFAULT_USER_CACHE_SIZE), userTTL);

    }

    /**
     * removes role cache 
     * 
     * @throws UamsException
     */
    public void refreshRoles() throws UamsException {
        // Only the role table is replaced; cached users stay until they expire or are evicted.
        int roleTTL = UamsSystem.getPropertyInt(PN_ROLE_CACHE_TTL,
            DEFAULT_ROLE_CACHE_TTL);
        m_roleCache = new LRUTable(UamsSystem.getPropertyInt(PN_ROLE_CACHE_SIZE,
            DEFAULT_ROLE_CACHE_SIZE), roleTTL);
    }

}
