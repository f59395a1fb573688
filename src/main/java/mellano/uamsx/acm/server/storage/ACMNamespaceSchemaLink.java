/*
 * Deletes a namespace with everything under it. myDelObject first loads every OID in this link's
 * table as the set of known namespaces. myDelNamespace then lists the namespace's children from
 * the name table and recurses into any child that is itself a namespace. It batch-deletes the
 * children from the OID table and puts each OID whose delete succeeded into the free OID table.
 * Only after all that does the superclass delete the namespace itself.
 */
package mellano.uamsx.acm.server.storage;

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
 * This class deletes ACM namespaces together with the objects included into them.
 */
public class ACMNamespaceSchemaLink extends ACMObjectSchemaLink
{
  public ACMNamespaceSchemaLink()
  {
    super();
  }
 
  /**
   * Deletes namespace object together with its content
   */  
  protected void myDelObject(Object session, Connection con, long oid, 
                             String name) throws UamsException,SQLException,Exception 
  {    
    Statement stmt = null;
    
    try
    {
      stmt = con.createStatement();
    
      // The namespace OIDs are read once and passed down, so the recursion does not have to query
      // them again at each level.
      ResultSet res = stmt.executeQuery( "select OID from "+m_table);
      ArrayList namespaceOids = new ArrayList();
      while(res.next()) {
        long l = res.getLong(1);
        namespaceOids.add( new Long(l));
      }
      res.close();
      Long [] oids = (Long [])namespaceOids.toArray(new Long[namespaceOids.size()]);
      // Contents are removed first, and super.myDelObject below removes the namespace entry only
      // after this statement is closed.
      myDelNamespace(session, con, oid, oids);
    }
    finally {
      if(stmt != null)
        stmt.close();
    }
    
    super.myDelObject(session, con, oid, name);
  }    
  
  /**
   * Recursively deletes objects of namespace and frees their oids
   */  
  protected void myDelNamespace(Object session, 
                                Connection con, 
                                long oid, 
                                Long [] namespaceOids) 
                                  throws UamsException,SQLException,Exception {
    
    PreparedStatement pstmt = null;
    PreparedStatement pstmt2 = null;    
    
    try {
      pstmt = con.prepareStatement( "delete from "+m_oid_table+" where OID=?");
      List list = getNamespaceObjects( session, con, oid);
      Long [] oids = (Long [])list.toArray(new Long[list.size()]);
    
      for( int i = 0; i < oids.length; i++ ) {
        Long l = oids[i];
        if(l != null) {
            // Each namespace child is emptied first; for example, with namespace A holding
            // namespace B, which holds object C, the call for B deletes and frees C before A's
            // batch deletes B.
            for( int j = 0; j < namespaceOids.length; j++ ) {
              if( l.equals( namespaceOids[j])) {
                myDelNamespace(session, con, l.longValue(), namespaceOids);
              }
            }
            pstmt.setLong( 1, l.longValue());
            pstmt.addBatch();
        }
      }
      
      // getNamespaceObjects never adds null, so every element gets exactly one batch entry and
      // updateCounts[i] belongs to oids[i].
      int [] updateCounts = pstmt.executeBatch();
      processUpdateCounts( updateCounts, oids );
      pstmt2 = con.prepareStatement( "insert into "+m_free_oid_table+" values (?)");

      for(int i = 0; i < updateCounts.length; i++) {
        // SUCCESS_NO_INFO counts as deleted; OIDs that returned 0 or EXECUTE_FAILED are not put
        // back as free.
        if(updateCounts[i] == Statement.SUCCESS_NO_INFO || updateCounts[i] > 0) {
          Long l = oids[i];
          if(l != null) {
            pstmt2.setLong(1, l.longValue());
            pstmt2.addBatch();
          }
        }
      }
      updateCounts = pstmt2.executeBatch();
    }
    finally {
      if(pstmt != null) {
        pstmt.close();
      }
      
      if(pstmt2 != null) {
        pstmt2.close();
      }
    }
  }    
  
  /**
   * Only logs: a count of 0 is logged as not found and EXECUTE_FAILED as a failed delete; other
   * counts pass silently.
   */
  public void processUpdateCounts(int[] updateCounts, Long [] oids)
  {
    for ( int i = 0; i < updateCounts.length; i++ )
    {
      if ( updateCounts[i] == 0 ) {
        DebugLog.log(
                "N/A",
                this,
                "deleteObject",
                "Object with oid " + oids[i].longValue() + " was not found.");
      }
      else if ( updateCounts[i] == Statement.EXECUTE_FAILED ) {
        DebugLog.log(
                "N/A",
                this,
                "deleteObject",
                "Failed to delete object with oid " + oids[i].longValue());
      }
    }
  }  
  
  /**
   * Children are the name table rows whose NS_OID equals the given OID; the list is empty when
   * there are none.
   */
  protected List getNamespaceObjects( Object session, Connection con, long oid) 
    throws UamsException,SQLException,Exception {
    
      PreparedStatement pstmt = null;
      ArrayList list = new ArrayList();
      
      try 
      {       
        // prepare query                 
        pstmt = con.prepareStatement( "select OID from "+m_name_table+" where NS_OID=?");
        pstmt.setLong(1,  oid);
      
        ResultSet res = pstmt.executeQuery();
        
        while(res.next()) {
          long l = res.getLong(1);
          list.add(new Long(l));
        }
      }
      finally {
        if (pstmt != null)
        {
          pstmt.close();
        }
      }
      return list; 
    }
}
