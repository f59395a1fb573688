/*
 * Adapts two object managers to the UamsManager interface. Each user method forwards to
 * user_manager and each role method to role_manager, after getSession picks which session value to
 * pass. openUamsSession just returns the owner principal and closeUamsSession does nothing, so no
 * state is kept between calls. The Principal overloads delegate to the name overloads through
 * getName.
 */
package mellano.uamsimpl.shared.obj.manager;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectManager;

import java.security.Principal;

public class SimpleUamsManagerWrapper implements UamsManager {

    protected UamsObjectManager user_manager = null;
    protected UamsObjectManager role_manager = null;

    /**
     * Both managers are stored as given, with no null check. A null manager fails only when the
     * first call reaches it.
     */
    public SimpleUamsManagerWrapper (UamsObjectManager user_manager, UamsObjectManager role_manager) {
	this.user_manager = user_manager;
	this.role_manager = role_manager;
    }
    
    /**
     * The owner itself serves as the session, so getSession passes it unchanged to both managers.
     */
    public Object openUamsSession (Principal owner) throws UamsException {  return owner;  }
    
    public void closeUamsSession (Object session) throws UamsException { }
	
    // user manager interface
    public void addUser (Object session, UamsUser user) throws UamsDuplicationException, UamsVerificationException, UamsException {
	user_manager.addObject(getSession(session,0) ,user);
    }
    
    public void removeUser (Object session, String name) throws UamsNotFoundException, UamsException {
       user_manager.removeObject(getSession(session, 0) , name);
    }
    
    public void removeUser (Object session, Principal principal) throws UamsNotFoundException, UamsException {
	removeUser(session,principal.getName());
    }
    
    public UamsUser getUser (Object session, String name) throws UamsNotFoundException, UamsException {
	return (UamsUser )user_manager.getObject(getSession(session,0),name);
    }
    
    public UamsUser getUser (Object session, Principal principal) throws UamsNotFoundException, UamsException {
	return getUser(session,principal.getName());
    }
    
    public void setUser (Object session, UamsUser user) throws UamsNotFoundException, UamsVerificationException, UamsException {
	user_manager.setObject(getSession(session,0),user);
    }
    
    public UamsEnumeration getUsers (Object session, String filter, long max) throws UamsException {
	Object s = getSession(session,0);
	return user_manager.getObjects(s,filter,max);
    }
    
    // role manager interface
    public void addRole (Object session, UamsRole role) throws UamsDuplicationException, UamsVerificationException, UamsException {
	role_manager.addObject(getSession(session,1),role);
    }
    
    public void removeRole (Object session, Principal role) throws UamsNotFoundException, UamsException {
	removeRole(session,role.getName());
    }
    
    public void removeRole (Object session, String name) throws UamsNotFoundException, UamsException {
	role_manager.removeObject(getSession(session,1), name);
    }
    
    public UamsRole getRole (Object session, Principal role) throws UamsNotFoundException, UamsException {
	return getRole(session,role.getName());
    }
    
    public UamsRole getRole (Object session, String name) throws UamsNotFoundException, UamsException {
	return (UamsRole )role_manager.getObject(getSession(session,1),name);
    }
    
    public void setRole (Object session, UamsRole role) throws UamsNotFoundException, UamsException {
	role_manager.setObject(getSession(session,1),role);
    }
    
    public UamsEnumeration getRoles (Object session, String filter, long max) throws UamsException {
	Object s = getSession(session,1);
	return role_manager.getObjects(s,filter,max);
    }
    
    // a session may be an array of per-manager sessions (0 = users, 1 = roles)
    protected Object getSession (Object session, int indx) {
	Object[] ss = null;
	// For a non-array session the cast throws ClassCastException, which is caught below. The same
	// object is then used for users and roles alike.
	try {
	    ss = (Object[] )session;
	} catch (Exception e) {
	    return session;
	}
	// A null session casts without error and yields null. An array too short for the index, such
	// as one element when asked for roles, throws ArrayIndexOutOfBoundsException.
	return (ss == null)? null : ss[indx];
    }
	
}
