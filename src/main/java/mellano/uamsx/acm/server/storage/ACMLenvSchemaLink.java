/*
 * Stores logical environments, which name an environment by path but keep its OID in the
 * ENVIRONMENT_OID column. When a logical environment is added or set, getEnvOid turns the path
 * into an OID, and an unknown path fails with a verification error before any row is touched. The
 * row then gets the control fields, the environment OID and the business entity, and the
 * serialized object goes into SER_DATA. When one is read or enumerated, getEnvName turns the
 * stored OID back into a path from the name table and writes it into the deserialized object.
 * Enumeration reads the view m_table_view, skips the root namespace row and applies an optional
 * SQL filter.
 */
package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * ACMLenvSchemaLink class implements proper storing/retrieving logic environment object into/from UDS  
 */
public class ACMLenvSchemaLink extends ACMObjectSchemaLink
{    
  /**
   * Constructs ACMLenvSchemaLink object
   */  
  public ACMLenvSchemaLink() {
    super();
  }
  
  /**
   * Gets environment oid
   */  
  protected long getEnvOid(Object session, Connection con, long oid, 
      ACMLogicEnvironment lenv) throws UamsVerificationException,UamsOperationException {
    
      String env_name = lenv.getEnvironment();
      try {
        // Looks the path up with the inherited getObjectOID; only a not-found result is converted,
        // and any other exception passes through unchanged.
        long env_oid = getObjectOID( session, con, env_name);
        return env_oid;
      }
      catch( UamsNotFoundException e ) {
        // The message names both the unknown environment and the logical environment that refers
        // to it, with the cause nested, so callers get a verification error rather than a
        // not-found error.
        String msg = UamsException.getNestedMessage("Illegal environment name " + 
                        env_name +" at logical environment "+lenv.getName(), e );
        throw new UamsVerificationException(msg);
      }
  }

  /**
   * Gets environment name
   */ 
  protected String getEnvName( Object session, Connection con, long env_oid, 
      ACMLogicEnvironment lenv) throws UamsVerificationException, UamsException, SQLException {
        
      PreparedStatement pstmt = null;
      ResultSet result = null;
      String env_name  = null;
      try
      {
        // The OID is looked up in the name table, and only the first matching row's PATH is used.
        pstmt = con.prepareStatement( "select PATH from "+m_name_table+" where OID=?");
        pstmt.setLong(1, env_oid);
      
        result = pstmt.executeQuery();
      
        try
        {
          // No row means the stored OID no longer has a name, so the dangling reference is
          // reported as a verification error.
          if(!result.next())
          {
            throw new UamsVerificationException("Logic environment "+lenv.getName()+
                                                " has illegal environment reference " + env_oid);
          }
          env_name = result.getString("PATH");
        }
        finally {
          if(result != null)
            result.close();
        }
      }
      finally {
        if(pstmt != null)
          pstmt.close();
      }
    return env_name;
  }
   
                
  /**
   * Adds ACMLogicEnvironment object to UDS
   */  
  protected void myAddObject(Object session, Connection con, 
                             long oid, UamsObject obj) 
                             throws UamsException, SQLException, Exception {
    PreparedStatement stmt = null;

    ACMLogicEnvironment lenv = (ACMLogicEnvironment)obj;
    // Resolved before the statement is prepared, so an unknown environment stops the add before
    // anything is written.
    long env_oid = getEnvOid(session, con, oid, lenv);
    
    try {
        // prepare query
      stmt = con.prepareStatement( "insert into "+m_table+" values( ?, "+m_sysdate+", " +m_sysdate+", ?, ?, ?, ?, ?, ?, null )");
      // The placeholders are 1 OID, 2 to 5 the control fields, 6 environment OID and 7 business
      // entity; the trailing null is SER_DATA, which updateObject fills below.
      fillControlFields( session, stmt, 2, true );
      stmt.setLong(1, oid);
    
      //Set environment oid
      stmt.setLong(6, env_oid);          
      //Set business entity of logical environment
      stmt.setString(7, lenv.getBusinessEntity());
      stmt.executeUpdate();
      m_DBHelper.updateObject( con, m_table, "OID", new Long(oid), "SER_DATA", obj, m_serdata );
    }
    finally {
      if(stmt != null)
        stmt.close();
    }     
  }  

  /**
   * Sets ACMLogicEnvironment object in UDS
   */  
  protected void mySetObject(Object session, Connection con, long oid, UamsObject obj) 
                                         throws UamsException,SQLException, Exception {    
    PreparedStatement pstmt = null;

    ACMLogicEnvironment lenv = (ACMLogicEnvironment)obj;
    // As in add, an unknown environment path fails before the update statement exists.
    long env_oid = getEnvOid(session, con, oid, lenv);
    
    try {
      // prepare query
      pstmt = con.prepareStatement("update "+m_table+" set SYS_UPDATE_DATE="+m_sysdate+", OPERATOR_ID=?, APPLICATION_ID=?, DL_SERVICE_CODE=?, DL_UPDATE_STAMP=?, ENVIRONMENT_OID=?, BEID=? where OID=?");
      // Placeholders 1 to 4 are the control fields, 5 environment OID, 6 business entity and 7 the
      // OID in the where clause.
      fillControlFields( session, pstmt, 1, false );
                         
      // Set environment oid
      pstmt.setLong(5, env_oid);                    
      // Set business entity of logical environment
      pstmt.setString(6, lenv.getBusinessEntity());      
      pstmt.setLong(7,  oid);
      
      pstmt.executeUpdate();
       // SER_DATA is rewritten so the serialized copy stays in step with the updated columns.
       m_DBHelper.updateObject( con, m_table, "OID", new Long(oid), "SER_DATA", obj, m_serdata);
    }
    finally {
      if(pstmt != null)
        pstmt.close();
    }         
  }  

  /**
   * Gets ACMLogicEnvironment object from UDS by oid
   */  
  protected UamsObject myGetObject(Object session, Connection con, long oid, 
                             String name) throws UamsException,SQLException,Exception {
    PreparedStatement pstmt = null;
    ACMLogicEnvironment obj = null;      
    ResultSet result = null;
    long env_oid;        
      
    try {
      // prepare query                 
      pstmt = con.prepareStatement( "select ENVIRONMENT_OID, SER_DATA from "+m_table+" where OID=?");
      pstmt.setLong(1,  oid);
       
      result = pstmt.executeQuery();
          
      // A missing row becomes UamsNotFoundException, and no name lookup is attempted.
      if(!result.next()) {
        throw new UamsNotFoundException
          ("Uams object with OID "+oid+" was not found.");
      }
          
      //Get environment oid
      env_oid = result.getLong("ENVIRONMENT_OID");
      obj = (ACMLogicEnvironment)m_DBHelper.getObject( result, "SER_DATA");
    }
    finally {
      if ( result != null ) {
        result.close();
      }
      if ( pstmt != null ) {
        pstmt.close();
      }
    }
  
    // The lookup runs after this method's result set and statement are closed, so only the name
    // query is open at that point.
    String env_name = getEnvName(session, con, env_oid, obj);
    // The name comes from the stored OID's current path, not from the value saved in SER_DATA, so
    // the object follows whatever path that OID has now.
    obj.setEnvironment(env_name);        
    return obj;
  }    

  /**
   * Enumerates logic environments from UDS
   */
  public UamsEnumeration enumObjects( Object session, Connection con, String filter, long max) throws UamsException {
    ResultSet rs = null;
    Statement stmt = null;
    Vector res = null;
        
    try {
      stmt = con.createStatement();
      // The filter is pasted in as raw SQL and joined with AND, so callers must pass a valid
      // condition on the view's columns; null means no extra condition.
      String sql = "select ENVIRONMENT_OID, SER_DATA from "+m_table_view+" where NOT PATH='"
          +helper.getRootNamespace()+"'"+(filter!=null? " AND "+filter : "");

      rs = stmt.executeQuery(sql);
        
      // Create the list 
      res = new Vector();
      // rs.next() is checked before the count, so the loop stops after max objects; for example,
      // max 2 over five rows gives two objects, and max 0 or less gives none.
      for( int i = 0; rs.next() && i < max; i++ ) {
            
        // Get environment oid
        long env_oid = rs.getLong("ENVIRONMENT_OID");
        // Get logic environment object
        ACMLogicEnvironment obj = (ACMLogicEnvironment)m_DBHelper.getObject( rs, "SER_DATA" );
        // Get environment name
        String env_name = getEnvName(session, con, env_oid, obj);
        // Set environment to logic environment
        obj.setEnvironment( env_name );
            
        res.addElement(obj);
      }
      // These closes run only on success, and the finally block closes them again; JDBC treats a
      // second close as a no-op.
      rs.close();
      stmt.close();
    }
    catch( SQLException e ) {
       String msg = UamsException.getNestedMessage( m_table_view, e );
       System.out.println(msg);
       // ResourcePool.checkErrorCode chooses between code 5 and code 2 for SQL failures; the
       // message is also printed to standard output.
       if(ResourcePool.checkErrorCode(e))
          throw new UamsOperationException( 5, msg );
       throw new UamsOperationException( 2, msg );
    }
    catch( Exception e ) {
      // Any other failure, including a cast or verification error from the loop, becomes code 2.
      String msg = UamsException.getNestedMessage( m_table_view, e );
      System.out.println(msg);
      throw new UamsOperationException( 2, msg );
    }
    finally {
      // Close errors are ignored here so they cannot replace an exception already being thrown.
      try {
        if ( rs != null ) {
          rs.close();
        }
      }
      catch( SQLException e ) {
      }
      try {
        if ( stmt != null ) {
          stmt.close();
        }
      }
      catch( SQLException e ) {
      }
    }
    // res is non-null here, because every failure path throws before reaching this line.
    return new UamsVectorEnumeration(res);
  }  
}
