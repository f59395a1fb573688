/*
 * Login step that loads the user's profile by ticket from a configured profile service and stores
 * it in the login context. init requires the "profile.service" property and a service under that
 * name, throwing UamsConfigurationException when either is missing. createService returns
 * TraceProfileStep, which adds debug entry and exit logging around ProfileStep.login.
 * MemoryProfileStepModule extends this module and reuses profileService.
 */
package mellano.uamsimpl.server.login.step.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class ProfileStepModule extends AbstractStepModule {

	public static final String PN_PROFILE_SERVICE = "profile.service";
	
	/**
	 * Protected so that subclasses such as MemoryProfileStepModule can call other profile lookups.
	 */
	protected UamsProfileService profileService = null;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx,props);
		String name = props.getString(PN_PROFILE_SERVICE,null);
		if (name == null) {
			throw new UamsConfigurationException("Profile service not configured : " + PN_PROFILE_SERVICE);
		}
		profileService = (UamsProfileService)ctx.lookup(name);
		if (profileService == null) {
			throw new UamsConfigurationException("Profile service " + name + " was not found.");
		}
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
		// Runs after the parent terminate.
		profileService = null;
	}

	@Override
	protected UamsService createService() throws UamsOperationException {
		return new TraceProfileStep();
	}

	protected class ProfileStep extends AbstractStep {
		protected ProfileStep() {
			super();
		}
			
		/**
		 * A UamsException from the profile service sets status 3 and returns the exception in the
		 * response; otherwise the status returned by setProfile is used. The input data is not
		 * read.
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) { 

			Hashtable profile  = null;
			try {
				profile = profileService.getProfile(ctx.getTicket());
			}
			catch (UamsException e) {
				return new SPResponse(setStatus(ctx, 3), e);
			}
			return new SPResponse(setProfile(ctx, profile), null);
		}
	}

	protected class TraceProfileStep extends ProfileStep {

		protected TraceProfileStep() {
			super();
		}

		/**
		 * Hashtable rejects null values, so null arguments and results are recorded as the string
		 * "null", and only when debug logging is enabled.
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx==null ? "null" : ctx); 
				params.put("data", data==null ? "null" : data); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
			}
			UamsLoginSPResponse returnObject = super.login(ctx, data);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject==null ? "null" : returnObject); 
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
			}
			return returnObject;
		}
	}
}
