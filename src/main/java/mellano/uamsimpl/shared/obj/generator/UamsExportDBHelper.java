/*
 * Reads the rows of one table in numbered windows of bulkSize rows and turns each row into a
 * UamsObject for callers that pull objects through getNext. The constructor takes a pooled
 * connection and keeps it. getNext queries a window lazily, steps through its result set and moves
 * to the next window when one runs out. On an empty window it closes the result set, releases the
 * connection and returns null. The filter is converted to SQL once and shared by the window
 * queries and getObjectsCount.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.server.crypto.UamsCryptoKeySpec;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.rdbms.UamsDBHelper;
import mellano.uamsimpl.shared.utils.rdbms.UamsOracleHelper;
import mellano.uamsimpl.shared.utils.rdbms.UniversalDBHelper;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Retrieves objects to export from the database in bulks.
 *
 */
public class UamsExportDBHelper implements ObjectHelper {

	private SymbolTable m_symbol_table = null;
	private JDBCObjectPool m_pool = null;
	UamsObjectFactory m_factory = null;
	ResultSet m_rs = null;
	Connection m_con = null;
	String m_table_name = null;
    private long m_startIndex = 0;
    private long m_endIndex = 0;
    private long m_bulkSize = 0;
	private String m_filter = null;
	private boolean m_filterConverted = false;
	private String m_orderField = null;
	protected UamsDBHelper m_DBHelper = null;
    private boolean m_isKeyTable = false;
    private String m_blobField = null;
	private int m_dbType = 0;

	
	/** Constructor */
	public UamsExportDBHelper(SymbolTable symbolTable, UamsObjectFactory objectFactory, JDBCObjectPool jdbcObjectPool, String tableName, long startIndex, long endIndex, long bulkSize, String filter, String orderField, int dbType, boolean isKeyTable, String blobField) throws UamsOperationException{

		this.m_symbol_table = symbolTable;
		this.m_factory = objectFactory;
		this.m_pool = jdbcObjectPool;
		this.m_table_name = tableName;
		this.m_startIndex = startIndex;
		this.m_endIndex = endIndex;	
		this.m_filter = filter;
		// A blank filter is treated as no filter, so no where clause is built.
		if (this.m_filter != null && "".equals(this.m_filter.trim())) {
			this.m_filter = null;
		}
		this.m_orderField = orderField;
		this.m_dbType = dbType;
		this.m_isKeyTable = isKeyTable;
        this.m_bulkSize = bulkSize;
        this.m_blobField = blobField;
		m_DBHelper = getDBHelper(this.m_dbType);

		try {
			// The connection is held for the life of this helper and is returned to the pool when
			// getNext runs out of rows, or by close.
			this.m_con = ((Connection)this.m_pool.getIndividualResource());
		}catch(RemoteException re) {
			// in case getIndividualResources failed, throw exception
			UamsOperationException uoe = new UamsOperationException(1500005, re);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_OBJECT_STORAGE,uoe);
			throw uoe; 
		}
	}
	
	/** 
	 * gets appropriate DB Helper object according to db type.
	 */
	private UamsDBHelper getDBHelper(int dbType){
		if(dbType == 0){
			m_DBHelper = new UamsOracleHelper();
		}else{
			m_DBHelper = new UniversalDBHelper();	
		}
		return m_DBHelper;
	}

	/**
	 * Returns the filter converted to SQL by the filter parser; the conversion is done once.
	 */
	private String getSqlFilter() throws UamsIllegalArgumentException {
		// m_filter is overwritten with its SQL form, so the flag must stay in step with it;
		// converting twice would pass SQL back into the filter parser.
		if (!m_filterConverted) {
			m_filter = new SQLFilterParser(m_symbol_table).convert(m_filter);
			m_filterConverted = true;
		}
		return m_filter;
	}

	/** Clears the references held by this instance */
    protected void finalize() throws Throwable {
        m_symbol_table = null;
        m_factory = null;
        m_pool = null;
    }

    /** Runs the query for the rows between the given indexes and keeps the result set.
     *
     */
    private void getObjects(long startIndex, long finishIndex) throws UamsOperationException {

    	String sql = "";
		PreparedStatement stmt = null;
		UamsOperationException uoe;
		
    	try {
    		// The filter goes into the inner select, so rows are numbered after filtering and each
    		// window holds only matching rows.
    		String filter = getSqlFilter();
    		String where = ((filter != null)?" where ("+filter+")":"");
            // Key tables select every column, because getKeyObject reads several named columns.
            // Other tables select only m_blobField, or SER_DATA when dbType is 3.
            if(m_isKeyTable) {
				if (m_dbType == 3){
    			// With dbType 3, rows are numbered by ROW_NUMBER() in ascending m_orderField order
    			// inside a bracket-named common table expression. The window is taken with between
    			// on that number, which includes both ends.
    			sql = "WITH [" + m_table_name + " ORDERED BY ROWID] AS"
    				 + "(SELECT ROW_NUMBER() OVER (ORDER BY " + m_orderField + " ASC) AS ROWID, * FROM " + m_table_name + where + ")"
    				 + "SELECT * FROM [" + m_table_name + " ORDERED BY ROWID] WHERE ROWID between " + startIndex + " and " + finishIndex;
	    		}else if (m_dbType == 2){
					// With dbType 2, rows are numbered by rownumber() over() with no ordering, so
					// m_orderField is not used.
					sql = "select * from (select " + m_table_name + ".*, rownumber() over() AS rn from " + m_table_name + where +
					") where (rn between " + startIndex + " and " + finishIndex + ") and rn <= " + finishIndex;
            	}else{
					// Any other dbType numbers rows with rownum in the inner query and limits the
					// outer query to finishIndex - startIndex + 1 rows; for the window 101 to 200
					// that is 100 rows. m_orderField is not used here either.
					sql = "select * from (select " + m_table_name + ".*, rownum row_num from " + m_table_name + where +
					") where (row_num between " + startIndex + " and " + finishIndex + ") and rownum <= " +(finishIndex - startIndex + 1);		
				}
    		} else {
				if (m_dbType == 3){
    			sql = "WITH [" + m_table_name + " ORDERED BY ROWID] AS"
    				 + "(SELECT ROW_NUMBER() OVER (ORDER BY " + m_orderField + " ASC) AS ROWID, SER_DATA FROM " + m_table_name + where + ")"
    				 + "SELECT SER_DATA FROM [" + m_table_name + " ORDERED BY ROWID] WHERE ROWID between " + startIndex + " and " + finishIndex;
	    		}else if (m_dbType == 2) {
					sql = "select " + m_blobField + " from (select " + m_table_name + ".*, rownumber() over() AS rn from " + m_table_name + where +
					")where (rn between " + startIndex + " and " + finishIndex + ") and rn <= " + finishIndex;
    			} else {
					sql = "select " + m_blobField + " from (select " + m_table_name + ".*, rownum row_num from " + m_table_name + where +
					")where (row_num between " + startIndex + " and " + finishIndex + ") and rownum <= " +(finishIndex - startIndex + 1);
				}
   		 	}

            // The statement is left open on success; closeResultSet later closes it through
            // m_rs.getStatement().
            stmt = m_con.prepareStatement(sql);
            DebugLog.log(UamsLog.S_UAMS_INFO,UamsLog.F_UAMS_TOOLS,"SQL is: " + sql);
    		m_rs = stmt.executeQuery();
		}catch(SQLException e) {
			String[] params = {m_table_name};
			// ResourcePool.checkErrorCode decides whether the exception's first argument is 5 or
			// 2; every SQLException handler in this class makes the same choice.
			if(ResourcePool.checkErrorCode(e))
				uoe = new UamsOperationException(5,900009,params,e);
			else
				uoe = new UamsOperationException(2,900009,params,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
					// the query error is the one reported
				}
			}
			// If closeResultSet throws here, its exception propagates in place of uoe.
			closeResultSet();
			throw uoe;
		}catch(Exception e) {
			String[] params = {m_table_name};
			uoe = new UamsOperationException(900009,params,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
			throw uoe;
        }
    }

    /** Counts the rows of the table that match the filter.
     *
     */
	public long getObjectsCount() throws UamsOperationException{

		// Stays -1 only if the count query returns no row.
		long res = -1;
		UamsOperationException uoe;
		PreparedStatement stmt = null;
		String sql = "";

		try {
			String filter = getSqlFilter();
			// Uses the held connection, so it works only while m_con is set, that is, before
			// getNext has returned null and before close.
			sql = "select count(*) from " + m_table_name + ( (filter != null)?(" where " + filter): "" );
			DebugLog.log(UamsLog.S_UAMS_INFO,UamsLog.F_UAMS_TOOLS,"SQL is: " + sql);

			stmt = m_con.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();

			if ( rs.next() ) {
				res = rs.getLong(1);
			}
		}catch(SQLException e) {
			String[] params = {m_table_name};
			if(ResourcePool.checkErrorCode(e))
				uoe = new UamsOperationException(5,900009,params,e);
			else
				uoe = new UamsOperationException(2,900009,params,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
			throw uoe;
		}catch(UamsIllegalArgumentException e) {
			String[] params = {m_table_name};
			uoe = new UamsOperationException(900009,params,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
			throw uoe;
		} finally {
			// The count uses its own statement, which is closed here; a bulk being read stays
			// open in m_rs.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// the count has already been read
				}
			}
		}
		
		return res;
	}
	
	/** Retrieves key's specs from database and creates object */
    private Object getKeyObject() throws UamsOperationException{
            
            UamsCryptoKey key = null;
            String keyID = null;
            int keyType;
            UamsCryptoKeySpec spec = null;
			UamsOperationException uoe;
     
            try {
                keyID = m_rs.getString("KEY_ID");
                byte [] keyF = NonRFCBase64.decode(m_rs.getString("FORMATTED_KEY"));
                // An EXPIRATION_DATE equal to 32503672800000 is passed to the spec as 0; any other
                // value is passed unchanged.
                spec = new UamsCryptoKeySpec( m_rs.getString("ALGO"),
                                                                  m_rs.getString("ALGORITHM_MODE"),
                                                                  m_rs.getString("ALGORITHM_PADDING"),
                                                                  m_rs.getInt("KEY_LENGTH"),
                                                                  m_rs.getString("FORMAT"),
                                                                  m_rs.getLong("CREATION_DATE"),
                                                                  m_rs.getLong("EXPIRATION_DATE") == 32503672800000L ? 0 : m_rs.getLong("EXPIRATION_DATE"),
                                                                  m_rs.getLong("FLAGS"),
                                                                  m_rs.getLong("USAGE_COUNTER"),
                                                                  keyF );
      		} catch(SQLException e) {
				String[] params = {m_table_name};
				if(ResourcePool.checkErrorCode(e))
					uoe = new UamsOperationException(5,900009,params,e);
				else
					uoe = new UamsOperationException(2,900009,params,e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
				throw uoe;
			} catch (UamsIllegalArgumentException e) {
				uoe = new UamsOperationException(1700236,e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
				throw uoe;
			}
            try {
                // The type id is looked up again for every key; a UamsException from either
                // factory call becomes code 400002.
                keyType = m_factory.getTypeId(UamsCryptoKey.class.getName());
                key = (UamsCryptoKey)m_factory.newObject(null,keyID,spec,keyType);
            } catch(UamsException e) {
				uoe = new UamsOperationException(400002,e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,uoe);
				throw uoe;
			}
            
            return key;
    }

	/** gets next UamsObject */
	public UamsObject getNext() throws UamsOperationException{

		boolean res = false;
		UamsOperationException ueo;

		UamsObject obj = null;

        // The bulk ends at m_startIndex + m_bulkSize - 1, clamped to m_endIndex when an end is set. An
        // end of 0 or less means no upper limit.
        long tillObject = m_startIndex + m_bulkSize - 1;
        if (m_endIndex > 0 && tillObject >= m_endIndex) {
            tillObject = m_endIndex;
        }

		// m_rs is null only before the first call, so the first window is queried here; on later
		// calls the tillObject just computed goes unused. A bulkSize of 0 or less makes the first
		// window empty, so getNext returns null at once.
		if (m_rs == null) {
            getObjects(m_startIndex, tillObject);
		}
		try {
			res = m_rs.next();
			// With start 1, bulkSize 100 and end 250, the windows are 1-100, 101-200 and 201-250.
			// The next advance asks for 301 to 250, which returns no rows, and iteration ends.
			// Only one refill is tried per call, so the first empty window ends iteration.
			if (!res) {
                m_startIndex = m_startIndex + m_bulkSize;
                tillObject = m_startIndex + m_bulkSize - 1;
                if (m_endIndex > 0 && tillObject > m_endIndex) {
                    tillObject = m_endIndex;
                }
				try {
                    // the exhausted bulk is closed before the next one is queried
                    closeResultSet();
                    getObjects(m_startIndex, tillObject);
					res = m_rs.next();
				} catch (UamsOperationException e) {
		    		throw e;
				}             
			}		
		} catch (SQLException e) { 
			if(ResourcePool.checkErrorCode(e))
				ueo = new UamsOperationException(5,1700233,e);
			else
				ueo = new UamsOperationException(2,1700233,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,ueo);
			throw ueo;
		}
		
		// After this the helper holds no connection, and close does nothing because m_con is null.
		if (!res) {
			closeResultSet();
			m_pool.releaseResource(m_con,false);
			m_con = null;
			return null;
		}

		// Key rows go through getKeyObject; other rows are passed, with the blob column name, to
		// the helper chosen by dbType.
		if(m_isKeyTable) {
			obj = (UamsObject)getKeyObject();
		} else {
			obj = (UamsObject) m_DBHelper.getObject(m_rs, m_blobField);
		}

		return obj;
	}

	/** closes rs and returns the connection to the pool, if getNext has not yet done so */
	public void close() {
		// A second call, or a call after getNext has returned null, finds m_con null and does
		// nothing.
		if (m_con != null) {
			try {
				closeResultSet();
			} catch (UamsOperationException e) {
				// logged by closeResultSet; the connection goes back all the same
			}
			m_pool.releaseResource(m_con,false);
			m_con = null;
		}
	}
	
	/** closes rs*/
	private void closeResultSet() throws UamsOperationException{
        // Closes the statement that produced m_rs and then the result set, so the prepared
        // statement from getObjects is released with it. m_rs keeps referring to the closed set
        // until getObjects replaces it.
        Statement stmt = null;
		UamsOperationException ueo;
    	if (m_rs != null) {
	    	try {
	    		stmt = m_rs.getStatement();
	    		stmt.close();
		    		m_rs.close();
	        }catch (SQLException e) { 
			if(ResourcePool.checkErrorCode(e))
				ueo = new UamsOperationException(5,1700232,e);
			else
				ueo = new UamsOperationException(2,1700232,e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_TOOLS,ueo);
				throw ueo;
			}
		}
	}
}// end UamsExportDBHelper
