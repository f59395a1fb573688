package mellano.uamsimpl.server.storage.cache;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;

import java.security.Principal;

/**
 * Caching impelentation of UamsManager interface. This manager does not cache
 * either subjects nor domains. Different types of objects are cached using
 * different tables (which are LRUTables), and different method refers to
 * different tables.<br>
 * Properties used in this class:<br>
 * <ul>
 * <li><b>cache.users.size</b> - defines size of user cache, default value
 * is <code>{@value #DEFAULT_USER_CACHE_SIZE}</code>.</li>
 * <li><b>cache.users.ttl</b> - defines TTL for user cache, default value
 * is <code>{@value #DEFAULT_USER_CACHE_TTL}</code>.</li>
 * <li><b>cache.roles.size</b> - defines size of role cache, default value
 * is <code>{@value #DEFAULT_ROLE_CACHE_SIZE}</code>.</li>
 * <li><b>cache.roles.ttl</b> - defines TTL for role cache, default value
 * is <code>{@value #DEFAULT_ROLE_CACHE_TTL}</code>.</li>
 * <li><b>cache.storage.class</b> - defines class to be used for real storage,
 * everything, that is not in cache is assrted to be in this class. Defailt
 * value is <code>{@value #DEFAULT_UAMS_MANAGER_CLASS}</code>.</li>
 * <li><b>cache.null.ttl</b> - wneh item is not found in backend, it is cached
 * as <code>null</code>: this property controls max time it stays in memory.
 * Default value is <code>{@value #DEFAULT_NULL_CACHE_TTL}</code>.</li>
 * </ul>
 * 
 * 
 */
public class CachingManagerImpl implements UamsManager {

    protected static final String PN_USER_CACHE_SIZE = "cache.users.size";

    protected static final String PN_USER_CACHE_TTL = "cache.users.ttl";

    protected static final String PN_ROLE_CACHE_SIZE = "cache.roles.size";

    protected static final String PN_ROLE_CACHE_TTL = "cache.roles.ttl";

    protected static final String PN_UAMS_MANAGER_CLASS = "cache.storage.class";

    protected static final String PN_NULL_CACHE_TTL = "cache.null.ttl";

    /**
     * Default size os user table
     */
    public static final int DEFAULT_USER_CACHE_SIZE = 20;

    /**
     * Default size os role table
     */
    public static final int DEFAULT_ROLE_CACHE_SIZE = 10;

    /**
     * Default user cache TTL (in seconds)
     */
    public static final int DEFAULT_USER_CACHE_TTL = 60 * 15; // after 15 minutes

    /**
     * Default role cache TTL (in seconds)
     */
    public static final int DEFAULT_ROLE_CACHE_TTL = 60 * 15; // after 15 minutes

    /**
     * Default null object cache (in seconds)
     */
    public static final int DEFAULT_NULL_CACHE_TTL = 10; // after 10 seconds

    /**
     * Defines the manager to be actually usid
     */
    public static final String DEFAULT_UAMS_MANAGER_CLASS = "mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl";

    protected UamsManager m_storage = null;

    protected LRUTable m_userCache = null;

    protected LRUTable m_roleCache = null;

    protected UamsTicketHelper m_ticketHelper = null;

    protected Object m_secret = null;

    protected long nullCacheTTL;

    public CachingManagerImpl() {
        int userTTL = UamsSystem.getPropertyInt(PN_USER_CACHE_TTL,
            DEFAULT_USER_CACHE_TTL);
        m_userCache = new LRUTable(UamsSystem.getPropertyInt(PN_USER_CACHE_SIZE,
            DEFAULT_USER_CACHE_SIZE), userTTL);
        int roleTTL = UamsSystem.getPropertyInt(PN_ROLE_CACHE_TTL,
            DEFAULT_ROLE_CACHE_TTL);
        m_roleCache = new LRUTable(UamsSystem.getPropertyInt(PN_ROLE_CACHE_SIZE,
            DEFAULT_ROLE_CACHE_SIZE), roleTTL);
        nullCacheTTL = 1000L * UamsSystem.getPropertyInt(PN_NULL_CACHE_TTL,
            DEFAULT_NULL_CACHE_TTL);
        try {
            m_storage = (UamsManager) Class.forName(
                UamsSystem.getProperty(PN_UAMS_MANAGER_CLASS,
                    DEFAULT_UAMS_MANAGER_CLASS)).newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            System.err
                .println("Failed to intialialize cache manager: class not found.");
            throw new Error(cnfe.toString());
        }
        catch (InstantiationException ie) {
            System.err
                .println("Failed to intialialize cache manager: instantiation.");
            throw new Error(ie.toString());
        }
        catch (IllegalAccessException iae) {
            System.err
                .println("Failed to intialialize cache manager: illegal access.");
            throw new Error(iae.toString());
        }
        m_ticketHelper = UamsAuthentication.getTicketHelper(m_secret);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#openUamsSession(java.security.Principal)
     */
    public Object openUamsSession(Principal owner) throws UamsException {
        return m_storage.openUamsSession(owner);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#closeUamsSession(java.lang.Object)
     */
    public void closeUamsSession(Object session) throws UamsException {
        m_storage.closeUamsSession(session);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#addUser(java.lang.Object,
     *           mellano.uams.UamsUser)
     */
    public void addUser(Object session, UamsUser user) throws UamsException {
        String name = user.getName();
        CacheResult cr;
        if ((cr = m_userCache.get(name)) != null && cr.getObject() != null) {
            throw new UamsDuplicationException("user " + name
                + " already exists");
        }
        try {
            user = (UamsUser) user.clone();
        }
        catch (CloneNotSupportedException e) {
            UamsException uex = new UamsOperationException(-1, UamsException
                .getNestedMessage(e.getMessage(), e));
            System.out.println("clone failed: " + uex);
            e.printStackTrace();
            throw uex;
        }
        m_storage.addUser(session, user);
        m_userCache.put(name, user);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeUser(java.lang.Object,
     *           java.security.Principal)
     */
    public void removeUser(Object session, Principal p) throws UamsException {
        removeUser(session, p.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeUser(java.lang.Object,
     *           java.lang.String)
     */
    public void removeUser(Object session, String name) throws UamsException {
        m_storage.removeUser(session, name);
        // TODO probably, this entry could be substituted with null
        m_userCache.remove(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#getUser(java.lang.Object,
     *           java.security.Principal)
     */
    public UamsUser getUser(Object session, Principal p) throws UamsException {
        return getUser(session, p.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#getUser(java.lang.Object,
     *           java.lang.String)
     */
    public UamsUser getUser(Object session, String name) throws UamsException {
        String nameStr = (m_ticketHelper.isTicket(m_secret, name)) ? m_ticketHelper
            .getPrincipalName(m_secret, name)
            : name;
        CacheResult res = m_userCache.get(nameStr);
        UamsUser user = (res != null) ? (UamsUser) res.getObject() : null;
        if (res != null && user == null) {
            // cached result is null, meaning earlier operation returned
            // "not found"
            throw new UamsNotFoundException();
        }
        if (user == null) {
            try {
                user = m_storage.getUser(session, name);
                m_userCache.put(nameStr, user);
            }
            catch (UamsNotFoundException e) {
                m_userCache.put(nameStr, null, System.currentTimeMillis()
                    + nullCacheTTL);
                // re-throw exception to report
                throw e;
            }
        }

        try {
            user = (UamsUser) user.clone();
        }
        catch (CloneNotSupportedException e) {
            UamsException uex = new UamsOperationException(-1, UamsException
                .getNestedMessage(e.getMessage(), e));
            System.out.println("clone failed: " + uex);
            e.printStackTrace();
            throw uex;
        }
        return user;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#setUser(java.lang.Object,
     *           mellano.uams.UamsUser)
     */
    public void setUser(Object session, UamsUser user) throws UamsException {
        String name = user.getName();

        try {
            user = (UamsUser) user.clone();
        }
        catch (CloneNotSupportedException e) {
            UamsException uex = new UamsOperationException(-1, UamsException
                .getNestedMessage(e.getMessage(), e));
            System.out.println("clone failed: " + uex);
            e.printStackTrace();
            throw uex;
        }
        m_storage.setUser(session, user);
        m_userCache.put(name, user);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#getUsers(java.lang.Object,
     *           java.lang.String, long)
     */
    public UamsEnumeration getUsers(Object session, String filter, long max)
        throws UamsException {
        return m_storage.getUsers(session, filter, max);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#addRole(java.lang.Object,
     *           mellano.uams.UamsRole)
     */
    public void addRole(Object session, UamsRole role) throws UamsException {
        String name = role.getName();
        CacheResult cr;
        if ((cr = m_roleCache.get(name)) != null && cr.getObject() != null) {
            throw new UamsDuplicationException("role " + name
                + " already exists");
        }
        try {
            role = (UamsRole) role.clone();
        }
        catch (CloneNotSupportedException e) {
            UamsException uex = new UamsOperationException(-1, UamsException
                .getNestedMessage(e.getMessage(), e));
            System.out.println("clone failed: " + uex);
            e.printStackTrace();
            throw uex;
        }
        m_storage.addRole(session, role);
        m_roleCache.put(name, role);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeRole(java.lang.Object,
     *           java.security.Principal)
     */
    public void removeRole(Object session, Principal role)
        throws UamsException {
        removeRole(session, role.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeRole(java.lang.Object,
     *           java.lang.String)
     */
    public void removeRole(Object session, String name) throws UamsException {
        m_storage.removeRole(session, name);
        // TODO probably, this entry could be substituted with null
        m_roleCache.remove(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#getRole(java.lang.Object,
     *           java.security.Principal)
     */
    public UamsRole getRole(Object session, Principal p) throws UamsException {
        return getRole(session, p.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#getRole(java.lang.Object,
     *           java.lang.String)
     */
    public UamsRole getRole(Object session, String name) throws UamsException {
        CacheResult res = m_roleCache.get(name);
        UamsRole r = (res != null) ? (UamsRole) res.getObject() : null;
        if (res != null && r == null) {
            // cached result is null, meaning earlier operation returned
            // "not found"
            throw new UamsNotFoundException();
        }
        if (r == null) {
            try {
                r = m_storage.getRole(session, name);
                m_roleCache.put(name, r);
            }
            catch (UamsNotFoundException e) {
                m_roleCache.put(name, null, System.currentTimeMillis()
                    + nullCacheTTL);
                // re-throw exception to report
                throw e;
            }
        }

        try {
            r = (UamsRole) r.clone();
        }
        catch (CloneNotSupportedException e) {
            UamsException uex = new UamsOperationException(-1, UamsException
                .getNestedMessage(e.getMessage(), e));
            System.out.println("clone failed: " + uex);
            e.printStackTrace();
            throw uex;
        }

        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#setRole(java.lang.Object,
     *           mellano.uams.UamsRole)
     */
    public void setRole(Object session, UamsRole role)
        throws UamsNotFoundException, UamsException {
        String name = role.getName();

        try {
            role = (UamsRole) role.clone();
        }
        catch (CloneNotSupportedException e) {
            UamsException uex = new UamsOperationException(-1, UamsException
                .getNestedMessage(e.getMessage(), e));
            System.out.println("clone failed: " + uex);
            e.printStackTrace();
            throw uex;
        }

        m_storage.setRole(session, role);
        m_roleCache.put(name, role);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#getRoles(java.lang.Object,
     *           java.lang.String, long)
     */
    public UamsEnumeration getRoles(Object session, String filter, long max)
        throws UamsException {
        return m_storage.getRoles(session, filter, max);
    }

}
