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
public class UamsIndifferentRule extends UamsDirectionRule {

	/**
	 * This rule is the inverse of the grant and deny rules: enabled directions give indifferent,
	 * and disabled ones give deny.
	 */
	static final long serialVersionUID = 4908105519487550873L;
    protected String name = "indifferent";
    protected String description = "Returns indifferent for appropriate direction, otherwise deny";

	/**
	 * This is the only constructor, so a name must always be supplied. All three directions start
	 * enabled.
	 */
	public UamsIndifferentRule(String name) {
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
	 * Returns "indifferent" result.
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return Indifferent authorization result for supported directions,
	 *         otherwise Deny.
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx,
										 UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		// A disabled direction gives deny here, not indifferent.
		if (!hasAuthzDirection(authzCtx.getDirection())) {
			return UamsAuthorizationResultImpl.DENY_RESULT;
		}

		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
}
