package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.obj.UamsContextEntry;
import mellano.uams.obj.UamsResource;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;

/**
 * Policy rule that sets the returned access context values according to
 * the properties of the stored resource.
 */
public class UamsResourcePropsRule extends UamsDirectionRule
{
	static final long serialVersionUID = 2467714997393431547L;
	/**
	 * Rule name
	 */
	protected String name = "time";
	/**
	 * Rule description
	 */
	protected String description = "Set returned access context values according to UAMS resource properties.";
	
	/**
	 * Default constructor reguired for dynamic incepntiation of the class
	 */
	public UamsResourcePropsRule()
	{
		//nop
	}
	/**
	 * Constructor allows to set rule name
	 * @param name - rule name
	 */
	public UamsResourcePropsRule(String name)
	{
		this.name = name;
	}
	/**
	 * Get policy rule name
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Get policy rule description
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
			
		UamsResource resource = policyCtx.getStorageResource();
		
		//nothing to fill without access context or resource properties
		UamsAccessContext ctx = authzCtx.getAccessContext();
		// The rule abstains when there is no access context, no stored resource, or the resource
		// has no properties.
		if (ctx == null || resource == null || resource.getProperties() == null)
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		
		// Only keys already present in the access context are filled, so resource properties
		// without a matching key are not added. A null property leaves the existing entry
		// unchanged.
		UamsContextEntry entry [] = ctx.getValues(ctx.getKeys());
		for (int i=0; i<entry.length; i++)
		{
			Object val = resource.getProperty(entry[i].getKey());
			if (val!=null)
				entry[i].setValue(val);
		}	
		// The rule always abstains. Its only effect is through setValue on the returned entries,
		// not on the decision.
		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
}
