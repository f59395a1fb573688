package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsVerificationException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.UamsAndRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRuleAdjudicationStrategy;

import java.util.HashSet;

/**
 * Policy rule that invokes sub rules according to defined adjudication strategy.
 */
public class UamsMultiRule extends UamsDirectionRule
{
	static final long serialVersionUID = -2137669016158225437L;

	/**
	 * Rule name
	 */
	protected String name = "multi";
	/**
	 * Rule description
	 */
	protected String description = "Invokes number of rules according to defined adjudication strategy.";
	/**
	 * Flow appointed in deployment descriptor. Multi-rule invokes set of rules
	 */
	protected UamsPolicyRule [] m_rules = null;
	/**
	 * Adjudication strategy
	 */
	protected UamsRuleAdjudicationStrategy m_strategy = new UamsAndRulePolicyStrategy();
	
	/**
	 * Default constructor reguired for dynamic incepntiation of the class
	 */
	public UamsMultiRule()
	{
		//nop
	}
	/**
	 * Constructor allows to set rule name
	 * @param name - rule name
	 */
	public UamsMultiRule(String name)
	{
		this.name = name;
	}
	/**
	 * Constructor allows to set rule name and description
	 * @param name - rule name
	 * @param description - rule description
	 */
	public UamsMultiRule(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	/**
	 * Constructor allows to set rule name, description and initialize internal flow
	 * @param name - rule name
	 * @param description - rule description
	 * @flow - internal flod of rules
	 */
	public UamsMultiRule(String name, String description, UamsPolicyRule [] flow)
	{
		this.name = name;
		// A null description keeps the default text, unlike the two-argument constructor, which
		// stores null as given.
		if (description !=null)
			this.description = description;
		// The flow is stored as given, without the duplicate-name check that setFlow applies.
		m_rules = flow;
	}
	/**
	 * Get rule deprecription
	 * @return rule descrition
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * Set description
	 * @param decription - rule description
	 */
	public void setDescription(String decription)
	{
		this.description = decription;
	}
	/**
	 * Get rule name
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Sets policy adjudication strategy
	 * @param strat - adjudication strategy to be applied to collection of internal rules.
	 * @throws UamsIllegalArgumentException in case the strategy is null
	 */
	public void setPolicyAdjudicationStrategy(UamsRuleAdjudicationStrategy strat) throws UamsIllegalArgumentException
	{
		// Null is rejected here so that check never has to handle a missing strategy.
		if (strat != null)
			m_strategy = strat;
		else 
			throw new UamsIllegalArgumentException("Cannot set null strategy");
	}
	/**
	* Returns policy adjudication strategy
	* @return UamsRuleAdjudicationStrategy - adjudication strategy
	*/
	public UamsRuleAdjudicationStrategy getPolicyAdjudicationStrategy()
	{
		return m_strategy;
	}
	
	/**
	 * Checks UamsAuthorizationContext against this rule using crisp logic. As expected rule can be based on fuzzy logic too. In 
	 * this case it should calculate truth value (fuzzy measure) and return corresponding holder object
	 * @param authzCtx - object that contains all parameters to be checked
	 * @param policyCtx  policy operational context
	 * @throws UamsSecurityException  in case of errors
	 * @return  UamsAuthorizationResult - represents a value of authorization for the rule
	 */
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) throws UamsSecurityException, UamsException
	{
		// A rule not set up for the request's direction abstains before the flow or the strategy
		// is consulted.
		if (!hasAuthzDirection(authzCtx.getDirection()))
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		
		// A null flow and a zero-length flow both count as empty. The strategy never receives an
		// empty array, and subclasses choose the result through getEmptyFlowAuthzResult.
		if (m_rules==null || m_rules.length==0)
			return getEmptyFlowAuthzResult();
		
		// The combined outcome is whatever the strategy decides. By default this is the
		// UamsAndRulePolicyStrategy set at construction, which can only be replaced by a non-null
		// strategy.
		return m_strategy.check(authzCtx, policyCtx, m_rules);
	}
	
	/**
	 * Returns authorization result for the case of empty policy rule flow.
	 * Overriding classes can modify the value
	 * @return
	 */
	protected UamsAuthorizationResult getEmptyFlowAuthzResult()
	{
		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
	/**
	 * Sets (unchanged after) the flow for this rule
	 * @param flow flow for this rule to rut
	 * @throws UamsIllegalArgumentException
	 * @throws UamsVerificationException
	 */
	public void setFlow(UamsPolicyRule [] flow) throws UamsIllegalArgumentException, UamsVerificationException
	{
		//check for internal names duplications
		HashSet check = new HashSet(flow.length);
		
		String name = null;
		// Names are compared through the set by equals, so two distinct sub rules with the same
		// name are rejected. A null name is tracked too, so a second null name counts as a
		// duplicate.
		for (int i=0; i<flow.length; i++)
		{
			name = flow[i].getName();
			if (check.contains(name))
				throw new UamsVerificationException("Duplicate rule: "+name);
			else
				check.add(name);
		}
		
		// The array is assigned only after the whole scan passes, so a rejected flow leaves the
		// previous flow in place.
		m_rules = flow;
	}
	/**
	 * Gets  the flow for this rule
	 * @throws UamsIllegalArgumentException
	 */
	public UamsPolicyRule [] getFlow() throws UamsIllegalArgumentException
	{
		return m_rules;
	}
}
