/*
 * Serializable contract of how a policy's rules yield one authorization result: check gets the
 * request's authorization context, the policy context and the rules, and may throw security or
 * general UAMS exceptions.
 */
package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;

import java.io.Serializable;

/**
 * Combines the decisions of an ordered rule list into one result.
 */
public interface UamsRuleAdjudicationStrategy extends Serializable
{
    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx
        ,UamsPolicyOperationalContext policyCtx
        ,UamsPolicyRule[] rules)
        throws UamsSecurityException, UamsException;
}
