package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * Simple policy rule - checks if resource has owner attribute to be equal to given user name
 */
public class UamsOwnerRule extends UamsDirectionRule
{
	static final long serialVersionUID = -2423447501462925249L;
	/**
	 * Rule name
	 */
	protected String name = "expiration.time";
	/**
	 * Rule description
	 */
	protected String description = "Check expiration time.";
	/**
	 *	deny reason text for owner = null;
	 *
	 */
	private static String denyReason = "The owner value passed to access authorization checking cannot be " +
									 	"null.Please recheck parameters when calling the checkAccess authorization method." +
									 	" In case of the decryption check that the encrypted message has owner in the trailer" +
									 	" (see encryption resources flags).";
	
	
	/**
	 * Default constructor reguired for dynamic incepntiation of the class
	 */
	public UamsOwnerRule()
	{
		//nop
	}
	/**
	 * Constructor allows to set rule name
	 * @param name - rule name
	 */
	public UamsOwnerRule(String name)
	{
		this.name = name;
	}
	/**
	 * Constructor allows to set rule name and description
	 * @param name - rule name
	 * @param description - rule description
	 */
	public UamsOwnerRule(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	/**
	 * Get policy rulr name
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
		//encryption should not be grant res.
		String action = authzCtx.getAction();
		// The "encrypt" action always abstains, so this rule never grants or denies encryption.
		// The owner comparison applies only to other actions.
		if ("encrypt".equals(action))
		{
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;	
		}
		
		//get owner value from access context with resource.owner attribute
		UamsAccessContext uac = authzCtx.getAccessContext();
		//get user id into local session
		String userId = null;
		String ticket = null;
		
		Object subject = authzCtx.getSubject();
		// A String subject is a ticket and is resolved to its principal name by the ticket helper.
		// A UamsSession supplies its user name directly.
		if (subject instanceof String)
		{
			//it is the ticket
			UamsTicketHelper ticketHelper = policyCtx.getUamsTicketHelper();
			
			ticket = ((String)subject);
			
			userId = ticketHelper.getPrincipalName(null, ticket);
			
		}else if (subject instanceof UamsSession){
		
			userId = ((UamsSession)subject).getUserName();
			
		}else{
			// Any other subject type is logged and rejected with error 400005, which names the
			// actual class and the accepted types.
			UamsOperationException ue = new UamsOperationException(400005, new String[]{subject.getClass().getName()," UamsSession or String "});
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, ue);
			throw ue;
		}
		
		String owner = (String) uac.getValue("resource.owner");
		
		// A missing resource.owner attribute denies rather than abstains, and the explanatory
		// reason is written to the trace.
		if (owner == null)  {
			traceAuthorizationDeny(policyCtx, denyReason);
			return UamsAuthorizationResultImpl.DENY_RESULT;
		}
		
		// The match is an exact, case-sensitive string comparison between the principal and the
		// owner.
		if (userId.equals(owner))
	    {
			return UamsAuthorizationResultImpl.GRANT_RESULT;
		}
		String DenyReason = ("Owner rule access DENY - user id '" + userId +
				"' is not equal to owner '" + owner + "'");
		traceAuthorizationDeny(policyCtx, DenyReason);
		return UamsAuthorizationResultImpl.DENY_RESULT;
	}
	
}
