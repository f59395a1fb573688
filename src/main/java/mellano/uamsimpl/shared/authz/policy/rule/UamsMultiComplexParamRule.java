/*
 * Multi-rule that only supplies a default name and description; all other behavior is inherited
 * from UamsMultiRule.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.authz.policy.UamsPolicyRule;

/**
 * Complex Param Rule
 * Include List of Parameter Rules
 */
public class UamsMultiComplexParamRule extends UamsMultiRule
{          
    static final long serialVersionUID = -6896185018249662158L;
	
    protected String rule_name = "multi complex param";
    protected String rule_description = "Includes complex param rules structure.";
      
    /**
     * Sets the inherited name and description fields directly, since this constructor passes
     * nothing to the parent.
     */
    public UamsMultiComplexParamRule()
    {
    	description = rule_description;
    	name = rule_name;
    }
    public UamsMultiComplexParamRule(String name)
    {
        super(name);
        // Keeps the caller's name but replaces the description with the default.
        description = rule_description;
    }
    public UamsMultiComplexParamRule(String name, String description)
    {
        super(name, description);
    }
    public UamsMultiComplexParamRule(String name, String description, UamsPolicyRule[] flow)
    {
        super(name, description, flow);
    }

}
