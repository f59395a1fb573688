package mellano.uams;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** Class UamsRole describes groups of UAMS users.
 *  Roles accumulate credentials and permissions to make it easy
 *  to set and manage authentication and authorization data elsewhere
 *  in UAMS.
 */
public class UamsRoleImpl extends UamsPrincipalImpl implements UamsRole {

	/**
	 * Keep this value fixed so role objects serialized earlier can still be deserialized; changing
	 * it makes those streams fail with InvalidClassException.
	 */
	static final long serialVersionUID = 3197546347591347893L;

	/** This constant defines maximal recursion depth of nested roles.
	 *  Nested roles below this depth are not checked.
	 */
	static final int MAX_ROLE_DEPTH = 256;

	/** Vector of names of roles that are assigned to this role (its members). */
	protected Vector m_roles = null;

	/** Holds the info for the credentials that are assigned to this role. */
	private UamsProperties m_properties = null;

	/** Constructs a role object whose name will be null (anonymous).
	 */
	public UamsRoleImpl() {
	}

	/** Creates UamsRole with the specified name.
	 * @param name role name
	 */
	public UamsRoleImpl(String name) {
		super(name);
		// must be set after super constructor
		// as m_name defines user domain name
		setDomainName();
	}

	/**
	 * The domain is derived from the name, so every name change must be followed by
	 * setDomainName(); assigning m_name elsewhere leaves the old domain in place.
	 */
	public void setName(String name) {
		this.m_name = trimName(name);
		// must be set after the name
		// as m_name defines user domain name
		setDomainName();

	}

	/** Verifies the role. A null or empty role name fails verification;
	*   otherwise the role properties, if any, are verified.
	* @throws UamsVerificationException if verification failed.
	*/
	public void verify() throws UamsVerificationException {
		// Only the name and the properties are checked; member role names are not verified here.
		if (m_name == null || m_name.equals("")) {
			throw new UamsVerificationException("Bad role name");
		}
		if (m_properties != null) {
			m_properties.verify();
		}
	}

	/** Adds a role to this role. If role is already a member, it is not added again.
	 * @param role to be added
	 * @return true if role was not already a member.
	 */
	public boolean addRole(Principal role) {
		// Membership is kept by name only, so a null role throws NullPointerException and two
		// principals with the same name count as one member.
		return addRole(role.getName());
	}

	/** Adds a role to this role. If role is already a member, it is not added again.
	 * @param rolename name of role to be added
	 * @return true if role was not already a member.
	 */
	public boolean addRole(String rolename) {
		// The vector is created on the first add and grows one slot at a time. Names are compared
		// with equals, so the duplicate check is case-sensitive.
		if (m_roles == null)
			m_roles = new Vector(1, 1);
		else {
			// do not add the same role. Return false.
			if (m_roles.contains(rolename)) {
				return false;
			}
		}
		m_roles.addElement(rolename);
		return true;
	}

	/** Removes specified role object from this one.
	 * @param role stored for removal
	 * @return true if removed, or false if actual role not found
	 */
	public boolean removeRole(Principal role) {
		return removeRole(role.getName());
	}

	/** Removes specified role name from this one.
	 * @param rolename role name stored for removal
	 * @return true if removed, or false if actual role not found
	 */
	public boolean removeRole(String rolename) {
		// Removing the last member resets m_roles to null. getRoles() can still leave an empty
		// vector, so both null and empty mean "no members".
		if ((rolename == null) || (m_roles == null)) {
			return false;
		} else {
			boolean res = m_roles.removeElement(rolename);
			if (m_roles.isEmpty()) {
				m_roles = null;
			}
			return res;
		}
	}

	/** Checks if role passed as the argument is in role.
	 * @param role is tested
	 * @return true if role is in this role
	 */
	public boolean isInRole(Principal role) {
		return isInRole(role.getName());
	}

	/** Checks if role passed as the argument is in role.
	 * @param rolename is tested
	 * @return true if role is in this role
	 */
	public boolean isInRole(String rolename) {
		// no valid role was assigned.
		if (m_roles == null) {
			return false;
		}
		// check domain name
		String roledomain = null;
		// The last '/' splits the name, so "a/b/R" gives domain "a/b" and role "R". A name without
		// '/' skips the domain check. A null name throws NullPointerException once any member
		// exists.
		int idx = rolename.lastIndexOf('/');
		if (idx != -1) {
			roledomain = rolename.substring(0, idx);
			rolename = rolename.substring(idx + 1);
		}
		// A qualified name must match this role's domain exactly. If this role has no domain,
		// every qualified name fails before any member is looked at.
		if ((roledomain != null) && ((m_domain == null) || !roledomain.equals(m_domain))) {
			return false;
		}
		// check direct membership
		if (m_roles.contains(rolename)) {
			return true;
		}
		// check indirect membership.
		// get roles from manager, limited to the maximal role depth.
		UamsManager manager = UamsSystem.getUamsManager();
		try {
			Object session = manager.openUamsSession(null);
			try {
				return isInIndirectRole(rolename, manager, session, MAX_ROLE_DEPTH);
			} finally {
				manager.closeUamsSession(session);
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		return false;
	}

	/** Checks if role passed as the argument is assigned to this role
	 * or in any of assigned roles.
	 * @param rolename a role name
	 * @return true if the specified role is in this role.
	 */
	protected boolean isInIndirectRole(String rolename, UamsManager manager, Object session, int depth) throws Exception {
		return isInIndirectRole(rolename, manager, session, depth, new HashSet());
	}

	private boolean isInIndirectRole(String rolename, UamsManager manager, Object session, int depth, Set visited) throws Exception {
		// depth starts at MAX_ROLE_DEPTH and drops by one per level. Reaching 0 ends the walk,
		// which also stops cycles such as A in B in A from recursing forever.
		if (depth == 0 || m_roles == null) return false;
		UamsRoleImpl role;
		for (Enumeration e = m_roles.elements(); e.hasMoreElements(); ) {
			String name;
			try {
				// Only one branch of the conditional runs, so nextElement() advances exactly once
				// per iteration. Members are qualified with this role's domain, e.g. "d" and "R"
				// give "d/R". Missing roles are skipped. A non-UamsRoleImpl result throws
				// ClassCastException, which isInRole turns into false.
				name = (m_domain != null) ? (m_domain + '/' + (String)e.nextElement()) : (String)e.nextElement();
				if (!visited.add(name)) continue;
				role = (UamsRoleImpl)manager.getRole(session, name);
			} catch (UamsNotFoundException nfe) {
				continue;
			}
			// The member's direct members are checked first, then its own members, one level
			// deeper, using that member's domain.
			if (((role.m_roles != null) && (role.m_roles.contains(rolename))) || role.isInIndirectRole(rolename, manager, session, depth - 1, visited))
				return true;
		}
		return false;
	}

	/** Returns an Enumeration of roles. If there are no roles, an empty
	 * Enumeration is returned.
	 * @return Enumeration of roles for this role
	 */
	public Enumeration getRoles() {
		// This leaves m_roles as an empty vector rather than null. The Enumeration reads the
		// internal vector directly, so later adds and removes show through it.
		if (m_roles == null) {
			m_roles = new Vector(1, 1);
		}
		return (m_roles.elements());
	}

	/** Creates and returns a copy of this object. <p>
	* The precise meaning of "copy" may depend on the class of the
	* object. The general intent is that, for any object x, the expression:
	* <blockquote>
	* x.clone() != x
	* </blockquote>will be true, and that the expression:
	* <blockquote>
	* x.clone().getClass() == x.getClass()
	* </blockquote>will be true, but these are not absolute
	* requirements. While it is typically the case that:
	* <blockquote>
	* x.clone().equals(x)
	* </blockquote>will be true, this is not an absolute
	* requirement. <p>
	* By convention, the returned object should be obtained by calling
	* super.clone. If a class and all of its superclasses (except
	* Object) obey this convention, it will be the case that
	* x.clone().getClass() == x.getClass(). <p>
	* By convention, the object returned by this method should be independent
	* of this object (which is being cloned). To achieve this independence,
	* it may be necessary to modify one or more fields of the object
	* returned by super.clone before returning it. Typically,
	* this means copying any mutable objects that comprise the internal
	* "deep structure" of the object being cloned and replacing the
	* references to these objects with references to the copies. If a
	* class contains only primitive fields or references to immutable
	* objects, then it is usually the case that no fields in the object
	* returned by super.clone need to be modified.<p>
	* The method clone for class Object performs a
	* specific cloning operation. First, if the class of this object does
	* not implement the interface Cloneable, then a
	* CloneNotSupportedException is thrown. Note that all arrays
	* are considered to implement the interface Cloneable.
	* Otherwise, this method creates a new instance of the class of this
	* object and initializes all its fields with exactly the contents of
	* the corresponding fields of this object, as if by assignment; the
	* contents of the fields are not themselves cloned. Thus, this method
	* performs a "shallow copy" of this object, not a "deep copy" operation.<p>
	* The class Object does not itself implement the interface
	* Cloneable, so calling the clone method on an object
	* whose class is Object will result in throwing an
	* exception at run time.
	*
	* @return     a clone of this instance.
	* @exception  CloneNotSupportedException  if the object's class does
	*               not support the Cloneable interface. Subclasses
	*               that override the clone method can also
	*               throw this exception to indicate that an instance cannot
	*               be cloned.
	* @see java.lang.Cloneable
	*/
	public synchronized Object clone() throws CloneNotSupportedException {
		// The member vector and properties are copied so the clone can change them without
		// affecting this role. The names inside are Strings, which are immutable, so copying the
		// vector is enough.
		UamsRoleImpl role = (UamsRoleImpl)super.clone();
		if (m_roles != null) {
			role.m_roles = (Vector)m_roles.clone();
		}
		if (m_properties != null) {
			role.m_properties = (UamsProperties)m_properties.clone();
		}
		return role;
	}

	/** Print role related information.
	 * @return role related information
	 */
	public String toString() {
		// Output is the parent text followed by lines such as "roles = [a, b]" and "properties =
		// null".
		StringBuilder str = new StringBuilder(super.toString());
		// roles
		str.append("roles = ");
		str.append((m_roles != null) ? m_roles.toString() : "null");
		str.append("\n");
		// properties
		str.append("properties = ");
		str.append((m_properties != null) ? m_properties.toString() : "null");
		str.append("\n");
		return str.toString();
	}

	/** Returns properties info object connected to this role.
	 * @return properties
	 */
	public UamsProperties getProperties() {
		return (m_properties);
	}

	/** Sets new properties info object for this role.
	 * @param props properties
	 */
	public void setProperties(UamsProperties props) {
		// The object is stored as given, not copied, so later changes by the caller affect this
		// role. Passing null removes all properties.
		m_properties = props;
	}

	/** Returns property by its key. If a property of this role
	 * has no property info associated with it, null is
	 * returned.
	 * @param key property key
	 * @return property info for the given key
	 */
	public Object getProperty(String key) {
		return (m_properties != null) ? m_properties.get(key) : null;
	}

	/** Returns property by its key. If a property of given key is not present - user-defined <i>defaultValue</i> is returned.
	 * If a property of this role has no property info associated with it, <i>defaultValue</i> is returned.
	 *
	 * @param key property key
	 * @param defaultValue  value to return if property is not found
	 * @return property info for the given key
	 */
	public Object getProperty(String key, Object defaultValue) {
		// defaultValue is returned whenever the lookup yields null, whether there is no properties
		// object or no value for the key.
		Object value = getProperty(key);
		return (value != null) ? value : defaultValue;
	}

	/** Sets the new property with its key specified.
	 * If a property with the given key already exists,
	 * it will be replaced by a new one.
	 * @param key property key
	 * @param val property value
	 * @return always true
	 */
	public boolean setProperty(String key, Object val) {
		// The properties object is created on the first set, so getProperties() returns null until
		// a property is set or assigned.
		if (m_properties == null) {
			m_properties = new UamsProperties();
		}
		m_properties.put(key, val);
		return true;
	}

	/** Removes role property by its key. This method returns the
	 * value of the property that has been removed.
	 *
	 * @param key role property key
	 * @return old value
	 */
	public Object removeProperty(String key) {
		if (m_properties == null) {
			return null;
		} else {
			return m_properties.remove(key);
		}
	}
}
