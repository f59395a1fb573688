package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for implementation of operations with namespace objects in a
 * generic RDBMS storage.
 */
public class GenericNamespaceSchemaLink extends GenericObjectSchemaLink {
    /**
     * Deletes object with specified OID and name.
     * @param session caller session
     * @param con database connection
     * @param oid oid of the object
     * @param name name of the object
     * @throws UamsException
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     */
    protected void myDelObject(Object session, Connection con, long oid, String name)
            throws UamsException, SQLException, Exception {
        Statement stmt = null;
		
        try {
            stmt = con.createStatement();
			
            ResultSet res = stmt.executeQuery("select OID from " + m_table);
            ArrayList namespaceOids = new ArrayList();
            while (res.next()) {
                long l = res.getLong(1);
                namespaceOids.add(new Long(l));
            }
            res.close();
            Long[] oids = (Long[]) namespaceOids.toArray(new Long[namespaceOids.size()]);
			
            myDelNamespace(session, con, oid, oids);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        //now call delete method of super class
        super.myDelObject(session, con, oid, name);
    }
	
    /** IMPLEMENTATION NOTE: The method uses batch update; so it may not work properly if the underlying database does not support batch update. */
    protected void myDelNamespace(Object session, Connection con, long oid, Long[] namespaceOids)
            throws UamsException, SQLException, Exception {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        try {
            pstmt = con.prepareStatement("delete from " + m_oid_table + " where OID=?");
            List list = getNamespaceObjects(session, con, oid);
            Long oids[] = (Long[]) list.toArray(new Long[list.size()]);
            for (int i = 0; i < oids.length; i++) {
                Long l = oids[i];
                if (l != null) {
                    for (int j = 0; j < namespaceOids.length; j++) {
                        if (l.equals(namespaceOids[j])) {
                            myDelNamespace(session, con, l.longValue(), namespaceOids);
                        }
                    }
                    pstmt.setLong(1, l.longValue());
                    pstmt.addBatch();
                }
            }
            int[] updateCounts = pstmt.executeBatch();
            processUpdateCounts(updateCounts, oids);
			
			
            pstmt2 = con.prepareStatement("insert into " + m_free_oid_table + " values (?)");
			
            for (int i = 0; i < updateCounts.length; i++) {
                if (updateCounts[i] == Statement.SUCCESS_NO_INFO || updateCounts[i] > 0) {
                    Long l = oids[i];
                    if (l != null) {
                        pstmt2.setLong(1, l.longValue());
                        pstmt2.addBatch();
                    }
                }
            }
            updateCounts = pstmt2.executeBatch();
        } finally {
            if (pstmt != null) pstmt.close();
            if (pstmt2 != null) pstmt2.close();
        }
    }
	
    /**
     * Handles update counting result codes returned by batch query.
     * @param updateCounts an array containing update counts
     */
    public void processUpdateCounts(int[] updateCounts, Long[] oids) {
        for (int i = 0; i < updateCounts.length; i++) {
            if (updateCounts[i] == 0) {
                DebugLog.log("N/A", this, "deleteObject", "Object with oid " + oids[i].longValue() + " was not found.");
            } else if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                DebugLog.log("N/A", this, "deleteObject", "Failed to delete object with oid " + oids[i].longValue());
            }
        }
    }
	
    /**
     * Finds the OIDs of all names that refer to the namespace.
     * @param session caller session
     * @param con database connection
     * @param oid oid of the namespace to look up dependent objects for
     * @throws UamsException
     * @throws java.sql.SQLException
     * @throws java.lang.Exception
     * @return list of Long OIDs of the dependent objects
     */
    protected List getNamespaceObjects(Object session, Connection con, long oid)
            throws UamsException, SQLException, Exception {
        PreparedStatement pstmt = null;
        ArrayList list = new ArrayList();
        try {
            pstmt = con.prepareStatement("select OID from " + m_name_table + " where NS_OID=?");
            pstmt.setLong(1, oid);
            ResultSet res = pstmt.executeQuery();
            while (res.next()) {
                long l = res.getLong(1);
                list.add(new Long(l));
            }
        } finally {
            if (pstmt != null) pstmt.close();
        }
        return list;
    }
}
