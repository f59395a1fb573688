/*
 * Wraps a role name as a WebLogic security role whose equality and hash code depend only on that
 * name, and whose description is always empty.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import weblogic.security.service.SecurityRole;

/**
 * Implementation of WLS role interface.
 */
class UamsSecurityRoleImpl implements SecurityRole
{
	private String roleName;
	private int hashCode;

	//the constructor
	UamsSecurityRoleImpl(String _roleName)
	{
		roleName = _roleName;
		// The hash is computed once from the name, so equal names always give equal hashes; a null
		// name throws NullPointerException here.
		hashCode = _roleName.hashCode() + 17;
	}

	public boolean equals(Object genericRole)
	{
		if (genericRole == null)
		{
			return false;
		}
		if (this == genericRole)
			return true;
		if (!(genericRole instanceof UamsSecurityRoleImpl))
		{
			return false;
		}
		UamsSecurityRoleImpl uamsRole = (UamsSecurityRoleImpl) genericRole;
		// Two instances are equal exactly when their names match.
		if (!this.roleName.equals(uamsRole.getName()))
		{
			return false;
		}

		return true;
	}

	public String toString()
	{
		return this.roleName;
	}

	public int hashCode()
	{
		return this.hashCode;
	}

	public String getName()
	{
		return this.roleName;
	}

	public String getDescription()
	{
		return "";
	}
}
