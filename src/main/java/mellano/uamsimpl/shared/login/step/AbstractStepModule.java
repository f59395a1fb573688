/*
 * Supplies AbstractStep, a do-nothing base for login steps. Its login returns the context it was
 * given with no interaction data, and its logout, commit and rollback all return true, so a
 * subclass overrides only the phases it needs. The protected helpers forward to the
 * StepLoginContext setters and mostly return the same context, so a step can set several fields
 * and then wrap that context in a response.
 */
package mellano.uamsimpl.shared.login.step;

import mellano.uams.UamsException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uamsimpl.shared.login.SPResponse;

import java.util.Hashtable;
import java.util.Map;

public abstract class AbstractStepModule  extends UamsAbstractModule
{

	protected class AbstractStep implements UamsLoginSPStep 
	{
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data)
		{
			// The context comes back unchanged, so its current status decides how the step chain
			// goes on.
			return new SPResponse(ctx,null);
		}
		
		public boolean logout(String ticket, Map state)
		{
			return true;
		}

		public boolean commit(StepLoginContext ctx) throws UamsException
		{
			return true;
		}

		public boolean rollback(StepLoginContext ctx) throws UamsException
		{
			return true;
		}
		
		/**
		 * Changing the saved step index changes which step a resumed login runs first.
		 */
		protected void setLoginStep(StepLoginContext ctx, int loginStep)
		{
			ctx.setLoginStep(loginStep);
		}
		
		protected Hashtable getSharedState(StepLoginContext ctx)
		{
			return ctx.getSharedState();
		}
		
		protected StepLoginContext setStatus(StepLoginContext ctx, int status) 
		{
			ctx.setStatus(status);
			return ctx;
		}
		
		protected StepLoginContext setAuthLevel(StepLoginContext ctx, int authLevel) 
		{
			ctx.setAuthLevel(authLevel);
			return ctx;
		}
		
		protected StepLoginContext setUserStatus(StepLoginContext ctx, long userStatus) 
		{
			ctx.setUserStatus(userStatus);
			return ctx;
		}
		
		protected StepLoginContext setTicket(StepLoginContext ctx, String ticket) 
		{
			ctx.setTicket(ticket);
			return ctx;
		}
		
		protected StepLoginContext setProfile(StepLoginContext ctx, Hashtable profile) 
		{
			ctx.setProfile(profile);
			return ctx;
		}
	}
}
