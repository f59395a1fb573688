package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.server.crypto.UamsCryptoKeySpec;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;
import mellano.uamsimpl.shared.utils.UamsInitializable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class provides store methods for UamsCryptoKey into relational database.
 *
 */
public class CryptoKeySchemaLink implements ExtObjectSchemaLink , UamsInitializable   {
	
	public static final String PN_OBJECT_TABLE = "object.table";
	public static final String PN_OBJECT_FACTORY = "object.factory";
	
	protected String m_table  = null;
	protected UamsObjectFactory m_factory = null;
	protected String m_preffix = null;
	
	  /** 
	   * Initialize the service. Should be called by the application server after 
	   * creating the service object.
	   * It is recomended not to create any external connection and not to remember
	   * external connections until it is really necessary.
	   * 
	   * @param ctx service managment context
	   * @param props configuration properties of the service
	   * @throws UamsOperationException
	   */
	  public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props)
	                                                         throws UamsOperationException{
		  m_preffix =  props.getString("table.preffix", "UAMS_");
		  m_table = props.getString(PN_OBJECT_TABLE,null);
		  if (m_table==null)
		      throw new UamsConfigurationException("Object table name not configured.");
		  if (!m_table.startsWith(m_preffix))
			  m_table = m_preffix.concat(m_table);
		  String name = props.getString(PN_OBJECT_FACTORY,null);
		  if (name==null)
		      throw new UamsConfigurationException("Service "+PN_OBJECT_FACTORY+" was not configured.");
		  m_factory = (UamsObjectFactory) ctx.lookup(name);
		  if ( m_factory == null)
		      throw new UamsConfigurationException("Service "+name+" was not found.");
	  }

	  private UamsCryptoKey narrow(UamsObject obj)throws UamsOperationException {
		  if (!(obj instanceof UamsCryptoKey))
			  throw new UamsOperationException(900007,
					  new String[]{UamsCryptoKey.class.getName(),obj.getClass().getName()});
		  return (UamsCryptoKey)obj;
	  }
	  
	  

	/**
	 * Create new object in the storage.
	 * This method does not add the name of the object into heap index. It is the responsibility of calling method
	 * to update heap index.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param obj new object that should be stored in the storage
	 * @param dupcode database error code that signals an attempt to add an existing object
	 * @throws UamsDuplicationException if object with same name already exists in the storage
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */
	public void addObject(Object session, Connection conn, UamsObject obj, int dupcode) 
																 throws UamsException{
		UamsCryptoKey key = narrow(obj);
	    PreparedStatement stmt = null;
	    try{
	      try{
	    	conn.setAutoCommit(true);
	    	stmt = conn.prepareStatement("insert into " +m_table+" values(?,?,?,?,?,?,?,?,?,?,?)");
	    	stmt.setString(1, key.getName());
	    	stmt.setInt(2, key.getLength());
	    	stmt.setString(3, key.getCryptoAlgorithm());
	    	stmt.setString(4, key.getCryptoAlgorithmMode());
	    	stmt.setString(5, key.getCryptoAlgorithmPadding());
	    	stmt.setString(6, key.getCryptoFormat());
	    	stmt.setLong(7, key.getCreationDate());
	    	stmt.setLong(8, key.getExpiration());
	    	stmt.setLong(9, key.flagsToLong());
	    	stmt.setLong(10, key.getUsageCounter());
	    	String keyF = NonRFCBase64.encode(key.getFormattedKey());
	    	stmt.setString(11,keyF);
	    	stmt.executeUpdate();
	      }finally{
	   	    if (stmt!=null) stmt.close();
	      }
	  	} catch(SQLException e){
	       if (e.getErrorCode() == dupcode)
		   	 throw new UamsDuplicationException(UamsException.getNestedMessage(m_table,e));
	       throw new UamsOperationException(900009,
    			  new String[]{m_table},e);
	   }
	}

	/**
	 * Update key object in the storage.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param obj  object that should be updated in the storage.
	 * @throws UamsNotFoundException if object with given name was not found in the storage.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */	
	public void setObject(Object session, Connection conn, UamsObject obj) throws UamsException {
		UamsCryptoKey key = narrow(obj);
	    PreparedStatement stmt = null;
	    try{
	      try{
	    	conn.setAutoCommit(true);
	    	stmt = conn.prepareStatement("update " +m_table+" set flags=?, usage_counter=?  where key_id=?");
	    	stmt.setString(3, key.getName());// by where clause
			// only the modifiable fields : the flags and the usage counter
			stmt.setLong(1, key.flagsToLong());
			stmt.setLong(2, key.getUsageCounter());
			if (stmt.executeUpdate() == 0)
				throw new UamsNotFoundException("UAMS Crypto key " + key.getName() + " was not found in storage " +m_table);
	      }finally{
	        if (stmt!=null) stmt.close();
	      }
	  	} catch(SQLException e){
	      if (ResourcePool.checkErrorCode(e))
	      	throw new UamsOperationException(900009,UamsOperationException.RAC_ERROR,
      			  new String[]{m_table},e);
	      else
	      	throw new UamsOperationException(900009,UamsOperationException.JDBC_ERROR,
      			  new String[]{m_table},e);
	      
	   }
	}

	/**
	 * Retrieve crypto key object from the storage.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param name name of non-associated UAMS object.
	 * @return UAMS object with given name.
	 * @throws UamsNotFoundException if object with given name was not found in the storage.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */	
	public Object getObject(Object session, Connection conn, String name) throws UamsException {
		UamsCryptoKey key = null;
		ResultSet result = null;
	    PreparedStatement stmt = null;
	    boolean notfound=false;
	    try{
	      try{
	    	conn.setAutoCommit(true);
	    	stmt = conn.prepareStatement("select * from " +m_table+" where key_id =?");
	    	stmt.setString(1,name);
	    	UamsCryptoKeySpec spec = null;
	    	result = stmt.executeQuery();
	    	if ( result.next()){
				byte[] keyF = NonRFCBase64.decode(result.getString("FORMATTED_KEY"));
				spec = new UamsCryptoKeySpec( 
		    			result.getString("ALGO"), result.getString("ALGORITHM_MODE"),
						result.getString("ALGORITHM_PADDING"), result.getInt("KEY_LENGTH"), 
						result.getString("FORMAT"), result.getLong("CREATION_DATE"),
						result.getLong("EXPIRATION_DATE"), result.getLong("FLAGS"), 
						result.getLong("USAGE_COUNTER"), keyF); 
				int keyType = m_factory.getTypeId(UamsCryptoKey.class.getName());
				key = (UamsCryptoKey)m_factory.newObject(session, name, spec, keyType);
	      } else{
	      	notfound=true;
	      }
	      }finally{
	        if (stmt!=null) stmt.close();
	      }
	  	} catch(SQLException e){
		       throw new UamsOperationException(900009,
	      			  new String[]{m_table},e);
		   }
	  if (notfound)
	  	throw new UamsNotFoundException("UAMS Crypto key "+name+" was not found in storage "+m_table);
	  return key;
	}
	
	/**
	 * Delete object from the storage. 
	 * This method does not remove the name of the object from heap index. It is the responsibility of calling method
	 * to update heap index.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param name name of UAMS object.
	 * @throws UamsNotFoundException if object with given name was not found in the storage.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */	
	public void deleteObject(Object session, Connection conn, String name) throws UamsException
   {
	    PreparedStatement stmt = null;
	    try{
	      try{
	    	conn.setAutoCommit(true);
	    	stmt = conn.prepareStatement("delete from " +m_table+" where key_id =?");
	    	stmt.setString(1,name);
	    	if (stmt.executeUpdate()==0)
	      	throw new UamsNotFoundException("UAMS Crypto key "+name+" was not found in storage "+m_table);
	      }finally{
	      	if (stmt!=null) stmt.close();
	      }
	  	} catch(SQLException e){
		       throw new UamsOperationException(900009,
	      			  new String[]{m_table},e);
		   }

   }

	/**
	 * Find names of all objects in the storage that fulfill user critera.  This method is used for implementing of
	 * enumeration methods, since only names of objects may be usefule for the enumeration.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param filter search critera
	 * @param max maximum number of elements in enumeration.
	 * @return list of names of objects that fulfills the critera.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */
	public Vector getObjectsNames( Object session, Connection conn, String filter, long max) throws UamsException 
																					{
		ResultSet rs = null;
		Vector res = new Vector();
		Statement stmt=null;
		try{
			try{
				stmt=conn.createStatement();
				String sql="select key_id from "+m_table+((filter!=null)?(" where "+filter):"");
				rs=stmt.executeQuery(sql);
				for(int i=0;rs.next() && i<max;i++){
					res.addElement(rs.getString("key_id"));
				}
			}finally{
				if (rs!=null) rs.close();
				if (stmt!=null) stmt.close();
			}
		}catch(Exception e){
			throw new UamsOperationException(900009,new String[]{m_table},e);
		}
		return res;
	}

	public UamsEnumeration enumObjects(Object session, Connection conn, String filter, long max)throws UamsException{	  
		Vector names = getObjectsNames(session,conn,filter,max);
		Vector objects = new Vector();
		for(Iterator iter = names.iterator();iter.hasNext();){
			String key_id = (String)iter.next();
			objects.add(getObject(session,conn,key_id));
		}
		return new UamsArrayEnumeration(objects.toArray());	   
	}
}
