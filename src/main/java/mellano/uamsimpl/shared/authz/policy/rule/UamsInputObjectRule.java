/*
 * Rule that copies a value from the access context into the policy context so later rules in the
 * same evaluation can read it. Both keys must be configured before check runs. It never grants: a
 * found value gives indifferent and a missing one denies. Subclasses override getExternalValue to
 * read a field or method of the found object instead, and check calls that override.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;

public class UamsInputObjectRule extends UamsDirectionRule
{
    static final long serialVersionUID = -7047441297337816422L;
   
    protected String name = "InputObject";
    protected String description = "Defines the Object that holds the external value to be checked.";
    /**
     * Key looked up in the access context; required, since check throws while it is null.
     */
    protected String accessCtxExternalKey = null;
    /**
     * Key under which the found value is stored in the policy context; also required.
     */
    protected String policyCtxExternalKey = null;
    
    public UamsInputObjectRule()
    {
    }
    public UamsInputObjectRule(String name)
    {
        this.name = name;
    }   
    public UamsInputObjectRule(String name, String description)
    {
        this.name = name;
        this.description = description;
    }    
    public String getName()
    {
        return name;
    }
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public String getAccessCtxExternalKey()
    {
        return accessCtxExternalKey;
    }
    public void setAccessCtxExternalKey(String accessCtxExternalKey)
    {
        this.accessCtxExternalKey = accessCtxExternalKey;
    }
    public String getPolicyCtxExternalKey()
    {
        return policyCtxExternalKey;
    }
    public void setPolicyCtxExternalKey(String policyCtxExternalKey)
    {
        this.policyCtxExternalKey = policyCtxExternalKey;
    }

    /**
     * A missing access context yields null, which check turns into deny.
     */
    protected Object getExternalValue(UamsAuthorizationContext authzCtx)
        throws UamsSecurityException, UamsOperationException
    {
        UamsAccessContext access = authzCtx.getAccessContext();
        if (access == null) {
            return null;
        }
        return access.getValue(accessCtxExternalKey);
    }

    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx)
        throws UamsSecurityException, UamsException
    {
        if (!hasAuthzDirection(authzCtx.getDirection()))
            return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
        
        // Missing configuration is an error thrown before any decision is made, not a deny.
        if (accessCtxExternalKey == null)
        {
            throw new UamsOperationException("Accesss context external key is not defined");
        }
        if (policyCtxExternalKey == null)
        {
            throw new UamsOperationException("Policy context external key is not defined");
        }
        
        // Marked one-time before the value is read, so the flag stays set even when the rule then
        // denies.
        authzCtx.getResult().setOneTime();
        
        Object extrenalValue = getExternalValue(authzCtx);
        // Null covers a missing access context, a missing key, and, in the subclasses, a null
        // field or method result.
        if (extrenalValue == null)
        {
            traceAuthorizationDeny(policyCtx, "Input object rule DENY - external value of key: " +accessCtxExternalKey+" is null");
            return UamsAuthorizationResultImpl.DENY_RESULT;
        }            
        // Overwrites any earlier value under the same key in this evaluation.
        policyCtx.setProperty(policyCtxExternalKey, extrenalValue);
        
        // Indifferent, so this rule never settles the outcome by itself; under the AND strategy
        // the other rules decide.
        return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
    }

}
