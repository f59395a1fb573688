package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is used to construct a resource pool for prepared statements,
 * each on its own JDBC connection. Actual configuration parameters are taken
 * from the properties passed to init.
 *  
 */

public class PreparedStatementsPool extends JDBCConnectionPool
{

	/**
	 * Configuration parameters names public
	 */
	public static final String STATEMENT = "statement";

	protected String statement = null;
	/**
	 * Maps each pooled PreparedStatement to the connection it was prepared on, so validation and
	 * closing can reach that connection.
	 */
	Hashtable underLayingConnections = null;


	/**
	 * Retrieve parameters from the properties and initializes driver if any
	 *  
	 */
	public void init(Properties env)
	{
		// Replaced on every init, so entries from an earlier init are dropped.
		underLayingConnections = new Hashtable();
		// Get statement
		statement = env.getProperty(STATEMENT);
		if (statement == null)
		{
			// A missing statement throws an Error, not an exception, and super.init is never
			// reached.
			throw new Error("Failed to set property " + STATEMENT);
		}
		super.init(env);
	}
	
	
	/**
	 * Checks the PreparedStatement validness.
	 */
	protected boolean validateResource(Object resource) 
	{
		
		boolean valid = false;
		Statement s = null;
		
		try 
		{
			// Looked up by the statement object; an unknown statement yields a null connection and
			// so fails validation.
			Connection con = (Connection) underLayingConnections.get(resource);
			s = con.createStatement();
			// Unlike the parent, this check runs even when m_validate_resource is off; true means
			// the query produced a result set.
			valid = s.execute(  "select sysdate from dual");
			
		} catch (Exception ex) 
		{
			System.out.println("Unexpected exception while validating PreparedStatement. The resource invalidated.");
			valid = false;
		} finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				} catch (Exception ex) {}				
			}	
		}
		return valid;
	}
	
	/**
	 * Creates a prepared statement on a new connection.
	 *
	 */
	protected Object createResource() throws RemoteException 
	{
		PreparedStatement prstm = null;
		Connection con = null;
		
		try 
		{
			con = (Connection)super.createResource();
			prstm = con.prepareStatement(statement);
			// Recorded only after prepareStatement succeeds.
			underLayingConnections.put(prstm, con);
		} catch (Exception ex) 
		{
			if (con != null)
			{
				try
				{
					con.close();
				} catch (Exception e) {}
			}
			String msg = UamsException.getNestedMessage("Failed to create PreparedStatement: ", ex);
			System.out.println(msg);
			throw new RemoteException(msg);
		}
		
		if(prstm == null) 
		{
			throw new RemoteException("Failed to create a PreparedStatement.");
		}

		return prstm;
	}

	/**
	 * Close the PreparedStatement.
	 */
	protected void expireResource(Object resource) 
	{
		try 
		{
			Connection con = (Connection)underLayingConnections.get(resource);
			PreparedStatement pst = (PreparedStatement)resource;


			// The statement is closed before its connection. The connection is closed even if
			// closing the statement fails, and the map entry is removed only if the connection
			// closes.
			try
			{
				pst.close();
			}
			finally
			{
				con.close();
				underLayingConnections.remove(resource);
			}
			
		} catch (Exception ex) 
		{
			System.out.println("Failed to close a connection of PreparedStm.");
		} 
	}
}
