/*
 * Stores environments together with a relation table that maps each environment OID to the OIDs of
 * its items. init reads the relation table name and a database function name from the properties,
 * and every other method relies on these. Add and set let the superclass write the environment
 * row, then rebuild the relation rows by deleting all of them and inserting one per item path that
 * resolves to an OID. Get replaces the object's item list with the paths found through the
 * relation table. Delete removes the relation rows and then calls the configured function with the
 * OID.
 */
package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class stores ACM environments together with the environment items included into them.
 */
public class ACMEnvSchemaLink extends ACMObjectSchemaLink
{
  ///////////////////////////////////////////////////////////////////////////////////////////////  
  // ACM Property pn_env_envitem_table
  public static final String PN_ENV_ENVITEM_TABLE = "env.envitem.table";

  // ACM Property DEFAULT_ENV_ENVITEM_TABLE
  public static final String DEFAULT_ENV_ENVITEM_TABLE = "uams_env_envitem_r";
  
  // Table uams_env_envitem_r
  protected String m_env_envitem_table = null;

  ///////////////////////////////////////////////////////////////////////////////////////////////  
  // ACM Property pn_env_del_func
  public static final String PN_ENV_DEL_FUNC = "env.del.func";

  // ACM Property DEFAULT_ENV_DEL_FUNC
  public static final String DEFAULT_ENV_DEL_FUNC = "uams_env_del_fc";
  
  // Function uams_env_del_fc
  protected String m_env_del_func = null;



  public ACMEnvSchemaLink() {
    super();
  }

  
  /////////////////////////////////////////////////////////////////////////////////
  //                          Initialization Stage
  /////////////////////////////////////////////////////////////////////////////////
  public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props) 
                        throws UamsOperationException {
    // Runs first so the inherited settings, including m_preffix read below, are ready before this
    // class adds its own.
    super.init( ctx, props );
    
    // Table uams_env_envitem_r
    m_env_envitem_table = props.getString(PN_ENV_ENVITEM_TABLE, DEFAULT_ENV_ENVITEM_TABLE);
    // The prefix is added only when the configured name does not already start with it, so it
    // never appears twice; the function name gets no prefix.
    if(!m_env_envitem_table.startsWith(m_preffix))
      m_env_envitem_table = m_preffix + m_env_envitem_table;
    
    // Function uams_env_del_fc
    m_env_del_func = props.getString(PN_ENV_DEL_FUNC, DEFAULT_ENV_DEL_FUNC);
  }
  
  
  /////////////////////////////////////////////////////////////////////////////////
  //                              Helper methods
  /////////////////////////////////////////////////////////////////////////////////  
  
  /**
   * Sets env_items list belonged to environment with specified oid
   */
  protected void setEnvItems(Object session, Connection con, long oid, UamsObject obj) 
                                                      throws SQLException, Exception {
    
    // A non-ACMEnvironment object fails here with ClassCastException, before anything is deleted.
    ACMEnvironment env = (ACMEnvironment)obj;
    PreparedStatement  pstmt = null;
      PreparedStatement  pstm  = null;
      // First step - delete environment from relation  
      //              with environment items
      pstmt = con.prepareStatement("delete from "+m_env_envitem_table+" where ENV_OID=?");
      pstmt.setLong(1, oid);
      
      // Read before the delete runs; an empty array leaves the environment with no relation rows
      // at all.
      String [] items = env.getEnvItems();
      try
      {
        // Deleting every old row first makes the saved set exactly the current item list, so items
        // dropped from the environment lose their links.
        pstmt.executeUpdate();
        // Second step - insert new relation between environment and new environment items
        pstm = con.prepareStatement("insert into "+m_env_envitem_table+" values (?, ?, " +m_sysdate+", " +m_sysdate+", ?, ?, ?, ?)");
        for(int i = 0; i < items.length; i++ )
          try{ 
            // A path that does not resolve throws UamsNotFoundException, which the empty catch
            // swallows, so that item is skipped and the remaining items are still linked.
            long env_item_oid = getObjectOID(session, con, items[i]); 
              fillControlFields( session, pstm, 3, true );
                pstm.setLong(1, oid);
                pstm.setLong(2, env_item_oid);
                pstm.executeUpdate();
              }
            catch(UamsNotFoundException e){}
      }
      finally {
        // pstm stays null when the delete fails before the insert statement is prepared, so each
        // statement is checked separately.
        if(pstmt != null) {
          pstmt.close();
        }
        if(pstm != null) {
          pstm.close();
        }
      }
  }
  
  /**
   * Gets paths of environment items belonged to environment with specified oid
   */
  protected String [] getEnvItems( Object session, Connection con, long oid) 
                         throws SQLException, Exception {

    PreparedStatement  pstmt = null;
    String [] items = null;
    ResultSet result = null;
    try
    {
      pstmt = con.prepareStatement("select ENVITEM_OID from "+m_env_envitem_table+" where ENV_OID=?");
      pstmt.setLong(1, oid);
      
      result = pstmt.executeQuery();
      Vector vec = new Vector();
      
      // Generate string array from enumeration of environment items oids
      while(result.next()) {
        long envitem_oid = result.getLong("ENVITEM_OID");
        try{ 
          // Each stored OID is turned back into its current path; an OID whose name is not found
          // is dropped, so the array can be shorter than the number of rows.
          vec.add( getObjectPath( session, con, envitem_oid));
        }
        catch(UamsNotFoundException e){}
      }
      // The Vector is copied into a String array; when no rows match, the result is an empty
      // array, not null.
      items = new String [vec.size()];
      Enumeration elements = vec.elements();
      for( int i = 0; i < items.length && elements.hasMoreElements(); i++ )
        items[i] = (String)elements.nextElement();
    }
    finally {
      if(result != null) {
        result.close();
      }
      if(pstmt != null)
        pstmt.close();
    }
    return items;
  }
  
  /**
   * Adds Environment object to UDS
   */
  protected void myAddObject(Object session, Connection con, 
                             long oid, UamsObject obj) 
                             throws UamsException, SQLException, Exception {

    // The environment row is written first, and the relation rows then use the same OID.
    super.myAddObject( session, con, oid, obj);
    setEnvItems( session, con, oid, obj);    
  }  
  
  /**
   * Sets ACMEnvironment object in UDS
   */  
  protected void mySetObject(Object session, Connection con, 
                             long oid, UamsObject obj) 
                             throws UamsException, SQLException, Exception {
    super.mySetObject( session, con, oid, obj);    
    setEnvItems(  session, con, oid, obj);
  }
  
  /**
   * Gets ACMEnvironment object existed in UDS by oid
   */  
  protected UamsObject myGetObject( Object session, Connection con, long oid, String name) 
                        throws UamsException,SQLException,Exception { 
    ACMEnvironment env = (ACMEnvironment)super.myGetObject(session, con, oid, name);
    // The item list rebuilt from the relation table replaces whatever list the superclass
    // deserialized, so the relation rows decide the result.
    env.setEnvItems(getEnvItems(session, con, oid));
    return env;
  }
  
  /**
   * Deletes ACMEnvironment object from UDS
   */
  protected void myDelObject( Object session, Connection con, long oid, String name) 
                        throws UamsException,SQLException, Exception {
    
    // prepare query
    PreparedStatement pstmt = con.prepareStatement( "delete from "+m_env_envitem_table+" where ENV_OID=?");
    try {
    // pstmt is prepared before the outer try, and callStm inside it, so pstmt is closed even when
    // prepareCall fails.
    pstmt.setLong(1, oid);
         
    // Call function when we will cascade remove environment from each object 
    //       included into environment
    CallableStatement callStm = con.prepareCall("call " + m_env_del_func + "("+oid+")");         
    try {
      pstmt.executeUpdate();
      // The relation rows are deleted before the function is called.
      callStm.execute();
    }
    finally {
      callStm.close();
    }
    }
    finally {
      pstmt.close();
    }
  }  
}
