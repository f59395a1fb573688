/*
 * Combines rule decisions with OR semantics: rules run in order, and the first grant returns at
 * once with the context's current access level. A deny does not stop the walk but records in the
 * policy context which rule fired first. If no rule denied, those trace entries are removed, so an
 * indifferent outcome carries no stale reason.
 */
package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;

public class UamsOrRulePolicyStrategy implements UamsRuleAdjudicationStrategy
{    
    static final long serialVersionUID = 7631109550340973013L;

    // decisions: 0 = indifferent, 1 = grant, 2 = deny
    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx
        ,UamsPolicyOperationalContext policyCtx
        ,UamsPolicyRule[] rules)
        throws UamsSecurityException, UamsException
    {
        UamsAuthorizationResult result = null;
        int decision = 0;
        // As in the AND strategy, no rules means deny.
        if (rules.length==0)
            decision = 2;
        for (int idx = 0; idx < rules.length; idx++) {
            UamsPolicyRule rule = rules[idx];
            result = rule.check(authzCtx, policyCtx);
            int des = result.getDecision();
            if (des != 0)
                decision = des;
            if (des == 1)
            {
                result = new UamsAuthorizationResultImpl(1, authzCtx.getResult().getExpiration(), authzCtx.getResult().isOnetime(), authzCtx.getAccessContext());
                result.setAccessLevel(authzCtx.getResult().getAccessLevel());
                return result;
            }
            if (des == 2)
            {
                String currentDenyReasons = (String)policyCtx.getProperty("authz.fired.rule");
                // Only the first deny is named, and a deny trace already written by a rule itself
                // also keeps this entry from being set.
                if (currentDenyReasons == null)
                {
                    policyCtx.setProperty("authz.fired.rule", rule.getName()+":"+rule.getClass().getName());
                }
            }            
        }
        // Because a grant has already returned, decision here is 0 when every rule was indifferent
        // and 2 when at least one denied (with decisions limited to 0, 1 and 2). For example,
        // rules answering deny and then indifferent still end at 2, since an indifferent answer
        // never overwrites the decision.
        if (decision != 2)
        {
            policyCtx.removeProperty("authz.fired.rule");
            policyCtx.removeProperty("authz.owner.rule");
        }
        result = new  UamsAuthorizationResultImpl(decision,authzCtx.getResult().getExpiration(),authzCtx.getResult().isOnetime(), authzCtx.getAccessContext());
        return result;
    }

}
