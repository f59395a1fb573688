// Stand-in for BEA Jolt's bea.jolt.pool.SessionPoolManager: the host's registry of named session pools.
package bea.jolt.pool;

import java.util.Hashtable;

public class SessionPoolManager {
	/** The pool manager the host (WebLogic's Jolt startup) sets up. */
	public static SessionPoolManager poolmgr = null;

	protected Hashtable pools = new Hashtable();

	public void createSessionPool(String poolName, String address, String user, String pwd) {
		pools.put(poolName, new SessionPool(address, user, pwd));
	}

	public SessionPool getSessionPool(String poolName) {
		return (SessionPool) pools.get(poolName);
	}
}
