/*
 * Holds one JDBCConnectionPool for audit logging, built when the class is first initialized from
 * four system properties and shared by every caller of getPool.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;

import java.util.Properties;

public class AuditJdbcPool {

	public static String PN_AUDIT_DB_DRIVER = "log.filter.global.driver";
	public static String PN_AUDIT_DB_URL = "log.filter.global.url";
	public static String PN_AUDIT_DB_USER = "log.filter.global.user";
	public static String PN_AUDIT_DB_PASSWORD = "log.filter.global.password";

	static JDBCConnectionPool jcp;
	
	static
	{
		String driver = UamsSystem.getProperty(PN_AUDIT_DB_DRIVER, null);
		String url = UamsSystem.getProperty(PN_AUDIT_DB_URL, null);
		String user = UamsSystem.getProperty(PN_AUDIT_DB_USER, null);
		String passwd = UamsSystem.getProperty(PN_AUDIT_DB_PASSWORD, null);		
		// Properties rejects null values, so any missing property makes put throw
		// NullPointerException, class initialization fails and every later use of the class fails
		// too.
		Properties prop = new Properties();
		prop.put("driverClassName", driver);
		prop.put("url", url);
		prop.put("user", user);
		prop.put("password", passwd);
		prop.put("testTable", "DUAL");
		jcp = new JDBCConnectionPool();
		jcp.init(prop);		
	}
	
	public static final JDBCConnectionPool getPool()
	{
		return jcp;
	}
}
