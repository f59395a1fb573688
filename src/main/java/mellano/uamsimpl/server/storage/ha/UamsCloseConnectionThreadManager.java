/*
 * Deactivates the given JDBC connection pool on a new thread, so deactivate returns at once; each
 * instance can be started only once.
 */
package mellano.uamsimpl.server.storage.ha;

import mellano.uams.storage.UamsPoolDeactivator;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;

public class UamsCloseConnectionThreadManager extends Thread implements UamsPoolDeactivator {

	private JDBCConnectionPool m_pool = null;

	public UamsCloseConnectionThreadManager(JDBCConnectionPool pool) {
		m_pool = pool;
	}
	
	public void deactivate() {
		start();
	}
	
	public void run() {
		m_pool.deactivate();		
	}
}
