package mellano.uamsimpl.server.storage.lock;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.server.storage.DelegationManagerImpl;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;

/**
 * User lockout support Uams manager implementation.  This class maintains
 * current account lockout information in cache and is used with a 
 * lower level implementation to perform actual storage operations
 * 
 */
public class LockManagerImpl extends DelegationManagerImpl 
{
    /**
     * Property naming the class of the lower manager that stores users; it must have a public
     * no-argument constructor, since it is created with newInstance.
     */
    protected static final String  PN_UAMS_MANAGER_CLASS = "lock.storage.class";
    protected static final String  PN_LOCK_SIZE = "lock.storage.size";
    protected static final String  DEFAULT_UAMS_MANAGER_CLASS = 
                                         "mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl";
    protected static final int     DEFAULT_LOCK_SIZE = 100;

    /**
     * Bad-login state keyed by principal name; getUser and setUser use the same key, so a ticket
     * and a plain name share one entry.
     */
    protected LRUTable             m_lockInfo;

    /**
     * Cached lockout state for one user: the last login date, as read and written with the false
     * flag, and the bad login count.
     */
    class LockInfo
    {
        long updateTime;
        long lastTime;
        int count;

        LockInfo(long time, int count)
        {
            lastTime = time;
            this.count = count;
            updateTime = System.currentTimeMillis();
        }
    }

    /**
     * Default constructor.  this constructor creates an LRUTable for
     * faster access to lockout information, and it uses the key 
     * PN_UAMS_MANAGER_CLASS as the name of the manager to be responsible
     * as the data storage provider
     *
     * @exception           Error in case low-level manager cannot be created
     */
    public LockManagerImpl() 
    {
	String temp=null;

	// Any exception while building the lower manager or the table ends construction with an Error,
	// so no instance exists without storage.
	try {
            setManager( (UamsManager) Class.forName(temp=UamsSystem.getProperty(PN_UAMS_MANAGER_CLASS,
                              DEFAULT_UAMS_MANAGER_CLASS)).newInstance() );
            int size = UamsSystem.getPropertyInt(PN_LOCK_SIZE, DEFAULT_LOCK_SIZE);
            // getLockoutTime is in milliseconds and the table takes whole seconds, so 1800000
            // becomes 1800.
            m_lockInfo = new LRUTable(size, (int)(UamsSystem.getLockoutTime() / 1000L));
	} catch (Exception e) {
            String msg = "LockgManagerImpl: Couldn't create lock manager.";
            System.out.println( msg );
            e.printStackTrace();
            throw new Error( msg );
        }
    }

    /**
     * Overriding the getUser method to update the user object returned with
     * appropriate lockout information
     *
     * @param session        session information
     * @param userId           user ID to retrieve
     *
     * @return UamsUser       user object
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsUser getUser( Object session, String userId )
        throws UamsException 
    {
        UamsUser user = super.getUser( session, userId );

        // A ticket is reduced to its principal name because setUser caches under user.getName().
        UamsTicketHelper th = UamsAuthentication.getTicketHelper(null);
        String uid = (th.isTicket(null,userId))
                   ? th.getPrincipalName(null, userId) : userId;

        CacheResult obj = m_lockInfo.get(uid);
        // Cached values replace the stored ones only when an entry exists; otherwise the stored
        // user is returned unchanged.
        if (obj != null) {
            LockInfo info = (LockInfo)obj.getObject();
            user.setBadLoginCount(info.count);
            user.setLoginDate(false, info.lastTime);
        }
        return user;
    }

    /**
     * Override setUser to update cache after storing the user info
     * through the low-level manager
     *
     * @param session        session info
     * @param user           user info to be set
     *
     * @exception UamsException  UAMS original exception
     */
    public void setUser( Object session, UamsUser user )
        throws UamsException 
    {
        // The lower manager stores first, so if it throws the cache is left as it was.
        super.setUser(session, user);
        int count = user.getBadLoginCount();
        String name = user.getName();

        // A positive count is cached; zero or below drops any entry, clearing the state getUser
        // would lay over the stored user.
        if (count > 0) { // cache
            long lastLoginDate = user.getLoginDate(false);
            CacheResult obj = m_lockInfo.get(name);
            if (obj == null) { // add entry
                // The third argument is the last login date plus the lockout period, both in
                // milliseconds.
                m_lockInfo.put( name, new LockInfo(lastLoginDate, user.getBadLoginCount()),
                                lastLoginDate+UamsSystem.getLockoutTime());
            } else {
                // An existing entry is updated in place, so the time given to put when it was
                // added does not move.
                LockInfo li = (LockInfo)obj.getObject();
                li.lastTime = lastLoginDate;
                li.count = user.getBadLoginCount();
                li.updateTime = System.currentTimeMillis();
            }
        } else { // check if entry exists, if so remove it
            CacheResult obj = m_lockInfo.get(name);
            if (obj != null) { // remove entry
                m_lockInfo.remove(name);
            }
        }
    }
}
