/*
 * A session object that keeps all its data in its own fields: owner and session names, creation,
 * expiration and last-touch times in milliseconds, the idle timeout, a flag bitmask, a property
 * map and a list of role names. The idle deadline is last touch plus idle timeout. verify checks
 * the expiration first and then the idle deadline with extra slack. Equality and hash code depend
 * only on the session name, and clone gives the copy its own roles and properties.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.sessionctrl.UamsExtendedSession;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionExpiredException;
import mellano.uams.sessionctrl.UamsSessionIdleTimeoutException;

import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An implementation of the UamsExtendedSession that unlike the
 * UamsSessCtrlSession  implementation which uses sessionctrl modules for
 * all its data is self contained.
 */
class UamsSessFactorySession implements UamsExtendedSession {
    protected static String UNSUPPORTED_MSG = "Unsupported method";

    /**
     * The two-argument constructor leaves this at -1 until setIdleTimeout is called.
     */
    protected long idleTimeout = -1;
    static final long serialVersionUID = 3721529014974120249L;
    /**
     * Every constructor starts this at the creation time; resetIdleTime and setLastTouchTime move
     * it later.
     */
    protected long lastTouchTime = -1; // time of last idle reset in millisecs

    /**
     * Get time of last touch
     */
    @Override
    public long getLastTouchTime() {
        return lastTouchTime;
    }

    @Override
    public void setLastTouchTime(final long lastTouchTime) {
        // Stores the value as given, with no check that it moves forward.
        this.lastTouchTime = lastTouchTime;
    }

    protected long creationTime = -1; // creation time in millisecs
    /**
     * The two-argument constructor leaves this at -1, and then verify finds the session expired
     * until setExpiration is called.
     */
    protected long expirationTime = -1; // expiration time in millisecs
    protected long flags = 0; // attributes flags
    protected String userName = null; // name of user who owns session
    protected String sessionName = null; // name of the session
    protected UamsProperties props = null; // properties of this session
    /**
     * Holds role names as Strings; addRole(String) keeps out duplicates.
     */
    protected Vector roles = new Vector(); // session roles

    /**
     * Constructor.
     *
     * @param userName The owner of the session
     * @param sessionName The session name
     */
    public UamsSessFactorySession(String sessionName, String userName) {
        this.sessionName = sessionName;
        this.userName = userName;
        creationTime = System.currentTimeMillis();
        lastTouchTime = creationTime;
    }

    /**
     * Constructor
     *
     * @param userName
     * @param sessionName
     * @param expirationTimeout
     * @param idleTimeout
     */
    public UamsSessFactorySession(String sessionName,
                                  String userName,
                                  Long expirationTimeout,
                                  Long idleTimeout) {
        // The Long arguments are unboxed, so a null timeout throws NullPointerException.
        this(sessionName, userName, System.currentTimeMillis(), expirationTimeout,
             idleTimeout);
    }

    /**
     * Constructor
     *
     * @param userName
     * @param sessionName
     * @param creationTime
     * @param expirationTimeout
     * @param idleTimeout
     */
    public UamsSessFactorySession(String sessionName,
                                  String userName,
                                  Long creationTime,
                                  Long expirationTimeout,
                                  Long idleTimeout) {
        this.sessionName = sessionName;
        this.userName = userName;
        this.creationTime = creationTime;
        this.lastTouchTime = creationTime;
        // Creation 1000000 with an expiration timeout of 3600000 gives expiration 4600000.
        this.expirationTime = creationTime + expirationTimeout;
        this.idleTimeout = idleTimeout;
    }

    /**
     * Get time since last last action in millisecs
     */
    @Override
    public long getIdleTime() {
        // Milliseconds since the last touch, measured against the current clock.
        return System.currentTimeMillis() - lastTouchTime;
    }

    /*
     * (non-Javadoc)
     * @see
     * mellano/uams/sessionctrl/UamsExtendedSession#getAbsoluteIdleTime()
     */
    @Override
    public long getAbsoluteIdleTime() {
        // Last touch 1000000 with idle timeout 300000 gives an idle deadline of 1300000.
        return lastTouchTime + idleTimeout;
    }

    /**
     * Get idle timeout (upper bound)
     *
     * @return - Milliseconds of sessions idle timeout
     */
    @Override
    public long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetIdleTime() {
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartTime() {
        return creationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getExpiration() {
        return expirationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpiration(long expiration) {
        expirationTime = expiration;
    }

    /**
     * Set session creation time
     *
     * @param creationTime
     */
    public void setCreationTime(long creationTime) {
        // Changes only the creation time; last touch and expiration stay as they were.
        this.creationTime = creationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlags(long flags) {
        // Adds bits with OR instead of replacing the mask: 0b0101 after setFlags(0b0010) is
        // 0b0111.
        this.flags |= flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearFlags(long flags) {
        // Clears only the given bits: 0b0111 after clearFlags(0b0101) is 0b0010.
        this.flags &= ~flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getFlags(long flags) {
        // True only when every bit in the argument is set: with 0b0110 stored, 0b0100 gives true
        // and 0b0101 gives false; an argument of 0 always gives true.
        return (flags & ~this.flags) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getUpdatedFlags(long flags) {
        // No separate updated state exists, so this is the same test as getFlags.
        return getFlags(flags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long flagsToLong() {
        return flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UamsProperties getProperties() {
        return props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getProperty(String key) {
        return props != null ? props.get(key) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getProperty(String key, Object defaultValue) {
        Object value = getProperty(key);
        // A missing key and a key stored with null both yield the default.
        return value != null ? value : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperties(UamsProperties props) {
        this.props = props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setProperty(String key, Object val) {
        // Needs a property map set through setProperties first, and always reports true.
        props.put(key, val);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object removeProperty(String key) {
        return props.remove(key);
    }

    /**
     * Add a new role to this session
     */
    public boolean addRole(Object role) {
        boolean retVal = true;
        // A role that is neither a Principal nor a String is not added, yet the result is still
        // true.
        if (role instanceof Principal) {
            retVal = addRole((Principal)role);
        } else if (role instanceof String) {
            retVal = addRole((String)role);
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addRole(Principal role) {
        // Principals are stored by name, so a Principal and a String with the same name count as
        // one role.
        return addRole(role.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addRole(String rolename) {
        if (roles.contains(rolename)) {
            return false;
        }
        roles.add(rolename);
        return true;
    }

    /**
     * Remove a role from this session
     */
    @Override
    public boolean removeRole(Principal role) {
        return removeRole(role.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeRole(String rolename) {
        // Null is turned away here before the list is searched.
        if (rolename == null) {
            return false;
        }
        return roles.remove(rolename);
    }

    /**
     * Check if a role is present in this sesssion
     */
    @Override
    public boolean isInRole(Principal role) {
        return isInRole(role.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInRole(String rolename) {
        if (roles == null) {
            return false;
        }
        if (roles.contains(rolename)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration getRoles() {
        // Enumerates the live Vector, so changes made while enumerating show up in it.
        return roles.elements();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verify() throws UamsVerificationException {
        long currTime = System.currentTimeMillis();
        // Expiration is checked first, so a session past both deadlines reports expiry; the idle
        // check allows SessionIdleRefreshModule.SESS_IDLE_REFRESH_TIMEFRAME_SIZE of slack beyond
        // the idle timeout.
        if (currTime > expirationTime) {
            // The formatter is local to this call, so no formatter is shared between threads.
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            throw new UamsSessionExpiredException(String.format("Now=%s Expiration=%s", dateFormater.format(currTime),
                                                                dateFormater.format(getExpiration())));
        } else if (currTime - lastTouchTime > idleTimeout + SessionIdleRefreshModule.SESS_IDLE_REFRESH_TIMEFRAME_SIZE) {
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            throw new UamsSessionIdleTimeoutException(String.format("Now=%s Idle=%s", dateFormater.format(currTime),
                                                                    dateFormater.format(getAbsoluteIdleTime())));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
        UamsSessFactorySession session;
        // Object.clone is shallow, so the roles Vector and props are copied for the clone.
        session = (UamsSessFactorySession)super.clone();
        session.userName = userName;
        session.sessionName = sessionName;
        session.roles = (Vector)roles.clone();
        // A session with no property map gives a clone with none.
        session.props = props != null ? (UamsProperties)props.clone() : null;
        return session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object another) {
        // Any UamsSession with the same name is equal, whatever its class or other fields, which
        // matches hashCode.
        if (another instanceof UamsSession == false) {
            return false;
        }
        return sessionName.equals(((UamsSession)another).getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return sessionName;
    }

    /**
     * Sets the sessions idle timeout
     *
     * @param newIdleTimeout - time in milliseconds
     */
    public void setIdleTimeout(long newIdleTimeout) {
        this.idleTimeout = newIdleTimeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash follows the name, so a session held in a hash-based collection should be taken
        // out before setName and put back afterwards.
        return sessionName.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuffer sb =
            new StringBuffer().append("Session name: ").append(sessionName).append('\n').append("Owner name : ").append(userName).append('\n').append("Expired at: ").append(expirationTime).append('\n').append("Last touched: ").append(lastTouchTime).append('\n').append("Flags : ").append(Long.toHexString(flags)).append('\n').append("Roles: ");
        if (roles == null) {
            sb.append("none\n");
        } else {
            // Prints the role count and then one role per tab-indented line.
            sb.append(roles.size()).append('\n');
            for (int i = 0; i < roles.size(); i++) {
                sb.append('\t').append(roles.elementAt(i)).append('\n');
            }
        }
        sb.append("Properties: ");
        if (props == null) {
            sb.append("none\n");
        } else {
            sb.append('\n');
            sb.append(props);
        }
        sb.append('\n');
        return sb.toString();
    }

    /* (non-Javadoc)
    * @see mellano.uams.sessionctrl.UamsExtendedSession#setName(java.lang.String)
    */
    @Override
    public void setName(String newSessionName) {
        this.sessionName = newSessionName;
    }

}
