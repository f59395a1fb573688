/*
 * A stored object that can itself evaluate an authorization request.
 */
package mellano.uams.authz.policy;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;

// A stored policy object (object type "mellano.uams.authz.policy.UamsPolicy").
public interface UamsPolicy extends UamsObject {
	/**
	 * Redeclares getName from UamsObject.
	 */
	String getName();
	/**
	 * Takes the request and the per-check operational context; its signature matches
	 * UamsPolicyRule.check.
	 */
	UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) throws UamsSecurityException, UamsException;
}
