package mellano.uamsimpl.shared.authz.policy.rule.basic;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsDirectionRule;

/**
 * Basic rule.
 * 
 */
public class UamsGrantRule extends UamsDirectionRule {

	/**
	 * Rule that answers grant for every enabled direction and indifferent for the rest. The policy
	 * context is never read.
	 */
	static final long serialVersionUID = 698674282119570090L;
    protected String name = "grant";
    protected String description = "Returns grant for appropriate direction";

	public UamsGrantRule() {
		// Slots are policy static, policy dynamic and requested-based. Both constructors enable
		// all three, so a new instance grants in every direction.
		authzDirections = new boolean[3];
		authzDirections[0] = true; // Policy static
		authzDirections[1] = true; // Policy dynamic
		authzDirections[2] = true; // Requested-based
	}

	/**
	 * Same direction setup as the no-argument constructor. Only the name differs from the "grant"
	 * default.
	 */
	public UamsGrantRule(String name) {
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
	 * Returns "grant" result.
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return Grant authorization result for supported directions, otherwise
	 *         Indifferent.
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx,
										 UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		// A direction this rule does not enable gives indifferent, never grant.
		if (!hasAuthzDirection(authzCtx.getDirection())) {
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		}

		return UamsAuthorizationResultImpl.GRANT_RESULT;
	}
}
