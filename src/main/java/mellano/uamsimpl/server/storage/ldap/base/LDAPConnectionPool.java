/*
 * Supplies the LDAP-specific hooks of a ResourcePool whose resources are JNDI DirContext objects.
 * init keeps the environment that createResource later passes to InitialDirContext.
 * validateResource probes an existing context with a lookup, and expireResource closes a context.
 */
package mellano.uamsimpl.server.storage.ldap.base;

import mellano.uamsimpl.shared.utils.ResourcePool;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPConnectionPool extends ResourcePool
{
	private Properties connectProps = null;

	protected void init(Properties env)
	{
		connectProps = env;
		super.init(env);
                // A missing environment is only logged here, and init still returns normally.
                if (connectProps == null)
                {
                        System.out.println("Failed to set properties for LDAP connection");
                }
	}
	/**
	 * Looks up a name expected to be absent. Only NameNotFoundException marks the context valid,
	 * because it shows the server answered; a successful lookup or any other error leaves it
	 * invalid.
	 */
	protected boolean validateResource(Object resource)
	{
		boolean valid = false;
		
		try 
		{ 
			DirContext ctx = (DirContext)resource;
			try
			{
				ctx.lookup("ValidityCheck");
			}
			catch(NameNotFoundException ne)
			{
				valid = true;	
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				System.out.println(e);
			}
 
		}
		catch (Throwable ex)
		{
			String text = new String("Unexpected exception while validating LDAP connection. Resource invalidated.");
			System.out.println(text);
		}
		
		return valid;
	}
	protected Object createResource()
		throws RemoteException
	{
		DirContext ctx = null;
		try
		{
			ctx = new InitialDirContext(connectProps);
		}
		catch(Throwable e)
		{
			String text = "Failed to create a LDAP connection.";
			System.out.println(text);
			e.printStackTrace();
			// Any creation failure, including a bad environment, reaches the pool as a
			// RemoteException.
			throw new RemoteException(text);
		}
		return ctx;
	}
	protected void expireResource(Object resource)
	{
		try
		{
			((DirContext)resource).close();
			resource = null;
		}
		catch(Throwable e)
		{
			String text = "Failed to close a LDAP connection. Ignoring...";
			System.out.println(text);
			e.printStackTrace();
		}
	}
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
