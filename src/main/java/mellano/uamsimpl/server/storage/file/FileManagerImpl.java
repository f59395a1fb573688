/*
 * Implements the UAMS manager contract on two properties-backed stores, one for users and one for
 * roles. Both stores sit in static fields, so every instance shares them. Sessions are counted
 * across all instances under the class lock. The first open loads the stores and makes sure an
 * admin role and a root user holding it exist, and the last close drops the user store. The
 * single-entity methods go straight to the stores, and the list methods walk stored keys, rebuild
 * each entity and keep those the filter parser accepts. A session must be open first, because the
 * stores are null until then.
 */
package mellano.uamsimpl.server.storage.file;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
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
import mellano.uamsimpl.shared.filter.FileFilterParser;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is UamsManager Implementation with persistency to files.
 * On the first session the role <b>admin</b> and the user <b>root</b> are created if missing.
 * A user and role are stored in files, keyed by <b>the entity.getName()</b>.
 */

public class FileManagerImpl implements UamsManager {

	protected static final String ROOT_USER = "root";
	protected static final String ROOT_PWD = "root";
	protected static final String USERS_STORAGE_FILE = "uams.users";
	/**
	 * RoleStorage prefixes this file name with the mellano.system.home directory when that
	 * property is set.
	 */
	protected static final String ROLES_STORAGE_FILE = "uams.roles";
	protected static final String ADMIN_ROLE_NAME = "admin";
	/**
	 * Property names read through UamsSystem: the name-map table given to the symbol table, and
	 * the password given to a newly created root user.
	 */
	protected static final String PN_TRANSLATION_TABLE = "file.manager.namemap";
	protected static final String PN_ROOT_PASSWORD = "file.manager.root.password";
	/**
	 * With this null default, the symbol table gets null when the name-map property is unset.
	 */
	protected static final String DEFAULT_TRANSLATION_TABLE = null;

	// static data storages
	protected static UserStorage m_users = null;
	protected static RoleStorage m_roles = null;
	/**
	 * Open sessions across all instances; the stores are set up when the count rises from 0, and
	 * the user store is dropped when it falls back to 0.
	 */
	protected static long m_refcount=0;
	/**
	 * Static, so the helper fetched by the most recent constructor is the one every instance uses.
	 */
	protected static UamsTicketHelper m_ticketHelper = null;

	/**
	 * Passed to the ticket helper on each use and never assigned in this class.
	 */
	protected Object m_secret = null;
	/**
	 * Sessions opened through this instance, so a repeated close, or the finalizer on an instance
	 * with none open, leaves the shared count alone.
	 */
	private long m_opened = 0;

	protected SymbolTable m_symTable = null;
	protected FileFilterParser parser = null;

	public FileManagerImpl() {
		m_ticketHelper = UamsAuthentication.getTicketHelper(m_secret);
		
			// The filter parser uses this table when it matches filters against users and roles.
			m_symTable = new HashSymbolTable(
				UamsSystem.getProperty(PN_TRANSLATION_TABLE, 
									   DEFAULT_TRANSLATION_TABLE));
			parser = new FileFilterParser(m_symTable);
	}
	
	protected void finalize() throws Throwable {
		// Releases a session this instance may still hold; the call does nothing when m_opened is
		// 0.
		closeUamsSession(null);
		super.finalize();
	}
	
	public Object openUamsSession(Principal owner) throws UamsException {
		synchronized(FileManagerImpl.class) {
			m_opened++;
			// Post-increment, so only the call that finds the count at 0 runs the setup: 0 to 1
			// runs it, 1 to 2 skips it.
			if(m_refcount++ == 0) {
				//initiate the new session
				initStorages();
				UamsRole adminrole = m_roles.getRole(ADMIN_ROLE_NAME);
				// The admin role is created and saved only when missing, so a stored one is left
				// unchanged.
				if(adminrole == null) {
					adminrole = new UamsRoleImpl(ADMIN_ROLE_NAME);
					m_roles.putRole(adminrole);
				}
				if (! m_users.containsUser(ROOT_USER)) {
					UamsUser root = new UamsUserImpl(ROOT_USER);
					// The password comes from the root-password property, falling back to the
					// default constant.
					root.setCredentials(new UamsPasswordCredential(UamsSystem.getProperty(PN_ROOT_PASSWORD, ROOT_PWD)));
					root.addRole(adminrole);
					m_users.putUser(root);
				}
			}
		}
		// Always null; none of the methods here reads the session argument.
		return null;
	}


	/**
	 * The last close nulls m_users, so a later first open reloads users from their file, while the
	 * role store object is kept as it is.
	 */
	protected void initStorages() {
		if(m_roles == null) m_roles = new RoleStorage(ROLES_STORAGE_FILE);
		if(m_users == null) m_users = new UserStorage(USERS_STORAGE_FILE);
	}

	public void closeUamsSession(Object session) throws UamsException {
		synchronized(FileManagerImpl.class) {
			if(m_opened == 0) return;
			m_opened--;
			// The m_refcount > 0 test keeps the shared count from going below 0.
			if(m_refcount > 0 && --m_refcount == 0) {
				m_users.clear();
				m_users = null;
				System.gc();
			}
		}
	}

	public void addUser(Object session, UamsUser user)
		throws UamsDuplicationException,
			   UamsVerificationException,
			   UamsOperationException {

		TRACE("addUser",user);
		// Validation runs before the lock is taken, so an invalid user never reaches the store.
		user.verify();

		// Locking the shared store makes the duplicate check and the put one step for all
		// instances.
		synchronized(m_users) {
			if(m_users.containsUser(user.getName())) {
				throw new UamsDuplicationException("user " + user.getName() + " alredy exists.");
			}
			m_users.putUser(user);
		}
	}
	
	public void removeUser(Object session, Principal principal) throws UamsNotFoundException, UamsOperationException {
		removeUser(session, principal.getName());
	}

	public void removeUser(Object session, String name)
		throws UamsNotFoundException, UamsOperationException {

		TRACE("removeUser", name);
		synchronized(m_users) {
			if(!m_users.containsUser(name)) {
			  throw new UamsNotFoundException("user " + name + " is not found.");
			}
			m_users.removeUser(name);
		}
	}

	public UamsUser getUser(Object session, Principal principal)
		throws UamsNotFoundException,
			   UamsException {
		return getUser(session, principal.getName());
	}

	public UamsUser getUser(Object session, String name)
		throws UamsNotFoundException,
			   UamsException {
		TRACE("getUser", name);
		UamsUser user = null;	
		synchronized(m_users) {
			// A ticket string is first turned into its principal name by the helper; any other
			// name is looked up as given.
			if((user = m_users.getUser(m_ticketHelper.isTicket(m_secret, name) ? 
				m_ticketHelper.getPrincipalName(m_secret, name) : name)) == null) {
				throw new UamsNotFoundException("user " + name + " was not found.");
			}
		}
		return user;
	}

	public void setUser(Object session, UamsUser user)
		throws UamsNotFoundException,
			   UamsVerificationException,
			   UamsOperationException {
		TRACE("setUser",user);
		user.verify();
		synchronized(m_users) {
			String name = user.getName();
			if(!m_users.contains(name)) {
				throw new UamsNotFoundException("user " + name + " is not found.");
			}	
			m_users.putUser(user);
		}
	}



	public UamsEnumeration getUsers(Object session, String filter, long max) throws UamsException {
		TRACE("getUsers","");
		// Each key ending in .uid marks one stored user, whose name is the key minus the suffix;
		// for example, alice.uid gives alice.
		Enumeration users = m_users.propertyNames();
		Vector  res =  new Vector();
		String uidSuffix = new String(".uid");
		int entriesCount = 0;
		
	 	// Stops once max matches are collected, so a max of 0 or less returns an empty
	 	// enumeration.
	 	while(entriesCount<max && users.hasMoreElements()) {
	 		String key = (String)users.nextElement();
	 	    if(key.endsWith(uidSuffix)){
	 	    	String uName = key.substring(0,key.length() - uidSuffix.length());
	 	    	UamsUser uu = m_users.getUser(uName);
	 	    	// Only users the parser accepts for the filter count toward max.
	 	    	if (parser.convert(filter,uu)){
	 	    		res.addElement(uu);
	 	    		entriesCount++;
	 	    	}
	 	    }   
	 	}
		return new UamsSerializableEnumeration(res.elements());
	}

	public void addRole(Object session, UamsRole role)
		throws UamsDuplicationException,
			   UamsVerificationException,
			   UamsOperationException {

		TRACE("addRole",role);
		role.verify();
		// Without this check, putRole would silently replace the stored role of the same name.
		if(m_roles.containsRole(role.getName())) {
			throw new UamsDuplicationException("role " + role.getName() + " already exists.");
		}
		m_roles.putRole(role);
	}

	public void removeRole(Object session, Principal role)
		throws UamsNotFoundException, UamsOperationException {
		removeRole(session, role.getName());
	}

	public void removeRole(Object session, String role)
		throws UamsNotFoundException, UamsOperationException {
		TRACE("removeRole",role);
		if(!m_roles.containsRole(role)) {
			throw new UamsNotFoundException("role " + role + " is not found.");
		}
		m_roles.removeRole(role);
	}

	public UamsRole getRole(Object session, Principal role)
		throws UamsNotFoundException,
			   UamsOperationException {
		return getRole(session, role.getName());
	}

	public UamsRole getRole(Object session, String name)
		throws UamsNotFoundException,
			   UamsOperationException {
		TRACE("getRole",name);
		UamsRole role = null;
		// The store returns null when the name has no .rid key, and that becomes a not-found
		// error.
		if((role = m_roles.getRole(name)) == null) {
			throw new UamsNotFoundException("role " + name + " is not found.");
		}
		return role;
	}

	public void setRole(Object session, UamsRole role)
		throws UamsNotFoundException,
			   UamsVerificationException,
			   UamsOperationException {
		TRACE("setRole",role);
		role.verify();
		synchronized(m_roles) {
			String name = role.getName();
			// RoleStorage is a Properties table, so contains looks for the name among stored
			// values, where putRole writes it under the role's .rid key.
			if(!m_roles.contains(name)) {
				throw new UamsNotFoundException("role " + name + " is not found.");
			}	
			m_roles.putRole(role);
		}
	}


	public UamsEnumeration getRoles(Object session, String filter, long max)
					throws UamsException {
	
		TRACE("getRoles","");
		Enumeration roles = m_roles.propertyNames();
		Vector  res =  new Vector();

		// Each .rid key marks one stored role; the role name is the key minus this suffix.
		String ridSuffix = new String(".rid");
		int entriesCount = 0;
	 	while( entriesCount<max && roles.hasMoreElements()) {
	 		String key = (String)roles.nextElement();
	 	    if(key.endsWith(ridSuffix)){
	 	    	String rName = key.substring(0,key.length() - ridSuffix.length());
	 	    	UamsRole ur =  m_roles.getRole(rName);
				if (parser.convert(filter,ur)){
	 	    		res.addElement(ur);
	 	    		entriesCount++;
	 	    	}
	 	    } 
	 	}
		return new UamsSerializableEnumeration(res.elements());
	}
	/**
	 * Does nothing; the calls above pass it the method name and its argument.
	 */
	protected void TRACE(String m, Object u) {
	}
}
