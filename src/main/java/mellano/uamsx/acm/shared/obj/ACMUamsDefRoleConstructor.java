/*
 * Creates role objects whose type and scope are resolved in layers. The defaults read by init are
 * replaced by what the name mangler derives from the name, and those in turn by an ACMRoleSpec. If
 * a mangler is present, it then rewrites the name from the final type and scope. An
 * ACMUamsRoleImpl is built, and a UamsObjectHashtableSpec is applied through an
 * ACMUamsDefRoleUpdator. init should run first; before it runs, the defaults are type 0 and a null
 * scope.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.utils.UamsInitializable;
import mellano.uamsx.acm.shared.obj.manage.impl.ACMUamsDefRoleUpdator;

/**
 * Description: Instances of this class construct an object of type
 * "{@link ACMUamsRoleImpl}" in the UAMS system.
 * An updator of type "{@link ACMUamsDefRoleUpdator}" is used
 * to set some of the object's properties.
 */
public class ACMUamsDefRoleConstructor
	implements UamsObjectConstructor, UamsInitializable
{
	protected int DEFAULT_DEFAULT_ROLE_TYPE = 0;
	protected String DEFAULT_DEFAULT_SCOPE = "";

	protected boolean DEFAULT_NAME_CONVENTIONS =
		true;

	/**
	 * This field is static, so the mangler looked up by any instance's init is shared by all
	 * instances. An init call without the mangler key keeps whatever mangler was set before.
	 */
	protected static ACMRoleNameMangler nameMangler = null;
	protected static Object m_secret = null;

	protected int defaultRoleType;
	protected String defaultRoleScope;

	public final static String
		PN_ROLENAME_MANGLER = "rolename.mangler";

	public final static String
		PN_DEFAULT_ROLE_TYPE = "default.role.type";
	public final static String
		PN_DEFAULT_ROLE_SCOPE = "default.role.scope";

	public ACMUamsDefRoleConstructor() {
	}

	public UamsObject newObject(String name, UamsObjectSpec spec)
			throws UamsIllegalArgumentException, UamsException {
		if (name == null || name.trim().equals("")) {
			throw new UamsIllegalArgumentException("Illegal BusinessEntity name.");
		}

		String scope = defaultRoleScope;
		int type = defaultRoleType;

		if (nameMangler != null)
		{
			type = nameMangler.getType(name);
			scope = nameMangler.getScope(name);
		}
		
		// An ACMRoleSpec wins even when its scope is null, and the role constructor then stores
		// that scope as "". For example, if the mangler gives type 2 with scope "x" and the spec
		// gives type 1 with scope " hr ", the role gets type 1 and scope "hr".
		if (spec instanceof ACMRoleSpec)
		{
			ACMRoleSpec sp =
				(ACMRoleSpec)spec;

			scope = sp.getScope();
			if (scope != null)
				scope = scope.trim();
			type = sp.getType();
		}
		
		// The mangler receives the caller's name together with the final type and scope.
		if (nameMangler != null)
			name = nameMangler.createName(name, type, scope);

		ACMRole node = new ACMUamsRoleImpl(name, type, scope);

		if (spec instanceof UamsObjectHashtableSpec) {
			ACMUamsDefRoleUpdator updator = new ACMUamsDefRoleUpdator();
			updator.update(node, spec);
		}

		return node;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		String nameManglerServicename = props.getString(
			PN_ROLENAME_MANGLER,
			null);

		if (nameManglerServicename != null) {
			// The looked-up service must implement ACMRoleNameMangler; otherwise the cast throws a
			// ClassCastException.
			nameMangler = (ACMRoleNameMangler)
				ctx.lookup(nameManglerServicename);
			if (nameMangler == null) {
				throw new UamsOperationException(
					"ACM Role Name mangler " +
					nameManglerServicename +
					" not found.");
			}
		}

		// Missing keys fall back to type 0 and an empty scope.
		defaultRoleType = props.getInt(
			PN_DEFAULT_ROLE_TYPE, DEFAULT_DEFAULT_ROLE_TYPE);

		defaultRoleScope = props.getString(
			PN_DEFAULT_ROLE_SCOPE, DEFAULT_DEFAULT_SCOPE);
	}
}
