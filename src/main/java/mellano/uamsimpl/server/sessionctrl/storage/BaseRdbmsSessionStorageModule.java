/*
 * Stores user sessions as rows in one relational table, reached through a JDBC connection pool and
 * rebuilt into live session objects by a session factory. init must run before any storage call:
 * it looks up the pool and the factory, reads the table name, filter translation table and
 * database type, and builds all SQL text and the database helper once. The inner storage service
 * runs each operation on its own pooled connection. It binds the scalar columns with a prepared
 * statement, writes or reads the serialized session through the helper (or inline for SQL Server),
 * and maps SQL errors to typed operation exceptions. Every connection goes back to the pool in a
 * finally block, flagged for deletion when the pool's error check matches, with its autocommit
 * mode restored where the method changed it.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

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
import mellano.uamsimpl.shared.utils.rdbms.UamsDBHelper;
import mellano.uamsimpl.shared.utils.rdbms.UamsOracleHelper;
import mellano.uamsimpl.shared.utils.rdbms.UniversalDBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Holds the configuration and the prebuilt SQL text that the inner storage service reads on every
 * call. Those fields are filled in init, so the service returned by getService is only usable
 * after init completes.
 */
public class BaseRdbmsSessionStorageModule
  extends UamsAbstractModule
{
  /**
   * Configuration keys read by init; the value under PN_SERDATA_TYPE is passed unchanged to every
   * helper write of the serialized session.
   */
  public static final String PN_JDBC_POOL = "jdbc.pool";
  public static final String PN_SESSION_FACTORY_SERVICE = "session.factory";
  public static final String PN_SESSIONS_TABLE_NAME = "sessions.table.name";
  public static final String PN_SERDATA_TYPE = "serdata.type";

  /**
   * Stays -1 until init copies the session factory's idle timeout; runResetIdlePrepStatement
   * subtracts it from the current time to get the oldest last-touch time it still accepts.
   */
  protected long idleTimeout = -1L;

  protected static final long ENSURE_UPDATE = 1000000/1000L;
  /**
   * Only TABLE_NAME can be replaced by configuration; the column names below are always used as
   * written in every generated statement.
   */
  protected String TABLE_NAME = "UAMS_SESSION";
  protected String SID_COLUMN_NAME = "UAMS_SID";
  protected String UID_COLUMN_NAME = "UAMS_UID";
  protected String IDLE_COLUMN_NAME = "IDLE";
  protected String EXPIRATION_COLUMN_NAME = "EXPIRATION";
  protected String CLIENT_HOST_COLUMN_NAME = "CLIENT_HOST";
  protected String ACCESS_HOST_COLUMN_NAME = "ACCESS_HOST";
  protected String VALUE_COLUMN_NAME = "SESSION_OBJ";
  protected String LOG_SID_COLUMN_NAME = "LOG_SID";
  /**
   * One of these two strings is written to the LOG_SID column, chosen by session flag 4 in both
   * the insert and the update binding.
   */
  protected String SESSION_ENABLED = "ENABLED";
  protected String SESSION_DISABLED = "DISABLED";

  /**
   * Formats the Now, Idle and Expiration times in updateSessions failure messages as hours,
   * minutes and seconds only.
   */
  private SimpleDateFormat m_dateFormater = new SimpleDateFormat("HH:mm:ss");

  public static final String PN_TRANSLATION_TABLE = "translation.table";
  /**
   * Field initializers run in textual order, so the column-name fields above are already set here.
   * The result is
   * sid:UAMS_SID:string;uid:UAMS_UID:string;idle:IDLE:long;expiration:EXPIRATION:long;clientHost:CLIENT_HOST:string;accessHost:ACCESS_HOST:string,
   * one name:column:type entry per semicolon-separated part. init parses it with HashSymbolTable
   * unless configuration supplies its own table.
   */
  protected String DEFAULT_TRANSLATION_TABLE = new StringBuffer().append("sid").append(":").append(this.SID_COLUMN_NAME).append(":").append("string").append(";").append("uid").append(":").append(this.UID_COLUMN_NAME).append(":").append("string").append(";").append("idle").append(":").append(this.IDLE_COLUMN_NAME).append(":").append("long").append(";").append("expiration").append(":").append(this.EXPIRATION_COLUMN_NAME).append(":").append("long").append(";").append("clientHost").append(":").append(this.CLIENT_HOST_COLUMN_NAME).append(":").append("string").append(";").append("accessHost").append(":").append(this.ACCESS_HOST_COLUMN_NAME).append(":").append("string").toString();

  /**
   * SQL text built once in init from TABLE_NAME; the MSSQL variants carry the serialized session
   * as one more bound parameter instead of leaving it to a separate helper write.
   */
  protected String addStm = null;
  protected String addStmMSSQL = null;
  protected String updateStm = null;
  protected String updateStmMSSQL = null;
  protected String deleteStm = null;
  protected String resetIdleStm = null;
  protected String getNamesStm = null;
  protected String getObjectsStm = null;
  protected String removeObjectsStm = null;

  protected JDBCObjectPool pool = null;
  protected UamsSessionFactory sessionFactory = null;
  /**
   * Created during construction through the overridable createService, so getService returns it
   * even before init; terminate sets it to null.
   */
  protected UamsService service = createService();
  protected SymbolTable symTable = null;

  /**
   * m_serdata_type comes from serdata.type (default 0). m_dbType is 0 for Oracle, 1 for MySql, 2
   * for DB2 and 3 for SqlServer, and only 3 changes which statements the service runs.
   */
  protected int m_serdata_type = -1;
  protected int  m_dbType = 0;
  protected UamsDBHelper m_DBHelper = null;

  public UamsModuleDescriptor introduce()
  {
    return null;
  }

  /**
   * A missing jdbc.pool or session.factory key raises a configuration exception, while a key whose
   * lookup returns null raises an operation exception. All statement text is fixed here, so a
   * changed table name only takes effect through a new init.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)throws UamsOperationException
  {
    super.init(ctx, props);
    String poolName = props.getString("jdbc.pool", null);
    if (poolName == null)
      throw new UamsConfigurationException("not configured: jdbc.pool");

    this.pool = ((JDBCObjectPool)ctx.lookup(poolName));
    if (this.pool == null) {
      throw new UamsOperationException("jdbc pool not found: " + poolName);
    }
    String sessionFactoryServiceName = props.getString("session.factory", null);
    if (sessionFactoryServiceName == null)
      throw new UamsConfigurationException("not configured: " + "session.factory");

    this.sessionFactory = ((UamsSessionFactory)ctx.lookup(sessionFactoryServiceName));
    if (this.sessionFactory == null) {
      throw new UamsOperationException("session factory not found: " + sessionFactoryServiceName);
    }
    // The idle timeout is read once here; later changes on the factory do not reach the reset-idle
    // check.
    this.idleTimeout = this.sessionFactory.getIdleTimeout();

    String symTableValStr = props.getString("translation.table", this.DEFAULT_TRANSLATION_TABLE);
    this.symTable = new HashSymbolTable(symTableValStr);

    // The table name must be set before the statements below are built, because each of them
    // embeds it.
    this.TABLE_NAME = props.getString("sessions.table.name", this.TABLE_NAME);
    // The insert names no columns, so the table's columns must be in the order
    // runAddPreparedStatement binds them: sid, uid, idle, expiration, client host, access host,
    // log sid, session object. The non-MSSQL form leaves the object null for the helper to fill in
    // afterwards.
    this.addStm = ("insert into " + this.TABLE_NAME + " values ( ?, ?, ?, ?, ?, ?, ?, null)");
    this.addStmMSSQL = ("insert into " + this.TABLE_NAME + " values ( ?, ?, ?, ?, ?, ?, ?, ?)");

    this.updateStm = new StringBuilder().append("update ").append(this.TABLE_NAME).append(" set ").append(this.UID_COLUMN_NAME).append("=?, ").append(this.IDLE_COLUMN_NAME).append("=?, ").append(this.EXPIRATION_COLUMN_NAME).append("=?, ").append(this.CLIENT_HOST_COLUMN_NAME).append("=?, ").append(this.ACCESS_HOST_COLUMN_NAME).append("=?, ").append(this.LOG_SID_COLUMN_NAME).append("=? ").append(" where ").append(this.SID_COLUMN_NAME).append("=?").toString();
    this.updateStmMSSQL = new StringBuilder().append("update ").append(this.TABLE_NAME).append(" set ").append(this.UID_COLUMN_NAME).append("=?, ").append(this.IDLE_COLUMN_NAME).append("=?, ").append(this.EXPIRATION_COLUMN_NAME).append("=?, ").append(this.CLIENT_HOST_COLUMN_NAME).append("=?, ").append(this.ACCESS_HOST_COLUMN_NAME).append("=?, ").append(this.LOG_SID_COLUMN_NAME).append("=?, ").append(this.VALUE_COLUMN_NAME).append("=? ").append(" where ").append(this.SID_COLUMN_NAME).append("=?").toString();

    this.deleteStm = ("delete from " + this.TABLE_NAME + " where " + this.SID_COLUMN_NAME + " = ?");

    // Changes the idle column only when its stored value lies strictly between two bounds;
    // runResetIdlePrepStatement binds them so that a row is touched only if it is still live and
    // the new time is later.
    this.resetIdleStm = ("update " + this.TABLE_NAME + " set " + this.IDLE_COLUMN_NAME + " = ? where " + this.SID_COLUMN_NAME + " = ? and " + this.IDLE_COLUMN_NAME + " > ? and " + this.IDLE_COLUMN_NAME + " < ?");

    // Selects the serialized object first and the idle column second, the order retrieveFromResSet
    // reads them in. getObject appends a sid condition, while getObjects and getNames pass the
    // text to the helper together with a filter.
    this.getObjectsStm = ("select " + this.VALUE_COLUMN_NAME + ", " + this.IDLE_COLUMN_NAME + " from " + this.TABLE_NAME);
    this.getNamesStm = ("select " + this.SID_COLUMN_NAME + " from " + this.TABLE_NAME);
    this.removeObjectsStm = ("delete from " + this.TABLE_NAME);

    this.m_serdata_type = props.getInt("serdata.type",0);

    // db type
    String dbType = props.getString("db.type", "Oracle");
    // The db.type match ignores case; an unrecognised value leaves m_dbType at 0 and is handled
    // exactly like Oracle.
    if(dbType.equalsIgnoreCase("Oracle"))
    {
      this.m_dbType = 0;
    }
    else if (dbType.equalsIgnoreCase("MySql"))
    {
      this.m_dbType = 1;
    }
    else if (dbType.equalsIgnoreCase("DB2"))
    {
      this.m_dbType = 2;
    }
    else if (dbType.equalsIgnoreCase("SqlServer"))
    {
      this.m_dbType = 3;
    }

    // Only the Oracle setting gets UamsOracleHelper; MySql, DB2 and SqlServer all share
    // UniversalDBHelper for filters and object reads and writes.
    if(this.m_dbType == 0)
      this.m_DBHelper = new UamsOracleHelper();
    else
      this.m_DBHelper = new UniversalDBHelper();
  }

  /**
   * Drops the pool, factory and service references; after this getService returns null.
   */
  public void terminate() throws UamsOperationException
  {
    this.pool = null;
    this.sessionFactory = null;
    this.service = null;
  }

  public UamsService getService()
  {
    return this.service;
  }

  /**
   * Subclasses can override this to supply another service; it runs from a field initializer
   * during construction, before init.
   */
  protected UamsService createService()
  {
    return new SinglePoolSessionStorage();
  }

  /**
   * A non-static inner class, so every call reads the pool, statements, helper and type settings
   * of the enclosing module at call time.
   */
  protected class SinglePoolSessionStorage
    implements UamsSessionUpdatableStorageService
  {

    /**
     * The prior autocommit mode is saved and autocommit turned off. For SQL Server it is switched
     * back on and one insert stores the row with the serialized session. Elsewhere the row is
     * inserted with a null object, the helper writes the object, and commit makes both steps one
     * transaction.
     */
    public void addObject(Object reserved, UamsObject obj)
      throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException
    {
      Connection con = null;
      PreparedStatement prstm = null;
      UamsSession session = (UamsSession)obj;
      boolean autoComm = false;
      boolean deleteResource = false;

      try
      {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();
        autoComm = con.getAutoCommit();
        con.setAutoCommit(false);
        if (BaseRdbmsSessionStorageModule.this.m_dbType == 3)
        {
          con.setAutoCommit(true);
          prstm = con.prepareStatement(BaseRdbmsSessionStorageModule.this.addStmMSSQL);
          runAddPreparedStatement(prstm, session, BaseRdbmsSessionStorageModule.this.addStmMSSQL);
        }
        else
        {
          prstm = con.prepareStatement(BaseRdbmsSessionStorageModule.this.addStm);
          runAddPreparedStatement(prstm, session, BaseRdbmsSessionStorageModule.this.addStm);

          // the serialized session is written by the DB helper after the row is inserted
          BaseRdbmsSessionStorageModule.this.m_DBHelper.updateObject(con, BaseRdbmsSessionStorageModule.this.TABLE_NAME, BaseRdbmsSessionStorageModule.this.SID_COLUMN_NAME, session.getName(), BaseRdbmsSessionStorageModule.this.VALUE_COLUMN_NAME, session, BaseRdbmsSessionStorageModule.this.m_serdata_type);
          DebugLog.log(0x10, 2, "addObject: DBHelper invocation for updateObject.");
          con.commit();
        }
      }
      catch (SQLException e)
      {
        String msg = UamsException.getNestedMessage(null, e);
        // The vendor error code is compared with the pool's duplicate-key code, so inserting an
        // existing session id surfaces as UamsDuplicationException rather than a generic failure.
        if (e.getErrorCode() == BaseRdbmsSessionStorageModule.this.pool.getKeyDuplicationCode())
          throw new UamsDuplicationException(msg);

        // When the pool's error check matches, the connection is flagged for deletion on release
        // and the failure is reported as type 5; every other SQL error becomes type 2.
        if (ResourcePool.checkErrorCode(e))
        {
          deleteResource = true;

          throw new UamsOperationException(5, msg);
        }

        throw new UamsOperationException(2, msg);
      }
      catch (Exception e)
      {
        // Non-SQL failures, including those from the helper or from serializing the session, roll
        // back the open transaction. UamsExceptions are rethrown unchanged and anything else is
        // wrapped as type 2.
        DebugLog.log("N/A", e);
        try
        {
          if (con != null)
            con.rollback();
        }
        catch (SQLException e1)
        {
          DebugLog.log("N/A", "Failed to rollback : " + e1.toString());
        }

        if ((e instanceof UamsException)) {
          throw ((UamsException)e);
        }

        throw new UamsOperationException(2, UamsException.getNestedMessage(e));
      }
      finally
      {
        try
        {
          prstm.close();
        } catch (Exception e) {
        }
        // Autocommit is restored before release so the next borrower gets the connection in its
        // original mode; errors here are ignored so that releaseResource still runs.
        if (con != null) {
          try { 
            con.setAutoCommit(autoComm);
          }
          catch (Exception ex)
          {
          }
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
        }
      }
    }

    /**
     * Binds the insert parameters in table column order. The idle column stores the last-touch
     * time: with now at 1,000,000 ms and an idle time of 30,000 ms it gets 970,000. Flag 4 writes
     * DISABLED and otherwise ENABLED. Only SQL Server binds an eighth parameter, the serialized
     * session.
     */
    protected void runAddPreparedStatement(PreparedStatement prstm, UamsSession session, String sql) throws Exception 
    {
      prstm.setString(1, session.getName());
      prstm.setString(2, session.getUserName());
      prstm.setLong(3, System.currentTimeMillis() - session.getIdleTime());
      prstm.setLong(4, session.getExpiration());
      prstm.setString(5, (String)session.getProperty("clientHost"));
      prstm.setString(6, (String)session.getProperty("accessHost"));
      if (session.getFlags(4L))
        prstm.setString(7, BaseRdbmsSessionStorageModule.this.SESSION_DISABLED);
      else
        prstm.setString(7, BaseRdbmsSessionStorageModule.this.SESSION_ENABLED);
      
      if (BaseRdbmsSessionStorageModule.this.m_dbType == 3)
      {
        ByteArrayInputStream bais = convertSessionToStream(session);
        // available() on a ByteArrayInputStream is the count of bytes left, here the whole
        // serialized length, which the driver needs as the stream size.
        prstm.setBinaryStream(8, bais, bais.available());
      }
      prstm.executeUpdate();
      DebugLog.log(0x10, 2, "runAddPreparedStatement: SQL executed: " + sql);
    }

    /**
     * Deletes one session row in autocommit mode, so no explicit commit or rollback is needed.
     */
    public void removeObject(Object reserved, String name)
      throws UamsNotFoundException, UamsNotActiveException, UamsException
    {
      Connection con = null;
      PreparedStatement pstm = null;
      boolean autoComm = false;
      boolean delOnRelease = false;

      try
      {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();
        autoComm = con.getAutoCommit();
        con.setAutoCommit(true);
        pstm = con.prepareStatement(BaseRdbmsSessionStorageModule.this.deleteStm);
        runRemovePreparedStatement(pstm, name, BaseRdbmsSessionStorageModule.this.deleteStm);
      }
      catch (SQLException e)
      {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e))
        {
          delOnRelease = true;

          throw new UamsOperationException(5, UamsException.getNestedMessage(e));
        }

        throw new UamsOperationException(2, UamsException.getNestedMessage(e));

      }
      catch (UamsNotFoundException nf)
      {
        throw nf;
      }
      catch (Exception e)
      {
        DebugLog.log("N/A", e);
        throw new UamsOperationException(2, UamsException.getNestedMessage(e));
      }
      finally
      {
        try {
          if (pstm != null)
            pstm.close();
        } catch (Exception e) {
        }
        if (con != null) {
          try {
            con.setAutoCommit(autoComm);
          } catch (Exception ex) {
          }
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, delOnRelease);
        }
      }
    }

    /**
     * Zero affected rows means no row had that id, so removing an absent or already removed
     * session raises UamsNotFoundException.
     */
    protected void runRemovePreparedStatement(PreparedStatement prstm, String name, String sql) throws SQLException, UamsNotFoundException
    {
      prstm.setString(1, name);
      int deleteRC = prstm.executeUpdate();
      DebugLog.log(0x10, 2, "runRemovePreparedStatement: SQL executed: " + sql);
      if (deleteRC == 0)
        throw new UamsNotFoundException("Session " + name + " was not found");
    }

    /**
     * Reads one row without touching autocommit. A missing row raises UamsNotFoundException, and a
     * found row is rebuilt into a session through retrieveFromResSet.
     */
    public UamsObject getObject(Object session, String name)
      throws UamsNotFoundException, UamsNotActiveException, UamsException
    {
      Connection con = null;
      PreparedStatement pstm = null;
      ResultSet rs = null;
      UamsSession us = null;
      String fullStm = BaseRdbmsSessionStorageModule.this.getObjectsStm + " where " + BaseRdbmsSessionStorageModule.this.SID_COLUMN_NAME + " = ? ";
      boolean delOnRelease = false;

      try
      {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();
        pstm = con.prepareStatement(fullStm);
        pstm.setString(1, name);
        rs = pstm.executeQuery();
        DebugLog.log(0x10, 2, "getObject: SQL executed: " + fullStm);
        if (rs.next())
        {
          us = retrieveFromResSet(rs);
        } else
        {
          throw new UamsNotFoundException("Session " + name + " was not found.");
        }
      }
      catch (UamsNotFoundException unf)
      {
        throw unf;
      }
      catch (SQLException ex)
      {
        UamsOperationException uoe;
        if (ResourcePool.checkErrorCode(ex))
        {
          delOnRelease = true;

          uoe = new UamsOperationException(900009, 5, new String[] { "Failed to get session : " }, ex);
        }
        else
        {
          uoe = new UamsOperationException(900009, 2, new String[] { "Failed to get session : " }, ex);
        }

        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);

        throw uoe;
      }
      catch (UamsOperationException oe)
      {
        // A type 5 error raised by retrieveFromResSet also flags the connection for deletion,
        // matching the direct SQL error path above.
        if (oe.getErrorType() == 5) {
          delOnRelease = true;
        }
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);

        throw oe;
      }
      catch (Exception ex)
      {
        // The logged exception carries code 900009 and the cause, while the caller receives a
        // separate operation exception holding only the cause's text.
        UamsOperationException uoe = new UamsOperationException(900009, new String[] { "Failed to get session : " }, ex);

        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);

        throw new UamsOperationException(ex.toString());
      }
      finally
      {
        try {
          if (rs != null)
            rs.close();
          if (pstm != null)
            pstm.close();
        }
        catch (Exception e) {
        }
        if (con != null) {
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, delOnRelease);
        }
      }
      return us;
    }

    /**
     * Reads the serialized session from column 1 through the helper and the last-touch time from
     * column 2. Both go into an UpdateableIdleSessionSpec, so the factory builds the returned
     * session with the idle state stored in the table.
     */
    protected UamsSession retrieveFromResSet(ResultSet rs)
      throws UamsOperationException
    {
      long lastTouch = -1L;
      UamsSession baseSess = null;
      try {
        baseSess = (UamsSession)BaseRdbmsSessionStorageModule.this.m_DBHelper.getObject(rs, 1);
        DebugLog.log(0x10, 2, "retrieveFromResSet: DBHelper invocation for getObject. ");
        lastTouch = rs.getLong(2);
      }
      catch (SQLException sqex) {
        DebugLog.log("N/A", sqex);
        if (ResourcePool.checkErrorCode(sqex))
          throw new UamsOperationException(5, UamsException.getNestedMessage(sqex));

        throw new UamsOperationException(2, UamsException.getNestedMessage(sqex));
      }

      UamsSessionSpec sessSpec = new UpdateableIdleSessionSpec(baseSess, lastTouch);

      return BaseRdbmsSessionStorageModule.this.sessionFactory.createInstance(sessSpec);
    }

    /**
     * Same structure as addObject but updates an existing row. SQL Server writes the columns and
     * the serialized session in one autocommit statement; other databases update the columns, let
     * the helper rewrite the object, and commit both together.
     */
    public void setObject(Object reserved, UamsObject obj)
      throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
    {
      Connection con = null;
      PreparedStatement prstm = null;
      UamsSession session = (UamsSession)obj;
      boolean autoComm = false;
      boolean deleteResource = false;
      try {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();
        if (BaseRdbmsSessionStorageModule.this.m_dbType == 3)
        {
          autoComm = con.getAutoCommit();
          con.setAutoCommit(true);
          prstm = con.prepareStatement(BaseRdbmsSessionStorageModule.this.updateStmMSSQL);
          runUpdatePrepStatement(prstm, session, BaseRdbmsSessionStorageModule.this.updateStmMSSQL);
        }
        else
        {
          autoComm = con.getAutoCommit();
          con.setAutoCommit(false);
          prstm = con.prepareStatement(BaseRdbmsSessionStorageModule.this.updateStm);
          runUpdatePrepStatement(prstm, session, BaseRdbmsSessionStorageModule.this.updateStm);

          BaseRdbmsSessionStorageModule.this.m_DBHelper.updateObject(con, BaseRdbmsSessionStorageModule.this.TABLE_NAME, BaseRdbmsSessionStorageModule.this.SID_COLUMN_NAME, session.getName(), BaseRdbmsSessionStorageModule.this.VALUE_COLUMN_NAME, session, BaseRdbmsSessionStorageModule.this.m_serdata_type);
          DebugLog.log(0x10, 2, "setObject: DB helper invocation for updateObject. ");
          con.commit();
        }
      }
      catch (UamsOperationException ue)
      {
        if (ue.getErrorType() == 5) {
          deleteResource = true;
        }
        throw ue;
      }
      catch (UamsException ue)
      {
        throw ue;
      }
      catch (SQLException e) {
        DebugLog.log("N/A", "Failed to set session : " + e);
        // The rollback discards whichever of the two writes already ran before the failure.
        try {
          if (con != null) {
            con.rollback();
          }
        }
        catch (SQLException se) {
          DebugLog.log("N/A", "Failed to rollback : " + se);
        }
        if (ResourcePool.checkErrorCode(e)) {
          deleteResource = true;
          throw new UamsOperationException(5, UamsException.getNestedMessage(e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(e));
      }
      catch (Exception e) {
        DebugLog.log("N/A", "Failed to set session : " + e);
        try {
          if (con != null) {
          con.rollback();
          }
        }
        catch (SQLException se) {
          DebugLog.log("N/A", "Failed to rollback : " + se);
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(e));
      }
      finally {
        try {
          if (prstm != null)
            prstm.close();
        } catch (Exception ex) {
        }
        if (con != null) {
          try {
            con.setAutoCommit(autoComm);
          }
          catch (Exception ex)
          {
          }
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
        }
      }
    }

    /**
     * Binds the update parameters in the order the set clause lists columns, ending with the
     * session id for the where clause; the idle column again gets now minus the session's idle
     * time.
     */
    protected void runUpdatePrepStatement(PreparedStatement prstm, UamsSession session, String sql)
      throws UamsNotFoundException, UamsOperationException
    {
      int updateRC = 0;
      try {
        // UID_COLUMN_NAME
        prstm.setString(1, session.getUserName());
        // IDLE_COLUMN_NAME
        prstm.setLong(2, System.currentTimeMillis() - session.getIdleTime());
        // EXPIRATION_COLUMN_NAME
        prstm.setLong(3, session.getExpiration());
        // CLIENT_HOST_COLUMN_NAME
        prstm.setString(4, (String)session.getProperty("clientHost"));
        // ACCESS_HOST_COLUMN_NAME
        prstm.setString(5, (String)session.getProperty("accessHost"));
        // LOG_SID_COLUMN_NAME
        if (session.getFlags(4L))
          prstm.setString(6, BaseRdbmsSessionStorageModule.this.SESSION_DISABLED);
        else
          prstm.setString(6, BaseRdbmsSessionStorageModule.this.SESSION_ENABLED);

        // value
        int stmInd = 7;
        // The id goes at index 7 normally; on SQL Server the serialized session takes 7, so stmInd
        // moves to 8 to match the extra set column in updateStmMSSQL.
        if(BaseRdbmsSessionStorageModule.this.m_dbType == 3)
        {
          ByteArrayInputStream bais = convertSessionToStream(session);
          prstm.setBinaryStream(7, bais, bais.available());
          stmInd++;
        }

        // SID_COLUMN_NAME
        // where SID_COLUMN_NAME = ...
        prstm.setString(stmInd, session.getName());
        updateRC = prstm.executeUpdate();
        DebugLog.log(0x10, 2, "runUpdatePrepStatement: SQL executed: " + sql);
      }
      catch (SQLException e) {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e))
        {
          throw new UamsOperationException(5, UamsException.getNestedMessage("Failed to update session : ", e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage("Failed to update session : ", e));
      }
      catch (Exception e)
      {
        DebugLog.log("N/A", e);
        throw new UamsOperationException(2, UamsException.getNestedMessage("Failed to update session : ", e));
      }

      // Zero rows updated means the id is not in the table, so setObject cannot create a session
      // that addObject never stored.
      if (updateRC == 0)
        throw new UamsNotFoundException("Session " + session.getName() + " was not found");
    }

    /**
     * Serializes the session with standard Java serialization into memory; a session graph that is
     * not serializable makes writeObject throw, which the callers report as a type 2 operation
     * error.
     */
    protected ByteArrayInputStream convertSessionToStream(Object session) throws Exception
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      ObjectOutputStream out = new ObjectOutputStream(bout);

      out.writeObject(session);

      out.close();

      return new ByteArrayInputStream(bout.toByteArray());
    }

    /**
     * The helper turns the filter into a where clause using the translation table, so filter names
     * such as uid or idle map to their column names and types.
     */
    public UamsEnumeration getObjects(Object session, String filter, long max)
      throws UamsNotActiveException, UamsException
    {
      // A zero or negative max means no limit, expressed as Long.MAX_VALUE.
      if (max <= 0L) {
        max = 9223372036854775807L;
      }
      Connection con = null;
      PreparedStatement stm = null;
      ResultSet rs = null;
      Vector v = new Vector();
      boolean deleteResource = false;
      try {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();

        stm = BaseRdbmsSessionStorageModule.this.m_DBHelper.createPreparedStatement(con, BaseRdbmsSessionStorageModule.this.getObjectsStm, filter, BaseRdbmsSessionStorageModule.this.symTable);
        rs = stm.executeQuery();
        DebugLog.log(0x10, 2, "getObjects: SQL executed. " + BaseRdbmsSessionStorageModule.this.getObjectsStm + " with filter: " + filter);
        int count = 0;
        // count is compared before it is incremented: with max 2, rows one and two are added, and
        // on the third pass 2 < 2 fails so the loop ends. A row that fails to rebuild is printed
        // and skipped but still counts toward max, so fewer than max sessions can come back.
        while ((rs.next()) && (count++ < max)) try {
            v.addElement(retrieveFromResSet(rs));
          } catch (Exception exx) {
            System.out.println(UamsException.getNestedMessage("----------------\nNon-lethal failure to retrieve single object:: ", exx));
            exx.printStackTrace();
            System.out.println("----continuing----");
        }
      }
      catch (SQLException e) 
      {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e))
        {
          deleteResource = true;
          throw new UamsOperationException(5, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to get sessions : ", e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to get sessions : ", e));
      }
      catch (UamsOperationException oe)
      {
        if (oe.getErrorType() == 5) {
          deleteResource = true;
        }
        DebugLog.log("N/A", oe);

        throw oe;
      }
      catch (Exception e) {
        DebugLog.log("N/A", e);
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to get sessions : ", e));
      }
      finally
      {
        try {
          if (rs != null)
            rs.close();
          if (stm != null)
            stm.close();
        }
        catch (Exception e) {
        }
        if (con != null) {
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
        }
      }
      // Returns the collected sessions as a serializable enumeration built from the vector's
      // elements.
      return new UamsSerializableEnumeration(v.elements());
    }

    /**
     * Lists matching session ids only, with the same filter translation and the same max limit as
     * getObjects, but without rebuilding any session.
     */
    public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException
    {
      if (max <= 0L) {
        max = 9223372036854775807L;
      }
      Connection con = null;
      PreparedStatement stm = null;
      ResultSet rs = null;
      Vector v = new Vector();
      boolean deleteResource = false;
      try
      {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();

        stm = BaseRdbmsSessionStorageModule.this.m_DBHelper.createPreparedStatement(con, BaseRdbmsSessionStorageModule.this.getNamesStm, filter, BaseRdbmsSessionStorageModule.this.symTable);
        rs = stm.executeQuery();
        DebugLog.log(0x10, 2, "getNames: SQL executed: " + BaseRdbmsSessionStorageModule.this.getNamesStm + " with filter: " + filter);
        int count = 0;
        while ((rs.next()) && (count++ < max)) {
          String name = rs.getString(1);
          v.addElement(name);
        }
      }
      catch (SQLException e)
      {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e)) {
          deleteResource = true;
          throw new UamsOperationException(5, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to get sessions names : ", e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to get sessions names : ", e));
      }
      catch (Exception e)
      {
        DebugLog.log("N/A", e);
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to get sessions names : ", e));
      }
      finally
      {
        try {
          if (rs != null)
            rs.close();
          if (stm != null)
            stm.close();
        }
        catch (Exception e) {
        }
        if (con != null) {
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
        }
      }
      return new UamsVectorEnumeration(v);
    }

    /**
     * Deletes every row matching the filter in one transaction; matching no rows is not an error
     * here, unlike removeObject.
     */
    public void removeObjects(Object session, String filter) throws UamsException
    {
      Connection con = null;
      PreparedStatement stm = null;
      boolean deleteResource = false;
      boolean toCommit = false;
      boolean autoComm = true;
      try {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();
        autoComm = con.getAutoCommit();
        con.setAutoCommit(false);
        stm = BaseRdbmsSessionStorageModule.this.m_DBHelper.createPreparedStatement(con, BaseRdbmsSessionStorageModule.this.removeObjectsStm, filter, BaseRdbmsSessionStorageModule.this.symTable);

        stm.executeUpdate();
        DebugLog.log(0x10, 2, "removeObjects: SQL executed: " + BaseRdbmsSessionStorageModule.this.removeObjectsStm + " with filter: " + filter);
        // Set only after the delete succeeds, so the finally block commits on success and rolls
        // back on any failure.
        toCommit = true;
      }
      catch (SQLException e) {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e)) {
          deleteResource = true;
          throw new UamsOperationException(5, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to remove sessions : ", e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to remove sessions : ", e));
      }
      catch (Exception e)
      {
        DebugLog.log("N/A", e);
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to remove sessions : ", e));
      }
      finally
      {
        // The inner finally restores autocommit even if the commit or rollback fails. An exception
        // thrown from this finally replaces any exception already thrown from the try block, and
        // each path releases the connection exactly once before leaving.
        try {
          try {
            if (toCommit)
              con.commit();
            else {
              con.rollback();
            }
          } finally {
            con.setAutoCommit(autoComm);
          }
          if (stm != null)
            stm.close();
        }
        catch (SQLException e) {
          DebugLog.log("N/A", e);
          if (ResourcePool.checkErrorCode(e)) {
            deleteResource = true;
            if (con != null) {
              BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
            }
            throw new UamsOperationException(5, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to commit removing sessions : ", e));
          }if (con != null) {
            BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
          }
          throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to commit removing sessions : ", e));
        }
        catch (Exception e)
        {
          DebugLog.log("N/A", e);
          if (con != null) {
            BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
          }
          throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to commit removing sessions : ", e));
        }
        // Normal completion path: the commit succeeded and the connection is released here,
        // flagged for deletion if the delete itself hit a matching SQL error.
        if (con != null)
          BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
      }
    }
    
    /**
     * Marks the session as touched right now by storing the current time as its last-touch time.
     */
    public void resetIdleTime(Object reserved, String sessionID) throws UamsException
    {
      resetIdleTime(sessionID, System.currentTimeMillis());
      }
    
    /**
     * Runs the guarded idle update in autocommit mode on its own connection; type 5 errors flag
     * that connection for deletion on release.
     */
    private void resetIdleTime(String sessionID, long lastTouchTime) throws UamsException 
    {
      Connection con = null;
      PreparedStatement pstm = null;
      boolean autoComm = false;
      boolean deleteResource = false;
      try {
        con = (Connection)BaseRdbmsSessionStorageModule.this.pool.getIndividualResource();
        autoComm = con.getAutoCommit();
        con.setAutoCommit(true);
        pstm = con.prepareStatement(BaseRdbmsSessionStorageModule.this.resetIdleStm);
        DebugLog.log(0x10, 2, "runResetIdlePrepStatement: SQL executed: " + BaseRdbmsSessionStorageModule.this.resetIdleStm);
        runResetIdlePrepStatement(pstm, sessionID, lastTouchTime);
      }
      catch (UamsOperationException oe)
      {
        if (oe.getErrorType() == 5) {
          deleteResource = true;
        }
        throw oe;
      }
      catch (UamsException uex) {
        throw uex;
      } catch (SQLException e) {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e)) {
          deleteResource = true;
          throw new UamsOperationException(5, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to reset idle : ", e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to reset idle : ", e));
        } catch (Exception e) {
              DebugLog.log("N/A", e);
            throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to reset idle : ", e));
          } finally {
            try {
              if (pstm != null) {
                pstm.close();
              }
            }
            catch (Exception e) {
      }
            if (con != null) {
              try {
                con.setAutoCommit(autoComm);
              }
              catch (Exception ex) {
      }
              BaseRdbmsSessionStorageModule.this.pool.releaseResource(con, deleteResource);
            }
          }
    }

    /**
     * Binds the new time, the id, a lower bound of now minus idleTimeout plus one second, and the
     * new time again as upper bound. With idleTimeout 600,000 and now 10,000,000 the bound is
     * 9,401,000: a stored 9,500,000 with a new time of 9,990,000 is updated, while a stored
     * 9,400,000 is left alone.
     */
    protected void runResetIdlePrepStatement(PreparedStatement prstm, String name, long lastTouchTime) throws UamsNotFoundException, UamsOperationException
    {
      int updateRC = 0;
          try {
        long curr = System.currentTimeMillis();
        prstm.setLong(1, lastTouchTime);
        prstm.setString(2, name);
        prstm.setLong(3, curr - BaseRdbmsSessionStorageModule.this.idleTimeout + 1000L);
        prstm.setLong(4, lastTouchTime);
        updateRC = prstm.executeUpdate();
      } catch (SQLException e) {
        DebugLog.log("N/A", e);
        if (ResourcePool.checkErrorCode(e))
        {
          throw new UamsOperationException(5, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to update session : ", e));
        }
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to update session : ", e));
        } catch (Exception e) {
        DebugLog.log("N/A", e);
        throw new UamsOperationException(2, UamsException.getNestedMessage(BaseRdbmsSessionStorageModule.this.TABLE_NAME + ":Failed to update session : ", e));
        }

        // Zero rows covers a missing id, a session whose stored time is already past the idle
        // bound, and a stored time not older than the new one.
        if (updateRC == 0)
        throw new UamsNotFoundException("Session " + name + " was not found in database." + "It may be as a result of logout or expired session cleaned by session cleaner");
      }

    /**
     * For each session the last-touch time is now minus its idle time, written through the guarded
     * update. A failure for one session is only logged at debug level and the loop continues, so
     * per-session errors never reach the caller.
     */
    public void updateSessions(List<UamsSession> sessions) throws UamsException 
    {
      for (UamsSession session : sessions){
        long lastTouchTime = System.currentTimeMillis() - session.getIdleTime();
        try {
            resetIdleTime(session.getName(), lastTouchTime);
        } catch (Exception e) {
          // The moment the session would go idle: a last touch at 09:00:00 with a 30-minute idle
          // timeout logs Idle=09:30:00 next to Now and Expiration.
          long idleTime = lastTouchTime + session.getIdleTimeout();
          StringBuilder errorBuilder = new StringBuilder();
          errorBuilder.append("Failed to update session.");
          errorBuilder.append(e.getMessage());
          errorBuilder.append(". Session=").append(session.getName());
          errorBuilder.append(" Now=").append(m_dateFormater.format(new Date(System.currentTimeMillis())));
          errorBuilder.append(" Idle=").append(m_dateFormater.format(new Date(idleTime)));
          errorBuilder.append(" Expiration=").append(m_dateFormater.format(new Date(session.getExpiration())));
          DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, errorBuilder.toString());
        }
        }
    }
    }
  }
