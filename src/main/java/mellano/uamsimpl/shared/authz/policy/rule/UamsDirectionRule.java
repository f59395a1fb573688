/*
 * Base for rules that apply only to some request directions and that report deny and indifferent
 * reasons. Directions are flags in a boolean array indexed by the direction object's hash code.
 * The rules shown call hasAuthzDirection first and return indifferent for a direction that is
 * switched off. Deny reasons accumulate in the policy context property that the adjudication
 * strategies also read.
 */
package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.Serializable;

public 	abstract class UamsDirectionRule implements UamsPolicyRule, UamsSerializable, Serializable 
{
	static final long serialVersionUID = 1098541102569400504L;
    
    // indexed by the direction's hash code
    protected boolean[] authzDirections = {true,true,false};
    
    /**
     * The flag array has three slots, so a direction whose hash code falls outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException; slots 0 and 1 start enabled and slot 2 disabled.
     */
    public void addAuthzDirection(UamsDirection direction)
    {
        authzDirections[direction.hashCode()] = true;
    }

    public void removeAuthzDirection(UamsDirection direction)
    {
        authzDirections[direction.hashCode()] = false;
    }

    public boolean hasAuthzDirection(UamsDirection direction)
    {
        return authzDirections[direction.hashCode()];
    }
    
    protected void traceAuthorizationDeny(UamsPolicyOperationalContext policyCtx , String denyReason)
    {
        // Appends to existing reasons with a comma separator, so two denies in one evaluation give
        // "A, B"; the empty-string default avoids a null on the first deny.
        String currentDenyReasons = (String) policyCtx.getProperty("authz.fired.rule","");
        if (!currentDenyReasons.equals(""))
        {
            currentDenyReasons = currentDenyReasons+", ";            
        }
        policyCtx.setProperty("authz.fired.rule",currentDenyReasons+denyReason);
        if (isTraceInabled(policyCtx))
        {            
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, denyReason);
        }
    }

    protected void traceAuthorizationIndifferent(UamsPolicyOperationalContext policyCtx , String indifferentReason)
    {
        if (isTraceInabled(policyCtx))
        {            
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, indifferentReason);
        }        
    }
    
    /**
     * Always true here, so every deny and indifferent reason is logged unless a subclass overrides
     * this.
     */
    protected boolean isTraceInabled(UamsPolicyOperationalContext policyCtx)
    {
        return true;
    }
               
	
}
