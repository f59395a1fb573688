/*
 * Checks at startup that the free-OID table holds exactly one row, equal to the highest OID in the
 * object table, and otherwise empties it and inserts that highest OID. onStartup first calls init
 * to resolve the table names and the JDBC pool, then borrows one pooled connection for the max-OID
 * query, the check and any rewrite. That connection goes back to the pool in finally whenever one
 * was obtained. SQL errors become RAC_ERROR or JDBC_ERROR depending on
 * ResourcePool.checkErrorCode; other failures are logged and rethrown.
 */
package mellano.uamsimpl.server.obj.startup.upgrade;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UamsFreeOIDConversion implements UamsStartupCallback
{

    /**
     * Configuration property:
     * The name of the object table. 
     */
    public static final String PN_OBJECT_TABLE     = "object.table";
    /**
     * Configuration property: name of the free-OID table; init prepends the prefix if the
     * configured value lacks it.
     */
    public static final String PN_FREE_OID_TABLE   = "free.oid.table";
    public static final String PN_TABLE_PREFFIX = "table.preffix";


	public static final String LN_JDBC_POOL_SERVICE   = "JdbcPool";    //> need to match UAMS configuration

	// Default values used when not configured.
	public static final String DEFAULT_TABLE_PREFFIX = "UAMS_";
	/**
	 * With the default prefix these give UAMS_OBJECT and UAMS_FREE_OID.
	 */
	public static final String DEFAULT_OID_TABLE = "OBJECT";
	public static final String DEFAULT_FREE_OID_TABLE = "FREE_OID";

    protected String         m_object_table = null;
    protected String         m_free_oid_table = null;
    protected String         m_preffix = null;
    protected JDBCObjectPool m_pool = null;
    
    //************************************************************
	public void init(UamsProperties uamsServicesTable, UamsConfigProperties props)
		throws UamsOperationException
    {
        // if no preffix for table names is configured, then use the default one.
        m_preffix = props.getString(PN_TABLE_PREFFIX, DEFAULT_TABLE_PREFFIX);
        // The object table name is used exactly as configured, with no prefix check.
        m_object_table = props.getString(PN_OBJECT_TABLE, m_preffix + DEFAULT_OID_TABLE);
        m_free_oid_table  = props.getString(PN_FREE_OID_TABLE, m_preffix + DEFAULT_FREE_OID_TABLE);
        // Example: prefix UAMS_ with free.oid.table=FREE_OID gives UAMS_FREE_OID, while
        // UAMS_FREE_OID is kept as is.
        if (!m_free_oid_table.startsWith(m_preffix))
        	m_free_oid_table = m_preffix + m_free_oid_table;
         // get the pool object
        m_pool = (JDBCObjectPool)uamsServicesTable.get(LN_JDBC_POOL_SERVICE);
        // A missing pool stops startup before any database access.
        if (m_pool == null)
            throw new UamsConfigurationException("Failed to get JDBC pool object");
    
    }

    /** 
     * Unless the FREE_OID table holds exactly one entry and this entry equals 
     * the maximum existing object id, it concludes that the FREE_OID table may not function properly,
     * therefore, it is Emptying free_oid table and add the maximum object id.
     * This check and upgrade takes place on the startup.
     */
    //************************************************************
	public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
		throws UamsOperationException, UamsSecurityException
    {
        // init runs on every call, so the fields always reflect the props passed to this call.
        init(uamsServicesTable, props);
    	Connection conn = null;
	    // Stays false on every path, so releaseResource always receives false.
	    boolean deleteOnRelease = false;    // whether to delete the connection after usage.
	    long maxObjectId = 0;
        
        try
        {
            conn = (Connection)m_pool.getIndividualResource();
            maxObjectId = getMaxObjectId(conn);

            if (freeOIDupdateNeeded(conn, maxObjectId))
            {
            	// The delete and the insert run as two separate statements, with no commit or
            	// rollback issued by this class.
            	fixFreeOID(conn, maxObjectId);
            }
        }
        catch(SQLException e)
        {
			// checkErrorCode picks the error code; either way the SQL error is rethrown without
			// being logged here.
			if (ResourcePool.checkErrorCode(e))
			{   // Bad/closed connection
	            throw new UamsOperationException(UamsOperationException.RAC_ERROR, UamsException.getNestedMessage(e));
			}
			else
			{
	            throw new UamsOperationException(UamsOperationException.JDBC_ERROR, UamsException.getNestedMessage(e));
			}
        }
        catch(Exception e)
        {
            // Any non-SQL failure, runtime exceptions included, is wrapped with this code and
            // logged before being rethrown.
            UamsOperationException oe = new UamsOperationException(900009, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);

            throw oe;
        }
        finally
        {
	        if (conn != null)
            {
	            // Runs after success and after failure alike, so a borrowed connection is never
	            // kept.
	            m_pool.releaseResource(conn, deleteOnRelease);
            	}
        }
    }
    
	//************************************************************
    private void fixFreeOID(Connection conn, long maxObjectId)
	    throws Exception
    {
        PreparedStatement delStmt = null;
        PreparedStatement insStmt = null;

        try
        {
	        // Removes every row, so after the insert below the table holds only the max OID.
	        delStmt = conn.prepareStatement(
	        		"DELETE from "+m_free_oid_table);
	        delStmt.executeUpdate();
        }
        finally
        {
        	if (delStmt != null)
        		delStmt.close();
        }
        
        
        try
        {
	        // VALUES with no column list fills the table's columns in order, so one value fits
	        // only a one-column table.
	        insStmt = conn.prepareStatement(
	        		"INSERT into "+m_free_oid_table+" VALUES(?)");
	        insStmt.setLong(1, maxObjectId);
	        insStmt.executeUpdate();
        }
        finally
        {
        	if (insStmt != null)
        		insStmt.close();
        }

    }
    
	//************************************************************
    // returns false only if exactly 1 record exists in FREE_OID and this record equals maxObjectId
    private boolean freeOIDupdateNeeded(Connection conn, long maxObjectId)
	    throws Exception
    {
		ResultSet result = null;
        long oid = 0;
        PreparedStatement stmt = null;
        
        try
        {
	        // No ORDER BY is needed: only the first row and whether a second row exists matter.
	        stmt = conn.prepareStatement(
	        		"SELECT OID from "+m_free_oid_table             );


	        result = stmt.executeQuery();
	        // Example with max 42: rows {42} give false; {42, 7}, {41} or no rows give true.
	        if (result.next())
	        {
	        	oid = result.getLong("OID");
	        	if (oid != maxObjectId)
	        		return true;
	        	else
	        	{
	        		if (!result.next())  // Query of FREE_OID table returned only 1 record which match maxObjectId
	        			return false;   
	        		else
	        			return true;
	        	}
	        }
	        return true;
        }
        finally
        {
        	// Closing the statement also closes its ResultSet, as JDBC requires.
        	if (stmt != null)
        		stmt.close();
        }

    }


	//************************************************************
	private long getMaxObjectId(Connection conn)
	    throws Exception
    {
		ResultSet result = null;
        long oid = 0;
        PreparedStatement stmt = null;

        try
        {
	        // Descending order puts the largest OID first, so one row is read; an empty object
	        // table leaves 0.
	        stmt = conn.prepareStatement(
	        		"SELECT OID from "+
	        		m_object_table+
	        		" ORDER BY OID DESC");

	        result = stmt.executeQuery();
	        if (result.next())
	            oid = result.getLong("OID");
        }
        finally
        {
        	if (stmt != null)
        		stmt.close();
        }
        
        return oid;
    }
    
    
}
