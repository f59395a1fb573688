/*
 * Decides per event whether logging is allowed by reading a numeric flag from a database table.
 * The constructor takes a shared connection pool, opens its connections, reads the table name from
 * a property and fixes the column names. isLoggable then runs one query per call, keyed by the
 * bundle's class name and the event name.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogGlobalFilter;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;
import mellano.uamsimpl.shared.utils.ResourcePool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LogGlobalFilterDBImpl implements UamsLogGlobalFilter
{
	public static final String PN_BASE = "log.filter.global";
	public static final String PN_JDBC_FILTER_TABLE = PN_BASE + ".filter_table";

	// default JDBC driver class name
	public static final String DEFAULT_SUN_JDBC_DRIVER_CLASS =
	"sun.jdbc.odbc.JdbcOdbcDriver";
	public static final String DEFAULT_MS_JDBC_DRIVER_CLASS =
	"com.ms.jdbc.odbc.JdbcOdbcDriver";
	public static final String DEFAULT_FILTER_TABLE = "uams_log_event_filter";
	// defaults
	public static final String DEFAULT_FILTER_TABLE_PK = "Event_Id";
	public static final String DEFAULT_FILTER_TABLE_FLAG = "isLoggable";

	protected JDBCConnectionPool m_pool = null;
	protected String m_table;
	protected String m_table_pk;
	protected String m_table_flag;

	/**
	 * Construct a new global log filter backed by a JDBC table. <br>
	 */
	public LogGlobalFilterDBImpl() 
	{
		try 
		{
			m_pool = AuditJdbcPool.getPool();
			m_pool.createConnections();
			m_table = UamsSystem.getProperty(PN_JDBC_FILTER_TABLE, DEFAULT_FILTER_TABLE);

			readTableData();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}   

	protected void readTableData() 
	{
		// Column names are fixed to the defaults here. Because the method is protected, a subclass
		// can override it to choose others before any query runs.
		m_table_pk = DEFAULT_FILTER_TABLE_PK;
		m_table_flag = DEFAULT_FILTER_TABLE_FLAG;
	}

	public boolean isLoggable(UamsLogEventBundle bundle, String eventName) 
	{
		boolean isLoggable = false;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet res = null;
		boolean deleteResource = false;
		try 
		{
			try 
			{
				con = m_pool.getConnection();
				pstmt =
				con.prepareStatement(
					"SELECT "
						+ m_table_flag
						+ " FROM "
						+ m_table
						+ " WHERE "
						+ m_table_pk
						+ "=?");
				// The key is the bundle's fully qualified class name, a dot, then the event name;
				// a bundle of class a.B with event login gives a.B.login.
				pstmt.setString(1, bundle.getClass().getName() + "." + eventName);

				res = pstmt.executeQuery();
				if (res.next()) 
				{
					short flag = res.getShort(m_table_flag);
					// Any nonzero flag means loggable, while a matching row holding 0 leaves the
					// false default.
					isLoggable = flag == 0?false:true; 
				} // if
			} 
			catch (SQLException e) 
			{
				// a broken connection is dropped from the pool instead of reused
				if (ResourcePool.checkErrorCode(e)) 
				{
					deleteResource = true;
				} // if
			} 
			finally 
			{
				// close whatever can be closed
				try
				{
					if (pstmt != null)
					{
						pstmt.close();
					}
				}
				finally
				{
					try
					{
						if (res != null)
						{
							res.close();
						}
					}
					finally
					{
						// This sits in nested finally blocks so it runs even when closing the
						// statement or result set throws. The connection goes back to the pool, or
						// is discarded when the error code marked it broken.
						m_pool.releaseResource(con, deleteResource);
					}
				}
			}
		} 
		catch (Exception e) { System.out.println (e.getMessage());
		e.printStackTrace(); } 
		// A missing row, an SQL error or any other exception all yield false.
		return isLoggable;
	}
}
