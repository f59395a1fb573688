package mellano.uamsimpl.server.storage.rdbms;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;

import java.util.Properties;

/**
 * Extends the JDBCConnectionPool by keeping some information about the RDBMS-specific error code.
 * Allows to differentiate between localy caused duplication errors an RDBMS-generated ones.
 * 
 * @see mellano.uamsimpl.shared.utils.JDBCConnectionPool
 */

public class JDBCObjectPool extends JDBCConnectionPool {

	/** SQL server key duplication error code. */
	protected final static int SQL_SERVER_KEY_DUPLICATION_CODE = 2627;
	
	/** Oracle server key duplication error code. */
 	protected final static int ORACLE_KEY_DUPLICATION_CODE = 1;

	/** 
	 * Name of the properties containing the duplication error code.
	 * Defaults to the Oracle duplication error code.
	 */
	protected final static String PN_KEY_DUPLICATION_CODE = "rdbms.objectpool.error.code.duplication";
	
	/** Property containing the duplication error code. */
	protected int m_keyDuplicationCode = ORACLE_KEY_DUPLICATION_CODE;
	
	/** Constructor with properties object passed */
	public JDBCObjectPool(Properties p) {
		init(p);
		m_keyDuplicationCode = UamsSystem.getPropertyInt(PN_KEY_DUPLICATION_CODE, m_keyDuplicationCode);
	}

	/** 
	 * Empty constructor.
	 */
	public JDBCObjectPool() {
	}
	
	/** return the error code of the duplication (key already exists) error */
	public int getKeyDuplicationCode() {
		return m_keyDuplicationCode;
	}
	
}
