/*
 * Wraps a concrete UamsManager, whose class is named by a system property and created by
 * reflection in the constructor, and forwards each storage call to it through the
 * DelegationManagerImpl superclass while writing diagnostics to standard error. Each operation
 * calls the TRACE hook, delegates, and then prints a line on success or on a not-found, duplicate
 * or verification failure, filtered by per-user or per-role name sets. Other UamsExceptions are
 * logged with their stack trace and rethrown unchanged; any other exception is logged and replaced
 * by a UamsOperationException. The print flags, name filters and ticket helper are all set up once
 * in the constructor, and getUser uses the helper to trace a ticket by its principal name.
 */
package mellano.uamsimpl.server.storage.trace;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.server.storage.DelegationManagerImpl;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Uams storage manager that delegates to a concrete storage manager
 * and traces the calls.
 */
public class TraceManagerImpl extends DelegationManagerImpl
	implements UamsManager
{
	/**
	 * The named class must implement UamsManager and have a public no-argument constructor,
	 * otherwise the constructor of this class fails.
	 */
	public static final String PN_UAMS_MANAGER_CLASS		
		= "trace.storage.class";
	/**
	 * Not final, so a subclass can change this default before an instance is constructed.
	 */
	protected static String DEFAULT_UAMS_MANAGER_CLASS
		= "mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl";

	public static final String PN_USER_PRINT_MODE		= "trace.storage.user.print";
	protected static boolean   DEFAULT_USER_PRINT_MODE	= true;

	public static final String PN_ROLE_PRINT_MODE		= "trace.storage.role.print";
	protected static boolean   DEFAULT_ROLE_PRINT_MODE	= true;
	
	public static final String PN_USER_PRINT_FILTER		= "trace.storage.filter.users";
	protected static String DEFAULT_USER_PRINT_FILTER	= "";

	public static final String PN_ROLE_PRINT_FILTER		= "trace.storage.filter.roles";
	protected static String DEFAULT_ROLE_PRINT_FILTER	= "";

	/**
	 * Picks the meaning of both filter sets: true prints only names that are in the set, false
	 * prints only names that are not. With the default false and empty filter sets, every name is
	 * printed.
	 */
	public static final String PN_NEG_POS_VIEW			= "trace.storage.view.print";
	protected static boolean   DEFAULT_NEG_POS_VIEW 	= false;

    /**
     * These texts become the prefix of a printed line, joined to the name or exception by " : ".
     */
    public static final String STORAGE_FAIL_MSG 	  	= "Couldn't create storage manager";
	public static final String OPEN_SESSION_FAIL_MSG 	= "Failed open uams session";
	public static final String CLOSE_SESSION_FAIL_MSG 	= "Failed close uams session";
	public static final String	CALL_FAIL_MSG 		  	= "Call failed";
	public static final String	USER_NOT_FOUND_MSG   	= "User not found";
	public static final String	ROLE_NOT_FOUND_MSG   	= "Role not found";
	public static final String DUPLICATE_USER_MSG   	= "Duplicate user";
	public static final String DUPLICATE_ROLE_MSG   	= "Duplicate role";
	public static final String VERIFY_USER_FAIL_MSG 	= "Failed verify user";
	public static final String VERIFY_ROLE_FAIL_MSG 	= "Failed verify role";

    /**
     * StringTokenizer treats each character of this string as a delimiter and yields no empty
     * tokens, but it does not trim them, so "alice, bob" gives "alice" and " bob".
     */
    public static String FILTER_DELIMITER				= ",";

    /**
     * Shared by every instance; it is passed unchanged when the ticket helper is created and on
     * each ticket check in getUser.
     */
    protected static Object  m_secret			     	= null;

    /**
     * These initial values are overwritten by the constructor from system properties.
     */
    protected boolean m_printUser = true; 
    protected boolean m_printRole = true; 
    protected boolean m_printView = true; 
    /**
     * Holds exact names; HashSet.contains gives a case-sensitive match with no wildcards.
     */
    protected Set     m_usersSet  = new HashSet();
    protected Set     m_rolesSet  = new HashSet();

    /**
     * Created at the end of the constructor; getUser calls it first thing.
     */
    protected UamsTicketHelper thlp = null;

	/**
	 * Default constructor. Creates concrete storage.
	 */
	public TraceManagerImpl()
		throws UamsException
	{
		//get storage
		String className = null;
		// Any failure here, such as an unknown class, a class that is not a UamsManager
		// (ClassCastException) or a failing constructor, is printed to standard output and
		// rethrown as UamsOperationException, so the flags and filters are never read.
		try
		{
            //create concrete storage
			className = UamsSystem.getProperty(PN_UAMS_MANAGER_CLASS,
											   DEFAULT_UAMS_MANAGER_CLASS);
			Class cl = Class.forName(className);
			UamsManager mmm = (UamsManager) cl.newInstance();
			// The delegate must be set before any super call below, since every operation forwards
			// to it.
			setManager(mmm);
		}
		catch(Exception e)
		{
			String msg = UamsException.getNestedMessage
			(STORAGE_FAIL_MSG + " " + className, e);
            System.out.println(msg);
			throw new UamsOperationException(msg);
		}

//
// Output Flags
//
		m_printUser = UamsSystem.getPropertyBoolean(PN_USER_PRINT_MODE, DEFAULT_USER_PRINT_MODE);
		m_printRole = UamsSystem.getPropertyBoolean(PN_ROLE_PRINT_MODE, DEFAULT_ROLE_PRINT_MODE);
		m_printView = UamsSystem.getPropertyBoolean(PN_NEG_POS_VIEW, DEFAULT_NEG_POS_VIEW);

//
// Intialize User Filter
//
		String tmp = UamsSystem.getProperty(PN_USER_PRINT_FILTER, DEFAULT_USER_PRINT_FILTER);
		// For example "alice,bob,,carol" yields the set {alice, bob, carol}; the empty default
		// yields an empty set.
		StringTokenizer st = new StringTokenizer(tmp, FILTER_DELIMITER);
		while (st.hasMoreElements())
		{
			m_usersSet.add(st.nextToken());
		}

//
// Intialize Role Filter
//
		tmp = UamsSystem.getProperty(PN_ROLE_PRINT_FILTER, DEFAULT_ROLE_PRINT_FILTER);
		st = new StringTokenizer(tmp, FILTER_DELIMITER);
		while (st.hasMoreElements())
		{
			m_rolesSet.add(st.nextToken());
		}

//
// Create TicketHelper
//
	  	thlp = UamsAuthentication.getTicketHelper(m_secret);

	}	

	/**
	 * Opens a session on the delegated manager
	 */
	public Object openUamsSession(Principal owner)
		throws UamsException
	{
		// TRACE does nothing in this class; it is called before delegating, so an overriding hook
		// sees the call even when it then fails.
		TRACE( "openUamsSession", "" );

		//do operation
		Object obj = null;
		try
		{
			// Sessions are returned without printing; only failures are logged.
			obj = super.openUamsSession(owner);
			return obj;					
		}
		catch(UamsException e)
		{
			// Rethrowing the same object keeps its exact UamsException subtype for the caller.
			printExpStack(OPEN_SESSION_FAIL_MSG, e);
			throw e;		   
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			// The replacement exception carries only the text of ex.toString().
			throw new UamsOperationException(ex.toString());
		}
	}

	/**
	 * Closes a session on the delegated manager
	 */
	public void closeUamsSession (Object session)
		throws UamsException
	{
		TRACE( "closeUamsSession", "" );
		//do operation
		try
		{
			super.closeUamsSession(session);
			return;
		}
		catch(UamsException e)
		{
			printExpStack(CLOSE_SESSION_FAIL_MSG, e);
			throw e;		   
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}

	}

	//UamsManager
    //-------------------------------------------------------------

    /**
     * Finds UamsUser by name
     * @param name user name
     * @return UamsUser
     * @throws UamsException
     */
	public UamsUser getUser(Object session, String name)
		throws UamsException
	{
		String tracedName = name;
		// The raw name still goes to the delegate; only tracing, filtering and messages use the
		// principal name, so the filter list should hold principal names rather than tickets.
		if (thlp.isTicket(m_secret, name))
		{
//		 name is a ticket, trace its principal name
			tracedName = thlp.getPrincipalName(m_secret, name);
		}
		else
		{
			tracedName = name;
		}
		TRACE( "getUser", tracedName );

		//do operation
		try
		{
			UamsUser user = super.getUser(session, name);
			// userFlag true selects m_printUser and the user filter set.
			printObject(true, "getUser", tracedName, user);
			return user;					
		}
		catch(UamsNotFoundException unf)
		{
			// Handled before the general UamsException catch, so a missing user gets the short
			// filtered message instead of a stack trace.
			printException(true, tracedName, USER_NOT_FOUND_MSG);
			throw unf;				
		}
		catch(UamsException e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw e;		   
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}
	}

    /**
     * Finds UamsRole by name
     * @param name role name
     * @return UamsRole
     * @throws UamsException
     */
	public UamsRole getRole(Object session, String name)
		throws UamsException
	{
		TRACE( "getRole", name );

		//do operation
		try
		{
			UamsRole role = super.getRole(session, name);
			printObject(false, "getRole", name, role);
			return role;					
		}
		catch(UamsNotFoundException unf)
		{
			printException(false, name, ROLE_NOT_FOUND_MSG);
			throw unf;				
		}
		catch(UamsException e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw e;		   
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}
	}

    /**
     * Adds UamsUser to storage
     * @param user new user
     * @throws UamsException
     */
	public void addUser(Object session, UamsUser user)
		throws UamsException
	{
		// TRACE gets the whole user object here; the name is read before the try, so an exception
		// from getName is not caught by the handlers below.
		TRACE( "addUser", user );
		String name = user.getName();

		//do operation
		try
		{
			super.addUser(session, user);
			printObject(true, "addUser", name, user);
			return;					
		}
		catch(UamsDuplicationException ude)
		{
			printException(true, name, DUPLICATE_USER_MSG);
			throw ude;				
		}
		catch(UamsVerificationException uve)
		{
			printException(true, name, VERIFY_USER_FAIL_MSG);
			// The stack trace is printed whatever the filters say, unlike the message line above
			// it.
			uve.printStackTrace();
			throw uve;				
		}
		catch(UamsException ue)
		{
			printExpStack(CALL_FAIL_MSG, ue);
			throw ue;			
		}
		catch(Exception e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw new UamsOperationException(e.toString());
		}
	}

    /**
     * Adds UamsRole to storage
     * @param role new role
     * @throws UamsException
     */
	public void addRole(Object session, UamsRole role)
		throws UamsException
	{
		TRACE( "addRole", role );
		String name = role.getName();

		//do operation
		try
		{
			super.addRole(session, role);
			printObject(false, "addRole", name, role);
			return;					
		}
		catch(UamsDuplicationException ude)
		{
			printException(false, name, DUPLICATE_ROLE_MSG);
			throw ude;				
		}
		catch(UamsVerificationException uve)
		{
			printException(false, name, VERIFY_ROLE_FAIL_MSG);
			uve.printStackTrace();
			throw uve;				
		}
		catch(UamsException ue)
		{
			printExpStack(CALL_FAIL_MSG, ue);
			throw ue;			
		}
		catch(Exception e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw new UamsOperationException(e.toString());
		}
	}

    /**
     * Gets Enumeration of User names/objects
     * @param filter filter string
     * @param max passed on to the delegated manager
     * @return UamsEnumeration user names
     * @throws UamsException
     */
	public UamsEnumeration getUsers(Object session, String filter, long max)
		throws UamsException
	{
		// Neither the filter nor max is changed here, and the returned enumeration is not printed.
		TRACE( "getUsers", "" );
		UamsEnumeration users = null;

		//do operation
		try
		{
			users = super.getUsers(session, filter, max);
			return users;					
		}
		catch(UamsException e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw e;		   
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}
	}

    /**
     * Gets Enumeration of role names/objects
     * @param filter filter string
     * @param max passed on to the delegated manager
     * @return UamsEnumeration role names
     * @throws UamsException
     */
	public UamsEnumeration getRoles(Object session, String filter, long max)
		throws UamsException
	{
		try
		{
			// Here TRACE runs inside the try, so an unchecked exception from an overriding hook is
			// logged and wrapped like a delegate failure.
			TRACE( "getRoles", "" );
			return super.getRoles(session, filter, max);				
		}
		catch(UamsException e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw e;		   
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}
	}

    /**
     * Removes UamsUser from storage
     * @param name name of removing user
     * @throws UamsException
     */
	public void removeUser(Object session, String name)
		throws UamsException
	{
		try
		{
			TRACE( "removeUser", name );
			super.removeUser(session, name);
			// The name is passed as the object too, so the printed body is just the name.
			printObject(true, "removeUser", name, name);
			return;					
		}
		catch(UamsNotFoundException unf)
		{
			printException(true, name, USER_NOT_FOUND_MSG);
			throw unf;				
		}
		catch(UamsException ue)
		{
			printExpStack(CALL_FAIL_MSG, ue);
			throw ue;			
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}
	}

    /**
     * Removes UamsRole from storage
     * @param name name of removing role
     * @throws UamsException
     */
	public void removeRole(Object session, String name)
		throws UamsException
	{
		try
		{
			TRACE( "removeRole", name );
			super.removeRole(session, name);
			printObject(false, "removeRole", name, name);
			return;					
		}
		catch(UamsNotFoundException unf)
		{
			printException(false, name, ROLE_NOT_FOUND_MSG);
			throw unf;				
		}
		catch(UamsException ue)
		{
			printExpStack(CALL_FAIL_MSG, ue);
			throw ue;			
		}
		catch(Exception ex)
		{
			printExpStack(CALL_FAIL_MSG, ex);
			throw new UamsOperationException(ex.toString());
		}
	}

    /**
     * Modifies UamsUser in storage
     * @param user
     * @throws UamsException
     */
	public void setUser(Object session, UamsUser user)
		throws UamsException
	{
		TRACE( "setUser", user );
		String name = user.getName();

		//do operation
		try
		{
			super.setUser(session, user);
			printObject(true, "setUser", name, user);
			return;					
		}
		catch(UamsNotFoundException une)
		{
			printException(true, name, USER_NOT_FOUND_MSG);
			throw une;				
		}
		catch(UamsVerificationException uve)
		{
			printException(true, name, VERIFY_USER_FAIL_MSG);
			uve.printStackTrace();
			throw uve;				
		}
		catch(UamsException ue)
		{
			printExpStack(CALL_FAIL_MSG, ue);
			throw ue;			
		}
		catch(Exception e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw new UamsOperationException(e.toString());
		}
	}

    /**
     * Modifies UamsRole in storage
     * @param role 
     * @throws UamsException
     */
	public void setRole(Object session, UamsRole role)
		throws UamsException
	{
		TRACE( "setRole", role );
		String name = role.getName();

		//do operation
		try
		{
			super.setRole(session, role);
			printObject(false, "setRole", name, role);
			return;					
		}
		catch(UamsNotFoundException une)
		{
			printException(false, name, ROLE_NOT_FOUND_MSG);
			throw une;				
		}
		catch(UamsVerificationException uve)
		{
			printException(false, name, VERIFY_ROLE_FAIL_MSG);
			uve.printStackTrace();
			throw uve;				
		}
		catch(UamsException ue)
		{
			printExpStack(CALL_FAIL_MSG, ue);
			throw ue;			
		}
		catch(Exception e)
		{
			printExpStack(CALL_FAIL_MSG, e);
			throw new UamsOperationException(e.toString());
		}
	}

	//======================
	protected void printObject(boolean userFlag, String msg, String name, Object obj)
	{
		// The print-mode flag is checked first; then the view mode decides how the filter set
		// applies. With view true and users {alice}, alice is printed and bob is not; with view
		// false the reverse holds.
		if (userFlag)
		{
		 	if (m_printUser)
		 	{
				if ( m_printView &&  m_usersSet.contains(name))
				{
					print(msg + " : \n" + obj);
				}
				else if ( !m_printView &&  !m_usersSet.contains(name))
				{
					print(msg + " : \n" + obj);
				}
			}
		}
		else
		{
		 	if (m_printRole)
		 	{
				if ( m_printView &&  m_rolesSet.contains(name))
				{
					print(msg + " : \n" + obj);
				}
				else if ( !m_printView &&  !m_rolesSet.contains(name))
				{
					print(msg + " : \n" + obj);
				}
			}
		}
	}

	/**
	 * Unlike printObject, this checks no print-mode flag, so failure lines still appear when user
	 * or role printing is off, subject only to the filter set and view mode.
	 */
	protected void printException(boolean userFlag, String name, String msg)
	{
		if (userFlag)
		{
			if ( m_printView &&  m_usersSet.contains(name))
			{
				print(msg + " : " + name);
			}
			else if ( !m_printView &&  !m_usersSet.contains(name))
			{
				print(msg + " : " + name);
			}
		}
		else
		{
			if ( m_printView &&  m_rolesSet.contains(name))
			{
				print(msg + " : " + name);
			}
			else if ( !m_printView &&  !m_rolesSet.contains(name))
			{
				print(msg + " : " + name);
			}
		}
	}

	/**
	 * Not filtered by name or flag: the message and the stack trace are always written to standard
	 * error.
	 */
	protected void printExpStack(String msg, Exception e)
	{
		print(msg + " : " + e);
		e.printStackTrace();
	}

	//===============
	// tracing hook, does nothing
	protected void TRACE(String method, Object u) 
	{
	}

	/**
	 * All trace output goes to standard error with this prefix; only the constructor's failure
	 * message goes to standard output.
	 */
	protected void print(String msg) 
	{
		System.err.println(">>>TraceManagerImpl: " + msg);
	}
}
