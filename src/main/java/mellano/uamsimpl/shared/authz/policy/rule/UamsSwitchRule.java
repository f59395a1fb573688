package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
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
 * Modifies authorization flow according to some decision. 
 * A decision is defined by descendants and can be any data - like user type,
 * environment information, etc.
 * Decisions are represented as an integer value. The length of allowed decisions is
 * defined during the object initialization. Authorization flow is defined by set of rules,
 * different set will be used for different switch value. Actually it is plurality of flows
 * represented by rule array: first flow defined by ruleFlow[0], second by ruleFlow[1], etc.
 * The result of absence of any flow will be an indifferent authz result.
 * Each flow is checked with specific strategy, according to {@link #m_strategy}.
 */
abstract public class UamsSwitchRule extends UamsDirectionRule
{	
	/** Serial version number. */
	static final long serialVersionUID = 281470191942218598L;

    /** Description of the rule */
	protected String  description		= "Switch between different authorization flows.";

	/** Array of array of rules that form the authorization flows. */
	protected UamsPolicyRule[][] ruleFlow = null;
	
	/** Strategy used for flow adjudication. */
	protected UamsRuleAdjudicationStrategy m_strategy = new UamsAndRulePolicyStrategy();

	//---------------------------------------------------------------------------------------------
	// protected methods - descendants API 
	//---------------------------------------------------------------------------------------------
	/**
	 * This is the main function of any switch rule, descendants should implement it.
	 * This is factory method that defines what is the flow number by examining 
	 * authorization subject and/or environment information. Should return up to 
	 * the length of ruleFlow -1.
	 * @see mellano.uams.authz.policy.UamsPolicyRule#check(mellano.uams.authz.pdp.UamsAuthorizationContext, mellano.uams.authz.policy.UamsPolicyOperationalContext)
	 */
	protected abstract int getSwitch (UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) 
	throws UamsSecurityException, UamsException;
		
	/**
	 * This result will be returned in case that requested flow is empty.
	 * Descendants can replace default indifferent authz result 
	 * with other result.
	 */
	protected UamsAuthorizationResult getEmptyFlowAuthzResult()
	{
		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
	
	//---------------------------------------------------------------------------------------------
	// public configuration API
	//---------------------------------------------------------------------------------------------
	/** 
	 * Returns allowed switch length (for checking arguments) or -1 if length not set yet.
	 */
	public int getSwitchLength()
	{
		if (ruleFlow == null)
		{
			// -1 means the length was never set, as distinct from a set length of 0.
			return -1;
		}
		
		return ruleFlow.length;
	}
	
	/**
	 * Sets length of rule flow (number of available switch values), arg should be >= 0.
	 * If length was previously set, then switch will enforce this length by 
	 * adding new flows or discarding extra old ones.
	 * @param switchLength Int
	 * @throws UamsIllegalArgumentException in case of invalid length
	 */
	public void setSwitchLength (int switchLength) 
	throws UamsIllegalArgumentException
	{
		if (switchLength < 0)
		{
			throw new UamsIllegalArgumentException("Invalid switch length" +
							                              switchLength + " for " + UamsSwitchRule.class.getSimpleName());
		}
		// save old flow
		UamsPolicyRule[][] temp = ruleFlow;
		// set new length
		ruleFlow = new UamsPolicyRule[switchLength][];
		
		// restore old flow - common part
		if (temp != null)
		{
			// Old flows are copied by index. Growing from 3 to 5 keeps flows 0..2 and leaves 3 and
			// 4 null. Shrinking from 3 to 1 keeps only flow 0. A length of 0 is accepted and
			// leaves no valid switch value.
			for (int i = 0; i < switchLength && i < temp.length; i++)
			{
				ruleFlow[i] = temp[i];
			}
		}
	}
	
	/**
	 * Sets length of rule flow (number of available switch values), arg should be >= 0.
	 * If length was previously set, then switch will enforce this length by 
	 * adding new flows or discarding extra old ones.
	 * @param switchLength Int
	 * @throws UamsIllegalArgumentException
	 */
	public void setAllowedSwithLength (int switchLength) 
	throws UamsIllegalArgumentException
	{
		if (switchLength < 0)
		{
			throw new UamsIllegalArgumentException("Invalid switch length" +
							                              switchLength + " for " + UamsSwitchRule.class.getSimpleName());
		}
		// Same resizing as setSwitchLength: flows inside the new length are kept by index, the
		// rest are dropped, and new slots start null.
		UamsPolicyRule[][] temp = ruleFlow;
		ruleFlow = new UamsPolicyRule[switchLength][];
		
		if (temp != null)
		{
			for (int i = 0; i < switchLength && i < temp.length; i++)
			{
				ruleFlow[i] = temp[i];
			}
		}
	}
		
	/**
	 * Sets new rule as element of given flow switch, arg should be in length range.
	 * @param flowSwitch Int
	 * @param switchFlow UamsAuthorizationRule[]
	 * @throws UamsIllegalArgumentException in case of invalid flowIndex
	 * @throws UamsVerificationException in case of duplication rule in flow.
	 */
	public void setFlow (int flowSwitch, UamsPolicyRule[] switchFlow)
	throws UamsIllegalArgumentException, UamsVerificationException
	{
		// The length must have been set first, because ruleFlow is dereferenced here.
		if (flowSwitch < 0 || flowSwitch >= ruleFlow.length)
		{
			throw new UamsIllegalArgumentException("Invalid flow switch " +
							                              flowSwitch + " for " + UamsSwitchRule.class.getSimpleName());
		}
		
		// verify uniqueness of rules
		HashSet check = new HashSet(switchFlow.length);
		String name = null;
		// Uniqueness is by getName(), not object identity, so two distinct rules sharing a name
		// are rejected.
		for (int i = 0; i < switchFlow.length; i++)
		{
			name = switchFlow[i].getName();
			if (check.contains(name) == true)
			{
				throw new UamsVerificationException("Duplicate rule: " + name);
			}
			check.add(name);
		}
		
		// The caller's array is stored as is, not copied, so later changes to it change this flow.
		ruleFlow[flowSwitch] = switchFlow;
	}
	
	/**
	 * Retrieves flow of specific rule switch, arg should be in length range.
	 * @param flowSwitch Int
	 * @throws UamsIllegalArgumentException in case of invalid flowIndex
	 */
	public UamsPolicyRule[] getFlow (int flowSwitch)
	throws UamsIllegalArgumentException
	{
		if (flowSwitch < 0 || flowSwitch >= ruleFlow.length)
		{
			throw new UamsIllegalArgumentException("Invalid flow switch " +
							                              flowSwitch + " for " + UamsSwitchRule.class.getSimpleName());
		}
		
		// Returns the stored array itself, so changes to it change the flow.
		return ruleFlow[flowSwitch];
	}
	
	/**
	 * Allows changing of default(AND strategy) for flow adjudication.
	 * Can be used to change flow resolving to OR logic strategy(any of rule) or
	 * decision by any other custom authorization strategy.
	 * @param strategy UamsRuleAdjudicationStrategy
	 * @throws UamsIllegalArgumentException in case of null strategy
	 */
	public void setRuleAdjudicationStrategy (UamsRuleAdjudicationStrategy strategy) 
	throws UamsIllegalArgumentException
	{
		if (strategy != null)
		{
			// Null is rejected so that check can always call the strategy without a null test.
			m_strategy = strategy;
		}
		else
		{
			throw new UamsIllegalArgumentException("Cannot set null strategy");
		}
	}
	
	/**
	 * Returns the adjudication strategy of the rule flow.
	 * @return UamsRuleAdjudicationStrategy
	 */
	public UamsRuleAdjudicationStrategy getRuleAdjudicationStrategy()
	{
		return m_strategy;
	}
	
	//---------------------------------------------------------------------------------------------
	// overriden methods
	//---------------------------------------------------------------------------------------------
	/**
	 * @see mellano.uams.authz.policy.UamsPolicyRule#check(mellano.uams.authz.pdp.UamsAuthorizationContext, mellano.uams.authz.policy.UamsPolicyOperationalContext)
	 */
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) 
	throws UamsSecurityException, UamsException
	{
		// check rule direction
		if (super.hasAuthzDirection(authzCtx.getDirection()) == false)
		{
			// Outside its directions the rule abstains without calling getSwitch.
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		}	
		// find the switch
		int flowSwitch = getSwitch(authzCtx, policyCtx);
		// is one of allowed range
		if (flowSwitch >= 0 && flowSwitch < ruleFlow.length)
		{
			// flow is empty?
			if (ruleFlow[flowSwitch] == null || ruleFlow[flowSwitch].length == 0)
			{
				// A null slot (never set, or added by growing the length) and an empty array both
				// count as no flow. Only non-empty flows reach the adjudication strategy.
				return getEmptyFlowAuthzResult();
			}
			
			// decide according to predefined strategy
			UamsAuthorizationResult result = m_strategy.check(authzCtx, policyCtx, ruleFlow[flowSwitch]);
			
			// this rule can become owner, saves the first owner rule for error reporting
			if (result.getDecision() == 2 && 
			    policyCtx.getProperty("authz.owner.rule") == null)
			{
			    // Only the first rule to yield decision 2 during this authorization records
			    // itself; later ones leave the property alone. For a rule named sw on switch 1 the
			    // value is "sw:1:" followed by the class name.
			    policyCtx.setProperty("authz.owner.rule", 
			                          getName() + ":" + flowSwitch + ":" + getClass().getName()); 
			}
			
			return result;	
		}
		else
		{
			// A switch value outside 0..length-1 throws instead of returning a result, so a bad
			// getSwitch value fails the whole authorization. With length 3, both -1 and 3 end
			// here.
			throw new UamsOperationException("Invalid flow switch " +
					                               flowSwitch + " for " + UamsSwitchRule.class.getSimpleName());
		} 		
	}
}
