package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.obj.storage.rdbms.GenericObjectSchemaLink;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Schema linker that writes the ACM control fields along with each stored object.
 */
public class ACMObjectSchemaLink extends GenericObjectSchemaLink {
    public static final int OPERATOR_ID = 0;
    public static final String APPLICATION_ID = "SEC";
    public static final String DL_SERVICE_CODE = "UAMS";
    
    public static final String PN_APPLICATION_ID = "application.id";
    public static final String PN_DL_SERVICE_CODE = "dlservice.code";
    public static final String PN_DL_UPDATE_STAMP = "dlupdate.stamp";
    
    protected String m_application_id;
    protected String m_dl_service_code;
    protected int m_dl_update_stamp;
    
    /**
     * Initializes schema linker.
     * In addition to parent class routine, the following properties are getting processed:<br>
     * application.id = SEC<br>
     * dlservice.code = UAMS<br>
     * dlupdate.stamp = -1<br>
     * @param ctx Reference to the context.
     * @param props Configuration properties.
     * @throws UamsOperationException If some problems in initialization.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);
        
        m_application_id = props.getString(PN_APPLICATION_ID, APPLICATION_ID);
        m_dl_service_code = props.getString(PN_DL_SERVICE_CODE, DL_SERVICE_CODE);
        m_dl_update_stamp = props.getInt(PN_DL_UPDATE_STAMP, -1);
    }
    
    /**
     * Stores an object to the schema.
     * @param session An appropriate security session.
     * @param con An appropriate database connection to use.
     * @param obj An object to store.
     * @param dupcode Duplication error code from RDBMS.
     * @throws UamsException In case of duplication conflict.
     */
    public void addObject(Object session, Connection con, UamsObject obj, int dupcode) throws UamsException {
        setAutoCommit(con, false);
        
        PreparedStatement stmt = null;
        long oid = -1;
        try {
            try {
                String fullname = obj.getName().trim();
                String[] obj_name = splitName(fullname);
                
                try {
                    oid = getObjectOID(session, con, fullname);
                } catch(UamsNotFoundException e) {}
                if (oid != -1) throw new UamsDuplicationException("Uams object " + fullname + " already exists.");
                
                oid = getFreeId(session, con);
                
                try {
                    stmt = con.prepareStatement(
                        "insert into " + m_oid_table + " values ( ?, " + m_sysdate + ", " + m_sysdate + ", ?, ?, ?, ?, ?)");
                    
                    fillControlFields(session, stmt, 2, true);
                    stmt.setLong(1, oid);
                    stmt.setString(6, m_type);
                    stmt.executeUpdate();
                } finally {
                    if (stmt != null) stmt.close();
                }
                
                myAddObject(session, con, oid, obj);

                try {
                    long ns_oid = -1;
                    
                    if (fullname.equals(helper.getRootNamespace())) ns_oid = oid;
                    else {
                        try {
                            // This is the normal situation, when namespace already exists. Since
                            // the whole name in the query is also going to be matched, only necessary
                            // object is gonna be found.
                            ns_oid = getObjectOID(session, con, helper.toCanonicalForm(obj_name[1]));
                        } catch(UamsNotFoundException e) {
                            DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_OBJECT_STORAGE, e.getMessage() + " for object: " + obj.getName());
                            
                            // Fall back to the root namespace.
                            String path = helper.getRootNamespace();
                            ns_oid = getObjectOID(session, con, path);
                            
                            // Whole name will be the name of the object to store.
                            obj_name[0] = fullname;
                        }
                    }
                    
                    if (ns_oid == -1) throw new UamsNotFoundException("Namespace " + obj_name[1] + " was not found");
                    
                    int i = 3;
                    stmt = con.prepareStatement(
                        "insert into " + m_name_table + " values( ?, ?, " + m_sysdate + ", " + m_sysdate + ", ?, ?, ?, ?, ?, ?)");
                    
                    fillControlFields(session, stmt, i, true);
                    
                    stmt.setLong(1, ns_oid);
                    stmt.setString(2, obj_name[0]);
                    stmt.setString(7, fullname);
                    stmt.setLong(8, oid);
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
                
                con.commit();
            } catch(SQLException e) {
                String msg = UamsException.getNestedMessage(m_name_table, e);

                if (e.getErrorCode() == dupcode) throw new UamsDuplicationException(msg);
                
                if (ResourcePool.checkErrorCode(e)) throw new UamsOperationException(5, msg);
                else throw new UamsOperationException(2, msg);
            } catch(UamsException ue) {
                // Just pass this UAMS exception through.
                throw ue;
            } catch(Exception e) {
                throw new UamsOperationException(-1, UamsException.getNestedMessage(null, e));
            }
        } catch(UamsException e) {
            try {
                // Any UAMS exceptions most likely mean that changes need to be undone.
                if (con != null) con.rollback();
            } catch(SQLException e1) {
                if (ResourcePool.checkErrorCode(e1)) throw new UamsOperationException(5, e1.getMessage());
                else throw new UamsOperationException(2, e1.getMessage());
            }
            
            throw e;
        } finally {
            setAutoCommit(con, true);
        }
    }
    
    /**
     * Adds object to the objects table.
     * @param session An appropriate security session.
     * @param con An appropriate database connection to use.
     * @param oid OID of the object to store.
     * @param obj An object itself.
     * @throws UamsException in case of duplication conflict.
     * @throws SQLException In case of any RDDMS error other than duplication conflict.
     * @throws Exception To cover any other possible exceptions.
     */
    protected void myAddObject(Object session, Connection con, long oid, UamsObject obj) throws UamsException, SQLException, Exception {
        PreparedStatement stmt = null;
        
        try {
            stmt = con.prepareStatement(
                "insert into " + m_table + " values( ?, " + m_sysdate + ", " + m_sysdate + ", ?, ?, ?, ?, null )");
                
            fillControlFields(session, stmt, 2, true);

            stmt.setLong(1, oid);
            
            stmt.executeUpdate();
            
            m_DBHelper.updateObject(con, m_table, "OID", new Long(oid), "SER_DATA", obj, m_serdata);
        } finally {
            if (stmt != null) stmt.close();
        }
    }
    
    /**
     * Stores the passed object in the objects table.
     * @param session Appropriate security session.
     * @param con An appropriate database connection to use.
     * @param oid OID of the object to store.
     * @param obj An object itself.
     * @throws UamsException Any UAMS exception generated by underlying layers.
     * @throws SQLException In case of any RDDMS error other than duplication conflict.
     * @throws Exception To cover any other possible exceptions.
     */
    protected void mySetObject(Object session, Connection con, long oid, UamsObject obj) throws UamsException, SQLException, Exception {
        PreparedStatement stmt = null;
        
        try {
            stmt = con.prepareStatement(
                "update " + m_table + " set " +
                "SYS_UPDATE_DATE=" + m_sysdate + ", OPERATOR_ID=?, APPLICATION_ID=?, DL_SERVICE_CODE=?, DL_UPDATE_STAMP=? " +
                "where OID=?");
                
            fillControlFields(session, stmt, 1, false);
            stmt.setLong(5, oid);
            
            stmt.executeUpdate();
            
            m_DBHelper.updateObject(con, m_table, "OID", new Long(oid), "SER_DATA", obj, m_serdata);
        } finally {
            if (stmt != null) stmt.close();
        }
    }
    
    /**
     * Fills control fields in ACM database.
     * @param session Appropriate security session.
     * @param statement Statement object.
     * @param startIndex Start index for statement object.
     * @param create Flag indicating if we are creating the object.
     * @throws SQLException In case of any RDBMS problems.
     * @throws UamsException In case of any UAMS problems.
     */
    protected void fillControlFields(Object session, PreparedStatement statement, int startIndex, boolean create) throws SQLException, UamsException {
        int j = startIndex;

        int operator_id = OPERATOR_ID;
        if (session instanceof UamsSession) {
            UamsSession sess = (UamsSession)session;
            Integer temp = (Integer)sess.getProperty("OperatorID");

            if (temp != null) operator_id = temp.intValue();
        }
        
        statement.setInt(j++, operator_id);
        
        // On creation we assume tht the values would never be null.
        statement.setString(j++, m_application_id);
        statement.setString(j++, m_dl_service_code);
        
        // Since datatype is small int in the database, DL update stamp should be one less then SmallInt.MAX_VALUE
        short i = (short)m_dl_update_stamp;
        
        if (i < 0) i = create ? (short)0 : (short)1;
        
        statement.setShort(j++, i);
    }
}
