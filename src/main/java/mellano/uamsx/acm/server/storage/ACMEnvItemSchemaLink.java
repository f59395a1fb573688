/*
 * Stores environment items: each method writes the item's row (OID, control fields, scope and
 * type) through a prepared statement, then has m_DBHelper write the whole serialized object into
 * the SER_DATA column of that same row. Adding inserts a new row with both dates set to m_sysdate,
 * while setting refreshes only SYS_UPDATE_DATE and keeps the other date. Both methods close their
 * statement in a finally block, even when the cast or the update fails.
 */
package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ACMEnvItemSchemaLink extends ACMObjectSchemaLink
{
  public ACMEnvItemSchemaLink()
  {
    super();
  }
  
  /***************************************************************************************/
  /*                               myAddObject Stage                                     */
  /* Puts ACM object into UDS. Throws exception on failure.                              */
  /***************************************************************************************/
  protected void myAddObject(Object session, Connection con, long oid, UamsObject obj) 
    throws UamsException, SQLException, Exception
  {
    PreparedStatement stmt = null;
    try
    {
      // The seven placeholders are 1 OID, 2 to 5 the control fields (the same four columns the
      // update statement names), 6 scope and 7 type; the trailing null leaves SER_DATA empty until
      // updateObject fills it below.
      stmt = con.prepareStatement("insert into " + m_table + " values( ?, "+m_sysdate+", " +m_sysdate+", ?, ?, ?, ?, ?, ?, null )");
      fillControlFields( session, stmt, 2, true );
      stmt.setLong(1, oid);

      // A non-ACMEnvironmentItem object fails here with ClassCastException, after the statement
      // was prepared but before any row is written.
      ACMEnvironmentItem ei = (ACMEnvironmentItem)obj;
      stmt.setString(6, ei.getScope());
      stmt.setString(7, ei.getType());
      stmt.executeUpdate();
      // Runs only after executeUpdate succeeded, because it locates the row by its OID column.
      m_DBHelper.updateObject( con, m_table, "OID", new Long(oid), "SER_DATA", obj, m_serdata );
    }
    finally {
      if(stmt != null) stmt.close();
    }
  }


  /***************************************************************************************/
  /*                                mySetObject Stage                                    */
  /* Sets ACM object into UDS.                                                           */
  /* Throws exception on failure.                                                        */
  /***************************************************************************************/
  protected void mySetObject(Object session, Connection con, long oid, UamsObject obj) 
    throws UamsException, SQLException, Exception
  {
    PreparedStatement stmt = null;
    try
    {
      // Placeholders 1 to 4 are the control fields, 5 scope, 6 type and 7 the OID in the where
      // clause.
      stmt = con.prepareStatement( "update "+m_table+" set SYS_UPDATE_DATE="+m_sysdate+", OPERATOR_ID=?, APPLICATION_ID=?, DL_SERVICE_CODE=?, DL_UPDATE_STAMP=?, SCOPE_ID=?, TYPE=? where OID=?");
      fillControlFields( session, stmt, 1, false );
      
      ACMEnvironmentItem ei = (ACMEnvironmentItem)obj;
      stmt.setString(5, ei.getScope());
      stmt.setString(6, ei.getType());
      
      stmt.setLong(7,  oid);
      stmt.executeUpdate();
      // SER_DATA is rewritten so the serialized copy matches the scope and type columns just
      // updated.
      m_DBHelper.updateObject( con, m_table, "OID", new Long(oid), "SER_DATA", obj, m_serdata);
    }
    finally {
      if(stmt != null) stmt.close();
    }
  }
}
