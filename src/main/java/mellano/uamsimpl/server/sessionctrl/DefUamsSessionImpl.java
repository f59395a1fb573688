package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionExpiredException;
import mellano.uamsimpl.shared.utils.Clock;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * standard implementation of UamsSession
 */

public class DefUamsSessionImpl
        implements UamsSession
{
    ///////////////////////////////////////////////////
    // constants

    static final long serialVersionUID = 3721529014974120249L;

    public static final String SESSION_EXPIRATION_PN = "session.expiration";
    /**
     * Default in seconds, used when session.expiration is not set. The static block turns it into
     * millis, so 1800 gives 1,800,000 ms.
     */
    protected static int DEFAULT_SESSION_EXPIRATION = 1800;  // seconds; 0.5hour

    public static final int SESSION_EXPIRED = 1;           //session time period out.
    public static final int SESSION_LOCKED = 2;                   //session locked (unused)

    ///////////////////////////////////////////////////
    // members

    /** creation/last touch times, expiration time. */
    protected long lastTouchTime = -1, creationTime = -1, expirationTime = -1;
    /**
     * Static, so all sessions share one idle limit and one absolute lifetime, both read once when
     * the class loads.
     */
    protected static long idleExpiration,           //specifies the time to expiration.
            expirationTimeout;  //specifies the default expiration time.

    protected String userName = null;   //user principal name.
    protected String sessionName = null;
    protected UamsProperties props = null;
    protected Vector roles = null;            //stores role names.

    /**
     * implementation specific data model same as java.security.Principal
     */
    protected Object m_secret = null;

    ///////////////////////////////////////////////////
    // constructors

    static
    {
        Clock.getTimeMillis();
        // verify compares this directly with millisecond differences, so it is taken as millis.
        idleExpiration = ConstantsAccessor.getIdleTimeOut();
        // set the default session expiration.
        expirationTimeout = 1000 * UamsSystem.getPropertyInt(SESSION_EXPIRATION_PN,
                DEFAULT_SESSION_EXPIRATION);
    }


    public DefUamsSessionImpl(String i_sessName, UamsUser i_user)
            throws UamsException
    {

        // store properties and roles from the user.
        sessionName = i_sessName;
        // i_user must not be null, since name, properties and roles are all read from it. The
        // properties are cloned so later changes to the user's set do not reach the session. A
        // null set becomes an empty one, which getProperties can then clone.
        userName = i_user.getName();

        UamsProperties p = i_user.getProperties();
        props = p != null ? (UamsProperties) p.clone() : new UamsProperties();

        // Role names are copied once. Roles given to the user later are not seen here, apart from
        // what isInRole finds through the held roles.
        roles = new Vector();
        for (Enumeration uRs = i_user.getRoles();
             uRs.hasMoreElements();)
        {
            roles.addElement(uRs.nextElement());
        }
        // touch session (to set initial times).
        lastTouchTime = Clock.getTimeMillis();
        creationTime = lastTouchTime;
        // Absolute expiry is fixed at creation. With the default 1800 s, a session made at T
        // expires at T + 1,800,000 ms however often it is touched.
        expirationTime = lastTouchTime + expirationTimeout;
    }

    ///////////////////////////////////////////////////
    // API
    /**
     * idle time.
     *
     * @return time elapsed since last touch .
     */
    public long getIdleTime()
    {
        // Millis since the last touch. resetIdleTime moves lastTouchTime but never expirationTime.
        return Clock.getTimeMillis() - lastTouchTime;
    }
    /**
     * idle time limit.
     *
     * @return time limit (in millis) for valid sessions .
     */
    public long getIdleTimeout()
    {
        return idleExpiration;
    }
    /**
     * Reset the session's idle time.
     */
    public void resetIdleTime()
    {
        lastTouchTime = Clock.getTimeMillis();
    }

    public long getStartTime()
    {
        return creationTime;
    }

    public String getUserName()
    {
        return userName;
    }

    public long getExpiration()
    {
        return expirationTime;
    }

    public void setExpiration(long expiration)
    {
        // ignored
    }

    ///////////////////////////////////////////////////
    // stub
    public void setFlags(long flags)
    {
        // Error is not an Exception, so catch (Exception) blocks do not stop it from reaching the
        // caller.
        throw new Error("Unsupported operation: Session.setFlags");
    }

    public void clearFlags(long flags)
    {
        throw new Error("Unsupported operation: Session.clearFlags");
    }

    public boolean getFlags(long flags)
    {
        throw new Error("Unsupported operation: Session.getFlags");
    }

    public boolean getUpdatedFlags(long flags)
    {
        throw new Error("Unsupported operation: Session.getUpdatedFlags");
    }

    public long flagsToLong()
    {
        throw new Error("Unsupported operation: Session.getFlags");
    }

    public UamsProperties getProperties()
    {
        // Returns a copy, so callers cannot change session properties through it.
        return (UamsProperties) props.clone();
    }

    public void setProperties(UamsProperties props)
    {
        throw new Error("Unsupported operation: Session.setProperties");
    }

    public Object getProperty(String key)
    {
        return props != null ? props.get(key) : null;
    }

    public Object getProperty(String key, Object defaultValue)
    {
        Object value = getProperty(key);

        // A missing key and a stored null both give the default.
        return (value != null ? value : defaultValue);
    }

    public boolean setProperty(String key, Object val)
    {
        throw new Error("Unsupported operation: Session.setProperty");
    }

    public Object removeProperty(String key)
    {
        throw new Error("Unsupported operation: Session.removeProperty");
    }

    /**
     * adds a role to the session. rarely used; mostly for administration.
     */
    public boolean addRole(Principal role)
    {
        throw new Error("Unsupported operation: Session.addRole");
    }

    public boolean addRole(String rolename)
    {
        throw new Error("Unsupported operation: Session.addRole");
    }

    /**
     * removes a role from the session. rarely used; mostly for administration.
     */
    public boolean removeRole(Principal role)
    {
        throw new Error("Unsupported operation: Session.removeRole");
    }

    public boolean removeRole(String rolename)
    {
        throw new Error("Unsupported operation: Session.removeRole");
    }

    ///////////////////////////////////////////////////
    // implementation

    /**
     * checks wether the session user has the role specified.
     *
     * @param role is a role.
     * @return true if the user has role or false otherwise.
     */
    public boolean isInRole(Principal role)
    {
        return isInRole(role.getName());
    }

    /**
     * checks wether the session user has the role specified by name.
     *
     * @param rolename is a name of a role.
     * @return true if the user has the specified role or false otherwise.
     */
    public boolean isInRole(String rolename)
    {

        if (roles == null)
        {
            return false;
        }

        String roleDomain = null;
        String userDomain = null;
        String roleName = null;

        // A name like "a/b/admin" splits at the last slash into domain "a/b". A qualified role
        // matches only if the user name has the same domain prefix. Unqualified names skip the
        // domain check.
        int idx = rolename.lastIndexOf('/');
        if (idx != -1)
        {
            roleDomain = rolename.substring(0, idx);
            roleName = rolename.substring(idx + 1);
            int inx = userName.lastIndexOf('/');
            userDomain = (inx != -1 ? userName.substring(0, inx) : null);

            if (roleDomain != null && (userDomain == null || !roleDomain.equals(userDomain)))
            {
                return false;
            }
        }

        if (roleDomain != null && (userDomain == null || !roleDomain.equals(userDomain)))
        {
            return false;
        }

        // The direct match uses the full name as given, domain prefix included.
        if (roles.contains(rolename))
        {
            return true;
        }

        // Otherwise each held role is looked up through a temporary manager session and asked
        // whether it includes the requested role. The finally block closes that session on every
        // path, including the early return.
        UamsManager manager = UamsSystem.getUamsManager();
        try
        {
            Object session = manager.openUamsSession(null);
            try
            {
                int rolesCount = roles.size();
                for (int i = 0; i < rolesCount; i++)
                {
                    try
                    {
                        UamsRole role = manager.getRole(null, (String) roles.elementAt(i));
                        if (role != null && role.isInRole(rolename))
                        {
                            return true;
                        }
                    }
                    catch (Exception e)
                    {
                        // a held role that cannot be looked up is skipped.
                    }
                }
                return false;
            }
            finally
            {

                manager.closeUamsSession(session);
            }
        }
        catch (Exception e)
        {
            // A failure opening or closing the manager session gives false instead of an
            // exception.
            return false;
        }
    }

    /**
     * gets the roles (Principals) of the session owner.
     *
     * @return the session owner's roles.
     */
    public Enumeration getRoles()
    {
        // Enumerates the vector held by this session, not a copy.
        return roles.elements();
    }

    /**
     * verify owner
     */
    public void verify()
            throws UamsVerificationException
    {
        long currTime = Clock.getTimeMillis();
        // Either limit ends the session: the absolute expiry or the idle limit since the last
        // touch. Being exactly at a limit does not expire it.
        if (currTime > expirationTime || (currTime - lastTouchTime) > idleExpiration)
        {
            throw new UamsSessionExpiredException();
        }
    }

    /**
     * clones a session.
     */

    public synchronized Object clone()
            throws CloneNotSupportedException
    {
        // super.clone is shallow, so the copy shares the props and roles objects with the
        // original.
        DefUamsSessionImpl session = (DefUamsSessionImpl) super.clone();
        session.userName = userName;
        session.sessionName = sessionName;
        return session;
    }

    public boolean equals(Object another)
    {
        if (!(another instanceof UamsSession))
        {
            return false;
        }

        // Equality and hashCode depend only on the session name. Sessions with the same name but
        // different users are equal.
        return sessionName.equals(((UamsSession) another).getName());
    }
    /**
     * @inheritDoc
     */
    public String getName()
    {
        return sessionName;
    }

    public int hashCode()
    {
        return sessionName.hashCode();
    }

    public String toString()
    {
        // Gives "sessionName/userName", e.g. "s1/dom/joe".
        return sessionName + "/" + userName;
    }
	/**
     * Not supported!
     * @param name ignored
     */
    public void setName(String name)
    {
        throw new Error("Unsupported operation: setName");
    }
}
