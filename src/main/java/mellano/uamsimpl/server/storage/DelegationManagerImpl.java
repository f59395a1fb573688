/*
 * Forwards each UamsManager operation to a wrapped manager held in m_manager, which a subclass
 * supplies through setManager before the first call. The Principal-taking overloads reduce to the
 * name and call the String overload on this object, so a subclass that overrides only the String
 * variant of removeUser, getUser, removeRole or getRole also handles the Principal calls.
 */
package mellano.uamsimpl.server.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsUser;

import java.security.Principal;

/**
 * Delegation manager passes all its calls (the class itself never implements):
 * this pattern helps to help some other classes concentrate on their responsibility.
 * 
 */
abstract public class DelegationManagerImpl implements UamsManager {

    /**
     * Stays null until setManager is called; any forwarding method invoked before that throws
     * NullPointerException.
     */
    protected UamsManager m_manager = null;

    protected DelegationManagerImpl() {
    }

    /**
     * The argument is not checked, and a later call replaces the earlier target for all following
     * calls.
     */
    protected void setManager(UamsManager manager) {
        m_manager = manager;
    }

    public Object openUamsSession(Principal owner) throws UamsException {
        return m_manager.openUamsSession(owner);
    }

    public void closeUamsSession(Object session) throws UamsException {
        m_manager.closeUamsSession(session);
    }

    public void addUser(Object session, UamsUser user) throws UamsException {
        m_manager.addUser(session, user);
    }

    public void removeUser(Object session, Principal p) throws UamsException {
        // Dispatches virtually to removeUser(Object, String) rather than straight to the wrapped
        // manager, so a subclass override of the String variant runs here too.
        removeUser(session, p.getName());
    }

    public void removeUser(Object session, String name) throws UamsException {
        m_manager.removeUser(session, name);
    }

    public UamsUser getUser(Object session, Principal p) throws UamsException {
        return getUser(session, p.getName());
    }

    public UamsUser getUser(Object session, String name) throws UamsException {
        return m_manager.getUser(session, name);
    }

    public void setUser(Object session, UamsUser user) throws UamsException {
        m_manager.setUser(session, user);
    }

    public UamsEnumeration getUsers(Object session, String filter, long max)
        throws UamsException {
        // filter and max reach the wrapped manager unchanged; their meaning is decided there.
        return m_manager.getUsers(session, filter, max);
    }

    public void addRole(Object session, UamsRole role) throws UamsException {
        m_manager.addRole(session, role);
    }

    public void removeRole(Object session, Principal role)
        throws UamsException {
        removeRole(session, role.getName());
    }

    public void removeRole(Object session, String name) throws UamsException {
        m_manager.removeRole(session, name);
    }

    public UamsRole getRole(Object session, Principal p) throws UamsException {
        return getRole(session, p.getName());
    }

    public UamsRole getRole(Object session, String name) throws UamsException {
        return m_manager.getRole(session, name);
    }

    public void setRole(Object session, UamsRole role)
        throws UamsNotFoundException, UamsException {
        m_manager.setRole(session, role);
    }

    public UamsEnumeration getRoles(Object session, String filter, long max)
        throws UamsException {
        return m_manager.getRoles(session, filter, max);
    }


}
