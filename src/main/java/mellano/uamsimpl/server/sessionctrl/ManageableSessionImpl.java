package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;

import java.security.Principal;

/**
 * standard implementation of UamsSession
 * this implementation just breaks the no-set functions
 */

public class ManageableSessionImpl extends DefUamsSessionImpl
{
    ///////////////////////////////////////////////////
    // constants

    static final long serialVersionUID = 3721529014974120250L;

    public ManageableSessionImpl(String i_sessName, UamsUser i_user)
            throws UamsException
    {
        super(i_sessName, i_user);
    }

    /**
     * changes (a copy of) all the properties of the session. rarely used; mostly for administration.
     */
    public void setProperties(UamsProperties i_props)
    {
        // Stores a copy, so later changes to the caller's object do not affect the session. A null
        // argument throws.
        props = (UamsProperties) i_props.clone();
    }

    /**
     * adds a property to the session properties. rarely used; mostly for administration.
     */
    public boolean setProperty(String key, Object val)
    {
        // Always returns true. getProperties hands out copies of this set, not the set itself.
        props.put(key, val);
        return true;
    }

    /**
     * removes a property from the session properties. rarely used; mostly for administration.
     */
    public Object removeProperty(String key)
    {
        return props.remove(key);
    }

    /**
     * adds a role to the session. rarely used; mostly for administration.
     */
    public boolean addRole(Principal role)
    {
        return addRole(role.getName());
    }

    public boolean addRole(String rolename)
    {
        // Duplicates are refused with false, so each name is held once.
        if (roles.contains(rolename))
        {
            return false;
        }
        roles.addElement(rolename);
        return true;
    }

    /**
     * removes a role from the session. rarely used; mostly for administration.
     */
    public boolean removeRole(Principal role)
    {
        return removeRole(role.getName());
    }

    public boolean removeRole(String rolename)
    {
        // Null gives false without touching the vector. removeElement removes only the first match
        // and reports whether one was found.
        if (rolename == null)
        {
            return false;
        }
        return roles.removeElement(rolename);
    }

}
