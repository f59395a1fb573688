/*
 * Declares user and role storage calls built around an opaque session object: open and close a
 * session, then add, remove, get, set and list users or roles. Removal and lookup each come in two
 * overloads, one by name string and one by Principal.
 */
package mellano.uams;

import java.security.Principal;

/** The older user and role storage API; a session is opened for an owner and passed to each call. */
public interface UamsManager {
	/**
	 * Returns an untyped handle that callers keep and later pass to closeUamsSession; its concrete
	 * type is up to the implementation.
	 */
	public Object openUamsSession(Principal owner) throws UamsException;
	public void closeUamsSession(Object session) throws UamsException;
	public void addUser(Object session, UamsUser user) throws UamsException;
	public void removeUser(Object session, String name) throws UamsException;
	public void removeUser(Object session, Principal principal) throws UamsException;
	public UamsUser getUser(Object session, String name) throws UamsException;
	public UamsUser getUser(Object session, Principal principal) throws UamsException;
	public void setUser(Object session, UamsUser user) throws UamsException;
	/**
	 * The result is walked with hasMore and next, and each of those may throw UamsException.
	 */
	public UamsEnumeration getUsers(Object session, String filter, long max) throws UamsException;
	public void addRole(Object session, UamsRole role) throws UamsException;
	public void removeRole(Object session, String name) throws UamsException;
	public void removeRole(Object session, Principal role) throws UamsException;
	public UamsRole getRole(Object session, String name) throws UamsException;
	public UamsRole getRole(Object session, Principal role) throws UamsException;
	public void setRole(Object session, UamsRole role) throws UamsException;
	public UamsEnumeration getRoles(Object session, String filter, long max) throws UamsException;
}
