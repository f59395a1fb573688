/*
 * Declares role checks and role listings, each in two forms: one for a role player object and one
 * for a ticket string. Each also takes a session object and may throw UamsException.
 */
package mellano.uams.role;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;

/** Resolves role membership through the role hierarchy, for role players or tickets. */
public interface UamsRoleHierarchyService extends UamsService
{
	public boolean isInRole(Object session, UamsRolePlayer owner, String role) throws UamsException;

	public boolean isInRole(Object session, String ticket, String role) throws UamsException;

	public UamsEnumeration getRoles(Object session, UamsRolePlayer owner) throws UamsException;

	public UamsEnumeration getRoles(Object session, String ticket) throws UamsException;
}
