package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;

/**
 * Policy rule that compares paramters values. The expression used is defined in getBinaryOperatorDescription(). The comparison function is implemented 
 * in protected abstract boolean checkValues(Object, Object). Compared values are the external value (getExternalValue) and the internal value 
 * (getInternalValue).
 */
public abstract class UamsParamRule extends UamsDirectionRule
{
	static final long serialVersionUID = -5755286875047428041L;
	
	/**
	 * Name of the parameter in supplied UamsAccessContext that always indicates the value of the current context
	 */
	protected String accessCtxExternalKey = null;
	/**
	 * Name of the parameter in supplied UamsPolicyOperationalContext that always indicates the value of the current context
	 */
	protected String policyCtxExternalKey = null;
	
	/**
	 * Name of the parameter in supplied UamsPolicyOperationalContext that always indicates the compared value of the current context
	 */
	protected String policyCtxInternalKey = null;
	
	/**
	 * Value of the parameter in supplied UamsPolicyOperationalContext that always indicates the compared value of the current context
	 */
	protected Object internalValue = null;
	
	/**
	 * Returns identifier of the UamsAccessContext parameter used as external value
	 */
	public String getAccessCtxExternalKey()
	{
		return accessCtxExternalKey;
	}
	/**
	 * Sets identifier to access UamsAccessContext parameter with to be returned as external value of this rule.
	 * @param accessCtxExternalKey - to be set
	 */
	public void setAccessCtxExternalKey(String accessCtxExternalKey)
	{
		this.accessCtxExternalKey = accessCtxExternalKey;
	}
	/**
	 * Returns identifier of the UamsPolicyOperationalContext parameter used as external value
	 */
	public String getPolicyCtxExternalKey()
	{
		return policyCtxExternalKey;
	}
	/**
	 * Sets identifier to access UamsPolicyOperationalContext parameter with to be returned as external value of this rule.
	 * @param policyCtxExternalKey - to be set
	 */
	public void setPolicyCtxExternalKey(String policyCtxExternalKey)
	{
		this.policyCtxExternalKey = policyCtxExternalKey;
	}
	/**
	 * Returns identifier of the UamsPolicyOperationalContext parameter used as internal value
	 */
	public String getPolicyCtxInternalKey()
	{
		return  policyCtxInternalKey;
	}
	/**
	 * Sets identifier to access UamsPolicyOperationalContext parameter to be compared with external value
	 * @param policyCtxInternalKey - to be set
	 */
	public void setPolicyCtxInternalKey(String policyCtxInternalKey)
	{
		this.policyCtxInternalKey = policyCtxInternalKey;
	}
	
	/**
	 * Returns defined internal value to be compared with external value
	 * @return Object - internal value
	 */
	public Object getInternalValue()
	{
		return internalValue;
	}
	/**
	 * Sets value to be compared with external value
	 * @param internalValue - to be set
	 */
	public void setInternalValue(Object internalValue)
	{
		this.internalValue = internalValue;
	}
	/**
	 * Gets external value to be compared with internal one
	 * @param authzCtx - object that contains all parameters to be checked
	 * @param policyCtx  policy operational context
	 * @return paramter value
	 */
	protected Object getExternalValue(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx)
	{
		Object xVal = null;
		// The policy-context property takes precedence. The access-context value is read only when
		// that key is unset or its property is null. For example, if the policy context holds "EU"
		// and the access context holds "US" for the same parameter, "EU" is compared.
		if (policyCtxExternalKey!=null)
			xVal = policyCtx.getProperty(policyCtxExternalKey);
		if (xVal==null)
			xVal = authzCtx.getAccessContext().getValue(accessCtxExternalKey);
		
		return xVal;
	}	
	/**
	 * Gets internal value to be compared with external one
	 * @param authzCtx - object that contains all parameters to be checked
	 * @param policyCtx  policy operational context
	 * @return paramter value
	 */
	protected Object getInternalValue(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx)
	{
		// A configured fixed internal value wins, so policyCtxInternalKey is consulted only when
		// no fixed value is set.
		if (internalValue!=null)
			return internalValue;
		
		return policyCtx.getProperty(policyCtxInternalKey);
	}
	/**
	 * Applies check for defined parameters in extending classes
	 * @param externalValue - access context value
	 * @param internalValue - policy context value
	 * @return comapre result
	 */
	protected abstract boolean checkValues(Object externalValue, Object internalValue);
	/**
	 * Returns string description of the binary operator that defines comparison function, for example ">" or "<"
	 * @return binary operator string
	 */
	protected abstract String getBinaryOperatorDescription();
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
		if (!hasAuthzDirection(authzCtx.getDirection()))
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		
		// At least one external key must be configured. With neither, the rule throws instead of
		// denying.
		if (accessCtxExternalKey==null && policyCtxExternalKey==null)
			throw new UamsOperationException("External key is not defined");
		
		// The result is marked one-time before any value is read, so this holds for both grant and
		// deny outcomes.
		authzCtx.getResult().setOneTime();
		
		Object externalValue = getExternalValue(authzCtx, policyCtx);
		Object internalValue = getInternalValue(authzCtx, policyCtx);
		// A null on either side denies without calling checkValues, so subclasses never receive
		// null arguments.
		if (externalValue!=null && internalValue!=null)
		{
			if (checkValues(externalValue, internalValue)) 
				return UamsAuthorizationResultImpl.GRANT_RESULT;
			else
			{
				// For example, with key "amount", operator "<", internal value 100 and input 250,
				// the reason reads "parameter 'amount' should be <100, but input is: 250".
				String denyReason = "Parameter rule access DENY - parameter '" + accessCtxExternalKey +
						"' should be " + getBinaryOperatorDescription() + internalValue +", but input is: " + externalValue;
				traceAuthorizationDeny(policyCtx, denyReason);
				return UamsAuthorizationResultImpl.DENY_RESULT;
			}
		}else{
			String traceString = "Parameter value access DENY - parameter value or input value is null";
			traceAuthorizationDeny(policyCtx, traceString);
			return UamsAuthorizationResultImpl.DENY_RESULT;
		}
	}
}
