package mellano.uamsimpl.server.storage.policy;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsUser;

import java.security.Principal;

/**
 * The base class for save manager, which simply delegates all the methods to
 * another manager. Primarily used as base classe for building security access or
 * another policy management layers.
 * 
 * 
 * @see mellano.uams.UamsManager
 */

public abstract class DelegationManagerImpl implements UamsManager {

    /** The manager, to which the requests are forwarded */
    protected UamsManager m_manager = null;

    /** Construct the delegation manger */
    protected DelegationManagerImpl() {
    }

    /** Set the manager */
    protected void setManager(UamsManager manager) {
        m_manager = manager;
    }

    /** Open UAMS session.  */
    public Object openUamsSession(Principal owner) throws UamsException {
    	return m_manager.openUamsSession(owner);
    }

    /** Close UAMS session.  */
    public void closeUamsSession(Object session) throws UamsException {
    	m_manager.closeUamsSession(session);
    }


    /** Add a user to the storage of users.  */
    public void addUser (Object session, UamsUser user) throws UamsException {
    	m_manager.addUser(session, user);
    }

    /** Remove a user from a user storage.  */
    public void removeUser(Object session, Principal p) throws UamsException {
        removeUser(session, p.getName());
    }

    /** Remove a user from a user storage.  */
    public void removeUser(Object session, String name) throws UamsException {
    	m_manager.removeUser(session, name);
    }

    /** Extract a user with specified name.  */
    public UamsUser getUser(Object session, Principal p) throws UamsException {
        return getUser(session, p.getName());
    }

    /** Extract a user with specified name.  */
    public UamsUser getUser(Object session, String name) throws UamsException {
    	return m_manager.getUser(session, name);
    }
    
    /** Replace old version on the given user in the storage with an updated object. */
    public void setUser(Object session, UamsUser user) throws UamsException {
    	m_manager.setUser(session, user);
    }
    
    /** Extract users from the storage.  */
    public UamsEnumeration getUsers(Object session, String filter, long max) throws UamsException {
    	return m_manager.getUsers(session, filter, max);
    }
    
	/** Add a role to the storage.  */
    public void addRole(Object session, UamsRole role) throws UamsException {
    	m_manager.addRole(session, role);
    }
    
	/** Remove a role from a role storage.  */
    public void removeRole(Object session, Principal role) throws UamsException {
        removeRole(session, role.getName());
    }
    
	/** Remove a role from a role storage.  */
    public void removeRole(Object session, String name) throws UamsException {
    	m_manager.removeRole(session, name);
    }

    /** Extract a role with specified name.  */
    public UamsRole getRole(Object session, Principal p) throws UamsException {
        return getRole(session, p.getName());
    }
    
    /** Extract a role with specified name.  */
    public UamsRole getRole(Object session, String name) throws UamsException {
        return m_manager.getRole(session, name);
    }
    
    /** Replace old version on the given role in the storage with an updated object. */
    public void setRole(Object session, UamsRole role)  throws UamsNotFoundException, UamsException {
    	m_manager.setRole(session, role);
    }
    
    /** Extract roles from the storage.  */
    public UamsEnumeration getRoles(Object session, String filter, long max) throws UamsException {
    	return m_manager.getRoles(session, filter, max);
    }
    
}
