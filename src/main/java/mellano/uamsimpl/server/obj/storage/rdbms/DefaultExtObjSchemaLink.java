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
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsimpl.shared.utils.rdbms.UamsDBHelper;
import mellano.uamsimpl.shared.utils.rdbms.UamsOracleHelper;
import mellano.uamsimpl.shared.utils.rdbms.UniversalDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class provides store methods for general (optionaly) associated UAMS objects into relational database.
 * The table where object are stored is configured by PN_OBJECT_TABLE.
 */
public class DefaultExtObjSchemaLink implements ExtObjectSchemaLink {
	
	/**
	 * Property name that defines table of the object.
	 */
	public static final String PN_OBJECT_TABLE="object.table";
	
	public static final String PN_SERDATA_TYPE="serdata.type";
	    
	protected int m_serdata=-1;
	
	protected String m_table=null;
	
	/** Database type.  */
	protected int m_dbType = 0 ;
	
	/** Speciific database helper  */
	protected  UamsDBHelper m_DBHelper = null;
	
	public DefaultExtObjSchemaLink(){
	  
	}
	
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
		m_table=props.getString(PN_OBJECT_TABLE,null);
		if (m_table==null)
		    throw new UamsConfigurationException("Object table name not configured.");
		m_serdata = props.getInt(PN_SERDATA_TYPE, 0);
	    String dbType = props.getString("db.type", "Oracle");
	    if (dbType.equalsIgnoreCase("Oracle"))
	      m_dbType = 0;
	    else
	    if (dbType.equalsIgnoreCase("MySql"))
	      m_dbType = 1;
	    else
	    if (dbType.equalsIgnoreCase("DB2"))
	      m_dbType = 2;
	    else
	    if (dbType.equalsIgnoreCase("SqlServer"))
	      m_dbType = 3;
	    
	    if (m_dbType == 0)
	      m_DBHelper = new UamsOracleHelper(); 
	    else
	      m_DBHelper = new UniversalDBHelper();		
	}
	
	
	
  // Protected methods
	protected boolean setAutoCommit(Connection con, boolean auto)throws UamsOperationException{
		boolean autoCommit=true;
		try{
			autoCommit=con.getAutoCommit();
			con.setAutoCommit(auto);
			return autoCommit;
		}catch (SQLException e){
	      if (ResourcePool.checkErrorCode(e))
	      	throw new UamsOperationException(UamsOperationException.RAC_ERROR,
				UamsException.getNestedMessage(e));
	      else
	      	throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
	      		UamsException.getNestedMessage(e));
		}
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
	public void addObject(Object session, Connection con, 
			UamsObject obj, int dupcode) throws UamsException {
		boolean autoCommit=setAutoCommit(con,false);
		PreparedStatement stmt=null;
		try{
			try{
				try{
					stmt=con.prepareStatement("insert into "+m_table+" values( ?, ?, null)");
					stmt.setString(1,obj.getName());
				
				    //Needed to get the byterray length because of differences between database types 
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(bout);
					out.writeObject(obj);
					out.close();
					byte[] buf = bout.toByteArray();
					stmt.setInt(2,buf.length);		
					stmt.executeUpdate();
					m_DBHelper.updateObject(con, m_table, "name", obj.getName().trim(), "info", obj,m_serdata );
					con.commit();			 
				}finally{
					if (stmt!=null) stmt.close();
				}
			}catch (SQLException e){
				if (e.getErrorCode()==dupcode)
					throw new UamsDuplicationException(UamsException.getNestedMessage(m_table,e));
				else if (ResourcePool.checkErrorCode(e))
					throw new UamsOperationException(UamsOperationException.RAC_ERROR,
						UamsException.getNestedMessage(m_table,e));
				else
					throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
						UamsException.getNestedMessage(m_table,e));
			}catch (UamsException ue) {
				throw ue;
			}catch (Exception e) 
			{
	
				throw new UamsOperationException(-1, UamsException.getNestedMessage( e));
			}
		}catch (UamsException e){
 		   	try{if(con!=null) con.rollback();}catch(SQLException e1){}
 		   	throw e;
		}finally{
 		  	setAutoCommit(con,autoCommit);
		}
	}

	/**
	 * Retrieve object from the storage.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param name name of non-associated UAMS object.
	 * @return UAMS object with given name.
	 * @throws UamsNotFoundException if object with given name was not found in the storage.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */
	public Object  getObject(Object session, Connection con, String name) 
		throws UamsOperationException,UamsNotFoundException {
		Object	obj=null;
		PreparedStatement	pstmt=null;
		ResultSet	result=null;
		boolean	notfound=false;
		try{
			try{
				pstmt=con.prepareStatement("select length, info from "+m_table+" where name =?");
				pstmt.setString(1,name);
				result=pstmt.executeQuery();
				if (result.next()){
					obj =  m_DBHelper.getObject( result, "info");
				}else{
					notfound=true;
				}
			}finally{
				if (result!=null) result.close();
				if (pstmt!=null) pstmt.close();
			}
		}catch (SQLException e){ 
	      if (ResourcePool.checkErrorCode(e))
	      	throw new UamsOperationException(UamsOperationException.RAC_ERROR,
				UamsException.getNestedMessage(e));
	      else
	      	throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
	      		UamsException.getNestedMessage(e));
		}
		catch(Exception e){ 
			String 	msg = UamsException.getNestedMessage(m_table,e); 
			System.out.println (msg);
			throw new UamsOperationException (-1,msg);
		}
		if (notfound)
			throw new UamsNotFoundException("object "+name+" was not found in "+m_table);
		return obj;
	}
	
		 		
	/**
	 * Update object in the storage.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param obj  object that should be updated in the storage.
	 * @throws UamsNotFoundException if object with given name was not found in the storage.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */
	public void setObject(Object session, Connection con, 
			UamsObject obj) throws UamsException {
		boolean autoCommit=setAutoCommit(con,false);
		PreparedStatement pstmt=null;
		try{
			try{
				try{
					pstmt=con.prepareStatement("update "+m_table+" set length = ?  where name =?");
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(bout);
					out.writeObject(obj);
					out.close();
					byte[] buf = bout.toByteArray();
					pstmt.setInt(1,buf.length);
					pstmt.setString(2,obj.getName());
				 
					if (pstmt.executeUpdate()==0)
				      	throw new UamsNotFoundException("Object "+obj.getName()+" was not found.");
					m_DBHelper.updateObject(con, m_table, "name", obj.getName().trim(), "info", obj,m_serdata );
					con.commit();			
				}finally{
					if (pstmt!=null) pstmt.close();
				}
			}catch (SQLException e){ 
		      if (ResourcePool.checkErrorCode(e))
		      	throw new UamsOperationException(UamsOperationException.RAC_ERROR,
					UamsException.getNestedMessage(m_table,e));
		      else
		      	throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
		      		UamsException.getNestedMessage(m_table,e));
	
			}catch (UamsException ue) {
				throw ue;
			}catch (Exception e) {
				throw new UamsOperationException(-1, UamsException.getNestedMessage( e));
			}
		}catch (UamsException e){
 		   	try{if(con!=null) con.rollback();}catch(SQLException e1){}
 		   	throw e;
		}finally{
 		  	setAutoCommit(con,autoCommit);
		}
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
	public void	deleteObject(Object session, Connection con, String name) 
				throws UamsOperationException,UamsNotFoundException {
		PreparedStatement	pstmt=null;
		try{
			try{
				pstmt=con.prepareStatement("delete from "+m_table+" where name =?");
				pstmt.setString(1,name);
				if (pstmt.executeUpdate()==0){
					throw new UamsNotFoundException("object "+name+" was not found.");
				}
			}finally{
				if (pstmt!=null) pstmt.close();
			}
		}catch (SQLException e){ 
	      if (ResourcePool.checkErrorCode(e))
	      	throw new UamsOperationException(UamsOperationException.RAC_ERROR,
				UamsException.getNestedMessage(m_table,e));
	      else
	      	throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
	      		UamsException.getNestedMessage(m_table,e));
		}
	}
	
	/**
	 * Find all objects in the storage that fulfill user critera.
	 *
	 * @param session session object that was returned by login() method or null if there is no external sessions.
	 * @param conn physical connection object. The connection is controled by the caller.
	 * @param filter search critera
	 * @param max maximum number of elements in enumeration.
	 * @return list of objects that fulfills the critera.
	 * @throws UamsOperationException generic UAMS operatio nexception
	 */
	public UamsEnumeration enumObjects(Object session, Connection con, String filter, long max) throws UamsOperationException{
		ResultSet rs = null;
		Vector res = null;
		try{
			Statement stmt=con.createStatement();
			try{
				String sql="select  length, info from "+m_table+((filter!=null)?(" where "+filter):"");
				rs=stmt.executeQuery(sql);
				res = new Vector();
				for(int i=0;rs.next()&&i<max;i++){
					Object obj = m_DBHelper.getObject(rs, "info");
					res.addElement(obj);
				}
			}finally{
				if (rs!=null) rs.close();
				stmt.close();
			}
	    }
	    catch (SQLException e){
			if (ResourcePool.checkErrorCode(e))
				throw new UamsOperationException(UamsOperationException.RAC_ERROR,
					UamsException.getNestedMessage(m_table,e));
			else
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
					UamsException.getNestedMessage(m_table,e));

	    }catch (Exception e) {
	      throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
	      		UamsException.getNestedMessage(m_table,e));
	    }
		return new UamsVectorEnumeration(res);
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
	public Vector getObjectsNames(Object session, Connection con, String filter, long max) throws UamsException {
		ResultSet rs = null;
		Vector res = null;
		try{
			Statement stmt=con.createStatement();
			try{
				String sql="select name from "+m_table+((filter!=null)?(" where "+filter):"");
				rs=stmt.executeQuery(sql);
				res = new Vector();
				for(int i=0;rs.next()&&i<max;i++){
					res.addElement(rs.getString("name"));
				}
			}finally{
				if (rs!=null) rs.close();
				stmt.close();
			}
	    }
	    catch (SQLException e){
			if (ResourcePool.checkErrorCode(e))
				throw new UamsOperationException(UamsOperationException.RAC_ERROR,
					UamsException.getNestedMessage(m_table,e));
			else
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
					UamsException.getNestedMessage(m_table,e));

	    }catch (Exception e) {
	      throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
	      		UamsException.getNestedMessage(m_table,e));
	    }
		return res;
	}

  
}
