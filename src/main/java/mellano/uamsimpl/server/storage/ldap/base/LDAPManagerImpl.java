/*
 * Implements UamsManager on an LDAP directory. The constructor resolves separate read and write
 * connection settings and loads the user and role schema-link classes named in properties. It then
 * either runs a configured startup callback or ensures that an admin role and a root user exist.
 * openUamsSession and closeUamsSession keep a reference count on shared connection pools, creating
 * them on the first open and closing them on the last close. User and role operations delegate to
 * the two links, which receive the pools only in openUamsSession.
 */
package mellano.uamsimpl.server.storage.ldap.base;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsManagerCallback;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

import java.security.Principal;

/**
 * Class represents UamsManager implementation using LDAP as backing repository for uams data.
 * 
 */
public class LDAPManagerImpl implements UamsManager
{
	protected LDAPConnectionPool read_pool = null;
	/**
	 * Points at the same pool as read_pool when the read and write settings are equal, and
	 * closeUamsSession checks this by identity.
	 */
	protected LDAPConnectionPool write_pool = null;
	
	/**
	 * Number of open sessions not yet closed; it changes only inside synchronized(this) blocks.
	 */
	protected long m_refcount = 0;

	protected LDAPConnectionProperties read_lcp = null;
	protected LDAPConnectionProperties write_lcp = null;

	protected LDAPObjectSchemaLink m_userLink;
	protected LDAPObjectSchemaLink m_roleLink;

	protected UamsManagerCallback m_callback = null;

	protected static final String ADMIN_ROLE_NAME = "admin";
	protected static final String ROOT_USER = "root";
	protected static final String ROOT_PWD = "root";
        /**
         * Appended to property names to form the read and write settings, for example
         * ldap.manager.dn.read versus ldap.manager.dn.write. Suffixed names that are not set fall
         * back to the plain ones.
         */
        public static String READ_POOL_PROPERTIES_EXTENSION = ".read";
        public static String WRITE_POOL_PROPERTIES_EXTENSION = ".write";
	
	protected UamsTicketHelper m_ticketHelper = null;
	protected Object m_secret = null;
	
	public static final String PN_LDAP_USER_SCHEMA_LINK_CLASS = "ldap.manager.schemalink.user";
	public static final String PN_LDAP_ROLE_SCHEMA_LINK_CLASS = "ldap.manager.schemalink.role";
	public static final String DEFAULT_LDAP_USER_SCHEMA_LINK_CLASS = "mellano.uamsimpl.server.storage.ldap.uamsobj.LDAPUserObjectSchemaLink";
	public static final String DEFAULT_LDAP_ROLE_SCHEMA_LINK_CLASS = "mellano.uamsimpl.server.storage.ldap.uamsobj.LDAPRoleObjectSchemaLink";

	/**
	 * Public Constructor. 
	 * @exception Error Thrown if failed to instatiate a database link class or user defined start up 
         *            class or create administration objects (role and user).
	 */
	public LDAPManagerImpl()
	{
		read_lcp = new LDAPConnectionProperties(READ_POOL_PROPERTIES_EXTENSION);
                write_lcp = new LDAPConnectionProperties(WRITE_POOL_PROPERTIES_EXTENSION);
		// If both settings resolve to identical values, one object serves both, which lets
		// openUamsSession build a single pool instead of two.
		if (read_lcp.equals(write_lcp))
		{
			write_lcp = read_lcp;
		}

		// instatiate db schema links
		String userLinkClass, roleLinkClass;
		userLinkClass = UamsSystem.getProperty(PN_LDAP_USER_SCHEMA_LINK_CLASS, DEFAULT_LDAP_USER_SCHEMA_LINK_CLASS);
		roleLinkClass = UamsSystem.getProperty(PN_LDAP_ROLE_SCHEMA_LINK_CLASS, DEFAULT_LDAP_ROLE_SCHEMA_LINK_CLASS);
		try
		{
			// Links are created reflectively through their no-argument constructors. Any failure,
			// including a class that is not an LDAPObjectSchemaLink, ends construction with an
			// Error.
			m_userLink = (LDAPObjectSchemaLink)Class.forName(userLinkClass).newInstance();
			m_roleLink = (LDAPObjectSchemaLink)Class.forName(roleLinkClass).newInstance();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Error("LDAPManagerImpl fatal error: Could not instantiate a link class.\n" + e.getMessage());
		}
		// instantiate ticket helper
		m_ticketHelper = UamsAuthentication.getTicketHelper(m_secret);

                    // get user defined startup class 
	        String startupClass = UamsSystem.getProperty("manager.callback.class", null);
	        // When a callback class is configured, its onStartup result decides whether
	        // construction succeeds, and the admin bootstrap below is skipped.
	        if (startupClass != null)
	        {
        		try
	        	{
		        	Class cls = Class.forName(startupClass);
		        	m_callback = (UamsManagerCallback)cls.newInstance(); // create instance
	     	       	}
		        catch (Exception e)
	        	{
        			throw new Error("LDAPManagerImpl fatal error: couldn't create a startup class.\n" + e.getMessage());
	        	}
        	        
                        // call back user defined manager 
		        if (!m_callback.onStartup((UamsManager)this))
		        {
        			throw new Error("LDAPManagerImpl fatal error: Unsuccessful user defined manager initialization.");
		        }
                }
                else if (!userLinkClass.endsWith("UserObjectSchemaLinkStandard"))
                {
                        // verify/create administrator role and user 
                        try
                        {
	                        // A temporary session gives the links pools for the bootstrap writes;
	                        // it is closed again after the root user is handled.
	                        openUamsSession(null);
		                try
	        	        {
                		        UamsRole adminRole = new UamsRoleImpl(ADMIN_ROLE_NAME);
                        		// A duplicate role is expected on every start after the first and
                        		// is ignored, so the bootstrap can repeat safely.
                        		addRole(null, adminRole);
		                }
        		        catch(UamsDuplicationException dre)
                		{
		                        // admin role already created
        		        }
		        	catch(Exception e)
			        {
        				throw new Error("LDAPManagerImpl fatal error: Couldn't add administration role.");
		        	}

        			try
			        {
                			UamsUser adminUser = new UamsUserImpl(ROOT_USER);
	                		// The root password comes from manager.root.password, otherwise from
	                		// the built-in value.
	                		adminUser.setCredentials(new UamsPasswordCredential(UamsSystem.getProperty("manager.root.password", ROOT_PWD), 0L));
        	        		adminUser.addRole(ADMIN_ROLE_NAME);
                			adminUser.setFlags(16L);
                			addUser(null, adminUser);
		        	}
        			catch(UamsDuplicationException dre)
			        {
                			// admin user already created
		        	}
        			catch(Exception e)
			        {
                			throw new Error("LDAPManagerImpl fatal error: Couldn't add administrator user.");
		        	}
		        	closeUamsSession(null);
		        }
			catch (UamsException ue)
			{
				throw new Error("LDAPManagerImpl fatal initialization error.");
			}
                }
	}

 /**
	 * Finalize.
	 * This method is the companion to the constructor. The JVM will automatically call the finalize 
         * method of all the objects being garbage collected, thus the resources being held by this class/object 
         * (e.g. pools) will be correctly disposed.
	 */
	protected void finalize() throws Throwable
	{
		// Releases one session reference; the pools are closed only if this brings the count to
		// zero.
		closeUamsSession(null);
                super.finalize(); 
	}
	
	/* @see UamsManager#openUamsSession */
	public Object openUamsSession(Principal owner)
		throws UamsException
	{
		synchronized(this)
		{
			// Only the first open creates pools; later opens just raise the count and share the
			// existing pools.
			if (m_refcount == 0)
			{
				read_pool = initObjectPool(read_lcp);
				if (read_lcp == write_lcp)
				{
					write_pool = read_pool;
				}
				else 
				{
					LDAPConnectionPool wp = null;
					// If building the write pool throws, wp stays null, so the finally block
					// closes the read pool. The count is left unchanged because the exception
					// propagates before the increment.
					try
					{
						wp = initObjectPool(write_lcp);
					}
					finally
					{
						if (wp == null)
						{
							read_pool.closeAll();
							read_pool = null;
						}
					}
					write_pool = wp;
				}
			}
			m_refcount++;
		}
		// assign connection pools to object links
		m_userLink.init(read_pool, write_pool);
		// Both links receive the current pools on every open, not only the first.
		m_roleLink.init(read_pool, write_pool);
		// No session object is produced, and the session parameters of the other methods are
		// ignored.
		return null;
	}

	/* @see UamsManager#closeUamsSession */
	public void closeUamsSession(Object session) 
		throws UamsException
	{
		synchronized(this)
		{
			// Checking the count first means a close with no open session is ignored and the count
			// never goes negative.
			if ((m_refcount > 0) &&
			    (--m_refcount == 0))
			{
				read_pool.closeAll();
				// A shared pool is closed once, through read_pool.
				if (read_pool != write_pool)
				{
					write_pool.closeAll();
					write_pool = null;
				}
				read_pool = null;
				// wait(1) releases this object's monitor for up to a millisecond, so another
				// thread may open a session in that window and build new pools.
				try{ wait(1); }catch(Exception e) {}
				System.gc();
			}
		}
	}

	/* @see UamsManager#addUser */
	public void addUser(Object session, UamsUser user)
		throws UamsException
	{
		// Verification comes before the write, and any exception it throws stops the add.
		user.verify();
		m_userLink.addObject(user);
	}

	/* @see UamsManager#removeUser(Object, java.security.Principal) */
	public void removeUser(Object session, Principal principal)
		throws UamsException
	{
		removeUser(session, principal.getName());
	}

	/* @see UamsManager#removeUser(Object, String) */
	public void removeUser(Object session, String name)
		throws UamsException
	{
		// The name is passed as given; unlike getUser, no ticket resolution is done.
		m_userLink.removeObject(name);
	}

	/* @see UamsManager#getUser(Object, java.security.Principal) */
	public UamsUser getUser(Object session, Principal principal)
		throws UamsNotFoundException, UamsException
	{
		// get object
		return getUser(session, principal.getName());
	}

	/* @see UamsManager#getUser(Object, String) */
	public UamsUser getUser(Object session, String name)
		throws UamsNotFoundException, UamsException
	{
		// get object
		return (UamsUser)m_userLink.getObject(
			m_ticketHelper.isTicket(m_secret, name) ?
			m_ticketHelper.getPrincipalName(m_secret, name) : 
			name);
	}
	
	/* @see UamsManager#setUser(Object, UamsUser) */
	public void setUser(Object session, UamsUser user)
		throws UamsException
	{
		user.verify();
		m_userLink.setObject(user);
	}

	/* @see UamsManager#getUsers(Object)
	 */
        protected static final int MAX_USER_ENUM = 512;
	public UamsEnumeration getUsers(Object session)
		throws UamsException
	{
		return getUsers(session, null, MAX_USER_ENUM); 
	}

	/* @see UamsManager#getUsers(Object, long)
	 */
	public UamsEnumeration getUsers(Object session, long maxUsers)
		throws UamsException
	{
		return getUsers(session, null, maxUsers); 
	}

	/* @see UamsManager#getUsers(Object, String, long)
	 */
	public UamsEnumeration getUsers(Object session, String filter, long maxUsers)
		throws UamsException
	{
		// Out-of-range requests fall back to the cap: 0 or 1000 become 512, while 100 stays 100.
		long maxUsersQnt = ((maxUsers >= 1) && (maxUsers <= MAX_USER_ENUM)) ? maxUsers : MAX_USER_ENUM; 
		// The link's enumeration is wrapped in a UamsSerializableEnumeration before it is
		// returned.
		return new UamsSerializableEnumeration(m_userLink.enumObjects(filter, maxUsersQnt));
	}

	/* @see UamsManager#addRole(UamsRole)
	 */
	public void addRole(Object session, UamsRole role)
		throws UamsDuplicationException, UamsVerificationException, UamsException
	{
		role.verify();
		m_roleLink.addObject(role);	
	}

	/* @see UamsManager#removeRole
	 */
	public void removeRole(Object session, Principal role)
		throws UamsException
	{
		removeRole(session, role.getName());
	}

	/* @see UamsManager#removeRole
	 */
	public void removeRole(Object session, String name)
		throws UamsException
	{
		m_roleLink.removeObject(name);
	}

	/* @see UamsManager#getRole
	 */
	public UamsRole getRole(Object session, Principal role)
		throws UamsException
	{
		return getRole(session, role.getName());
	}

	/* @see UamsManager#getRole
	 */
	public UamsRole getRole(Object session, String name)
		throws UamsException
	{
		return (UamsRole)m_roleLink.getObject(name);
	}

	/* @see UamsManager#setRole
	 */
	public void setRole(Object session, UamsRole role)
		throws UamsException
	{
		role.verify();
		m_roleLink.setObject(role);
	}

	/* @see UamsManager#getRoles(Object)
	 */
        protected static final int MAX_ROLE_ENUM = 512;
	public UamsEnumeration getRoles(Object session)
		throws UamsException
	{
		// Goes through getRoles(session, long) and then the filtered form with a null filter.
		return getRoles(session, MAX_ROLE_ENUM);
	}

	/* @see UamsManager#getRoles(Object, long)
	 */
	public UamsEnumeration getRoles(Object session, long maxRoles)
		throws UamsException
	{
		return getRoles(session, null, maxRoles);
	}

	/* @see UamsManager#getRoles(Object, String, long)
	 */
	public UamsEnumeration getRoles(Object session, String filter, long maxRoles)
		throws UamsException
	{
		// Same clamp as for users: values outside 1..512 become 512.
		long maxRolesQnt = ((maxRoles <= MAX_ROLE_ENUM) && (maxRoles >= 1)) ? maxRoles : MAX_ROLE_ENUM;
		return new UamsSerializableEnumeration(m_roleLink.enumObjects(filter, maxRolesQnt));
	}

	//create a connection pool for the given connection properties
	private LDAPConnectionPool initObjectPool(LDAPConnectionProperties lcp)
		throws UamsOperationException
	{
		LDAPConnectionPool pool = null;
		pool = new LDAPConnectionPool();
		// The pool gets its own copy of the connection settings and opens its connections
		// immediately, so connection problems can surface from openUamsSession.
		pool.init(lcp.getLdapConnectionProperties());
		pool.createConnections();
		return pool;
	}
	
}// LDAPManagerImpl
