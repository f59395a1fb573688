package mellano.uamsimpl.server.storage.ha;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for an isolated, thread specific HA marker functionality.
 * This class has a thread specific static 'set' of flags.
 * The mark could be with no argument or with a name of pool.
 * The marks should be written at the beginning of any method execution,
 * which requires a connection to DB, like application facade method, and
 * deleted at the exit of this method.
 */
public final class HABouncingMediator {

    /**
     * Keys of the per-thread map.
     */
    private enum LocalProperty {
        MARK,
        POOL_NAME
    }

    /**
     * Holds the mark properties of the current thread; null when the thread is not marked.
     */
    private static ThreadLocal<Map<LocalProperty, Object>> threadLocal = new ThreadLocal<Map<LocalProperty, Object>>();
    
    /**
     * With no pool name, getMarkedPoolName returns null, and the cluster then uses the redundant
     * pool of the active one.
     */
    public static void mark() {
    	Map<LocalProperty, Object> props = new HashMap<LocalProperty, Object>(1);
    	props.put(LocalProperty.MARK, Boolean.TRUE);
    	threadLocal.set(props);
    }

    public static void unmark() {
    	// Clears both the mark and the pool name for this thread.
    	threadLocal.set(null);
    }
    
    public static void mark(final String poolname) {
    	Map<LocalProperty, Object> props = new HashMap<LocalProperty, Object>(2);
    	props.put(LocalProperty.MARK, Boolean.TRUE);
    	props.put(LocalProperty.POOL_NAME, poolname);
    	// Each mark replaces the thread's whole map, so an earlier pool name does not survive.
    	threadLocal.set(props);
    }

    public static boolean isMarked() {
    	Map<LocalProperty, Object> props = threadLocal.get();
    	if (props != null) {
    		Boolean res = (Boolean)props.get(LocalProperty.MARK);
    		return res == null ? false : res.booleanValue();
    	}
    	return false;
    }
    
    public static String getMarkedPoolName() {
    	Map<LocalProperty, Object> props = threadLocal.get();
    	if (props != null) {
    		return (String) props.get(LocalProperty.POOL_NAME);
    	} else {
    		return null;
    	}
    }
}
