/*
 * Persists ACMRole objects into the object table. An insert or update writes the control fields
 * and the role's scope, type and displayable name into their own columns. It then stores the whole
 * object into SER_DATA through m_DBHelper, keyed by the same OID.
 */
package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uamsx.acm.shared.obj.ACMRole;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ACMRoleSchemaLink extends ACMObjectSchemaLink {

	/**
	 * Inserts the role row. Placeholder 1 is the OID, fillControlFields fills 2 to 5, and 6 to 8
	 * take scope, type and displayable name. Both date columns take the m_sysdate expression
	 * instead of a bound value.
	 */
	protected void myAddObject(Object session,
	                           Connection con, 
	                           long oid,
	                           UamsObject obj) 
	    throws UamsException, SQLException, Exception
	{
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
		        "insert into " + m_table + 
		        " values( ?, " + m_sysdate + ", " + m_sysdate + 
		        ", ?, ?, ?, ?, ?, ?, ?, null )");

			fillControlFields(session, stmt, 2, true);
			stmt.setLong(1, oid);
			
			ACMRole role = (ACMRole)obj;

			stmt.setString(6, role.getScope());
			stmt.setInt(7, role.getType());
			stmt.setString(8, role.getDisplayableName());
			
			stmt.executeUpdate();
			
			// SER_DATA is written by a separate call after executeUpdate, because updateObject
			// locates the row by its OID, so the row must already exist.
			m_DBHelper.updateObject(con,
	                   m_table, "OID", new Long(oid),
	                   "SER_DATA", obj, m_serdata);
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}
	
	/**
	 * Writes the same values as the insert, but the control fields start at placeholder 1. That
	 * shifts scope, type and displayable name to 5 to 7 and puts the OID key at 8. Only
	 * SYS_UPDATE_DATE is refreshed.
	 */
	protected void mySetObject(Object session,
	                           Connection con, 
	                           long oid,
	                           UamsObject obj) 
	    throws UamsException, SQLException, Exception
	{
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
		        "update " + m_table + " set " +
		        	"SYS_UPDATE_DATE=" + m_sysdate + ", " +
		        	"OPERATOR_ID=?, " + 
		        	"APPLICATION_ID=?, " + 
		        	"DL_SERVICE_CODE=?, " + 
		        	"DL_UPDATE_STAMP=?, " + 
		        	"SCOPE_ID=?, " + 
		        	"TYPE=?, " +
		        	"DISPLAYABLE_NAME=? " +
		        	"where OID=?");
			fillControlFields(session, stmt, 1, false);
			
			ACMRole role = (ACMRole)obj;
			
			stmt.setString(5, role.getScope());
			stmt.setInt(6, role.getType());			
			stmt.setString(7, role.getDisplayableName());
			stmt.setLong(8, oid);
			
			stmt.executeUpdate();
			
			m_DBHelper.updateObject(con,
	                   m_table, "OID", new Long(oid),
	                   "SER_DATA", obj, m_serdata);
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}
}
