/*
 * Rebuilds roles from the input manager as ACM roles in the output manager and, when a scope is
 * given, prunes that scope. Before importing, it records the names the output already holds under
 * the scope filter. Each input role is then renamed, cleared of inner role references the input
 * cannot resolve, rebuilt through the factory with its properties, and added, or written over with
 * setObject when it already exists. Existing names that were overwritten leave the recorded list,
 * and those that remain are deleted when their type is 2.
 */
package mellano.uamsx.acm.tools.storage;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleNameMangler;
import mellano.uamsx.acm.shared.obj.ACMRoleSpec;
import mellano.uamsx.acm.shared.obj.ACMRoleSpecImpl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The tool imports roles from the role input manager to the role output
 * manager.<br>
 * <br>
 * It has three options for usage:<br>
 * <ul>
 * <li>gets no parameters - roles are imported without a scope
 * <li>get a single parameter that will be used as the scope id in which the
 * tool will import roles into
 * <li>get 2 parameters - first - the scope where the roles will be imported into,
 * second - a prefix to be removed from the imported role names.
 * </ul>
 * Roles of the given scope that were not imported are removed.
 */

public class RoleImporter {

	public static final String LN_ROLE_INPUT_MANAGER = "RoleInputManager";
	public static final String LN_ROLE_OUTPUT_MANAGER = "RoleOutputManager";
	public static final String LN_ROLE_FACTORY = "ACMRoleFactory";
	public static final String LN_ROLENAME_MANGLER = "ACMRoleNameMangler";
	public static final String DEFAULT_PREFIX = "gen.";

	public static void importRoles(String scope, String prefixToRemove) throws UamsException {
		ACMRoleNameMangler nameMangler = null;
		Object session = null;
		UamsObjectManager in_man = (UamsObjectManager) UamsSystem
				.getService(session, LN_ROLE_INPUT_MANAGER);
		UamsObjectManager out_man = (UamsObjectManager) UamsSystem
				.getService(session, LN_ROLE_OUTPUT_MANAGER);
		UamsObjectFactory factory = (UamsObjectFactory) UamsSystem
				.getService(session, LN_ROLE_FACTORY);

		int type = factory.getTypeId(ACMRole.class.getName());
		nameMangler = (ACMRoleNameMangler) UamsSystem.getService(session, LN_ROLENAME_MANGLER);

		System.out.println("Start import.");
		System.out.println("Prefix to be removed : " + prefixToRemove);

		// A null scope gives no filter; otherwise the trimmed scope id forms one, e.g. scope " hr
		// " gives "(SCOPE_ID=hr)".
		String filter = (scope == null) ? null : "(SCOPE_ID=" + scope.trim() + ")";
		UamsEnumeration names = null;
		// Without a scope the pre-existing name list stays empty, so the final deletion pass
		// removes nothing.
		if (scope == null) {
			names = new UamsVectorEnumeration(new Vector());
		} else {
			names = out_man.getNames(session, filter, Long.MAX_VALUE);
		}
		ArrayList app_roles = new ArrayList();
		while (names.hasMore()) {
			app_roles.add(names.next());
		}
		
		UamsEnumeration in_roles = in_man.getObjects(session, null, Long.MAX_VALUE);
		
		while (in_roles.hasMore()) {
			UamsRole role = (UamsRole) in_roles.next();
			// Names are trimmed before the prefix check, so with prefix "gen." the name "
			// gen.admin " becomes "admin".
			String roleName = role.getName().trim();
			if ((prefixToRemove != null) && roleName.startsWith(prefixToRemove)) {
				roleName = roleName.substring(prefixToRemove.length(), roleName.length());
			}
			// Only a non-blank scope renames through the mangler, and a name already of type 2 is
			// kept as is; a blank scope still produces a filter and a role spec.
			if ((scope != null) && !scope.trim().equals("")
					&& !(nameMangler.getType(roleName) == 2)) {
				roleName = nameMangler.createName(roleName, 2, scope);
			}
			Enumeration inner_roles = role.getRoles();
			ArrayList acm_inner_roles = new ArrayList();
			while (inner_roles.hasMoreElements()) {
				String temp = null;
				try {
					temp = (String) inner_roles.nextElement();
					// The lookup only tests existence: a reference the input manager cannot find
					// is dropped and logged, while any other failure ends the import.
					in_man.getObject(session, temp);
					acm_inner_roles.add(temp);
				} catch (UamsNotFoundException e) {
					System.out.println("Illegal reference to " + temp + " was cleaned from " + roleName);
				}
			}
			ACMRoleSpec spec = null;
			// Roles imported without a scope get a null spec; with a scope they get a type 2 spec
			// carrying it.
			if (scope != null) {
				spec = new ACMRoleSpecImpl(2, scope);
			}
			ACMRole acm_role = (ACMRole) factory.newObject(session, roleName, spec, type);
			Iterator iter = acm_inner_roles.iterator();
			while (iter.hasNext()) {
				acm_role.addRole((String) iter.next());
			}
			UamsProperties props = role.getProperties();
			if (props != null) {
				// The new role receives a clone rather than the input role's own properties
				// object.
				acm_role.setProperties((UamsProperties) props.clone());
			}
			try {
				out_man.addObject(session, acm_role);
				System.out.println("Added new role : " + roleName);
			} catch (UamsDuplicationException e) {
				app_roles.remove(roleName); // when existing - should not get
											// deleted.
				out_man.setObject(session, acm_role);
				System.out.println("Updated role : " + roleName);
			}
		}
		// Names still listed existed under the scope before the run but matched no imported role;
		// only those whose type is 2 are removed.
		Iterator iter = app_roles.iterator();

		while (iter.hasNext()) {
			String name = (String) iter.next();
			ACMRole acm_role = (ACMRole) out_man.getObject(session, name);
			if (acm_role.getType() == 2) {
				out_man.removeObject(session, name);
				System.out.println("Removed role : " + name);
			}
		}
		System.out.println("End import.");
	}

	public static void main(String[] args) throws UamsException {
		switch (args.length) {
		case 0:
			importRoles(null, null);
			break;
		case 1:
			// The last alternative matches the literal two-character argument backslash followed
			// by question mark.
			if (args[0].equalsIgnoreCase("-help") || args[0].equalsIgnoreCase("-h") || args[0].equals("\\?")) {
				System.out.println("Usage: " + RoleImporter.class.getName() + " [<scope_id> <prefixToChange>]");
			} else {
				importRoles(args[0], null);
			}
			break;
		case 2:
			importRoles(args[0], args[1]);
			break;
		// More than two arguments only print the usage line.
		default:
			System.out.println("Usage: " + RoleImporter.class.getName() + " [<scope_id> <prefixToChange>]");
			break;
		}
	}

}
