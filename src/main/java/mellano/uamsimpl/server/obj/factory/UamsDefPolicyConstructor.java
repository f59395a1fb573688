/*
 * Builds a rule-based policy object under the caller's name and configures it from one of three
 * spec kinds, checked in order. A hashtable spec goes to the policy updator, a default spec sets
 * an AND strategy with a single role rule listing its roles, and a strategy spec picks AND or OR
 * by number. Any other spec, null included, returns the named policy with no strategy or rules set
 * here.
 */
package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.authz.policy.UamsAndRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsDefaultPolicySpec;
import mellano.uamsimpl.shared.authz.policy.UamsOrRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.UamsStrategyPolicySpec;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefPolicyUpdator;

/**
 * "in":
 * an UamsDefaultPolicySpec specifying role names
 * an UamsStrategyPolicySpec specifying a strategy: and(0)|or(1)
 * an UamsObjectHashtableSpec passed to UamsDefPolicyUpdator
 *
 *  "out":
 * An UamsRulePolicyImpl object with the specified parameters and rules
 *
 */
public class UamsDefPolicyConstructor implements UamsObjectConstructor {

   public UamsDefPolicyConstructor() {

   }

   public UamsObject newObject(String name, UamsObjectSpec spec) throws UamsIllegalArgumentException, UamsException {

    UamsRulePolicyImpl policy;
    
    // Names that are null or only whitespace are rejected before a policy is created.
    if (name == null) {
      throw new UamsIllegalArgumentException("Illegal policy name.");
    }
    else if (name.trim().equals("")) {
      throw new UamsIllegalArgumentException("Illegal policy name.");
    }

    policy = new UamsRulePolicyImpl(name);

    if (spec instanceof UamsObjectHashtableSpec) {
      UamsDefPolicyUpdator updator = new UamsDefPolicyUpdator();
      updator.update(policy, spec);
      return policy;
    }
    
    // With a null role array the policy keeps the AND strategy but receives no rule at all.
    if (spec instanceof UamsDefaultPolicySpec)
    {
      // assign default values, all roles
      UamsDefaultPolicySpec dspec = (UamsDefaultPolicySpec) spec;
      policy.setPolicyAdjudicationStrategy( new UamsAndRulePolicyStrategy() );

      String roles[] = dspec.getRoles();

      if ( roles != null )
      {
    	  // All roles share one rule named roles; for example roles {admin, user} give one rule
    	  // holding both.
    	  UamsRoleRule rule = new UamsRoleRule( "roles" );
			
    	  for (int i = 0; i < roles.length; i++)
    	  {
    		  String role = roles[i];
    		  rule.addRole( role );
    	  }
			
    	  policy.addRule( rule );
      }
      return policy;
    }

    if (spec instanceof UamsStrategyPolicySpec)
    {
      // assign strategy
      UamsStrategyPolicySpec pspec = (UamsStrategyPolicySpec) spec;

      int strategy = pspec.getStrategy();

      // Only 1 selects OR; 0 and every other value, such as 2 or -1, fall back to AND.
      switch (strategy)
      {
        case 0:
          policy.setPolicyAdjudicationStrategy(new UamsAndRulePolicyStrategy());
          break;
        case 1:
          policy.setPolicyAdjudicationStrategy(new UamsOrRulePolicyStrategy());
          break;
        default:
            policy.setPolicyAdjudicationStrategy(new UamsAndRulePolicyStrategy());
          break;
      }

      return policy;
    }
    return policy;
   }
}
