package mellano.uamsx.acm.server.policy;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleNameMangler;

import java.util.Enumeration;

/**
 * A base class for Role name policy.
 * <p>
 * Service name of ACM Role Name Mangler to be used as value.
 * <p>
 * Example: rolename.mangler &lt;mangler service name&gt;
 *
 */
public class ACMRoleNamePolicy implements InitializableObjectPolicy {

	/**
	 * Name of ACM Role Name Mangler.
	 */
	public static final String PN_ROLE_NAME_MANGLER = "rolename.mangler";

	/**
	 * {@link ACMRoleNameMangler} to parse role names.
	 */
	protected ACMRoleNameMangler nameMangler;

	/**
	 * Verifies that the role type, scope and inner roles match the name convention.
	 */
	public UamsObject verify(Object session, UamsObject newObject, UamsObject oldObject, int event)
			throws UamsVerificationException, UamsOperationException {
		// A newObject that is not an ACMRole fails here with ClassCastException.
		ACMRole role = (ACMRole)newObject;
		String name = role.getName();

		// The type must be the one the mangler derives from the name. Scope is compared only for
		// non-zero types, so a type 0 role may carry any scope.
		if (nameMangler != null) {
			int estimatedType = nameMangler.getType(name);
			if (estimatedType != role.getType())
				throw new UamsVerificationException("Role type does not apply to the name convention.");
			if (role.getType() != 0)
				if (!role.getScope().equals(nameMangler.getScope(name)))
					throw new UamsVerificationException("Role scope does not apply to the name convention.");
		}
		verifyInnerRoles(role);
		// Returning null accepts the object as is, with no replacement.
		return null;
	}

	protected void verifyInnerRoles(ACMRole role) throws UamsVerificationException {
		Enumeration roles = role.getRoles();
		while (roles.hasMoreElements()) {
			String rl = (String)roles.nextElement();
			int innerType = nameMangler.getType(rl);
			String innerScope = nameMangler.getScope(rl);
			// A null scope becomes "" so the equals calls below do not fail on it.
			if (innerScope == null)
				innerScope = "";
			// Type 1 may hold type 1 or 2 roles of its own scope. Type 2 may hold only type 2
			// roles of its own scope. Any other type may hold anything except type 2.
			switch (role.getType()) {
			case 1:
				if (((innerType != 1) &&
					 (innerType != 2)) ||
					!innerScope.equals(role.getScope()))
					throw new UamsVerificationException("Illegal inner role "+rl);
				break;
			case 2:
				if ((innerType != 2) ||
					(!innerScope.equals(role.getScope())))
					throw new UamsVerificationException("Illegal inner role "+rl);
				break;
			default:
				if (innerType == 2)
					throw new UamsVerificationException("Illegal inner role "+rl);
				break;
			}
		}
	}

    /**
     * Returns the bitmask of object operations verified by this policy.
     */
    public int getPolicyEvents() {
        return 6;
    }

	/**
	 * Looks up the configured ACM Role Name Mangler service.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		String nameManglerServicename = props.getString(PN_ROLE_NAME_MANGLER, null);
		if (nameManglerServicename == null)
			throw new UamsConfigurationException("ACM Role Name mangler not configured.");
		// After init returns, nameMangler is non-null.
		nameMangler = (ACMRoleNameMangler)ctx.lookup(nameManglerServicename);
		if (nameMangler == null)
			throw new UamsOperationException("ACM Role Name mangler "+nameManglerServicename+" not found.");
	}
}
