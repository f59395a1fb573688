/*
 * Adapts one data manager, obtained as a service, to the UamsManager interface. openUamsSession
 * looks up the manager and resolves numeric type ids for users and roles. Every later call passes
 * the matching id, so one store serves both kinds of object. The manager and the ids are instance
 * state set only by openUamsSession, so it must run before any other method; until then manager is
 * null and both ids are -1.
 */
package mellano.uamsimpl.shared.obj.manager;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsDataManager;

import java.security.Principal;

public class UamsManagerWrapper implements UamsManager {
    
    /**
     * Service name passed to UamsSystem.getService to find the data manager.
     */
    final protected String DATA_MANAGER_SERVICE_NAME = "UamsDataManager";
    
    // manager objects
    protected UamsDataManager manager = null;
    /**
     * These stay -1 until openUamsSession resolves them from the class names of UamsUser and
     * UamsRole.
     */
    protected int userTypeId = -1;
    protected int roleTypeId = -1;
    
    public UamsManagerWrapper() { }
    
    public Object openUamsSession (Principal owner) throws UamsException {
	// Each call overwrites the manager and both ids on this instance, so every session opened
	// through the same wrapper shares the last lookup.
	manager = (UamsDataManager )UamsSystem.getService(owner, DATA_MANAGER_SERVICE_NAME);
	userTypeId = manager.getTypeId(UamsUser.class.getName());
	roleTypeId = manager.getTypeId(UamsRole.class.getName());
	return owner;
    }
    
    public void closeUamsSession (Object session) throws UamsException {
    }
	
    // user manager interface
    public void addUser (Object session, UamsUser user) throws UamsDuplicationException, UamsVerificationException, UamsException {
	Object s = getSession(session,0);
	manager.addObject(s, user, userTypeId);
    }
    
    public void removeUser (Object session, String name) throws UamsNotFoundException, UamsException {
	Object s = getSession(session,0);
	manager.removeObject(s, name ,userTypeId);
    }
    
    public void removeUser (Object session, Principal principal) throws UamsNotFoundException, UamsException {
	 removeUser(session,principal.getName());
    }
    
    public UamsUser getUser (Object session, String name) throws UamsNotFoundException, UamsException {
	Object s = getSession(session,0);
	// The cast assumes the stored object of the user type id is a UamsUser.
	return (UamsUser )manager.getObject(s,name,userTypeId,null);
    }
    
    public UamsUser getUser (Object session, Principal principal) throws UamsNotFoundException, UamsException {
	return getUser(session,principal.getName());
    }
    
    public void setUser (Object session, UamsUser user) throws UamsNotFoundException, UamsVerificationException, UamsException {
	Object s = getSession(session,0);
	manager.setObject(s,user,userTypeId);
    }
    
    public UamsEnumeration getUsers (Object session, String filter, long max) throws UamsException {
	Object s = getSession(session,0);
	return manager.getObjects(s,filter, max, userTypeId, null);
    }
    
    // role manager interface
    public void addRole (Object session, UamsRole role) throws UamsDuplicationException, UamsVerificationException, UamsException {
	Object s = getSession(session,1);
	manager.addObject(s, role, roleTypeId);
    }
    
    public void removeRole (Object session, Principal role) throws UamsNotFoundException, UamsException {
	removeRole(session,role.getName());
    }
    
    public void removeRole (Object session, String name) throws UamsNotFoundException, UamsException {
	Object s = getSession(session,1);
	manager.removeObject(s, name, roleTypeId);
    }
    
    public UamsRole getRole (Object session, Principal role) throws UamsNotFoundException, UamsException {
	return getRole(session,role.getName());
    }
    
    public UamsRole getRole (Object session, String name) throws UamsNotFoundException, UamsException {
    	Object s = getSession(session,1);
	return (UamsRole )manager.getObject(s, name, roleTypeId,null);
    }
    
    public void setRole (Object session, UamsRole role) throws UamsNotFoundException, UamsException {
	Object s = getSession(session,1);
	manager.setObject(s,role, roleTypeId);
    }
    
    public UamsEnumeration getRoles (Object session, String filter, long max) throws UamsException {
	Object s = getSession(session,1);
	return manager.getObjects(s,filter, max, roleTypeId,null);
    }
    
    // a session may be an array of per-type sessions (0 = users, 1 = roles)
    private Object getSession (Object session, int indx) {
	// A null session is returned at once as null before any cast.
	if (session == null)
	    return null;
	Object[] ss = null;
	try {
	    // A non-array session makes the cast throw ClassCastException, so the same object is
	    // returned for both users and roles.
	    ss = (Object[] )session;
	} catch (Exception e) {
	    return session;
	}
	// Index 0 selects the user session and 1 the role session. A shorter array throws
	// ArrayIndexOutOfBoundsException.
	return ss[indx];
    }
}
