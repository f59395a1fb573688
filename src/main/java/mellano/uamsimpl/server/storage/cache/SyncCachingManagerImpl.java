package mellano.uamsimpl.server.storage.cache;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uamsimpl.server.storage.sync.StorageSyncManager;
import mellano.uamsimpl.server.storage.sync.SyncStorage;
import mellano.uamsimpl.shared.utils.CacheResult;

import java.lang.reflect.Constructor;
import java.security.Principal;

/**
 * Caching manager that reports changes and removals to a synchronizer
 * ({@link mellano.uamsimpl.server.storage.sync.StorageSyncManager}
 * implementation) and drops cached objects removed elsewhere. Synchronizer
 * class could be set using <code>cache.syncronization.manager.class</code>
 * property, the default one is set using static property
 * {@link #DEFAULT_CACH_SYNCHRONIZER_CLASS}. The messanger class passed to the
 * synchronizer is set using property {@link #UAMS_SYNC_MESSANGER_CLASS}.
 * 
 *  
 */
public class SyncCachingManagerImpl extends CachingManagerImpl implements
        SyncStorage {
    public static String UAMS_CACH_SYNCHRONIZER_CLASS = "cache.syncronization.manager.class";

    public static String DEFAULT_CACH_SYNCHRONIZER_CLASS = "mellano.uamsimpl.server.storage.sync.StorageSyncManager";

    public static String UAMS_SYNC_MESSANGER_CLASS = "cache.syncronization.messanger.class";

    public static String DEFAULT_UAMS_SYNC_MESSANGER = "mellano.uamsimpl.server.storage.sync.udp.CacheSyncUDPMessanger";

    StorageSyncManager synchronizer;

    public SyncCachingManagerImpl() throws UamsException {
        super();
        String synchronizerName = UamsSystem.getProperty(
                UAMS_CACH_SYNCHRONIZER_CLASS, DEFAULT_CACH_SYNCHRONIZER_CLASS);
        String messangerName = UamsSystem.getProperty(UAMS_SYNC_MESSANGER_CLASS,
                DEFAULT_UAMS_SYNC_MESSANGER);

        try {
            Class synchronizerClass = Class.forName(synchronizerName);
            Class[] ctorArgsType = {
                    Class.forName("mellano.uamsimpl.server.storage.sync.SyncStorage"),
                    messangerName.getClass() };
            Constructor constr = synchronizerClass
                    .getConstructor(ctorArgsType);
            Object[] ctorArgs = { this, messangerName };
            synchronizer = (StorageSyncManager) constr.newInstance(ctorArgs);
        }
        catch (ClassNotFoundException cnfe) {
            System.err.println("Failed to intialialize synchronizer class "
                    + synchronizerName + " : not found.");
            throw new Error(cnfe.toString());
        }
        catch (InstantiationException ie) {
            System.err.println("Failed to intialialize synchronizer class "
                    + synchronizerName + " : instantiation.");
            throw new Error(ie.toString());
        }
        catch (IllegalAccessException iae) {
            System.err.println("Failed to intialialize synchronizer class "
                    + synchronizerName + " : illegal access.");
            throw new Error(iae.toString());
        }
        catch (Exception genEx) {
            System.err.println("General failure on intialialize synchronizer class "
                            + synchronizerName + " : " + genEx.toString());
            throw new Error(genEx.toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uamsimpl.server.storage.sync.SyncStorage#addObject(java.lang.Object)
     */
    public void addObject(Object obj) {
        return; // nothing to cache yet, we don't know anything about the
                // object
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uamsimpl.server.storage.sync.SyncStorage#setObject(java.lang.Object)
     */
    public void setObject(Object obj) {
        // the UamsManager's "set.." methods called after user performed any
        // modification on cached object itself and therefore after the object
        // has
        // been successfully stored, so this is nothing to do here
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uamsimpl.server.storage.sync.SyncStorage#removeObject(java.lang.Object)
     */
    public void removeObject(Object obj) {
        Principal p = (Principal) obj;
        if (obj instanceof UamsUser) {
            synchronized (m_userCache) {
                try {
                    m_userCache.remove(p.getName());
                }
                catch (Exception ex) {
                    System.err.println("Failed to remove " + p.getName()
                            + " : " + ex);
                }
            }
        }
        else if (obj instanceof UamsRole) {
            synchronized (m_roleCache) {
                try {
                    m_roleCache.remove(p.getName());
                }
                catch (Exception ex) {
                    System.err.println("Failed to remove " + p.getName()
                            + " : " + ex);
                }
            }
        }
        else {
            System.err.println("Unexpected class of object " + p.getName()
                    + " : " + obj.getClass().getName());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeUser(java.lang.Object,
     *      java.security.Principal)
     */
    public void removeUser(Object session, Principal p) throws UamsException {
        super.removeUser(session, p.getName());
        synchronizer.reportDelete(p);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeUser(java.lang.Object,
     *      java.lang.String)
     */
    public void removeUser(Object session, String name) throws UamsException {
        CacheResult cr = m_userCache.get(name);
        UamsUser obj = (cr != null) ? (UamsUser) cr.getObject() : null;
        if (obj == null) {
            // not cached: load it to have a principal to report
            obj = getUser(session, name);
        }
        removeUser(session, obj);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#setUser(java.lang.Object,
     *      mellano.uams.UamsUser)
     */
    public void setUser(Object session, UamsUser user) throws UamsException {
        super.setUser(session, user);
        synchronizer.reportChange(user);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeRole(java.lang.Object,
     *      java.security.Principal)
     */
    public void removeRole(Object session, Principal role)
            throws UamsException {
        super.removeRole(session, role.getName());
        synchronizer.reportDelete(role);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#removeRole(java.lang.Object,
     *      java.lang.String)
     */
    public void removeRole(Object session, String name) throws UamsException {
        CacheResult cr = m_roleCache.get(name);
        UamsRole obj = (cr != null) ? (UamsRole) cr.getObject() : null;
        if (obj == null) {
            // not cached: load it to have a principal to report
            obj = getRole(session, name);
        }
        removeRole(session, obj);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.UamsManager#setRole(java.lang.Object,
     *      mellano.uams.UamsRole)
     */
    public void setRole(Object session, UamsRole role)
            throws UamsNotFoundException, UamsException {
        super.setRole(session, role);
        synchronizer.reportChange(role);
    }
}
