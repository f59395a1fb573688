/*
 * One named and described rule whose check takes the same request and operational context as
 * UamsPolicy.check and returns the same result type.
 */
package mellano.uams.authz.policy;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;

public interface UamsPolicyRule {
	String getName();
	String getDescription();
	UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) throws UamsSecurityException, UamsException;
}
