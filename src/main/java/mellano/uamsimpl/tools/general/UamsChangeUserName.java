/*
 * Renames a user within one manager session by storing the fetched user under the new name and
 * then deleting the entry under the old name.
 */
package mellano.uamsimpl.tools.general;

import mellano.uams.UamsManager;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;

/**
 * A utility to change username of an existing user 
 * 
 */
public class UamsChangeUserName
{

	public static void main(String[] args) throws Exception
	{
	    if (args.length != 2)
	    {
	      System.out.println("Usage : <oldname> <newname>");
	      System.exit(0);
	    }
		UamsManager manager = UamsSystem.getUamsManager();
		manager.openUamsSession(null);
		UamsUser user = manager.getUser(null, args[0]);
		user.setName(args[1]);
		// Adding first means an exception here ends the run before the removal, so the old entry
		// stays in place.
		manager.addUser(null, user);
		manager.removeUser(null, args[0]);
		manager.closeUamsSession(null);
	}
}
