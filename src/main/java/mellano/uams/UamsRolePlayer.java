/*
 * Declares role changes by Principal or by name, each returning a boolean, plus a membership test
 * by name and a raw Enumeration of roles.
 */
package mellano.uams;

import java.security.Principal;
import java.util.Enumeration;

/** An object that is assigned roles. */
public interface UamsRolePlayer {
	public boolean addRole(Principal role);
	public boolean addRole(String rolename);
	public boolean removeRole(Principal role);
	public boolean removeRole(String rolename);
	public boolean isInRole(String rolename);
	public Enumeration getRoles();
}
