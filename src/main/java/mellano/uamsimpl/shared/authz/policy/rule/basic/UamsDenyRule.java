package mellano.uamsimpl.shared.authz.policy.rule.basic;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsDirectionRule;

/**
 * Rule that answers deny for every enabled direction and indifferent for the rest. The policy
 * context is never read.
 */
public class UamsDenyRule extends UamsDirectionRule {

	static final long serialVersionUID = -2507035094562227872L;
    protected String name = "deny";
    protected String description = "Returns deny for appropriate direction";

	public UamsDenyRule() {
		// Slots are policy static, policy dynamic and requested-based. Both constructors enable
		// all three, so a new instance denies in every direction.
		authzDirections = new boolean[3];
		authzDirections[0] = true; // Policy static
		authzDirections[1] = true; // Policy dynamic
		authzDirections[2] = true; // Requested-based
	}

	/**
	 * Same direction setup as the no-argument constructor. Only the name differs from the "deny"
	 * default.
	 */
	public UamsDenyRule(String name) {
		this.name = name;
		authzDirections = new boolean[3];
		authzDirections[0] = true; // Policy static
		authzDirections[1] = true; // Policy dynamic
		authzDirections[2] = true; // Requested-based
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
	 * Returns "deny" result.
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return Deny authorization result for supported directions, otherwise
	 *         Indifferent.
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx,
										 UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		// A direction this rule does not enable gives indifferent, not deny.
		if (!hasAuthzDirection(authzCtx.getDirection())) {
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		}

		return UamsAuthorizationResultImpl.DENY_RESULT;
	}
}
