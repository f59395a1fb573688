/*
 * Runs a configured chain of login steps, and a separate chain of logout steps, as one login
 * service provider. init looks up every step named in the two step-list properties, and terminate
 * clears them. login resumes at the step index stored on the StepLoginContext and runs steps in
 * order until one reports a non-success status. A callback status returns at once, so the next
 * call continues from the saved index. Otherwise the steps are either committed from the first one
 * or rolled back in reverse order. logout passes one shared Hashtable through the logout steps and
 * ANDs their results.
 */
package mellano.uamsimpl.shared.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public abstract class AbstractStepLoginSPModule extends UamsAbstractModule {
	public static final String PN_LOGIN_STEPS = "login.steps";
	public static final String PN_LOGOUT_STEPS = "logout.steps";
	
	protected Object m_secret = null;
	protected UamsLoginSPStep[] login_step;
	protected UamsLoginSPStep[] logout_step;

	/**
	 * Parallel to login_step and logout_step, index for index; kept only so the step names can be
	 * written into the trace logs.
	 */
	protected String[] login_step_names = null;
	protected String[] logout_step_names = null;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		super.init(ctx, props);
		// A missing property and an empty list are both rejected, so login and logout can assume
		// at least one step of each kind.
		login_step_names = props.getStringArray(PN_LOGIN_STEPS, null);
		if (login_step_names == null || login_step_names.length == 0)
			throw new UamsConfigurationException("No login steps congifured.");

		login_step = new UamsLoginSPStep[login_step_names.length];
		for (int i = 0 ; i < login_step_names.length; i++)
		{
			// The looked-up service is cast, so a name that resolves to a service of another type
			// fails here with a ClassCastException rather than later in login.
			login_step[i] = (UamsLoginSPStep)ctx.lookup(login_step_names[i]);
			if (login_step[i] == null)
				throw new UamsConfigurationException("Login step "+login_step_names[i]+" was not found.");
		}
		
		logout_step_names = props.getStringArray(PN_LOGOUT_STEPS, null);
		if (logout_step_names == null || logout_step_names.length == 0)
			throw new UamsConfigurationException("No logout steps congifured.");

		logout_step = new UamsLoginSPStep[logout_step_names.length];
		for (int i = 0 ; i < logout_step_names.length; i++)
		{
			logout_step[i] = (UamsLoginSPStep)ctx.lookup(logout_step_names[i]);
			if (logout_step[i] == null)
				throw new UamsConfigurationException("Logout step "+logout_step_names[i]+" was not found.");
		}
	}
	
	/**
	 * Each slot is set to null, but the arrays keep their lengths.
	 */
	public void terminate() throws UamsOperationException
	{
		super.terminate();
		for (int i = 0; i < login_step.length; i++)
			login_step[i] = null;

		for (int i = 0; i < logout_step.length; i++)
			logout_step[i] = null;
	}
	
	protected abstract class AbstractStepLoginSP implements UamsLoginSP 
	{
		public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
		{
			StepLoginContext context = null;
			// A null ctx marks the first call of a login; the first step then receives a null
			// context and must create one in its response.
			if(ctx!=null){
				if (!(ctx instanceof StepLoginContext)) 
				{
					UamsIllegalArgumentException e = new UamsIllegalArgumentException(100001);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,e);
					return new SPResponse(LoginContext.FAILURE_CTX,e);
				}

				context = (StepLoginContext)ctx;
				if(data.getIndata()!=null)
					context.getSharedState().putAll(data.getIndata());
			}
			
			int i = 0;
			int status = -1;
			UamsLoginSPResponse response = null;
			String step_names = "login_steps=";
			for (String x: login_step_names)
			{
				step_names += x+", ";
			}
			DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, step_names + "\n" + "Login call trace:" + "\n" + getStackTrace());
			// On a repeated call (for example after a callback), the loop starts at the index
			// saved on the context instead of at step 0.
			i = context == null ? 0 : context.getLoginStep();
			for (;i<login_step.length;i++)
			{
				response = login_step[i].login(context, data);
				if (context == null)
				{
					ctx = response.getLoginCtx();
					if (!(ctx instanceof StepLoginContext)) 
					{
						UamsIllegalArgumentException e = new UamsIllegalArgumentException(100001);
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,e);
						return new SPResponse(LoginContext.FAILURE_CTX,e);
					}
					context = (StepLoginContext)ctx;
					// The index is recorded before the status check, so a callback from this first
					// step makes the next call run the same step again.
					context.setLoginStep(i);
					if(data.getIndata()!=null)
						context.getSharedState().putAll(data.getIndata());
				}
				
				// Status 1 is success, 2 is callback and 3 is failure; any other non-1 value also
				// leaves the loop and leads to rollback.
				status = response.getLoginCtx().getStatus();
				if (status != 1)
				{
					// Status is not success
					DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Login step "+i+" represented by class "+login_step[i].getClass().getName()+" return "+status+" status.");
					if (status == 2) // it is callback status
					{
						// Returns with no commit or rollback and leaves the shared-state keys in
						// place; the saved step index lets the next call pick up where this one
						// stopped.
						return response;
					}
					
					if (status == 3) // it is failure status
					{
						// For a failure status, the response's interaction data is expected to
						// hold an Exception; the cast relies on this.
						Exception e = (Exception)response.getInteractionData();
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,new UamsOperationException("Error in login step "+login_step[i].getClass().getName(), e));
					}
					break;
				}
				context.setLoginStep(i + 1); // this is in case step perform callback and next time client will call sp again we will call next step and not this step again
			}

			// Status and context both come from the last step that ran.
			context = (StepLoginContext)response.getLoginCtx();
			// status of response UamsLoginSPResponse was extract already to status int value.
			
			if (status == 1)
			{
				// call commit for all login steps
				for (int j=0; j<=i && j<login_step.length; j++)
				{
					// On success the loop left i equal to login_step.length, so the j<length bound
					// ends the loop. Commit always starts at step 0, which covers steps run in
					// earlier calls. For example, with 3 steps resumed at 1 after a callback,
					// steps 0, 1 and 2 are committed. The first commit that throws stops the rest
					// and returns a failure response.
					try
					{
						login_step[j].commit(context);
					}
					catch (UamsException e)
					{
						e = new UamsException("Error in login step "+login_step[j].getClass().getName()+" in commit method", e);
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,e);
						return new SPResponse(LoginContext.FAILURE_CTX,e);
					}
				}
			}
			else
			{
				// rollback for all login steps, starting from the one that did not succeed
				for (int j=i; j>=0; j--)
				{
					// Starts at i, the step that did not succeed, and runs down to 0, so steps
					// finished in earlier calls are rolled back too. A throwing rollback skips the
					// remaining ones.
					try
					{
						login_step[j].rollback(context);
					}
					catch (UamsException e)
					{
						e = new UamsException("Error in login step "+login_step[j].getClass().getName()+" in rollback method", e);
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,e);
						return new SPResponse(LoginContext.FAILURE_CTX,e);
					}
				}
			}
		
			// remove the user status and the wrong password value.
			context.getSharedState().remove("login.user.status");
			// These keys are cleared only after commit or rollback; a callback return leaves them
			// for the next call.
			context.getSharedState().remove("login.wrong.password.value");
			
			// remove the username from the sharedState
			String username = (String)context.getSharedState().remove("login.username");
			
			// username is whatever the steps stored under login.username and may be null in the
			// log message.
			if (status == 1)
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Login success for user "+username+" .");	
			else
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Login failed for user "+username+" .");	
			
			return response;
		}

		public abstract boolean isValidTicket(String ticket);
		
		/**
		 * Lets subclasses set the ticket on the context without calling the context's setter
		 * directly.
		 */
		protected void setTicketOnContext(StepLoginContext context,String ticket)
		{
			context.setTicket(ticket);
		}
		
		public boolean logout(String ticket)
		{
			printLogoutCallTrace(ticket);
			
			boolean res = true;
			// A fresh table for each logout call; it is handed to every logout step so later steps
			// can read values that earlier ones stored.
			Hashtable state = new Hashtable(); 
			
			String step_names = "logout_steps=";
			for (String x: logout_step_names)
			{
				step_names += x+", ";
			}
			DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, step_names + "\n" + "Logout call trace:" + "\n" + getStackTrace());
			
			for (int i=0; i<logout_step.length; i++)
			{
				// The && short-circuits, so once one step returns false, none of the later logout
				// steps are called.
				res = res && logout_step[i].logout(ticket, state);
			}
			
			if (res)
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Logout success .");	
			else
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Logout failed .");	
			return res;
		}
		
		private void printLogoutCallTrace(String ticket) 
		{
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			StringBuilder builder = new StringBuilder();
			for (StackTraceElement stackTraceElement : elements)
				builder.append(stackTraceElement.toString()).append("\n");
			// Only whether the ticket is null is logged; its value is masked.
			DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, 
						"Logging out for ticket[" + (ticket == null ? "null" : "***") + "].  Invoked by stack:\n" + builder.toString());
		}
	}

	/**
	 * Wraps the base login and logout with entry and exit trace logs, and builds the parameter
	 * tables only when tracing is enabled.
	 */
	protected class TraceAbstractStepLoginSP extends AbstractStepLoginSP {

		protected TraceAbstractStepLoginSP() {
		}

		public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data) {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE))
			{
				Hashtable params = new Hashtable();
				// Nulls are replaced by the string "null" because Hashtable rejects null values.
				params.put("ctx", ctx == null ? "null" : ctx);
				params.put("data", data == null ? "null" : data);
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}

			UamsLoginSPResponse returnObject = super.login(ctx, data);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE))
			{
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject == null ? "null" : returnObject);
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}

			return returnObject;
		}

		public boolean isValidTicket(String ticket) {
			// always reports the ticket as not valid
			boolean returnObject = false;

			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE))
			{
				Hashtable params = new Hashtable();
				params.put("ticket", ticket == null ? "null" : "***");
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}

			// The exit entry is logged with an empty parameter table, so the returned value is not
			// recorded.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE))
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}

			return returnObject;
		}

		public boolean logout(String ticket) {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE))
			{
				Hashtable params = new Hashtable();
				params.put("ticket", ticket == null ? "null" : "***");
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}

			boolean returnObject = super.logout(ticket);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE))
			{
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}

			return returnObject;
		}
	}

	/**
	 * The captured frames start with the stack-trace calls themselves, followed by the caller
	 * chain down to the thread's entry point.
	 */
	private String getStackTrace() 
	{
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement stackTraceElement : elements)
			builder.append(stackTraceElement.toString()).append("\n");
		return builder.toString();
	}
}
