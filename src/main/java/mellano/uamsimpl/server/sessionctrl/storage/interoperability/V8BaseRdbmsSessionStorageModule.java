/*
 * Keeps sessions in two JDBC tables: a main table with user, expiration, hosts, status and the
 * serialized session, and an idle table with the last-touch time and a replicated marker. init
 * reads configuration, looks up a connection pool and a session factory, and builds all SQL text
 * once; createService returns an inner storage service that shares those fields. Each service call
 * borrows a connection, runs its statements, then closes them, restores auto-commit and releases
 * the connection, discarding it when ResourcePool.checkErrorCode flags the error. Reads rebuild
 * sessions through the factory, and idle resets update only rows touched recently enough.
 */
package mellano.uamsimpl.server.sessionctrl.storage.interoperability;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.server.sessionctrl.UamsSessionFactory;
import mellano.uamsimpl.server.sessionctrl.UamsSessionSpec;
import mellano.uamsimpl.server.sessionctrl.UpdateableIdleSessionSpec;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * SessionStorage RDBMS-based module.
 */
 
 public class V8BaseRdbmsSessionStorageModule extends UamsAbstractModule
{
    /**
     * Configuration keys read by init. The pool and the session factory are looked up by the names
     * given here, the two table names default to the fields below, and the serialized-data type is
     * passed on to the DB helper.
     */
    public static final String PN_JDBC_POOL = "jdbc.pool"; 
    public static final String PN_SESSION_FACTORY_SERVICE = "session.factory";
    public static final String PN_SESSIONS_TABLE_NAME = "sessions.table.name";
    public static final String PN_SESSIONS_IDLE_TABLE_NAME = "sessions.idle.table.name";
    public static final String PN_TABLE_PREFIX = "sessions.table.prefix";
    public static final String PN_SERDATA_TYPE = "serdata.type";

    /**
     * Copied from the session factory in init and -1 until then. resetIdleTime subtracts it from
     * the current time to form the lower bound that a stored last-touch time must exceed.
     */
    protected long idleTimeout = -1;

    /**
     * Added to that lower bound, so a row must have been touched at least 1000 later than the bare
     * timeout boundary for a reset to change it.
     */
    protected static final long ENSURE_UPDATE = 1000 ;
    /**
     * Prepended by init to any configured table name that does not already start with the prefix.
     */
    protected static final String DEFAULT_TABLE_PREFIX = "SEC_";

    /**
     * init overwrites TABLE_NAME and IDLE_TABLE_NAME with the configured, prefixed names. The
     * column names stay as declared and are spliced into every SQL string, so they must match the
     * schema.
     */
    protected String TABLE_NAME="SESSION";
    protected String IDLE_TABLE_NAME="SESSION_IDLE";
    protected String SID_COLUMN_NAME="SESSION_ID";
    protected String UID_COLUMN_NAME="USER_ID";
    protected String IDLE_COLUMN_NAME="IDLE";
    protected String EXPIRATION_COLUMN_NAME="EXPIRATION";
    protected String CLIENT_HOST_COLUMN_NAME = "CLIENT_HOST";
    protected String ACCESS_HOST_COLUMN_NAME = "ACCESS_HOST";
    protected String VALUE_COLUMN_NAME="SER_DATA";
    protected String STATUS="STATUS";
    protected String SESSION_ENABLED="ENABLED";
    protected String SESSION_DISABLED="DISABLED";
    protected String REPLICATED_COLUMN_NAME="REPLICATED";
    /**
     * Static, so every module instance shares it. runRemovePreparedStatement clears it before each
     * delete and sets it once a row is removed.
     */
    protected static boolean toCommit = false;

    public static final String PN_TRANSLATION_TABLE="translation.table";
    /**
     * Built from the column-name fields above, which Java initializes first because they appear
     * earlier in the class; moving this declaration before them would splice null into the text.
     * The result reads sid:SESSION_ID:string;uid:USER_ID:string;..., one name, column and type per
     * entry. init parses it into symTable unless translation.table is configured.
     */
    protected String DEFAULT_TRANSLATION_TABLE = (new StringBuffer()).
        append("sid").append(":").
        append(SID_COLUMN_NAME).append(":").
        append("string").append(";").
        append("uid").append(":").
        append(UID_COLUMN_NAME).append(":").
        append("string").append(";").
        append("idle").append(":").
        append(IDLE_COLUMN_NAME).append(":").
        append("long").append(";").
        append("expiration").append(":").
        append(EXPIRATION_COLUMN_NAME).append(":").
        append("long").append(";").
        append("clientHost").append(":").
        append(CLIENT_HOST_COLUMN_NAME).append(":").
        append("string").append(";").
        append("accessHost").append(":").
        append(ACCESS_HOST_COLUMN_NAME).append(":").
        append("string").append(";").
        append("status").append(":").
        append(STATUS).append(":").
        append("string").
        toString();

    /**
     * SQL texts, all null until init builds them from the final table names. The insert statements
     * list no columns, so they depend on the tables' column order.
     */
    protected  String addStm = null;
    protected  String addStmMSSQL = null;
    protected  String updateStm = null;
    protected  String updateStmMSSQL = null;
    protected  String deleteStm = null;
    protected  String resetIdleStm = null;
    protected  String resetIdleSessReplicationStm = null;
    protected  String getNamesStm = null;
    protected  String getObjectStm = null;
    protected  String getObjectsStm = null;
    protected  String removeObjectsStm = null;
    protected  String getCount = null;
    protected  String addIdleStm = null;
    protected  String updateIdleStm = null;
    protected  String deleteIdleStm = null;
    protected  String removeObjectsIdleStm = null;
    protected  String isReplicatedStm = null;
    protected  String setReplicatedStm = null;

    /**
     * Set in init and cleared by terminate. Every service method borrows connections from it, so
     * calls are valid only between those two.
     */
    protected JDBCObjectPool pool = null;
    protected UamsSessionFactory sessionFactory = null;
    /**
     * Passed together with a caller's filter to m_DBHelper.createPreparedStatement in getObjects
     * and getNames.
     */
    protected SymbolTable symTable = null;
    /**
     * Handed unchanged to m_DBHelper.updateObject when the serialized session is written. It is 0
     * unless serdata.type is configured.
     */
    protected int m_serdata_type = -1;
    protected String m_prefix = null;
    /**
     * 0 for Oracle, 1 MySql, 2 DB2, 3 SqlServer. Only 3 changes behaviour: add and update then
     * bind the serialized session directly as a binary stream.
     */
    protected int m_dbType = 0;
    /**
     * The same V8UniversalDBHelper serves every database type. It reads and writes the
     * serialized-session column and builds filtered prepared statements.
     */
    protected V8UamsDBHelper m_DBHelper = null;


    /**
     * Introducing the module.
     */
	public UamsModuleDescriptor introduce()
	{
	    // Returns no descriptor.
	    return null;
	}

    /**
     * Reads configuration in a fixed order: pool, session factory, idle timeout, translation
     * table, table names, then SQL text and database type. A missing pool or factory name throws
     * UamsConfigurationException. A name that resolves to nothing throws UamsOperationException,
     * and every later field stays unset.
     */
    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx,props);
        String poolName = props.getString(PN_JDBC_POOL, null);
        if (poolName ==null) {
            throw new UamsConfigurationException("not configured: "+ PN_JDBC_POOL);
        }
        // The pool is found under the configured name in the management context.
        pool = (JDBCObjectPool)ctx.lookup(poolName);
        if (pool == null) {
            throw new UamsOperationException("jdbc pool not found: " + poolName);
        }

        String sessionFactoryServiceName = props.getString(PN_SESSION_FACTORY_SERVICE, null);
        if (sessionFactoryServiceName ==null) {
            throw new UamsConfigurationException("not configured: "+ PN_SESSION_FACTORY_SERVICE);
        }
        sessionFactory = (UamsSessionFactory)ctx.lookup(sessionFactoryServiceName);
        if (sessionFactory == null) {
            throw new UamsOperationException("session factory not found: "+sessionFactoryServiceName);
        }
        // Read only after the factory is found, because resetIdleTime needs it for its staleness
        // bound.
        idleTimeout = sessionFactory.getIdleTimeout();
        
        // Without translation.table, the built-in DEFAULT_TRANSLATION_TABLE is parsed.
        String symTableValStr = props.getString(PN_TRANSLATION_TABLE, DEFAULT_TRANSLATION_TABLE);

        symTable = new HashSymbolTable(symTableValStr);

        // Table names are defaulted and then prefixed only when needed. With the default prefix
        // SEC_, SESSION becomes SEC_SESSION, while a configured SEC_SESSION is kept as is. This
        // must run before the SQL strings below, which embed the final names.
        this.m_prefix = props.getString(PN_TABLE_PREFIX, DEFAULT_TABLE_PREFIX);
        TABLE_NAME = props.getString(PN_SESSIONS_TABLE_NAME,TABLE_NAME);
        IDLE_TABLE_NAME  = props.getString(PN_SESSIONS_IDLE_TABLE_NAME,IDLE_TABLE_NAME);
        if (!TABLE_NAME.startsWith(this.m_prefix)){
            TABLE_NAME = this.m_prefix + TABLE_NAME;
        }
        if (!IDLE_TABLE_NAME.startsWith(this.m_prefix)){
            IDLE_TABLE_NAME = this.m_prefix + IDLE_TABLE_NAME;
        }

        // The seven placeholders follow the column order SESSION_ID, USER_ID, EXPIRATION,
        // CLIENT_HOST, ACCESS_HOST, STATUS, SER_DATA, which is the binding order in
        // runAddPreparedStatement. The idle insert takes SESSION_ID, IDLE and REPLICATED.
        addStm = "insert into " + TABLE_NAME + " values ( ?, ?, ?, ?, ?, ?, ?)";
        addIdleStm = "insert into " + IDLE_TABLE_NAME + " values ( ?, ?, ?)";
        
      //For MSSQL new session serialization must be used (prstm.setBinaryStream).
        addStmMSSQL = "insert into " + TABLE_NAME + " values ( ?, ?, ?, ?, ?, ?, ?)";
        
        // Parameters 1 to 5 are the user, expiration, the two hosts and the status; 6 is the
        // serialized session and 7 the session id. runUpdatePrepStatement fills 1 to 5 and 7, and
        // parameter 6 is left to the SqlServer branch or the DB helper.
        updateStm =
            "update " + TABLE_NAME +
            " set " + UID_COLUMN_NAME+"=?, "+
            EXPIRATION_COLUMN_NAME+"=?, "+
            CLIENT_HOST_COLUMN_NAME+"=?, "+
            ACCESS_HOST_COLUMN_NAME+"=?, "+
            STATUS+"=?, "+
            VALUE_COLUMN_NAME+"=? "+
            " where " + SID_COLUMN_NAME+"=?";
        updateIdleStm = "update " + IDLE_TABLE_NAME +
            " set " + IDLE_COLUMN_NAME + "=? " +
            " where " + SID_COLUMN_NAME + "=?";
            
        //For MSSQL new session serialization must be used (prstm.setBinaryStream).
        updateStmMSSQL =
            "update " + TABLE_NAME +
            " set " + UID_COLUMN_NAME+"=?, "+
            EXPIRATION_COLUMN_NAME+"=?, "+
            CLIENT_HOST_COLUMN_NAME+"=?, "+
            ACCESS_HOST_COLUMN_NAME+"=?, "+
            STATUS+"=?, "+
            VALUE_COLUMN_NAME+"=? "+
            " where " + SID_COLUMN_NAME+"=?";

        deleteStm = "delete from " + TABLE_NAME + " where " + SID_COLUMN_NAME + " = ?";
        deleteIdleStm = "delete from " + IDLE_TABLE_NAME + " where " + SID_COLUMN_NAME + " = ?";
        // Parameter 3 is a lower bound on the stored last-touch time. When IDLE is not greater
        // than it, no row changes and the caller reports not found. The replication variant
        // updates without that condition.
        resetIdleStm = "update " + IDLE_TABLE_NAME + " set " + IDLE_COLUMN_NAME + " = ? where " + SID_COLUMN_NAME + " = ? and "+IDLE_COLUMN_NAME+" > ?";
        resetIdleSessReplicationStm = "update "+IDLE_TABLE_NAME+" set "+IDLE_COLUMN_NAME+" = ? where "+SID_COLUMN_NAME+" = ?";
        // Joins both tables by binding the same id to each side, so a session is found only when
        // it has a row in both. The columns come back as serialized data, last-touch time and
        // replicated marker, the order retrieveFromResSet reads them in.
        getObjectStm = "select "+VALUE_COLUMN_NAME+", "+IDLE_COLUMN_NAME + ", "+ REPLICATED_COLUMN_NAME +
        	" from "+TABLE_NAME+" SS,"+IDLE_TABLE_NAME+" SI where SS."+SID_COLUMN_NAME+" = ? and SI."+SID_COLUMN_NAME+" = ? ";
        getObjectsStm = "select "+VALUE_COLUMN_NAME+", "+IDLE_COLUMN_NAME + ", "+ REPLICATED_COLUMN_NAME +
        	" from "+TABLE_NAME+" SS,"+IDLE_TABLE_NAME+" SI where SS."+SID_COLUMN_NAME+" = SI."+SID_COLUMN_NAME;
        // Filter clauses are added by the DB helper, not here.
        getNamesStm = "select " + SID_COLUMN_NAME + " from " + TABLE_NAME;
        getCount = "select count(*) from "+TABLE_NAME;
        removeObjectsStm = "delete from "+TABLE_NAME;
        removeObjectsIdleStm = "delete from "+IDLE_TABLE_NAME;
        isReplicatedStm = "select "+REPLICATED_COLUMN_NAME + " from "+IDLE_TABLE_NAME+" where "+SID_COLUMN_NAME+" = ?";
        setReplicatedStm = "update "+IDLE_TABLE_NAME+" set "+REPLICATED_COLUMN_NAME+" = 'YES' where "+SID_COLUMN_NAME+" = ?";

        m_serdata_type = props.getInt(PN_SERDATA_TYPE, 0);
        // Matching ignores case. Any other value leaves m_dbType unchanged, which on a first init
        // is 0, the Oracle setting.
        String dbType = props.getString("db.type", "Oracle");
        if (dbType.equalsIgnoreCase("Oracle"))
        {
        	m_dbType = 0;
        }
        else if (dbType.equalsIgnoreCase("MySql"))
		{
        	m_dbType = 1;
        }
        else if (dbType.equalsIgnoreCase("DB2"))
        {
        	m_dbType = 2;
        }
        else if (dbType.equalsIgnoreCase("SqlServer"))
		{
        	m_dbType = 3;
        }

    	m_DBHelper = new V8UniversalDBHelper();
    }

    /**
     * Afterwards pool and sessionFactory are null, so the service methods cannot run again until
     * init is called.
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        pool = null;
        sessionFactory = null;
    }


    /**
     * Each service created here is an inner-class instance that reads this module's pool, factory,
     * table names and SQL strings, so init must have run before it is used.
     */
    protected UamsService createService() throws UamsOperationException {
        return new SinglePoolSessionStorage();
    }


    /**
     * Session storage service.
     * Stores sessions in single pool.
     */

    protected class SinglePoolSessionStorage implements UamsSessionUpdatableStorageService
    {
        /**
		 * Adds an new session
		 *
		 * @param  reserved    reserved
		 * @param  obj         A Session
		 *
		 * @exception  UamsNotActiveException  Thrown if the service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 * @exception  UamsDuplicationException Thrown if an object with the
		 *                                     same name already exists
		 * @exception  UamsVerificationException  Thrown if a verification proble found
		 *                                     during attemp to add the object
		 */
        public void addObject (Object reserved, UamsObject obj) throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException{
        	// Inserts the main row and the idle row in one transaction and commits only after both
        	// succeed, rolling back on any failure. A SQL error whose code equals the pool's
        	// key-duplication code becomes UamsDuplicationException. Other SQL errors become
        	// operation errors of type 5, with the connection discarded, when checkErrorCode flags
        	// them, and of type 2 otherwise. UamsExceptions raised by the helpers pass through
        	// unchanged after the rollback.
        	Connection con = null;
            PreparedStatement prstm = null, prstmI = null;
            UamsSession session = (UamsSession)obj;
            // changing back the auto commit state after done
            boolean autoComm = false;
            boolean delOnRelease = false;
            try {
                con = (Connection)pool.getIndividualResource();
                autoComm = con.getAutoCommit();
                // Turned off so that both inserts commit or roll back together; the caller's
                // setting is restored in finally.
                con.setAutoCommit(false);
                
                //For MSSQL new session serialization must be used (prstm.setBinaryStream).
                if (m_dbType == 3){
                	prstm = con.prepareStatement( addStmMSSQL  );
                	runAddPreparedStatement(prstm, session);
                	prstm.executeUpdate();
                }
                else
                {
                	prstm = con.prepareStatement( addStm  );
                	runAddPreparedStatement(prstm, session);
                	m_DBHelper.updateObject(prstm, 7 , con, TABLE_NAME, session, m_serdata_type);
                }
                
                prstmI = con.prepareStatement( addIdleStm  );
                runAddIdlePreparedStatement(prstmI, session);
                // The idle insert has already run inside runAddIdlePreparedStatement, so this
                // single commit covers both rows.
                con.commit();

            }
            catch (SQLException e) {
            	String msg = UamsException.getNestedMessage(null, e );
            	// A rollback failure flagged by checkErrorCode still marks the connection for
            	// discarding, even when the duplicate-key path is taken next.
            	try { if (con != null) con.rollback(); }
            	catch (SQLException e1) { if (ResourcePool.checkErrorCode(e1)) delOnRelease = true; }
                if (e.getErrorCode() == pool.getKeyDuplicationCode()){
                	String [] params = {session.getName(),TABLE_NAME  };
                    UamsException ue  = new UamsException(900024, params);
                    UamsDuplicationException ude =  new UamsDuplicationException(ue.getMessage());
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, ude);
                    throw ude;
                }
                else{
                	String[] params = {TABLE_NAME+" / "+IDLE_TABLE_NAME, msg};
                    UamsOperationException uoe = new UamsOperationException(200017,params,e);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                    if (ResourcePool.checkErrorCode(e)) {
                        delOnRelease = true;
                        throw new UamsOperationException(5, uoe.getMessage());
                    }
                    throw new UamsOperationException(2, uoe.getMessage());
                }
            }
            catch (Exception e) {
                String msg = "";
                try {
                    if (con != null) {
                        con.rollback();
                        msg = " rolled back";
                    }
                }
                catch (SQLException e1) {
                    if (ResourcePool.checkErrorCode(e1)) {
                        delOnRelease = true;
                    }
                    msg = " Failed to rollback : " + e1.toString();
                }
                if ( e instanceof UamsException ) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, TABLE_NAME+" / "+IDLE_TABLE_NAME+msg);
                	throw (UamsException) e;
                }
                UamsOperationException uoe = new UamsOperationException (900009 ,
                        new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+msg},e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
            finally {
                try {
                	prstm.close();
                    prstmI.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connections" + e);
                }
                // A failure to restore auto-commit is ignored here, and the connection is released
                // either way.
                if ( con != null ) {
                    // changing back the auto commit state after done
                    try {con.setAutoCommit(autoComm);}
                    catch (Exception ex) {}
                    pool.releaseResource(con, delOnRelease);
                }
            }
        }
        
        /**
         * Binds parameters 1 to 6 in the insert's column order. The status is DISABLED when flag
         * 4L is set on the session and ENABLED otherwise. The hosts come from the clientHost and
         * accessHost properties. Parameter 7 is bound here only on SqlServer.
         */
        protected void runAddPreparedStatement(PreparedStatement prstm, UamsSession session) throws Exception{
            int stmInd = 1;
            prstm.setString(stmInd++, session.getName() );
            prstm.setString(stmInd++, session.getUserName());
            prstm.setLong(stmInd++, session.getExpiration());
            String host = (String) session.getProperty("clientHost");
            prstm.setString(stmInd++,host);
            host = (String) session.getProperty("accessHost");
            prstm.setString(stmInd++,host);
            if ( session.getFlags( 4L ) ) {
                prstm.setString(stmInd++,SESSION_DISABLED);
            } else {
                prstm.setString(stmInd++,SESSION_ENABLED);
            }
            
            //For MSSQL new session serialization must be used (prstm.setBinaryStream).
            if (m_dbType == 3){
            	ByteArrayInputStream bais= convertSessionToStream(session);
            	// For a ByteArrayInputStream, available() is the full remaining byte count, so the
            	// whole serialized session is sent.
            	prstm.setBinaryStream(stmInd, bais, bais.available());
            }
        }
        
        /**
         * Stores the last-touch time as now minus the session's idle time: with now 50000 and idle
         * time 2000 the row gets 48000. The replicated marker starts as No. Unlike the main-row
         * helper, this one also runs the insert.
         */
        protected void runAddIdlePreparedStatement(PreparedStatement prstm, UamsSession session) throws Exception{
            int stmInd = 1;
            prstm.setString(stmInd++, session.getName() );
            long now = System.currentTimeMillis();
            long lastTouchTime = now - session.getIdleTime();
            prstm.setLong(stmInd++, lastTouchTime);
            prstm.setString(stmInd++,"No");
            prstm.executeUpdate();
        }

		/**
		 * Removes a session.
		 *
		 * @param  reserved    reserved
		 * @param  name        Session name to remove
		 *
		 *
		 * @exception  UamsNotActiveException  Thrown if the service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 * @exception  UamsNotFoundException  Thrown if the object to be removed
		 *	                                  doesn't exists
		 */
        public void removeObject ( Object reserved, String name ) throws UamsNotFoundException, UamsNotActiveException, UamsException{
            // Deletes the main row first and then the idle row, each committed on its own because
            // auto-commit is on. A not-found from the main delete stops before the idle table is
            // touched. A not-found from the idle delete arrives after the main row is already
            // gone. Not-found passes through unchanged; SQL errors become type 5 or type 2
            // operation errors.
            Connection con = null;
            PreparedStatement pstm = null, pstmI = null;

            boolean autoComm = false;
            boolean delOnRelease = false;
        	try {
                con = (Connection)pool.getIndividualResource();
                autoComm = con.getAutoCommit();
                con.setAutoCommit(true);
                pstm = con.prepareStatement( deleteStm  );
                runRemovePreparedStatement(pstm, name, TABLE_NAME);
                pstmI = con.prepareStatement( deleteIdleStm  );
                runRemovePreparedStatement(pstmI, name, IDLE_TABLE_NAME);
            }
            catch (SQLException e) {
               	UamsOperationException uoe = new UamsOperationException ( 900009 ,
                    new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to remove session : "},e);
               	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
               	if (ResourcePool.checkErrorCode(e)) {
                    delOnRelease = true;
                    throw new UamsOperationException(5, UamsException.getNestedMessage(e));
                }
                throw new UamsOperationException( 2, UamsException.getNestedMessage(e));
            }
            catch ( UamsNotFoundException e )
            {
            	throw e;
            }
            catch ( Exception e)
            {        
             	UamsOperationException uoe = new UamsOperationException ( 900009 ,
                    new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to remove session : "},e);
              	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
              	throw uoe;
            }
            finally {
                try {
                	if (pstm != null) pstm.close();
                	if (pstmI != null) pstmI.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connection " + e);
            	}
                if ( con != null ) {
                    try { con.setAutoCommit(autoComm);}
                    catch (Exception ex)
                    {
                    	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to set auto commit option" + ex);
                	}
                    pool.releaseResource(con, delOnRelease);
                }
            }
        }

        /**
         * Binds the id as the only parameter and runs the delete. An update count of 0 means no
         * row with that id exists in the given table and raises UamsNotFoundException naming both.
         */
        protected void runRemovePreparedStatement(PreparedStatement prstm, String name, String table) throws SQLException, UamsNotFoundException, UamsOperationException{
        	V8BaseRdbmsSessionStorageModule.toCommit=false;
            prstm.setString(1, name);
           	int deleteRC = prstm.executeUpdate();
            if (deleteRC==0){
        		String[] params={name , table };
        		UamsException ue = new UamsException(900008, params);
				UamsNotFoundException unfe = new UamsNotFoundException(ue.getMessage());
				DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, unfe);
				throw unfe;
            }
            else{
            	V8BaseRdbmsSessionStorageModule.toCommit=true;
            }
        }

        /**
		 * Returns a session.
		 *
		 * @param  session   reserved
		 * @param  name	Session name to return
		 *
		 * @return    The session with the  of <code>name</code>
		 *
		 * @exception  UamsNotActiveException  Thrown if the session service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 * @exception  UamsNotFoundException  Thrown if no object with the
		 *                                   given name was found
		 */
        public UamsObject getObject(Object session , String name) throws UamsNotFoundException, UamsNotActiveException, UamsException{
        	// Runs the two-table join for one id and leaves auto-commit alone, since it only
        	// reads. No row means the id is missing from at least one table and gives not-found. A
        	// found row is rebuilt into a session by retrieveFromResSet. The result set and
        	// statement are closed in finally before the connection goes back to the pool.
        	Connection con = null;
            PreparedStatement pstm = null;
            ResultSet rs = null;
            UamsSession us = null;
            boolean delOnRelease =false;
            try {
                con = (Connection)pool.getIndividualResource();

                pstm = con.prepareStatement(getObjectStm);
                pstm.setString(1, name);
                pstm.setString(2, name);
                rs = pstm.executeQuery();
                if(! rs.next() ) {
                	String [] params = {name,TABLE_NAME  };
                    UamsException ue  = new UamsException(900008, params);
                    UamsNotFoundException unfe =  new UamsNotFoundException(ue.getMessage());
                    DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, unfe);
                    throw unfe;
                }
                us = retrieveFromResSet(rs);

                return us;
            }
            catch ( UamsNotFoundException unf )
            {
            	throw unf;
            }
            catch (SQLException ex) {
            	UamsOperationException uoe;
                if (ResourcePool.checkErrorCode(ex)) {
                    delOnRelease = true;
                    uoe = new UamsOperationException ( 900009 ,5,
                        new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to get session : "},ex);
                }else
                {
                	uoe = new UamsOperationException ( 900009 ,2 ,
                    new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to get session : "},ex);
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,uoe);
                throw uoe;
            }
            catch (Exception ex) {
            	UamsOperationException uoe = new UamsOperationException ( 900009 ,
                    new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to get session : "},ex);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,uoe);
                throw uoe;
            }
            finally {
                try {
                	if (rs != null) rs.close();
                	if (pstm != null) pstm.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connection / result set" + e);
            	}

                if ( con != null )
                {
               		pool.releaseResource(con, delOnRelease);
               	}
            }
        }
        
        /**
         * Reads column 1 through the DB helper as the stored session, column 2 as the last-touch
         * time and column 3 as the replicated marker. It then asks the factory for a new instance
         * built from an UpdateableIdleSessionSpec holding the stored session and that time. SQL
         * errors map to type 5 or 2 as in the public methods, but the connection is left to the
         * caller.
         */
        protected UamsSession retrieveFromResSet(ResultSet rs) throws  UamsOperationException{
            UamsSession baseSess = null;
            long lastTouch = -1;
            String isReplicated = null;
            try {
                baseSess = (UamsSession) m_DBHelper.getObject(rs, 1);
                lastTouch = rs.getLong(2);
                isReplicated = rs.getString(3);
            }
            catch (SQLException sqex) {
            	UamsOperationException uoe = new UamsOperationException ( 900009 ,
                    new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to get session (to retrive fields): "},sqex);
            	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
            	if (ResourcePool.checkErrorCode(sqex)) {
            		throw new UamsOperationException(5, UamsException.getNestedMessage(sqex));
            	}
            	throw new UamsOperationException( 2, UamsException.getNestedMessage(sqex));
            }
            UamsSessionSpec sessSpec = new UpdateableIdleSessionSpec(baseSess, lastTouch);
            baseSess = sessionFactory.createInstance(sessSpec);
            // The marker is trimmed and lower-cased before the comparison, so YES or " Yes " both
            // set flag 8L; null or any other text leaves the flag unset.
            if ( isReplicated != null && "yes".equals(isReplicated.trim().toLowerCase())) {
                baseSess.setFlags(8L);
            }
            return baseSess;
        }

        /**
		 * Update a session.
		 *
		 * @param  reserved    reserved
		 * @param  obj         A Session, stored under the name of the existing session
		 *
		 * @exception  UamsNotActiveException  Thrown if the session service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 * @exception  UamsNotFoundException  Thrown if the session to be updated
		 *                                   doesn't exists
		 * @exception  UamsVerificationException  Thrown if a verification proble found
		 *                                     during attemp to update the object
		 */
        public  void setObject( Object reserved, UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException{
            // Updates the main row and then the idle row's last-touch time. On SqlServer
            // auto-commit is switched back on, so each update commits by itself and a missing main
            // row is reported before the idle table is touched. On other databases both updates
            // run in one transaction committed at the end. The catch blocks roll back only when
            // auto-commit is off, and a failed rollback discards the connection.
            Connection con = null;
            PreparedStatement prstm = null, prstmI=null;
            UamsSession session = (UamsSession) obj;
            boolean autoComm = false;
            boolean delOnRelease = false;
            try {
                con = (Connection)pool.getIndividualResource();
                
                autoComm = con.getAutoCommit();
                con.setAutoCommit(false);
                //For MSSQL new session serialization must be used (prstm.setBinaryStream).
                if (m_dbType == 3){
                	con.setAutoCommit(true);
                	prstm = con.prepareStatement(updateStmMSSQL);
                	runUpdatePrepStatement(prstm, session);
                	// This not-found is thrown without the warning log that the other branch
                	// writes.
                	if (prstm.executeUpdate() == 0) {
                		String [] params = {session.getName(),TABLE_NAME };
                		throw new UamsNotFoundException(new UamsException(900008, params).getMessage());
                	}
                	prstmI = con.prepareStatement(updateIdleStm);
                	runUpdateIdlePrepStatement(prstmI, session);
                }
                else
                {
                    prstm = con.prepareStatement(updateStm);
                	runUpdatePrepStatement(prstm, session);
                	
                	int updateRC = 0;
                	// The DB helper is given index 6 for the serialized session, and its return
                	// value is treated as the update count: 0 means no row had this id.
                	updateRC = m_DBHelper.updateObject(prstm, 6 , con, TABLE_NAME, session, m_serdata_type );
                	
                	if (updateRC == 0) {
                    	String [] params = {session.getName(),TABLE_NAME };
                    	UamsException ue = new UamsException(900008, params);
                    	UamsNotFoundException unfe = new UamsNotFoundException(ue.getMessage());
                    	DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, unfe);
                    	throw unfe;
                    }
                    
                    prstmI = con.prepareStatement(updateIdleStm);
                    runUpdateIdlePrepStatement(prstmI, session);
                    con.commit();
                }
            }
            catch (UamsOperationException ue) {
                // Type 5 is the type raised when checkErrorCode flags the SQL error, so the
                // connection is discarded on release.
                if (ue.getErrorType() == 5 ) {
                    delOnRelease = true;
                }
                try { if (con != null && !con.getAutoCommit()) con.rollback(); }
                catch (SQLException se) { delOnRelease = true; }
                throw ue;
            }
            catch (UamsException ue) {
                try { if (con != null && !con.getAutoCommit()) con.rollback(); }
                catch (SQLException se) { delOnRelease = true; }
                throw ue;
            }
            catch (Exception e) {
                String msg = "";
                try {
                    if (con != null) {
                        con.rollback();
                        msg = "rolled back";
                    }
                }
                catch (SQLException se) {
                    delOnRelease = true;
                    msg = " Failed to rollback : " + se.toString();
                }
                UamsOperationException uoe = new UamsOperationException ( 900009 ,
                    new String[] {TABLE_NAME+" / "+IDLE_TABLE_NAME+" :Failed to set session  " + msg+" "},e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
            finally {
                try {
                	if (prstm != null) prstm.close();
                	if (prstmI != null) prstmI.close();
                }
                catch (Exception ex)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connections " + ex);
            	}
                if ( con != null ) {
                    // changing back the auto commit state after done
                    try {con.setAutoCommit(autoComm);}
                    catch (Exception ex)
                    {
                    	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to set auto commit option " + ex);
                	}
                    pool.releaseResource(con, delOnRelease);
                }
            }
        }
        
        /**
         * Fills parameters 1 to 5, then parameter 6 only on SqlServer, then the id as parameter 7.
         * The status follows flag 4L as in the insert. SQL errors are wrapped as type 5 or type 2
         * operation errors, and other failures as an operation error naming the main table.
         */
        protected void runUpdatePrepStatement(PreparedStatement prstm, UamsSession session ) throws UamsNotFoundException, UamsOperationException{
        	try {
                int stmInd = 1;

                prstm.setString(stmInd++, session.getUserName());
                prstm.setLong(stmInd++,  session.getExpiration());

                String host = (String) session.getProperty("clientHost");
                prstm.setString(stmInd++,host);

                host = (String) session.getProperty("accessHost");
                prstm.setString(stmInd++,host);

                if (session.getFlags (4L)) 
                {
                	prstm.setString(stmInd++,SESSION_DISABLED);
                }else {
                	prstm.setString(stmInd++,SESSION_ENABLED);
                }
                
                //For MSSQL new session serialization must be used (prstm.setBinaryStream).
                if (m_dbType == 3){
                	ByteArrayInputStream bais = convertSessionToStream(session);
                	prstm.setBinaryStream(stmInd, bais, bais.available());
                }
                // the serialized session column is always skipped here
                stmInd++;
                
                prstm.setString(stmInd++, session.getName());
                return;
        	}
        	catch (SQLException e) {
                String[] params = {TABLE_NAME};
                UamsException ue = new UamsException(200012, params);
                UamsOperationException uoe = new UamsOperationException(900009, new String[] {ue.getMessage() }, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);

                if (ResourcePool.checkErrorCode(e)) {
                    throw new UamsOperationException(5, ue);
                }

                throw new UamsOperationException(2, ue);
            }
            catch (Exception e) {
                String[] params = {TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException(200012, params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
        }
        
        /**
         * Sets the idle row's last-touch time to now minus the session's idle time and runs the
         * update. Any exception from binding or executing is wrapped as an operation error, and an
         * update count of 0 raises not-found for the idle table.
         */
        protected void runUpdateIdlePrepStatement(PreparedStatement prstm, UamsSession session) throws UamsNotFoundException, UamsOperationException{
        	int updateRC = 0;
            try {
                long now = System.currentTimeMillis();
                long lastTouchTime = now - session.getIdleTime();
                prstm.setLong(1,lastTouchTime);
                prstm.setString(2, session.getName());
                
                updateRC = prstm.executeUpdate();
            }
            catch (Exception e) {
                String[] params = {IDLE_TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException(200012, params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }

            if (updateRC == 0) {
            	String[] params = {session.getName(),IDLE_TABLE_NAME};
            	UamsException ue = new UamsException(900008, params);
            	UamsNotFoundException unfe = new UamsNotFoundException(ue.getMessage());
            	DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, unfe);
            	throw unfe;
            }
        }
        
        /**
         * Uses standard Java serialization. The object stream is closed before toByteArray so that
         * its buffered data is flushed into the byte array.
         */
        protected ByteArrayInputStream convertSessionToStream(Object session) throws Exception{
        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
        	ObjectOutputStream out = new ObjectOutputStream(bout);
        	out.writeObject(session);
        	out.close();
        	return new ByteArrayInputStream(bout.toByteArray());
        }


        /**
		 * Returns a collection of <code>UamsSession</code> objects in storage.
		 *
		 * @param  session	Session authorization context
		 * @param  statement	  Filter to apply
         * @param  max  maximum number of objects to return, 0 to return all
		 *
		 * @exception  UamsNotActiveException  Thrown if the session service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 */

        public UamsEnumeration getObjects(Object session, String statement, long max) throws UamsNotActiveException, UamsException{
            // A max of zero or less means no limit. The loop calls rs.next() before checking the
            // counter, so with max 2 and five rows it returns two sessions. A row that fails to
            // rebuild is logged and skipped, so the result can hold fewer sessions than the rows
            // read.
            if (max<=0) max = Long.MAX_VALUE;
            Connection con = null;
            PreparedStatement stm = null;
            ResultSet rs = null;
            Vector v = new Vector();
            boolean deleteResource = false;
            try {
                con = (Connection)pool.getIndividualResource();
                
                // The filter text and symTable go to the DB helper, which builds the statement on
                // top of the join query.
                stm = m_DBHelper.createPreparedStatement(con,getObjectsStm,statement,symTable);
                rs = stm.executeQuery();
                int count = 0;
                while (rs.next() && count++<max){
                    try {
                    	v.addElement(retrieveFromResSet(rs)) ;
                    } catch (Exception exx) {
                    	DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL,
                    			UamsException.getNestedMessage("---------------\n"+
                    			"Non-lethal failure to retrieve single object:"+
                    			"----continuing----: ", exx));
                    }
                };
            }
            catch (SQLException e) {
                String[] params = {TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException ( 200016 ,
                    params,e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);

                if (ResourcePool.checkErrorCode(e)) {
                    deleteResource = true;
                    throw new UamsOperationException(5, uoe);
                }

                throw new UamsOperationException(2, uoe);
            }
            catch (UamsOperationException oe) {
                // The original exception is rethrown after the wrapped one is logged; type 5
                // discards the connection.
                if (oe.getErrorType() == 5 ) {
                    deleteResource = true;
                }
                String[] params = {TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException ( 200016 ,
                    params,oe);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw oe;
            }
            catch ( Exception e) {
                String[] params = {TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException ( 200016 ,
                    params,e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
            finally {
                try {
                	if (rs != null)
                		rs.close();
                	if (stm != null)
                		stm.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,  "Failed to close connection / result set " + e);
                }
                if ( con !=null ) {
                    pool.releaseResource(con, deleteResource);
                }
            }
            // Built after finally has released the connection; the sessions are already held in
            // memory.
            return new UamsSerializableEnumeration(v.elements());
        }


        /**
		 * Returns a collection of String objects representing all session
		 * names in storage, subject to <code>filter</code> statement and a limitation of
		 * <code>max</code> number of elements in the enumeration.
		 *
		 * @param  session	Session authorization context
		 * @param  statement	  Filter to apply
		 * @param  max	maximum number of elements to return, 0 to return all
		 *
		 * @exception  UamsNotActiveException  Thrown if the session service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 */
        public UamsEnumeration getNames(Object session, String statement, long max) throws UamsNotActiveException, UamsException{
            // Uses the same limit rule as getObjects but reads only the id column, one string per
            // row, without touching the serialized session.
            if (max<=0) max = Long.MAX_VALUE;
            boolean delOnRelease = false;
            Connection con = null;
            PreparedStatement stm = null;
            ResultSet rs = null;
            Vector v = new Vector();
            try {
                con = (Connection)pool.getIndividualResource();
                
                stm = m_DBHelper.createPreparedStatement(con,getNamesStm,statement,symTable);
                rs = stm.executeQuery();
                int count = 0;
                while (rs.next() && count++<max){
                    String name = rs.getString(1);
                    v.addElement(name);
                }
            }
            catch (SQLException e) {
            	String[] params = {TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException ( 200015 ,
                    params,e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);

                if (ResourcePool.checkErrorCode(e)) {
                    delOnRelease = true;
                    throw new UamsOperationException(5, uoe);
                }
                throw new UamsOperationException(2, uoe);
            }
            catch ( Exception e) {
                UamsOperationException uoe = new UamsOperationException ( 900009 ,
                new String[] {TABLE_NAME+" :Failed to get session names  "},e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
            finally {
                try {
                	if (rs != null)
                		rs.close();
                	if (stm != null)
                		stm.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connection result set " + e);
                }
                if ( con!=null ) {
                    pool.releaseResource(con, delOnRelease);
                }
            }
            return new UamsVectorEnumeration(v);
        }


        /**
		 * Removes sessions matching <code>filter</code>
		 *
		 * @param  session	Session authorization context
		 * @param  statement	  Filter to apply
		 *
		 * @exception  UamsNotActiveException  Thrown if the session service is
		 *                                    inactivated
		 * @exception  UamsOperationException  Thrown if the operation cannot
		 *                                    be performed
		 */
        public void removeObjects(Object session, String statement) throws UamsException{
            // Finds matching ids with getNames, which borrows and returns its own pool connection
            // while this one is held. Each id then has its idle row and main row deleted and is
            // committed separately, and both statements are prepared again for every id. A
            // not-found on either delete propagates and stops the loop, while ids handled in
            // earlier passes stay deleted.
            Connection con = null;
            PreparedStatement stm = null, pstmI = null;
            boolean delOnRelease = false, autoComm = false ;
        	try {
                con = (Connection)pool.getIndividualResource();
                UamsEnumeration sessions = getNames(session, statement, Long.MAX_VALUE);
                autoComm = con.getAutoCommit();
                // Turned off so that the two deletes for each id commit together.
                con.setAutoCommit(false);
                while (sessions.hasMore()){
             		String session_id = (String) sessions.next();
             		if (pstmI != null) pstmI.close();
             		pstmI = con.prepareStatement( deleteIdleStm  );
             		runRemovePreparedStatement(pstmI, session_id, IDLE_TABLE_NAME);
             		// runRemovePreparedStatement returns only when a row was deleted
             		boolean removed = true;
          			if (removed){
          				if (stm != null) stm.close();
          				stm = con.prepareStatement( deleteStm  );
          				runRemovePreparedStatement(stm, session_id, TABLE_NAME);
          			}
          			if (removed)
          			{
          				// Reached once per id after both deletes return, so earlier ids stay
          				// committed even if a later one fails.
          				con.commit();
          			}
          			else
          			{
          				con.rollback();
          			}
                }
            }
            catch (SQLException e) {
            	DebugLog.log("N/A",e);
               	String[] params = {TABLE_NAME};
               	UamsException ue  = new UamsException(200014, params);
                if (ResourcePool.checkErrorCode(e)) {
                    delOnRelease = true;
                    throw new UamsOperationException(5, ue);
                }

                throw new UamsOperationException(2, ue);
            }
            catch ( UamsNotFoundException e)
            {
            	throw e;
            }
            catch (Exception e) {
                String[] params = {TABLE_NAME+" / "+IDLE_TABLE_NAME};
                UamsOperationException uoe = new UamsOperationException ( 200014 ,
                    params,e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
            finally {
                try {
                	if (stm != null) stm.close();
                	if (pstmI != null) pstmI.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connections " + e);
            	}
                if ( con!=null ) {
                    try { con.setAutoCommit(autoComm);}
                    catch (Exception ex)
                    {
                    	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to set auto commit option" + ex);
                	}
                    pool.releaseResource(con, delOnRelease);
                }
            }
        }


        /**
         * Marks the session as touched at the current time.
         */
        public void resetIdleTime(Object reserved, String sessionID) throws UamsException{
           resetIdleTime(sessionID, System.currentTimeMillis());
        }
        
        /**
         * Runs in auto-commit mode. With curr 100000 and idleTimeout 30000, parameter 3 is 71000,
         * so only an idle row whose stored time exceeds 71000 is moved to lastTouchTime. Otherwise
         * the update count is 0 and not-found is raised. Type 5 operation errors discard the
         * connection.
         */
        public void resetIdleTime(String sessionID, long lastTouchTime) throws UamsException{
            Connection con = null;
            PreparedStatement pstm = null;
	        boolean autoComm = false;
	        boolean delOnRelease = false;
            try {
            	con = (Connection)pool.getIndividualResource();
                
 	            autoComm = con.getAutoCommit();
 	            con.setAutoCommit(true);
            	pstm = con.prepareStatement( resetIdleStm  );
                // uses the server's current time
                long curr = System.currentTimeMillis();
                // Bound before the time and id, which runResetIdlePrepStatement fills as
                // parameters 1 and 2; JDBC parameters can be set in any order before execution.
                pstm.setLong(3, curr-idleTimeout+ENSURE_UPDATE); //ensuring last touch time is updated
                runResetIdlePrepStatement(pstm, sessionID, lastTouchTime);
            }
            catch (UamsOperationException oe) {
                if (oe.getErrorType() == 5 ) {
                    delOnRelease = true;
                }
                throw oe;
            }
            catch ( UamsException uex)
            {
            	throw uex;
            }
            catch (SQLException e) {
            	DebugLog.log("N/A",e);
            	String[] params = {TABLE_NAME};
               	UamsException ue  = new UamsException(200013, params);
                if (ResourcePool.checkErrorCode(e)) {
                    delOnRelease = true;
                    throw new UamsOperationException(5, ue);
                }
                throw new UamsOperationException(2, ue);
            }
            catch (Exception e) {
               	String[] params = {IDLE_TABLE_NAME};
               	UamsOperationException uoe = new UamsOperationException ( 200013,
                    params,e);
               	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
               	throw uoe;
            }
            finally {
                try {
                	if (pstm != null)
                		pstm.close();
                }
                catch (Exception e)
                {
                	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close connection " + e);
                }
                if ( con!=null ) {
                    try { con.setAutoCommit(autoComm);}
                    catch (Exception ex)
                    {
                    	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to set auto commit option " + ex);
                	}
                pool.releaseResource(con, delOnRelease);
                }
            }
        }
        
        /**
         * Binds the new time and the id, so the caller must already have set parameter 3. SQL
         * errors become type 5 or type 2 operation errors. Any other exception is only logged and
         * the count stays at 0, so the not-found below follows.
         */
        protected void runResetIdlePrepStatement(PreparedStatement prstm, String name, long lastTouchTime) throws UamsNotFoundException, UamsOperationException{
        	int updateRC = 0;
            try {
                prstm.setLong(1,lastTouchTime);
                prstm.setString(2, name);
                updateRC = prstm.executeUpdate();
            }
            catch (SQLException e) {
            	DebugLog.log("N/A",e);
               	String[] params = {TABLE_NAME};
               	UamsException ue  = new UamsException(200012, params);
                if (ResourcePool.checkErrorCode(e)) {
                    throw new UamsOperationException(5, ue);
                }
                throw new UamsOperationException(2, ue);
            }
            catch (Exception e) {
               	UamsOperationException uoe = new UamsOperationException ( 900009 ,
                    new String[] {IDLE_TABLE_NAME+" :Failed to reset session Idle time  "},e);
               	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
            }


            if (updateRC == 0) {
            	String[] params = {name,IDLE_TABLE_NAME};
            	UamsException ue = new UamsException(900008, params);
            	UamsNotFoundException unfe = new UamsNotFoundException(ue.getMessage());
            	DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, unfe);
            	throw unfe;
            }
        }


        /**
         * For each session, computes last touch as now minus its idle time and applies it through
         * resetIdleTime, so the same staleness bound holds. A failure for one session is logged as
         * a warning and the remaining sessions are still processed, so individual failures never
         * reach the caller.
         */
        public void updateSessions(List<UamsSession> sessions) throws UamsException {
            for(UamsSession session : sessions) {
                long lastTouchTime = System.currentTimeMillis()-session.getIdleTime();
                try {
                    resetIdleTime(session.getName(), lastTouchTime);
                } catch (Exception e) {
                    DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to update session "+session.getName()+" idle in database."+e.getMessage() );
                }
            }
        }

    }
}
