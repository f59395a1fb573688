package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.UamsRolePlayer;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * реализация абстрактного актора c ролями.
 * @see mellano.uams.UamsRolePlayer
 */
public abstract class AbstractRolePlayerImpl implements UamsRolePlayer, UamsSerializable, Serializable
{

    /** serialVersionUID */
    static final long serialVersionUID = 194962273498147050L;	
	
	/**
	 * Vector of roles (name principals).
	 */
    protected Vector m_roles = new Vector(1,1);	
	
   	/**
   	 * method of {@link mellano.uams.UamsRolePlayer} interface.
   	 * added role to principal.
   	 * @param role principal role to be added to vector
   	 * @return true if was added, false if this role already attached to this principal.
   	 */
    public boolean addRole(Principal role)
    {    	
    	// Roles are stored by name only, so two principals with the same name count as one role. A
    	// null principal throws NullPointerException here.
    	return addRole(role.getName());
    }
	
	/**
	 * method of {@link mellano.uams.UamsRolePlayer} interface.
	 * added role to player.
	 * @param rolename name of role to be added to vector
	 * @return true if was added, false if this role already attached to this principal.
	 */	
	public boolean addRole(String rolename)
	{    	
		// Duplicates are detected with String equality, which is case-sensitive. The vector
		// therefore never holds the same name twice.
		if ( m_roles.contains(rolename) )
			return false;
		m_roles.addElement(rolename);
		return true;
	}	
	
    /**
	 * method of {@link mellano.uams.UamsRolePlayer} interface.
	 * remove role from principal.
	 * @param role principal role to be removed from vector
	 * @return true if was removed, false if this role was not attached to this principal.
	 */
	public boolean removeRole(Principal role)
	{
	    return removeRole(role.getName());
	}
	
    /**
	 * method of {@link mellano.uams.UamsRolePlayer} interface.
	 * remove role from principal.
	 * @param rolename role to be removed from vector
	 * @return true if was removed, false if this role was not attached to this principal.
	 */
	public boolean removeRole(String rolename)
	{
	    // Attempting to remove null returns false, but no exception.
	    if (rolename==null) return false; //attempt to remove null returns false, but no exception
	    boolean res = m_roles.removeElement(rolename);        
        return res;        
	}	
	
	/**
	 * method of {@link mellano.uams.UamsRolePlayer} interface.
	 * check principal has specified role.
	 * @param role role
	 * @return <code>true</code> if yes.
	 */	
	public boolean isInRole(Principal role)
	{
		return isInRole(role.getName());
	}	

	/**
	 * method of {@link mellano.uams.UamsRolePlayer} interface.
	 * check principal has specified role.
	 * @param rolename rolename
	 * @return <code>true</code> if yes.
	 */
	public boolean isInRole(String rolename)
	{
		if ( m_roles.contains(rolename) )
			return true;
		else
			return false;
	}	
	
	/**
	 * method of {@link mellano.uams.UamsRolePlayer} interface.
	 * enumerate all roles.
	 * @return <code>Enumeration</code> of <code>String</code> object.
	 */   
	public Enumeration getRoles()
	{
		// The enumeration is over the live vector, so roles added or removed while it is being
		// walked show through.
		return m_roles.elements();
	}	
  	
}
