/*
 * Exposes add, remove, get, update and list operations on users and roles through a static
 * UamsManager that every instance shares. Each business method opens a session under the caller's
 * principal, taken from the context that setSessionContext stores, so that call must come first.
 * It then picks a manager call by the argument's runtime type (UamsUser or UamsRole) or by a
 * directory name, and closes the session in a finally block. The constructor fetches the manager
 * and fails if there is none. ejbCreate opens a session and ejbRemove closes one, both with a null
 * argument.
 */
package mellano.uamsimpl.server.ejb.admin;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

import java.security.Principal;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ObjectManagerBean implements SessionBean {
	static final long serialVersionUID = -9173764487013621805L;

	static final boolean verbose = true;

	/**
	 * Static, so every instance shares it, and each constructor call reassigns it with whatever
	 * UamsSystem returns at that moment.
	 */
	static UamsManager uamsManager = null;

	static final int 			PASSWORD_LENGTH = 6;

	/**
	 * Set only by setSessionContext, and each business method dereferences it to get the caller,
	 * so it must be set before any of them runs.
	 */
	private SessionContext ctx;

    //--------------------------------------------------------------------------
    public ObjectManagerBean() throws UamsException
	//--------------------------------------------------------------------------
	{
		uamsManager = UamsSystem.getUamsManager();

		// A missing manager aborts construction with code -1, so no instance can exist with a null
		// manager.
		if (uamsManager == null) {
			throw new UamsOperationException(-1, "Couldn't find uams manager.");
		}
	}

    //--------------------------------------------------------------------------
    protected void finalize() throws Throwable
	//--------------------------------------------------------------------------
    {
        super.finalize();
    }

	//--------------------------------------------------------------------------
    public void ejbActivate()
	//--------------------------------------------------------------------------
    {
    	System.out.println("ejbActivate called");
    }

	//--------------------------------------------------------------------------
    public void ejbRemove()
	//--------------------------------------------------------------------------
    {
    	System.out.println("ejbRemove called");
    	try
		{
    		// Passes null as the session, matching the null-principal open in ejbCreate; a failure
    		// is only printed, so removal still completes.
    		uamsManager.closeUamsSession(null);
		}
    	catch(UamsException e)
		{
    		e.printStackTrace();
		}
    }

	//--------------------------------------------------------------------------
    public void ejbPassivate()
	//--------------------------------------------------------------------------
    {
        	System.out.println("ejbPassivate called");
    }

	//--------------------------------------------------------------------------
    public void setSessionContext(SessionContext ctx)
	//--------------------------------------------------------------------------
    {
    	System.out.println("setSessionContext called");
    	this.ctx = ctx;
    }

	//--------------------------------------------------------------------------
    public void ejbCreate()
	//--------------------------------------------------------------------------
	{
    	System.out.println("ejbCreate called");
    	// The exception is printed and swallowed, so ejbCreate returns normally even when no
    	// session could be opened.
    	try {uamsManager.openUamsSession(null);} catch (UamsException e) {e.printStackTrace();}
	}

	//--------------------------------------------------------------------------
	public void addObject(UamsObject obj) throws UamsDuplicationException, UamsVerificationException, UamsException
	//--------------------------------------------------------------------------
	{
		// The caller's principal is what the session is opened under, so the manager sees the
		// invoking identity rather than the bean's.
		Principal caller = this.ctx.getCallerPrincipal();
		Object session = null;

		try
		{
			session = uamsManager.openUamsSession(caller);

			// UamsUser is tested before UamsRole; any other type raises UamsException naming its
			// class, and a null obj fails both tests and then throws NullPointerException at
			// obj.getClass().
			if(obj instanceof UamsUser)
			{
				UamsUser user = (UamsUser)obj;
				uamsManager.addUser(session, user);
			}
			else if(obj instanceof UamsRole)
			{
				uamsManager.addRole(session, (UamsRole)obj);
			}
			else
			{
    			throw new UamsException("Not supported for class " + obj.getClass().getName());
			}
		}
		finally
		{
		    // The null check covers the case where openUamsSession throws before session is
		    // assigned.
		    if (session != null) uamsManager.closeUamsSession(session);
		}
	}

	//--------------------------------------------------------------------------
	public void removeObject(UamsObject obj) throws UamsNotFoundException , UamsException
	//--------------------------------------------------------------------------
	{
		Principal caller = this.ctx.getCallerPrincipal();
		Object session = null;

		try
		{
			session = uamsManager.openUamsSession(caller);

			if(obj instanceof UamsUser)			
			{
				// Unlike addObject, the object is handed to the manager without a cast to
				// UamsUser.
				uamsManager.removeUser(session, obj);
			}
			else if(obj instanceof UamsRole)
			{
				uamsManager.removeRole(session, obj);
			}
			else
			{
    			throw new UamsException("Not supported for class " + obj.getClass().getName());
			}
		}
		finally
		{
		    uamsManager.closeUamsSession(session);
		}
	}

	//--------------------------------------------------------------------------
	public  UamsObject getObject(UamsObject obj) throws UamsNotFoundException , UamsException
			//--------------------------------------------------------------------------
	{
		Principal caller = this.ctx.getCallerPrincipal();
		Object session = null;

		try
		{
			session = uamsManager.openUamsSession(caller);

			if(obj instanceof UamsUser)			
			{
				// The returned value is computed first, and the finally block still closes the
				// session before the method returns.
				return uamsManager.getUser(session, obj);
			}
			else if(obj instanceof UamsRole)
			{
				return uamsManager.getRole(session, obj);
			}
			else
			{
    			throw new UamsException("Not supported for class " + obj.getClass().getName());
			}
		}
		finally
		{
		    uamsManager.closeUamsSession(session);
		}
	}

	//--------------------------------------------------------------------------
	public void setObject(UamsObject obj) throws UamsNotFoundException , UamsVerificationException, UamsException
			//--------------------------------------------------------------------------
	{
		Principal caller = this.ctx.getCallerPrincipal();
		Object session = null;

		try
		{
			session = uamsManager.openUamsSession(caller);

			if(obj instanceof UamsUser)			
			{
				// Updating an object whose runtime type is neither user nor role raises
				// UamsException, as in the other methods.
				uamsManager.setUser(session, (UamsUser)obj);
			}
			else if(obj instanceof UamsRole)
			{
				uamsManager.setRole(session, (UamsRole)obj);
			}
			else
			{
				throw new UamsException("Not supported for class " + obj.getClass().getName());
			}
		}
		finally
		{
			uamsManager.closeUamsSession(session);
		}
	}

	//--------------------------------------------------------------------------
	public UamsEnumeration getObjects(String dir, String filter, long maxSize) throws UamsException 
	//--------------------------------------------------------------------------
	{
			Principal caller = this.ctx.getCallerPrincipal();
			Object session = null;

			try
			{
				session = uamsManager.openUamsSession(caller);

				// The directory name is compared ignoring case, so "User" or "ROLE" work; any
				// other name raises UamsIllegalArgumentException, while filter and maxSize go to
				// the manager unchanged.
				if(dir.equalsIgnoreCase("user"))			
				{
					return uamsManager.getUsers(session, filter, maxSize);
				}
				else if(dir.equalsIgnoreCase("role"))			
				{
					return uamsManager.getRoles(session, filter, maxSize);
				}
				else 
				{
					throw new UamsIllegalArgumentException("Unexpected object type");
				}
			}
			
			finally
			{
			    uamsManager.closeUamsSession(session);
			}
	}
	

}
