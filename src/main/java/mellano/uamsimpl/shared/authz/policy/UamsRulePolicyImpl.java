/*
 * Holds an ordered set of named policy rules and evaluates them through a pluggable adjudication
 * strategy, AND by default. Rule names act as keys: adding, removing and bulk setting all match by
 * name rather than by object identity. Add and remove build a new array instead of editing the old
 * one. Check hands the current array to the strategy, so array order is evaluation order.
 */
package mellano.uamsimpl.shared.authz.policy;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsVerificationException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uamsimpl.shared.obj.impl.AbstractPropertiesOwnerImpl;

import java.util.HashSet;

public class UamsRulePolicyImpl extends AbstractPropertiesOwnerImpl implements UamsRulePolicy
{    
    static final long serialVersionUID = 8873030966494083791L;
    /**
     * Starts empty rather than null, so check can run before any rule is added; the default AND
     * strategy then denies.
     */
    protected UamsPolicyRule[] m_rules = new UamsPolicyRule[0]; 
    protected UamsRuleAdjudicationStrategy m_strategy = new UamsAndRulePolicyStrategy();
    
    public UamsRulePolicyImpl(String name)
    {
        super(name);
    }
     
    public void addRule(UamsPolicyRule rule) throws UamsDuplicationException
    {
        String name = rule.getName();
        for (int i=0; i<m_rules.length;i++)
        {
            // Linear scan by name; a second rule with the same name is refused even if it is a
            // different object.
            if (name.equals(m_rules[i].getName()))
                throw new UamsDuplicationException("Rule "+name+" already exists");
        }
        // Appends at the end, so the new rule is evaluated last.
        UamsPolicyRule[] tmp = new UamsPolicyRule[m_rules.length+1];
        System.arraycopy(m_rules,0,tmp,0,m_rules.length);
        tmp[m_rules.length] = rule;
        m_rules = tmp;
    }

    public void removeRule(UamsPolicyRule rule) throws UamsNotFoundException
    {
        String name = rule.getName();
        int idx = -1;
        for (int i=0; i<m_rules.length;i++)
        {
            // Matches by name, so any rule object with the same name removes the stored one.
            if (name.equals(m_rules[i].getName()))
            {
                idx = i;
                break;
            }
        }
        if (idx < 0)
            throw new UamsNotFoundException("Rule "+name+" not found");
        UamsPolicyRule[] tmp = new UamsPolicyRule[m_rules.length-1];
        System.arraycopy(m_rules, 0, tmp, 0, idx);
        // Shifts the tail after idx left by one: removing index 1 of [a,b,c] copies a, then c into
        // slot 1, giving [a,c].
        System.arraycopy(m_rules, idx+1, tmp, idx, tmp.length-idx);
        m_rules = tmp;
    }

    public void setRules(UamsPolicyRule[] rules) throws UamsVerificationException
    {
        // Checks only for duplicate names within the given array; on success the array is stored
        // as given and replaces all previous rules.
        HashSet check = new HashSet(rules.length);
        String name = null;
        for (int i=0; i<rules.length; i++)
        {
            name = rules[i].getName();
            if (check.contains(name))
                throw new UamsVerificationException("Duplicate rule: "+name);
            check.add(name);
        }
        m_rules = rules;
    }

    public UamsPolicyRule[] getRules()
    {
        return m_rules;
    }

    public void setPolicyAdjudicationStrategy(UamsRuleAdjudicationStrategy strategy)
        throws UamsIllegalArgumentException
    {       
        if (strategy != null)
            m_strategy = strategy;
        else
            throw new UamsIllegalArgumentException("Cannot set null strategy");
    }

    public UamsRuleAdjudicationStrategy getPolicyAdjudicationStrategy()
    {
        return m_strategy;
    }

    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx
        ,UamsPolicyOperationalContext policyCtx)
        throws UamsSecurityException, UamsException
    {
        // Order matters here because both shown strategies stop early, one at the first deny and
        // the other at the first grant.
        return m_strategy.check(authzCtx, policyCtx, m_rules);
    }
}
