/*
 * Represents a role as a named principal with a scope, a numeric type, an optional list of member
 * role names and an optional property bag. Both collections are created lazily. The member list
 * goes back to null when its last name is removed, and getRoles creates an empty one so callers
 * always get an enumeration. Membership is checked by role name, and the Principal overloads
 * delegate through getName.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

public class ACMUamsRoleImpl
	extends UamsPrincipalImpl
	implements ACMRole
{
	static final long serialVersionUID = 5406534349093973986L;

	/**
	 * Null means no members. removeRole nulls the list once it is emptied, but getRoles may leave
	 * an empty Vector here.
	 */
	protected Vector 				m_roles = null;
	protected UamsProperties 		m_properties = null;
	protected String scope = null;
	protected int roleType = -1;

	public ACMUamsRoleImpl(String name, int type, String scope)
	{
		super(name);

		// This is called both here and in setName, each time after the name is set.
		setDomainName();

		// A null scope becomes "" and other values are trimmed, so " hr " becomes "hr". setScope,
		// by contrast, stores its argument as given.
		this.scope = scope == null ? "" : scope.trim();
		roleType = type;
	}

	public void setName(String name) {
		m_name = name;
		setDomainName();
	}
	

	/**
	 * For example, type 1 with scope "" fails with "Illegal scope name", and type 3 with scope "x"
	 * fails with "Illegal role type". Properties are checked only after the name, scope and type
	 * have passed.
	 */
	public void verify()
		throws UamsVerificationException
	{
		if (m_name == null || m_name.equals(""))
			throw new UamsVerificationException("Illegal role name");

		// roles of type 0 need no scope
		if (
			(scope == null || scope.equals(""))
				&& roleType != 0)
			throw new UamsVerificationException("Illegal scope name");

		// valid role types are 0, 1 and 2
		if (
			roleType != 0 &&
			roleType != 2 &&
			roleType != 1)
			throw new UamsVerificationException("Illegal role type");
		

		if(m_properties != null)
		{
			m_properties.verify();
		}
	}

	public boolean addRole(Principal role)
	{
		return addRole(role.getName());
	}

	/**
	 * Returns false and adds nothing if the name is already present. Vector(1,1) grows by one slot
	 * at a time.
	 */
	public boolean addRole(String rolename)
	{
		if (m_roles == null)
		{
			m_roles = new Vector(1,1);
		}
		else
		{
			if (m_roles.contains(rolename))
				return false;
		}

		m_roles.addElement(rolename);
		return true;
	}

	public boolean removeRole(Principal role)
	{
		return removeRole(role.getName());
	}

	public boolean removeRole(String rolename)
	{
		if(rolename == null || m_roles == null)
		{
			return false;
		}

		boolean res = m_roles.removeElement(rolename);

		// An emptied list is dropped, so the membership state matches a role that never had
		// members.
		if(m_roles.isEmpty())
		{
			m_roles = null;
		}

		return res;
	}

	public boolean isInRole(Principal role)
	{
		return isInRole(role.getName());
	}

	public boolean isInRole(String rolename)
	{
		if(m_roles == null)
		{
			return false;
		}

		if(m_roles.contains(rolename))
		{
			return true;
		}

		return false;
	}

	/**
	 * The enumeration walks the live Vector, so adding or removing names while iterating changes
	 * what it returns.
	 */
	public Enumeration getRoles()
	{
		if(m_roles == null)
		{
			m_roles = new Vector(1,1);
		}

		return m_roles.elements();
	}
	
    /**
     * super.clone first copies the fields shallowly. The role list and properties are then
     * replaced by their own clones, so the copy's membership and properties can change without
     * touching this role.
     */
    public synchronized Object clone()
    throws CloneNotSupportedException
    {
	    ACMUamsRoleImpl role =
			(ACMUamsRoleImpl)super.clone();

	    if (m_roles != null)
	    {
			role.m_roles =
				(Vector)m_roles.clone();
	    }

	    if (m_properties != null)
	    {
			role.m_properties =
				(UamsProperties)m_properties.clone();
	    }

	    return role;
    }

	public String toString()
	{
		String rv =
			super.toString() +
			"scope = " + scope + "\n" +
			"type = " + roleType + "\n" +
			"roles = " + (m_roles != null ? m_roles.toString() : "null") + "\n" +
			"properties = " + (m_properties != null ? m_properties.toString() : "null") + "\n";
		return rv;
 	}

	public UamsProperties getProperties() {
		return m_properties;
	}

	public void setProperties(UamsProperties props) {
		m_properties = props;
	}

	public Object getProperty(String key) {
		return m_properties != null ? m_properties.get(key) : null;
	}

	/**
	 * Return the specified property value.	If no value 
	 * is found return the given default value.
	 * @param key String
	 * @param defaultValue Object
	 * @return Object
	 */
	public Object getProperty(String key, Object defaultValue) {
		Object value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Set the role's specified property value.
	 * @param key String
	 * @param val Object
	 * @return always true
	 */
	public boolean setProperty(String key, Object val) {
		if (m_properties == null)
			m_properties = new UamsProperties();
		m_properties.put(key, val);
		return true;
	}

	/**
	 * Remove the specified property from this role.
	 * @param key String
	 * @return Object
	 */
	public Object removeProperty(String key) {
		if (m_properties == null)
			return null;
		return m_properties.remove(key);
	}

	public String getDisplayableName()
	{	return getName();		
	}

	// ACMRole interface
	public String getScope()
	{
		return scope;
	}

	/**
	 * Always returns null; setType below always returns -1.
	 */
	public String setScope(String scope)
	{
		this.scope = scope;
		return null;
	}

	public int getType()
	{
		return roleType;
	}

	public int setType(int type)
	{
		roleType = type;
		return -1;
	}
}
