/*
 * Stores objects of one configured type in relational tables. An OID table records each object's
 * id and type. A name table maps full paths to ids and to parent namespace ids. An object table
 * holds the serialized object keyed by id. init must run first: it resolves the prefixed table
 * names, the SQL dialect, the DB helper and the name helper service. Each public write method
 * switches the connection to manual commit, resolves the path to an OID through the name table,
 * hands the table-specific work to a protected my* hook that subclasses override, then commits,
 * rolling back on any UamsException and finally re-enabling auto-commit.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsimpl.shared.utils.rdbms.UamsDBHelper;
import mellano.uamsimpl.shared.utils.rdbms.UamsOracleHelper;
import mellano.uamsimpl.shared.utils.rdbms.UniversalDBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Generic implementation of RDBMS storage for UAMS objects.
<li>object.table -- the name of table where objects (or their versions) are stored.
<li>object.view -- the name of view used to enumerate objects in <i>object.table</i> 
(<code>enumObjects</code> and <code>getObjectsNames</code> use this view, while others work with <i>object.table</i>).
<li>object.type -- the object type for this link.
<li>oid.table -- the name of UAMS OID table, the default is <code>UAMS_OBJECT</code>.
<li>name.table -- the name of UAMS NAME table, the default is <code>UAMS_NAME</code>.
<li>free.oid.table -- the name of UAMS FREE_OID table, the default is <code>UAMS_FREE_OID</code>.
<li>free.oid.sequence -- the name of UAMS OID sequence, the default is <code>UAMS_OID_SQ</code>.
<li>table.preffix -- The predifined preffix (<code>UAMS_</code>) to all tables listed above.
<li>db.type -- the DB type: Oracle (the default), MySql, DB2 or SqlServer.
<li>object.name.helper -- the service of <code>UamsObjectNameHelper</code> interface.
 * @see UamsObjectNameHelper
 */

public class GenericObjectSchemaLink implements ExtObjectSchemaLink {

    /**
     * Property keys read by init. The table, view and sequence values get the table prefix
     * prepended when they do not already start with it.
     */
    public static final String PN_OBJECT_TABLE = "object.table";
    public static final String PN_OBJECT_VIEW = "object.view";
    public static final String PN_OID_TABLE = "oid.table";
    public static final String PN_NAME_TABLE = "name.table";
    public static final String PN_FREE_OID_TABLE = "free.oid.table";
    public static final String PN_FREE_OID_SEQUENCE = "free.oid.sequence";
    public static final String PN_OBJECT_TYPE = "object.type";
    public static final String PN_SERDATA_TYPE = "serdata.type";
    public static final String PN_TABLE_PREFFIX = "table.preffix";
    public static final String PN_OBJECT_NAME_HELPER = "object.name.helper";
    public static final String PN_DB_TYPE = "db.type";

    /**
     * Default names are appended to the configured prefix, so with the default prefix the OID
     * table becomes UAMS_OBJECT and the sequence becomes UAMS_OID_SQ.
     */
    public static final String DEFAULT_TABLE_PREFFIX = "UAMS_";
    public static final String DEFAULT_OID_TABLE = "OBJECT";
    public static final String DEFAULT_NAME_TABLE = "NAME";
    public static final String DEFAULT_FREE_OID_TABLE = "FREE_OID";
    public static final String DEFAULT_FREE_OID_SEQUENCE = "OID_SQ";
    public static final String DEFAULT_DB_TYPE = "Oracle";

    /**
     * Accepted db.type values, matched ignoring case in init.
     */
    public static final String ORACLE = "Oracle";
    public static final String DB2 = "DB2";
    public static final String MYSQL = "MySql";
    public static final String SQLSERVER = "SqlServer";

    protected String m_table = null;
    protected String m_table_view = null;
    protected String m_oid_table = null;
    protected String m_name_table = null;
    protected String m_free_oid_table = null;
    protected String m_free_oid_sequence = null;
    protected String m_type = null;
    protected String m_preffix = null;
    /**
     * Serialization format code passed to m_DBHelper.updateObject for SER_DATA; init reads it from
     * serdata.type with a default of 0.
     */
    protected int m_serdata = -1;
    protected UamsObjectNameHelper helper = null;
    protected UamsDBHelper m_DBHelper = null;
    /**
     * SQL expression for the current date in the chosen dialect, set by init.
     */
    protected String m_sysdate;
    /**
     * Dialect code: 0 Oracle, 1 MySql, 2 DB2, 3 SqlServer. getFreeId uses 3 to pick the SqlServer
     * lock hint, and init uses it to pick the DB helper.
     */
    protected int m_dbType = 0;

    /**
     * Indexes into the two-element array returned by splitName.
     */
    protected final int OBJ_NAME = 0;
    protected final int NS_NAME = 1;
    protected final int NAME_COUNT = 2;

    public GenericObjectSchemaLink() {
    }

    /**
     * Initializes an object storage. This method mast be called before usage.
     * @param ctx The application context.
     * @param props The configuration options for given storage.
     * @exception UamsOperationException
     */

    @Override
    public void init(UamsModuleManagmentContext ctx,
        UamsConfigProperties props) throws UamsOperationException {

        // Each table name falls back to prefix plus default, and a configured name lacking the
        // prefix gets it prepended: with prefix UAMS_, name.table=NAME becomes UAMS_NAME, while
        // UAMS_NAME stays as is.
        m_preffix = props.getString(PN_TABLE_PREFFIX, DEFAULT_TABLE_PREFFIX);
        m_oid_table = props.getString(PN_OID_TABLE,
            m_preffix + DEFAULT_OID_TABLE);
        if (!m_oid_table.startsWith(m_preffix))
            m_oid_table = m_preffix + m_oid_table;

        m_name_table = props.getString(PN_NAME_TABLE,
            m_preffix + DEFAULT_NAME_TABLE);
        if (!m_name_table.startsWith(m_preffix))
            m_name_table = m_preffix + m_name_table;

        m_free_oid_table = props.getString(PN_FREE_OID_TABLE,
            m_preffix + DEFAULT_FREE_OID_TABLE);
        if (!m_free_oid_table.startsWith(m_preffix))
            m_free_oid_table = m_preffix + m_free_oid_table;

        m_free_oid_sequence = props.getString(PN_FREE_OID_SEQUENCE,
            m_preffix + DEFAULT_FREE_OID_SEQUENCE);
        if (!m_free_oid_sequence.startsWith(m_preffix))
            m_free_oid_sequence = m_preffix + m_free_oid_sequence;

        m_serdata = props.getInt(PN_SERDATA_TYPE, 0);

        // object.table, object.view, object.type and object.name.helper have no default. A missing
        // one stops init with UamsConfigurationException, and fields assigned before that point
        // keep their new values.
        m_table = props.getString(PN_OBJECT_TABLE, null);
        if (m_table == null)
            throw new UamsConfigurationException("Object table "
                + "name not configured.");
        if (!m_table.startsWith(m_preffix))
            m_table = m_preffix + m_table;

        m_table_view = props.getString(PN_OBJECT_VIEW, null);

        if (m_table_view == null)
            throw new UamsConfigurationException("Object view "
                + "name not configured.");
        if (!m_table_view.startsWith(m_preffix))
            m_table_view = m_preffix + m_table_view;

        m_type = props.getString(PN_OBJECT_TYPE, null);
        if (m_type == null)
            throw new UamsConfigurationException("Object type "
                + "not configured.");

        // 0 - Oracle, 1 - MySql, 2 - DB2, 3 - SqlServer
        String dbType = props.getString(PN_DB_TYPE, DEFAULT_DB_TYPE);
        // A db.type that matches none of the four names leaves m_dbType at 0 on a fresh instance,
        // so it is handled as Oracle.
        if (dbType.equalsIgnoreCase(ORACLE)) {
            m_dbType = 0;
        } else if (dbType.equalsIgnoreCase(MYSQL)) {
            m_dbType = 1;
        } else if (dbType.equalsIgnoreCase(DB2)) {
            m_dbType = 2;
        } else if (dbType.equalsIgnoreCase(SQLSERVER)) {
            m_dbType = 3;
        }

        // Oracle gets UamsOracleHelper for SER_DATA reads and writes; every other dialect shares
        // UniversalDBHelper.
        if (m_dbType == 0)
            m_DBHelper = new UamsOracleHelper();
        else
            m_DBHelper = new UniversalDBHelper();

        // Current-date expression per dialect: GETDATE() for SqlServer, CURRENT DATE for DB2,
        // CURRENT_DATE for MySql, and SYSDATE otherwise.
        if (m_dbType == 3)
            m_sysdate = "GETDATE()";
        else if (m_dbType == 2)
            m_sysdate = "CURRENT DATE";
        else if (m_dbType == 1)
            m_sysdate = "CURRENT_DATE";
        else
            m_sysdate = "SYSDATE";

        String name = props.getString(PN_OBJECT_NAME_HELPER, null);
        if (name == null)
            throw new UamsConfigurationException("Service "
                +  PN_OBJECT_NAME_HELPER + " was not configured.");

        // The name helper is looked up by service name in the module context. It supplies the root
        // namespace and the path splitting used by splitName, getObjectOID and addObject.
        helper = (UamsObjectNameHelper) ctx.lookup(name);
        if (helper == null)
            throw new UamsConfigurationException("Service "
                + name + " was not found.");
    }

    /**
     * Switches auto-commit and wraps a failure as UamsOperationException. The code is RAC_ERROR
     * when ResourcePool.checkErrorCode accepts the SQLException and JDBC_ERROR otherwise; the same
     * mapping recurs in the methods below.
     */
    protected void setAutoCommit(Connection con, boolean auto)
        throws UamsOperationException {
        try {
            con.setAutoCommit(auto);
        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e))
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                    UamsException.getNestedMessage(e));

            throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                UamsException.getNestedMessage(e));
        }
    }

    /**
     * Returns the next object id from a single-row counter table. The stored value is read under a
     * row lock, incremented, written back and committed, so a stored 41 yields 42 and leaves 42
     * stored. An empty table gets its first row inserted with 0, since oid starts at -1 and is
     * incremented once.
     */
    protected long getFreeId(Object session, Connection conn)
        throws UamsOperationException
    {
        PreparedStatement updStmt = null;
        PreparedStatement lockStmt = null;
        ResultSet result = null;
        long oid = -1;
        boolean autoCommit = true;

        // The class-wide lock serializes callers inside this JVM across all instances; the FOR
        // UPDATE or XLOCK row lock serializes callers on other connections.
        synchronized (GenericObjectSchemaLink.class) {
            try {
                try {
                    // The caller's auto-commit mode is saved and restored in finally, so inside
                    // addObject the connection stays in manual mode afterwards.
                    autoCommit = conn.getAutoCommit();
                    conn.setAutoCommit(false);

                    // SqlServer takes a table lock hint in place of FOR UPDATE.
                    if (m_dbType == 3)
                        lockStmt = conn.prepareStatement("SELECT OID from "
                            + m_free_oid_table + " (XLOCK)");
                    else
                        lockStmt = conn.prepareStatement("SELECT OID from "
                            + m_free_oid_table + " FOR UPDATE");

                    result = lockStmt.executeQuery();

                    if (result.next())
                    {
                        oid = result.getLong("OID");
                        updStmt = conn.prepareStatement("UPDATE " +
                            m_free_oid_table +
                            " SET OID=?");
                        oid++;
                        updStmt.setLong(1, oid);
                        updStmt.executeUpdate();
                        // This commit also commits any work already pending on the connection. The
                        // new id stays consumed even if the caller later rolls back.
                        conn.commit();

                    }
                    else
                    {
                        // The counter table is written with a single value, so VALUES supplies
                        // only the id.
                        updStmt = conn.prepareStatement("INSERT INTO " +
                            m_free_oid_table +
                            " VALUES(?)");
                        oid++;
                        updStmt.setLong(1, oid);
                        updStmt.executeUpdate();
                        conn.commit();
                    }
                } finally {
                    conn.setAutoCommit(autoCommit);
                    if (result != null)
                        result.close();
                    if (updStmt != null)
                        updStmt.close();
                    if (lockStmt != null)
                        lockStmt.close();
                }
            } catch (SQLException e) {
                if (ResourcePool.checkErrorCode(e)) {
                    throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                        UamsException.getNestedMessage(m_free_oid_table, e));
                } else {
                    throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                        UamsException.getNestedMessage(m_free_oid_table, e));
                }
            }
        }

        return oid;
    }

    /**
     * Maps a full path to its OID through the name table; an empty path means the root namespace.
     * A path with no row raises UamsNotFoundException rather than returning -1, and addObject
     * relies on that exception to detect absence.
     */
    protected long getObjectOID(Object session, Connection con, String path)
        throws UamsNotFoundException, UamsOperationException
    {
        PreparedStatement pstmt = null;
        ResultSet result = null;
        long oid = -1;

        try {
            try {
                pstmt = con.prepareStatement("select OID from " +
                    m_name_table +
                    " where PATH=?");
                if (path.equals(""))
                    path = helper.getRootNamespace();
                pstmt.setString(1, path);
                result = pstmt.executeQuery();
                if (result.next()) {
                    oid = result.getLong("OID");
                } else {
                    throw new UamsNotFoundException("Uams object " + path +
                        " was not found.");
                }
            } finally {
                if (result != null)
                    result.close();
                if (pstmt != null)
                    pstmt.close();
            }
        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e)) {
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                    UamsException.getNestedMessage(m_name_table, e));
            } else {
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_name_table, e));
            }
        }
        return oid;
    }

    /**
     * Reverse of getObjectOID: maps an id to its stored PATH, raising UamsNotFoundException when
     * no row matches.
     */
    protected String getObjectPath(Object session, Connection con, long oid)
        throws UamsNotFoundException, UamsOperationException
    {
        PreparedStatement pstmt = null;
        ResultSet result = null;
        String path = null;

        try {
            try {
                pstmt = con.prepareStatement("select PATH from " +
                    m_name_table +
                    " where OID=?");

                pstmt.setLong(1, oid);
                result = pstmt.executeQuery();
                if (result.next()) {
                    path = result.getString("PATH");
                } else {
                    throw new UamsNotFoundException("Uams object with OID " +
                        oid +
                        " was not found.");
                }
            } finally {
                if (result != null)
                    result.close();

                if (pstmt != null)
                    pstmt.close();
            }
        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e)) {
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                    UamsException.getNestedMessage(m_name_table, e));
            } else {
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_name_table, e));
            }
        }
        return path;
    }

    /**
     * Splits a full name into short name and namespace using the name helper. When the helper
     * reports no namespace, the whole name becomes the short name and the namespace becomes the
     * root, so a top-level name X gives [X, root].
     */
    protected String[] splitName(String fullname) {
        String res[] = new String[NAME_COUNT];
        res[OBJ_NAME] = fullname;
        res[NS_NAME] = helper.getRootNamespace();

        String temp = helper.getObjectNamespace(fullname);
        if (temp != null) {
            res[NS_NAME] = temp;
            res[OBJ_NAME] = helper.getObjectName(fullname);
        }

        return res;
    }

    /**
     * Adds object of type <i>object.type</i> to <i>object.table</i>
     * and assignes the new OID and object path to it.
     * @param session UAMS session.
     * @param con DB connection to storage database.
     * @param obj The object to be addes. Object path must be assigned
     * to object before calling this method.
     * @param dupcode DB error code returned on object duplication.
     * @exception UamsOperationException
     */

    @Override
    public void addObject(Object session, Connection con,
        UamsObject obj, int dupcode) throws UamsException
    {
        // Manual commit lets the OID row, object row and name row be committed together at the
        // end, or rolled back together.
        setAutoCommit(con, false);
        PreparedStatement stmt = null;
        PreparedStatement pstmt = null;
        long oid = -1;
        long ns_oid = -1;

        try{
            try {
                String fullname = obj.getName().trim();
                String obj_name[] = splitName(fullname);
                // Existence check: a found path keeps its OID and triggers
                // UamsDuplicationException. Only UamsNotFoundException leaves oid at -1 so the
                // insert continues.
                try {
                    oid = getObjectOID(session, con, fullname);
                } catch (UamsNotFoundException e) {
                    // ignore
                }
                if (oid != -1)
                    throw new UamsDuplicationException("Uams object " + fullname +
                        " already exists.");
                oid = getFreeId(session, con);
                try {
                    // The configured type is concatenated into the SQL as a literal, and the OID
                    // row is written before the object row.
                    pstmt = con.prepareStatement("insert into " +
                        m_oid_table +
                        " values (?, '" + m_type + "')");
                    pstmt.setLong(1, oid);
                    pstmt.executeUpdate();
                } finally {
                    if (pstmt != null)
                        pstmt.close();
                }

                // Subclass hook that writes the type-specific object row for the new id.
                myAddObject(session, con, oid, obj);

                try {
                    ns_oid = -1;
                    String root_ns_name = helper.getRootNamespace();
                    // Picks the parent id for the name row. The root namespace, or a name whose
                    // short part and namespace both equal the root, is its own parent. Otherwise
                    // the parent namespace is looked up in canonical form and must already exist,
                    // or UamsNotFoundException rolls the whole insert back.
                    if (fullname.equals(root_ns_name)) {
                        ns_oid = oid;
                    } else if (obj_name[OBJ_NAME].equals(root_ns_name) &&
                        obj_name[NS_NAME].equals(root_ns_name))
                    {
                        ns_oid = oid;
                    } else {
                        ns_oid = getObjectOID(session, con,
                            helper.toCanonicalForm(obj_name[NS_NAME]));
                    }
                    if (ns_oid == -1)
                    {
                        throw new UamsNotFoundException("Namespace " +
                            obj_name[NS_NAME] +
                            " was not found");
                    }
                    // Name row columns in order: parent namespace id, short name, full path,
                    // object id.
                    stmt = con.prepareStatement("insert into " +
                        m_name_table +
                        " values( ?, ?, ?, ?)");

                    stmt.setLong(1, ns_oid);
                    stmt.setString(2, obj_name[OBJ_NAME]);
                    stmt.setString(3, fullname);
                    stmt.setLong(4, oid);
                    stmt.executeUpdate();
                } finally {
                    if (stmt != null)
                        stmt.close();
                }
                con.commit();
            } catch (SQLException e) {
                // The caller-supplied dupcode turns a unique-key violation into
                // UamsDuplicationException. Other SQL errors map to RAC_ERROR or JDBC_ERROR, and
                // non-UAMS exceptions map to code -1.
                if (e.getErrorCode() == dupcode )
                    throw new UamsDuplicationException(
                        UamsException.getNestedMessage(m_name_table,e));
                else if (ResourcePool.checkErrorCode(e))
                    throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                        UamsException.getNestedMessage(m_name_table, e));
                else
                    throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                        UamsException.getNestedMessage(m_name_table, e));
            } catch (UamsException ue) {
                    throw ue;
            } catch (Exception e) {
                throw new UamsOperationException(-1,
                    UamsException.getNestedMessage(e));
            }
        } catch (UamsException e) {
            // Rollback errors are swallowed so the original exception propagates. Auto-commit is
            // then forced on, not restored to its prior value.
            try {
                if (con != null)
                    con.rollback();
            } catch(SQLException ue) {}
            throw e;
        } finally {
            setAutoCommit(con, true);
        }
    }


    /**
     * Default object row holds only OID and SER_DATA. The row is inserted with SER_DATA null, then
     * m_DBHelper.updateObject stores obj into SER_DATA of the row whose OID column matches, using
     * format m_serdata.
     */
    protected void myAddObject(Object session, Connection con,
        long oid, UamsObject obj) throws UamsException, SQLException, Exception
    {
        PreparedStatement stmt = null;
        
        try {
            stmt = con.prepareStatement("insert into "  +
                m_table +
                " values( ?, null )");
            stmt.setLong(1, oid);
            
            stmt.executeUpdate();
            m_DBHelper.updateObject(con, m_table, "OID", new Long(oid),  "SER_DATA", obj, m_serdata);
            
        } finally {
            if (stmt != null)
                stmt.close();
        }

    }

    /**
     * Retrives an object of <i>object.type</i> from <i>object.table</i>
     * by its full path specified by <code>name</code> parameter.
     * @param session UAMS session.
     * @param con DB connection to storage database.
     * @param name The object full path.
     * @exception UamsException
     */

    @Override
    public Object getObject(Object session, Connection con,
        String name) throws UamsException
    {
        UamsObject obj = null;
        // Manual commit mode is set even for this read, and the rollback below runs on any
        // UamsException.
        setAutoCommit(con, false);
        long oid = -1;

        try {
            try {
                // The lookup uses the trimmed name, while myGetObject receives the name as given.
                oid = getObjectOID(session, con, name.trim());
                if (oid != -1) {
                    obj = myGetObject(session, con, oid, name);
                } else {
                    throw new UamsNotFoundException("Uams object " + name +
                        " was not found.");
                }
            } catch(UamsException e) {
                throw e;
            } catch (SQLException e) {
                if (ResourcePool.checkErrorCode(e))
                    throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                        UamsException.getNestedMessage(m_name_table, e));
                else
                    throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                        UamsException.getNestedMessage(m_name_table, e));
            } catch (Exception e) {
                throw new UamsOperationException(-1,
                    UamsException.getNestedMessage(e));
            }
        } catch (UamsException e) {
            try {
                if (con != null)
                    con.rollback();
            } catch(SQLException ue) {}
            throw e;
        } finally {
            setAutoCommit(con, true);
        }
        return obj;
    }


    /**
     * Reads SER_DATA for the id and has m_DBHelper rebuild the object. A missing row in the object
     * table raises UamsNotFoundException even when the name table had an entry.
     */
    protected UamsObject myGetObject(Object session, Connection con,
        long oid, String name) throws UamsException, SQLException, Exception
    {
        PreparedStatement pstmt = null;
        UamsObject obj = null;
        ResultSet result = null;
        
        try {
            pstmt = con.prepareStatement("select OID, SER_DATA from " +
                m_table +
                " where OID=?");
            pstmt.setLong(1, oid);
            result = pstmt.executeQuery();
            if(result.next()) {
                obj = (UamsObject) m_DBHelper.getObject(result, "SER_DATA");
            } else {
                throw new UamsNotFoundException("Uams object with OID " +
                    oid +
                    " was not found.");
            }
        } finally {
            if (result != null)
                result.close();

            if (pstmt != null)
                pstmt.close();

        }
        return obj;
    }

    /**
     * Updates an UAMS object of <i>object.type</i> in <i>object.table</i>
     * using the specified UAMS object (variable <code>obj</code>).
     * @param session UAMS session.
     * @param con DB connection to storage database.
     * @param obj The object to be updated.
     * @exception UamsException
     */

    @Override
    public void setObject(Object session, Connection con,
        UamsObject obj) throws UamsException
    {
        setAutoCommit(con, false);
        long oid = -1;

        try {
        try {
            String fullname = obj.getName().trim();
            // The object's own name, trimmed, locates the row to update. An unknown name raises
            // UamsNotFoundException and nothing is written.
            oid = getObjectOID(session, con, fullname);
            if (oid != -1) {
                mySetObject(session, con, oid, obj);
            } else {
                throw new UamsNotFoundException("Uams object " + fullname +
                    " was not found.");
            }
            // The commit follows the hook, so the SER_DATA write and any subclass column writes
            // land together.
            con.commit();
        } catch (UamsException ue) {
            throw ue;
        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e))
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                    UamsException.getNestedMessage(m_name_table, e));
            else
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_name_table, e));
            } catch (Exception e) {
                throw new UamsOperationException(-1,
                    UamsException.getNestedMessage(e));
            }
        } catch (UamsException e) {
            try {
            if (con != null)
                con.rollback();
            } catch(SQLException ue) {}
        throw e;
        } finally {
            setAutoCommit(con, true);
        }
    }

    /**
     * Default update rewrites only SER_DATA; subclasses with extra columns override this.
     */
    protected void mySetObject(Object session, Connection con, long oid,
        UamsObject obj) throws UamsException, SQLException, Exception
    {
        PreparedStatement stmt = null;
        try {
            m_DBHelper.updateObject(con, m_table, "OID", new Long(oid),  "SER_DATA", obj, m_serdata);
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Deletes an UAMS object of <i>object.type</i> from <i>object.table</i>
     * using the path speciffied by <code>name</code> parametr
     * @param session UAMS session.
     * @param con DB connection to storage database.
     * @param name The full path of object to be deleted.
     * @exception UamsException
     */

    @Override
    public void deleteObject(Object session, Connection con, String name)
        throws UamsException
    {
        setAutoCommit(con, false);
        long oid = -1;

        try {
            try {
                oid = getObjectOID(session, con, name.trim());
                if (oid != -1) {
                    // The commit happens only after the hook succeeds; any failure rolls back.
                    myDelObject(session, con, oid, name);
                } else {
                    throw new UamsNotFoundException("Uams object " + name +
                        " was not found.");
                }
                con.commit();
            } catch (UamsException ue) {
                throw ue;
            } catch (SQLException e) {
                if (ResourcePool.checkErrorCode(e))
                    throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                        UamsException.getNestedMessage(m_name_table, e));
                else
                    throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                        UamsException.getNestedMessage(m_name_table, e));
            } catch (Exception e) {
                throw new UamsOperationException(-1,
                    UamsException.getNestedMessage(e));
            }
        } catch (UamsException e) {
            try {
                if (con != null)
                    con.rollback();
            } catch(SQLException ue) {}
            throw e;
        } finally {
            setAutoCommit(con, true);
        }
    }


    /**
     * Deletes the row from the OID table only; this method issues no delete against the name or
     * object tables. Zero affected rows raise UamsNotFoundException.
     */
    protected void myDelObject(Object session, Connection con,
        long oid, String name)throws UamsException, SQLException, Exception
    {
        PreparedStatement pstmt = null;
        try {
            pstmt = con.prepareStatement("delete from " +
                m_oid_table +
                " where OID=?");
            pstmt.setLong(1, oid);
            if (pstmt.executeUpdate() == 0) {
                throw new UamsNotFoundException("object " + name +
                    " was not found.");
            }
        } finally {
            if (pstmt != null)
                pstmt.close();
        }
    }

    /**
     * Retrives the enumeration (<code>UamsEnumeration</code> of all objects
     * of <i>object.type</i>  from <i>object.view</i>
     * that matches given filter (<code>filter</code>).
     * @param session UAMS session.
     * @param con DB connection to storage database.
     * @param filter Filter to be applied to result of enumeration.
     * Filter is the optional WHERE statement for DBMS.
     * If <i>filter</i> is null, the enumeration returns all objects.
     * @param max The maximal number of objects in enumeration.
     * @exception UamsException
     */

    @Override
    public UamsEnumeration enumObjects(Object session, Connection con,
        String filter, long max) throws UamsException
    {
        // The filter text is appended verbatim after WHERE, so it must be valid SQL for the view's
        // columns.
        ResultSet rs = null;
        Vector res = null;
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            String sql = "select  SER_DATA from " +
                m_table_view +
                ((filter != null)?(" where " + filter) : "");

            rs = stmt.executeQuery(sql);

            res = new Vector();
            // Unlike getObjectsNames, a max of 0 or less yields an empty result here. With max 3
            // and ten matching rows, three objects are returned.
            for (int i = 0; rs.next() && i < max; i++) {
                UamsObject obj = (UamsObject)m_DBHelper.getObject(rs, "SER_DATA");
                res.addElement(obj);
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e))
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                    UamsException.getNestedMessage(m_table_view, e));
            else
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_table_view, e));
        } catch (Exception e) {
                // Failures while rebuilding objects from SER_DATA are reported as JDBC_ERROR
                // against the view name.
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_table_view, e));
        } finally {
            // Closes again in finally to cover paths where an exception skipped the explicit
            // closes.
            close(rs, stmt);
        }
        return new UamsVectorEnumeration(res);
    }

    /**
     * Closes the result set, then the statement, swallowing SQLException so cleanup does not
     * replace the exception already being thrown.
     */
    private static void close(ResultSet rs, Statement stmt) {
        try {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
        } catch (SQLException ignored) {}
    }

     /**
     * Retrives the list (<i>java.util.Vector</i>) of names
     * of all objects of <i>object.type</i> from <i>object.view</i>
     * that matches given filter.
     * @param session UAMS session.
     * @param con DB connection to storage database.
     * @param filter Filter to be applied to result of enumeration.
     * Filter is the optional WHERE statement for DBMS.
     * If <i>filter</i> is null, the enumeration returns all objects.
     * @param max The maximum number of names in list.
     * If <i>max</i> is <code>0</code>, all names are returned.
     * @exception UamsException
     */

    @Override
    public Vector getObjectsNames(Object session, Connection con,
        String filter, long max) throws UamsException
    {
        ResultSet rs = null;
        Vector res = null;
        // Zero means no limit; a negative max still yields an empty vector.
        if (max == 0)
            max = Long.MAX_VALUE;
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            String sql = "select PATH from " +
                m_table_view +
                ((filter != null)?(" where " + filter) : "");

            rs = stmt.executeQuery(sql);


            res = new Vector();
            // Returns raw PATH values in the order the database yields them, since no ORDER BY is
            // added.
            for (int i = 0; rs.next() && i < max; i++) {
                res.addElement(rs.getString("PATH"));
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e))
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                    UamsException.getNestedMessage(m_table_view, e));
            else
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_table_view, e));
        } catch (Exception e) {
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                    UamsException.getNestedMessage(m_table_view, e));
        } finally {
            close(rs, stmt);
        }

        return res;
    }


}
