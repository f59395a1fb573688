/*
 * Pools JDBC connections. init reads the URL, credentials, optional driver class, Oracle trace
 * flag and statement cache settings from the given properties, then calls the parent pool's init.
 * createResource opens a connection through the loaded driver when one was named, and otherwise
 * through DriverManager, and turns on Oracle implicit statement caching when allowed.
 * validateResource probes a connection through its metadata, and expireResource closes it.
 * getConnection returns whatever the pool's getIndividualResource gives, cast to Connection.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

/**
 * This class is used to construct a resource pool for JDBC connections. Actual
 * configuration parameters are taken from the properties passed to init.
 */

public class JDBCConnectionPool extends ResourcePool
{
	/**
	 * Configuration parameters names public
	 */
	public static final String URL = "url";

	public static final String USER = "user";

	public static final String PASSWORD = "password";

	public static final String DRIVER = "driverClassName";

	public static final String TABLE = "testTable";

	public static final String DEFAULT_TABLE = "DUAL";

	public static final String PN_ORA_TRACE = "ora.trace";

	public static final String ORA_TRACE_STM = "alter session set sql_trace=true";

	// JDBC optimization (statement cache)
	public static final String PN_JDBC_OPT = "jdbc.optimization";

	public static final String PN_JDBC_OPT_DEFAULT = "true";

	public static final String PN_JDBC_STATEMENTS_CACHE =
	    "jdbc.statement.cache.size";

	public static final int PN_JDBC_DEFAULT_STATEMENTS_CACHE = 15;

	private String url = null;

	private String user = null;

	private String password = null;

	private Driver driver = null;

	private Properties info = null;

	protected boolean isOraTrace = false;

        protected boolean ifJdbcOptimization = true;
        
        protected int jdbcCacheSize;
        
        private String dbType = null;

	/**
	 * Retrieve parameters from the properties and initializes driver if any
	 * 
	 */
	public void init(Properties env)
	{
		// The whole property set is kept because the driver path passes it to Driver.connect, so
		// every entry reaches the driver, not only user and password.
		info = env;

		// Get base url
		url = env.getProperty(URL);
		if (url == null)
		{
			TRACE("init", "Failed to get property " + URL);
		}
		// Get user
		user = env.getProperty(USER);
		if (user == null)
		{
			TRACE("init", "Failed to get property " + USER);
		}
		// Get password
		password = env.getProperty(PASSWORD);
		if (password == null)
		{
			TRACE("init", "Failed to get property " + PASSWORD);
		}
		// Get driver, if any
		String driverClassName = env.getProperty(DRIVER);
		if (driverClassName != null)
		{
			try
			{
				// If the class cannot be loaded or instantiated, driver stays null and
				// createResource falls back to DriverManager.
				driver = (Driver)Class.forName(driverClassName).newInstance();
			} catch (Exception e)
			{
				TRACE("init", "Driver " + driverClassName +
				    " couldn't be loaded/initiated");
			}
		}

		// Init Oracle sql trace if needed.

		String oraTraceStr = env.getProperty(PN_ORA_TRACE, null);
		// A missing property means no trace; otherwise only a value equal to true, ignoring case,
		// enables it.
		isOraTrace = oraTraceStr == null ? false : Boolean.valueOf(oraTraceStr).
		    booleanValue();

                String tmp = env.getProperty(PN_JDBC_OPT, PN_JDBC_OPT_DEFAULT);
                // Any value other than true, ignoring case, turns statement caching off; for
                // example, false or yes both disable it.
                if(!tmp.equalsIgnoreCase(PN_JDBC_OPT_DEFAULT))
                {
                	this.ifJdbcOptimization = false;
                }
                tmp = env.getProperty(PN_JDBC_STATEMENTS_CACHE);
                // A non-numeric cache size makes Integer.parseInt throw NumberFormatException out
                // of init, before the parent init runs.
                this.jdbcCacheSize = tmp != null ? Integer.parseInt(tmp) : PN_JDBC_DEFAULT_STATEMENTS_CACHE;
                dbType = env.getProperty("db.type", "Oracle");
        
		super.init(env);
	}

	/**
	 * Returns the next JDBC connection
	 * 
	 * @return Connection java.sql.Connection
	 * @exception RemoteException
	 */
	public Connection getConnection() throws RemoteException
	{
		return (Connection) getIndividualResource();
	}

	/**
	 * Checks the connection validness.
	 */
	protected boolean validateResource(Object resource)
	{
		// With validation switched off, every resource counts as valid and the connection is not
		// touched.
		if (!m_validate_resource) return true;
		boolean valid = false;
		Statement stmt = null;
		ResultSet result = null;

		try
		{
			try
			{
				Connection con = (Connection) resource;

				DatabaseMetaData metaData = con.getMetaData(); 

				// The table types query serves as the liveness probe; an empty result leaves valid
				// false.
				result = metaData.getTableTypes(); 
				if (result.next())
				{
					result.getString(1);// This operation throws exception in case the connection is invalid
					valid = true;
				}

			} finally
			{
				if (result != null)
				{
					try
					{
						result.close();
					} catch (SQLException ex)
					{
						System.out.println("Unable to close ResultSet through connection validation. "+ex.getMessage());
					}				
				}
				
				if (stmt != null)
				{
					try
					{
						stmt.close();
					} catch (SQLException ex)
					{
						System.out.println("Unable to close PrepareStatement through connection validation. "+ex.getMessage());
					}
					
				}
			}
		} catch (Exception ex)
		{
			// Any failure, including a resource that is not a Connection, is printed and marks the
			// resource invalid instead of propagating.
			System.out.println("Unexpected exception while validating JDBC connection. The resource invalidated." +ex.getMessage());
			valid = false;

		}
		return valid;
	}

	/**
	 * Creates a connection to the base.
	 * 
	 * @exception RemoteException
	 */
	protected Object createResource() throws RemoteException
	{
		Connection con = null;
              
		try
		{
			if (driver != null)
			{
				// Driver.connect returns null when the driver does not accept the URL, and the
				// null check below turns that into a RemoteException.
				con = driver.connect(url, info);
			} else
			{
				con = DriverManager.getConnection(url, user, password);
				// The sql trace statement is issued only on this DriverManager path; connections
				// from an explicitly named driver never get it.
				if (isOraTrace && con != null)
				{
					Statement stm = con.createStatement();
					try
					{
						stm.execute(ORA_TRACE_STM);
					} finally
					{
						stm.close();
					}
				}
			}
                        // Caching needs all three conditions: the optimization flag, a db.type of
                        // Oracle ignoring case, and an actual OracleConnection, so a wrapped or
                        // non-Oracle connection keeps its default settings.
                        if(ifJdbcOptimization && dbType.equalsIgnoreCase("Oracle") && (con instanceof OracleConnection))
                        {
                        	OracleConnection oracleCon = (OracleConnection)con;
                        	oracleCon.setImplicitCachingEnabled(true);
                        	oracleCon.setStatementCacheSize(jdbcCacheSize);                                
                        }
		} catch (Exception ex)
		{
			String msg = UamsException.getNestedMessage(
			    "Failed to create connection for url=" + url + " and dbUser=" +
			    user, ex);
			System.out.println(msg);
			// A connection opened before the failure, for example when the trace statement or
			// cache setup throws, is closed here so it is not left open.
			if (con != null)
			{
				try
				{
					con.close();
				} catch (SQLException closeEx)
				{
					System.out.println("Failed to close JDBC connection to " + url + " : " +
					    closeEx.getMessage());
				}
			}
			throw new RemoteException(msg);
		}

		if (con == null)
		{
			throw new RemoteException("Failed to create a JDBC connection.");
		}

		return con;
	}

	/**
	 * Close the connection.
	 */
	protected void expireResource(Object resource)
	{
		try
		{
			Connection conn = (Connection) resource;
			conn.close();
			conn = null;
		} catch (Exception ex)
		{
			System.out.println("Failed to close JDBC connection to " + url + " : " +
			    ex.getMessage());
		}
	}

	/**
	 * The body is empty, so the messages init passes here are discarded unless a subclass
	 * overrides it.
	 */
	protected void TRACE(String method, Object u)
	{}

	/**
	 * Test JDBC connection pool operability
	 */
	public static void main(String[] args) throws RemoteException
	{
		if (args.length < 3)
		{
			System.out.println("Usage: url usename password [driver]");
			System.exit(0);
		}

		Properties props = new Properties();
		props.put("url", args[0]);
		props.put("user", args[1]);
		props.put("password", args[2]);

		System.out.println("Connecting to  \n\turl: " + args[0] + "\n\tuser: " +
		    args[1] + "\n\tpassword: ****");
		if (args.length > 3)
		{
			props.put("driverClassName", args[3]);

			System.out.println("\tdriver: " + args[3]);
		}
		JDBCConnectionPool pool = new JDBCConnectionPool();
		pool.init(props);

		// Calls createResource directly, so the test opens and closes one connection without
		// calling getConnection.
		Object res = pool.createResource();
		System.out.println("Connection created.");

		pool.expireResource(res);
	}
}
