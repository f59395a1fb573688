/*
 * Builds a JOLT connection pool from module configuration and offers the pool object itself as the
 * module's service. init chooses a thread-based or a plain pool from the use.threads switch. It
 * copies each configured connection and tuning property into a java.util.Properties under the key
 * the pool reads, then initialises the pool and creates its connections, in that order. getService
 * hands out that same pool, and terminate closes its connections and drops the reference.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.ThreadJoltConnectionPool;

import java.util.Properties;

public class JoltObjectPoolModule extends UamsAbstractModule {

    public static final String PN_JOLT_URL = "url";
    public static final String PN_JOLT_USER = "user";
    public static final String PN_JOLT_PASSWORD = "password";
    public static final String PN_RESOURCE_LIMIT = "resource.limit";
    public static final String PN_EXPIRATION_TIME = "expiration.time";
    public static final String PN_WAIT_TIME = "wait.time";
    public static final String PN_IDLE_TIME = "idle.time";
    public static final String PN_ACTION_TIME = "action.time";
    public static final String PN_CLEANER_SLEEP_TIME = "cleaner.sleep.time";
    public static final String PN_GRANTED_FREE = "granted.free";
    public static final String PN_TRACK_RESOURCE = "track.resource";
    public static final String PN_POOL_NAME = "connection.pool.name";

    /**
     * Defaults to false, which selects the plain Pool subclass.
     */
    public static final String PN_USE_THREADS = "use.threads";
    public static final boolean DEFAULT_USE_THREADS = false;


    /**
     * Pointer to connection object
     */
    protected JoltConnectionPool m_pool = null;

    /**
     * @see mellano.uams.module.UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext,mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        boolean useThreads = props.getBoolean(PN_USE_THREADS, DEFAULT_USE_THREADS);
        if (useThreads)
            m_pool = new ThreadPool();
        else
            m_pool = new Pool();
        // Only properties present in the configuration are copied; an absent one is simply not set
        // in the Properties passed to the pool.
        Properties p = new Properties();
        String tempProp = null;
        // Several keys are renamed for the pool: user becomes joltUser, url joltUrl, password
        // joltPwd, action.time connection.pool.action.time and connection.pool.name pool.name; the
        // other keys keep their names.
        if ((tempProp = props.getString(PN_JOLT_USER, null)) != null)
            p.put("joltUser", tempProp);
        if ((tempProp = props.getString(PN_JOLT_URL, null)) != null)
            p.put("joltUrl", tempProp);
        if ((tempProp = props.getString(PN_JOLT_PASSWORD, null)) != null)
            p.put("joltPwd", tempProp);
        if ((tempProp = props.getString(PN_RESOURCE_LIMIT, null)) != null)
            p.put("resource.limit", tempProp);
        if ((tempProp = props.getString(PN_CLEANER_SLEEP_TIME, null)) != null)
            p.put("cleaner.sleep.time", tempProp);
        if ((tempProp = props.getString(PN_EXPIRATION_TIME, null)) != null)
            p.put("expiration.time", tempProp);
        if ((tempProp = props.getString(PN_GRANTED_FREE, null)) != null)
            p.put("granted.free", tempProp);
        if ((tempProp = props.getString(PN_IDLE_TIME, null)) != null)
            p.put("idle.time", tempProp);
        if ((tempProp = props.getString(PN_ACTION_TIME, null)) != null)
            p.put("connection.pool.action.time", tempProp);
        if ((tempProp = props.getString(PN_WAIT_TIME, null)) != null)
            p.put("wait.time", tempProp);
        if ((tempProp = props.getString(PN_TRACK_RESOURCE, null)) != null)
            p.put("track.resource", tempProp);
        if ((tempProp = props.getString(PN_POOL_NAME, null)) != null)
            p.put("pool.name", tempProp);


        // The pool receives the copied settings through init before createConnections is called.
        m_pool.init(p);
        m_pool.createConnections();
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        m_pool.closeAll();
        m_pool = null;
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService() {
        // Returns the pool object itself, the same instance on every call; the cast holds because
        // both Pool and ThreadPool implement UamsService. After terminate it returns null.
        return (UamsService) m_pool;
    }

    /**
     * These two empty subclasses only add UamsService to the plain and thread-based pool types, so
     * either one can be returned as this module's service.
     */
    protected class Pool extends JoltConnectionPool implements UamsService {
    }

    protected class ThreadPool extends ThreadJoltConnectionPool implements UamsService {
    }
}
