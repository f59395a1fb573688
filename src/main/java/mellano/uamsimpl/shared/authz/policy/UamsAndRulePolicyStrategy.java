/*
 * Combines rule decisions with AND semantics. Rules run in array order and the first deny ends the
 * walk. Otherwise the last decision that is not indifferent wins, and the highest access level
 * seen is kept. The rules share two objects: the authorization context's result, whose access
 * level a rule may change, and the policy context, where the name of the denying rule is recorded
 * for tracing.
 */
package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;

public class UamsAndRulePolicyStrategy implements UamsRuleAdjudicationStrategy
{    
    static final long serialVersionUID = 6764026861030855142L;

    // decisions: 0 = indifferent, 1 = grant, 2 = deny
    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx
        ,UamsPolicyOperationalContext policyCtx
        ,UamsPolicyRule[] rules)
        throws UamsSecurityException, UamsException
    {
        UamsAuthorizationResult result = null;
        int accessLevel = authzCtx.getResult().getAccessLevel();
        int decision = 0;
        // An empty rule array yields deny, not indifferent.
        if (rules.length==0)
            decision = 2;
        for (int idx = 0; idx < rules.length; idx++) {
            UamsPolicyRule rule = rules[idx];
            result = rule.check(authzCtx, policyCtx);
            int des = result.getDecision();
            if (des != 0)
                decision = des;
            if (des == 2)
            {
                String currentDenyReasons = (String)policyCtx.getProperty("authz.fired.rule");
                // Rules that trace their own deny reason have already filled this property, so the
                // rule's name and class are written only when nothing was recorded yet.
                if (currentDenyReasons == null)
                {
                    policyCtx.setProperty("authz.fired.rule", rule.getName()+":"+rule.getClass().getName());
                }
                result = new  UamsAuthorizationResultImpl(2, authzCtx.getResult().getExpiration(), authzCtx.getResult().isOnetime(), authzCtx.getAccessContext());
                return result;
            }            
            // This tests the running decision, not this rule's, so after any grant even a later
            // indifferent rule passes through here. The maximum is kept both locally and in the
            // shared result. Starting at 3, a rule that raises it to 5 makes accessLevel 5, and a
            // later rule that lowers it to 2 is reset to 5.
            if (decision == 1)
            {
                int al = authzCtx.getResult().getAccessLevel();
                if (al > accessLevel)
                    accessLevel = al;
                else
                    (authzCtx.getResult()).setAccessLevel(accessLevel);                    
            }
        }
        // The returned result is built fresh from the context's expiration and one-time flag; the
        // rule results only supply decisions.
        result = new UamsAuthorizationResultImpl(decision,authzCtx.getResult().getExpiration(),authzCtx.getResult().isOnetime(), authzCtx.getAccessContext());
        result.setAccessLevel(accessLevel);
        return result;
    }

}
