package mellano.uamsimpl.server.storage.file;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * 
 * Replacement for the FileManagerImpl. 
 * Added optimization: Caching for Users and for Roles info.
 * 
 *
 */
public class OptimizedFileManagerImpl extends FileManagerImpl{
	/**
	 * System tunnable parameters. They are read at init but limit no cache: every method below
	 * answers from the caches alone, so the caches hold every stored user and role.
	 */
	/** The maximum numbers of users, storing in a cache. */
	public static final String PN_MAX_USERS = "file.manager.max.user";
	/** The maximum numbers of roles, storing in a cache. */ 
	public static final String PN_MAX_ROLES = "file.manager.max.role";
	/** The number default users caching */
	public static final int DEFAULT_MAX_USERS = 100;
	/** The number default roles caching */
	public static final int DEFAULT_MAX_ROLES = 10000;
	/** The number of maximum users cached. */
	protected static int MAX_USERS;
	/** The number of maximum roles cached. */
	protected static int MAX_ROLES;
	
	/** Users cache. */
	protected Hashtable users = new Hashtable();
	/** Roles cache. */
	protected Hashtable roles = new Hashtable();
	
	/** 
	 * Constructor.
	 * @throws UamsException for all problems.
	 */
	public OptimizedFileManagerImpl() throws UamsException {
		super();
	}
	
	/**
	 * Initiates the cache from the file storage.
	 * @throws UamsException for all problems.
	 */
	protected void init() throws UamsException {
		initStorages();
		UamsEnumeration user_enum = null, role_enum = null;
		MAX_USERS = UamsSystem.getPropertyInt(PN_MAX_USERS, DEFAULT_MAX_USERS);
		MAX_ROLES = UamsSystem.getPropertyInt(PN_MAX_ROLES, DEFAULT_MAX_ROLES);
		user_enum = super.getUsers(null, null, Long.MAX_VALUE);
		role_enum = super.getRoles(null, null, Long.MAX_VALUE);

		while(user_enum.hasMore()) {
			UamsUser user = (UamsUser)user_enum.next();
			users.put(user.getName(), user);
		}
		while(role_enum.hasMore()) {
			UamsRole role = (UamsRole)role_enum.next();
			roles.put(role.getName(), role);
		}
	}

	/**
	 * Opens the uams session. If this is the first instance of Manager, than 
	 * the cache will be initialized.
	 * @throws UamsException for all problems
	 * @return always null.
	 */
	public Object openUamsSession(Principal owner) throws UamsException {
		boolean first = (m_refcount == 0);
		Object session = super.openUamsSession(owner);
		// after the first session created root / admin, so they are cached too
		if(first || users.isEmpty())
			init();
		return session;
	}

	/**
	 * Adds a new user to the storage.
	 */
	public void addUser(Object session, UamsUser user)
		throws UamsDuplicationException,
			   UamsVerificationException,
			   UamsOperationException {

		if(users.containsKey(user.getName()))
			throw new UamsDuplicationException();
		super.addUser(session, user);
		users.put(user.getName(), user);
	}

	/**
	 * Removes a user from the storage.
	 */
	public void removeUser(Object session, String name)
		throws UamsNotFoundException, UamsOperationException {

		if(!users.containsKey(name))
			throw new UamsNotFoundException();
		super.removeUser(session, name);
		users.remove(name);
	}

	public void removeUser(Object session, Principal principal)
		throws UamsNotFoundException, UamsOperationException {
			removeUser(session, principal.getName());
	}

	/**
	 * 
	 * Gets a user by the name.<br>
	 * If the parameter name is ticket-string that it will be converted to principal name
	 * according to the ticket format.
	 */
	public UamsUser getUser(Object session, String name) throws UamsNotFoundException, UamsException{
		UamsUser user = null;
		if((user = (UamsUser)users.get(m_ticketHelper.isTicket(m_secret, name) ? 
				m_ticketHelper.getPrincipalName(m_secret, name) : name)) == null)
			throw new UamsNotFoundException("User "+name+" was not found.");
		return user;
	}

	public UamsUser getUser(Object session, Principal principal)
		throws UamsNotFoundException,
			   UamsException {

		return getUser(session, principal.getName());
	}

	public void setUser(Object session, UamsUser user)
		throws UamsNotFoundException,
			   UamsVerificationException,
			   UamsOperationException {

		if(!users.containsKey(user.getName()))
			throw new UamsNotFoundException();
		super.setUser(session, user);
		users.put(user.getName(), user);
	}

	/**
	 * Gets a users Enumeration from cache.
	 */
	public UamsEnumeration getUsers(Object session, String filter, long max)
		throws UamsException {

		Object[] array = users.values().toArray();
		Object[] res_arr = array;
		if(array.length > max && filter == null) {
			res_arr = new Object[(int)max];
			System.arraycopy(array, 0, res_arr, 0, (int)max);
		}
		if(filter==null)
			return new UamsArrayEnumeration(res_arr);
		Vector  res =  new Vector();
		for(int i=0,j=0;i<res_arr.length&&j< max ;i++)
	 	 {
	 		 UamsUser uu = (UamsUser)res_arr[i];
	 		 if (parser.convert(filter,uu)){
	 		 	res.addElement(uu);				
	 	    	j++;
	 		 }	
	 	 }
	 	return new UamsSerializableEnumeration(res.elements());
	}

	public void addRole(Object session, UamsRole role)
		throws UamsDuplicationException,
			   UamsVerificationException,
			   UamsOperationException {

		if(roles.containsKey(role.getName()))
			throw new UamsDuplicationException();
		super.addRole(session, role);
		roles.put(role.getName(), role);
	}

	public void removeRole(Object session, Principal role)
		throws UamsNotFoundException, UamsOperationException {

		removeRole(session, role.getName());
	}

	public void removeRole(Object session, String name)
		throws UamsNotFoundException, UamsOperationException {

		if(!roles.containsKey(name))
			throw new UamsNotFoundException();
		super.removeRole(session, name);
		roles.remove(name);
	}

	public UamsRole getRole(Object session, Principal role)
		throws UamsNotFoundException,
			   UamsOperationException {

		return getRole(session, role.getName());
	}

	public UamsRole getRole(Object session, String name)
		throws UamsNotFoundException,
			   UamsOperationException {

		UamsRole role = null;
		if((role = (UamsRole)roles.get(name)) == null)
			throw new UamsNotFoundException();
		return role;
	}

	public void setRole(Object session, UamsRole role)
		throws UamsNotFoundException,
			   UamsVerificationException,
			   UamsOperationException {

		if(!roles.containsKey(role.getName()))
			throw new UamsNotFoundException();
		super.setRole(session, role);
		roles.put(role.getName(), role);
	}

	/**
	 * Gets a roles Enumeration from cache.
	 */
	public UamsEnumeration getRoles(Object session, String filter, long max)
		throws UamsException {

		Object[] array = roles.values().toArray();
		Object[] res_arr = array;
		if(array.length > max && filter == null) {
			res_arr = new Object[(int)max];
			System.arraycopy(array, 0, res_arr, 0, (int)max);
		}
		if(filter == null)
			return new UamsArrayEnumeration(res_arr);
		Vector  res =  new Vector();
		for(int i=0,j=0;i<res_arr.length&&j< max ;i++)
	 	 {
	 		 UamsRole uu = (UamsRole)res_arr[i];
	 		 if (parser.convert(filter,uu)){
	 		 	res.addElement(uu);				
	 	    	j++;
	 		 }	
	 	 }
	 	return new UamsSerializableEnumeration(res.elements());
	}
	
}
