/*
 * Selects a branch by the numeric object type found in the request parameters and records that
 * type as object.type for later rules sharing the policy context.
 */
package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule;

/**
 * Basic rule.
 * 
 */
public class ObjectTypeSwitchRule extends UamsSwitchRule {

	static final long serialVersionUID = -6672827107259164491L;
    protected String name = "object_type_switch";
    protected String description = "Switch according to object type.";

	public ObjectTypeSwitchRule() {
	}

	public ObjectTypeSwitchRule(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Return object type taken from the input parameters.
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return The object type.
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	protected int getSwitch(UamsAuthorizationContext authzCtx,
							UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		UamsAccessContext input = authzCtx.getAccessContext();
		// Parameter3 is tried first, as in the temporary contexts EnumObjectFilterRule builds,
		// then Parameter4, where the enumeration request itself carries the type.
		Object type = input.getValue("Parameter3");
		if (type instanceof Integer) {
			Integer int_type = (Integer) type;
			// Stored so that the namespace switch rules can tell whether the object is a
			// namespace.
			policyCtx.setProperty("object.type", int_type);
			return int_type.intValue();
		}

		type = input.getValue("Parameter4");
		if (type instanceof Integer) {
			Integer int_type = (Integer) type;
			policyCtx.setProperty("object.type", int_type);
			return int_type.intValue();
		}

		// Reached when neither parameter holds an Integer, including when both are absent.
		throw new UamsOperationException("Invalid input for "
				+ this.getClass().getName() + " rule");
	}
}
