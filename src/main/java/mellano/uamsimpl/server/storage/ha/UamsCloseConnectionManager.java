/*
 * Deactivates the given JDBC connection pool as a UamsPoolDeactivator, synchronously in the
 * caller's own thread.
 */
package mellano.uamsimpl.server.storage.ha;

import mellano.uams.storage.UamsPoolDeactivator;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;

public class UamsCloseConnectionManager implements UamsPoolDeactivator {

	private JDBCConnectionPool m_pool = null;

	public UamsCloseConnectionManager(JDBCConnectionPool pool) {
		m_pool = pool;
	}
	
	public void deactivate() {
		m_pool.deactivate();		
	}
}
