/*
 * Removes each role that the output manager names under the given scope id and logs every
 * deletion; a null scope passes a null filter to getNames.
 */
package mellano.uamsx.acm.tools.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;

/**
 * The tool deletes the roles with the requested scope id.
 */
public class RoleRemover {
	public static final String LN_ROLE_OUTPUT_MANAGER = "RoleOutputManager";

	public static void deleteRoles(String scope) throws UamsException {

		Object session = null;
		UamsObjectManager out_man = (UamsObjectManager) UamsSystem
				.getService(session, LN_ROLE_OUTPUT_MANAGER);

		System.out.println("Start delete.");
		String filter = (scope == null) ? null : "(SCOPE_ID=" + scope.trim() + ")";
		UamsEnumeration names = out_man.getNames(session, filter, Long.MAX_VALUE);
		while (names.hasMore()) {
			String name = (String) names.next();
			out_man.removeObject(session, name);
			System.out.println("Role "+name + " deleted.");
		}
		System.out.println("End delete.");
	}

	public static void main(String[] args) throws UamsException {
		// Needs at least one argument; with none, reading args[0] throws
		// ArrayIndexOutOfBoundsException before any lookup.
		deleteRoles(args[0]);
	}
}
