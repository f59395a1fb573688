/*
 * This step starts a login by building a new StepLoginContext with an empty shared state, ignoring
 * the context passed in. After checking the lengths of the input strings, it copies the user name,
 * target, client host and access host into shared state, along with appId and loginsp.name when
 * present. It then attaches an empty profile. A field that is too long ends the step with status
 * 3, and a blank user name ends it with status 4 and an AuthReason. createService hands out the
 * tracing variant, which logs entry and exit around the real step.
 */
package mellano.uamsimpl.server.login.step.init;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * This login step initilizes the login context which is used to 
 * maintain the state between the different login steps.
 */
public class InitStepModule
	extends AbstractStepModule
{

	/**
	 * Initializes this module.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
	}
	
	protected UamsService createService()
		throws UamsOperationException
	{
		// Every service instance is the tracing variant, so debug logging wraps each login.
		return new TraceInitStep();
	}

	/**
	 * Creates a fresh login context and copies the login input data into
	 * its shared state.
	 */
	protected class InitStep
		extends AbstractStep
	{
		public UamsLoginSPResponse login(StepLoginContext ctx,
		                                 UamsLoginInputData data)
		{
			// The ctx argument is never read: each login starts from these initial values and a
			// new Hashtable, so no shared state carries over from an earlier attempt.
			StepLoginContext context = new StepLoginContext(
				1, -1, 0L, null, new Hashtable());
			try
			{
				// Lengths are checked before anything is stored, so on failure the returned
				// context has status 3 and an empty shared state.
				checkLength(data);
			}
			catch (UamsVerificationException uve)
			{
				return new SPResponse(setStatus(context, 3), uve);
			}
			
			Hashtable hash = getSharedState(context);

			String name = data.getName();
			// Null inputs are stored as "" because a Hashtable rejects null values, and later
			// steps can rely on these keys holding Strings.
			hash.put("login.username", name != null ? name : "");
			hash.put("login.target", data.getTarget() != null ? data.getTarget() : "");
		    hash.put("login.client.host", data.getClientHost() != null ? data.getClientHost() : "");
		    hash.put("login.access.host", data.getAccessPointHost() != null ? data.getAccessPointHost() : "");
		    // Only appId and loginsp.name are copied from the extra input data; other keys are
		    // ignored, and absent keys are left unset.
		    Hashtable indata = data.getIndata();
		    if (indata != null)
		    {
		        if (indata.containsKey("appId"))
		            hash.put("appId", indata.get("appId"));
		        if (indata.containsKey("loginsp.name"))
		            hash.put("loginsp.name", indata.get("loginsp.name"));
		    }

			// The empty profile is attached before either return, so both outcomes carry a profile
			// table.
			setProfile(context, new Hashtable());

			// A name of "   " trims to length 0 and returns status 4, even though "   " is already
			// stored as login.username; a non-blank name returns the context without setting a
			// status.
			if (name != null && name.trim().length() != 0)
			{
				return new SPResponse(context, null);
			}
			else
			{
				return new SPResponse(setStatus(context, 4),
						              new AuthReason(0L));
			}
		}
		
		private void checkLength(UamsLoginInputData data)
		    throws UamsVerificationException
		{
			// checkStrMaxLen returning true means the value is too long. The checks run in the
			// order name, target, client host, access host, password, and the first failure wins.
			if (FieldLengthValidator.checkStrMaxLen(data.getName()))
			{
				throw new UamsVerificationException("User name string is too long.");
			}
			if (FieldLengthValidator.checkStrMaxLen(data.getTarget()))
			{
				throw new UamsVerificationException("Target string is too long.");						
			}
			if (FieldLengthValidator.checkStrMaxLen(data.getClientHost()))
			{
			    throw new UamsVerificationException("Client Host string is too long.");
			}
			if (FieldLengthValidator.checkStrMaxLen(data.getAccessPointHost()))
			{
			    throw new UamsVerificationException("Access Host string is too long.");
			}
			// The password length is only checked for a UamsPasswordCredential; a null credential
			// or any other type skips this check.
			Object pwd = data.getCredential();
			if (pwd instanceof UamsPasswordCredential &&
			    FieldLengthValidator.checkStrMaxLen(
			        ((UamsPasswordCredential)pwd).getPassword()))
			{
				throw new UamsVerificationException("Password string is too long.");						
			}
		}
	}
	
	protected class TraceInitStep
		extends InitStep
	{
		public UamsLoginSPResponse login(StepLoginContext ctx,
		                                 UamsLoginInputData data)
		{
			// Null arguments are logged as "null" because a Hashtable rejects null values, and the
			// table is only built when debug is loggable.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) 
			{
				Hashtable params = new Hashtable();
				params.put("ctx", ctx==null?"null":ctx);
				params.put("data", data==null?"null":data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, 
				             UamsLog.F_UAMS_LOGIN_SERVICE, 
				             "method entry", 
				             params);
			}
		
			UamsLoginSPResponse returnObject =  super.login(ctx,data);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) 
			{
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject==null?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, 
				             UamsLog.F_UAMS_LOGIN_SERVICE, 
				             "method exit", 
				             params);
			}
			return returnObject;
		}
	}
}
