/*
 * Rule that denies access once a key's expiration time has passed and grants otherwise. It reads
 * the expiration as a string from the access context and parses it as milliseconds to compare with
 * System.currentTimeMillis, treating zero as never expiring. A disabled direction, the encrypt
 * action or a missing expiration gives indifferent, so under the AND strategy these cases neither
 * grant nor deny.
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
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Date;

public class UamsExpirationRule extends UamsDirectionRule
{
    static final long serialVersionUID = -6496762562586290889L;
    
    protected String name = "expiration.time";
    protected String description = "Check expiration time.";

    /**
     * Logged through traceAuthorizationIndifferent when the access context has no expiration
     * value.
     */
    private static String indifferentReason = "The expiration value passed to access authorization checking cannot be null."+
        "Please recheck parameters when calling the checkAccess authorization method. In case of the decryption check that the encrypted message has expiration in the trailer (see encryption resources flags).";
    
    public UamsExpirationRule()
    {
    }
    public UamsExpirationRule(String name)
    {
        this.name = name;
    }   
    public UamsExpirationRule(String name, String description)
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
    
    
    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx)
    	throws UamsSecurityException, UamsException
    {
        if (!hasAuthzDirection(authzCtx.getDirection()))
            return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
    	    	
    	// The encrypt action returns before the expiration is read, so it is never checked against
    	// expiration.
    	if ("encrypt".equals(authzCtx.getAction())) {
    	    return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
    	}
		
        UamsAccessContext uac = authzCtx.getAccessContext();
        String temp = (String)uac.getValue("resource.expiration");
        // A missing expiration is indifferent rather than deny, leaving the outcome to other
        // rules.
        if (temp == null) {
		traceAuthorizationIndifferent(policyCtx, indifferentReason);
		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
        long expirationTime = 0;
        try
        {
            expirationTime = Long.parseLong(temp);
        } 
        catch (NumberFormatException e)
        {
            // An unparsable value is an error, not a decision: it is logged and thrown, which ends
            // the whole evaluation instead of yielding a result.
            UamsOperationException ue = new UamsOperationException(400005, new String[] {"UamsRuleConstants.KEY_EXPIRATION", "long"});
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, ue);
            throw ue;
        }
        // zero means the key never expires
        if ((expirationTime != 0) && (System.currentTimeMillis() >= expirationTime)) {
		// The comparison is inclusive: with expiration 1000 and a current time of 1000, access is
		// already denied.
		traceAuthorizationDeny(policyCtx,"Key expiration DENY - key expiration date: "+ (new Date(expirationTime)) + " has passed");
		return UamsAuthorizationResultImpl.DENY_RESULT;
	}
        // Reached when the expiration is zero or still in the future, for example 2000 against a
        // current time of 1500.
        return UamsAuthorizationResultImpl.GRANT_RESULT;
        
    }

}
