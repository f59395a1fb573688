package mellano.uamsimpl.server.login.step.init;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Login step that rewrites the login user name into its canonical
 * namespace form using the configured object name helper.
 */
public class UsernameInitStepModule extends AbstractStepModule
{
	/**
	 *  The config property for the object name helper.
	 */
	public static final String PN_OBJECT_NAME_HELPER = "object.name.helper";

    /**
     * Looks up the configured object name helper.
     *
     * @param props The configuration properties for this component.
     * @throws UamsOperationException
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
    {
		super.init(ctx,props);

		String name = props.getString(PN_OBJECT_NAME_HELPER, null);
		if (name == null)
		{
		    // Both a missing property and an unresolved service name raise
		    // UamsConfigurationException.
		    throw new UamsConfigurationException("Service "+PN_OBJECT_NAME_HELPER
		            + " was not configured.");
		}
		helper = (UamsObjectNameHelper)ctx.lookup(name);
		if (helper == null)
		{
		    throw new UamsConfigurationException("Service "+name+ " was not found.");
		}
    }

    /**
     * The "terminate" implementation.
     */
    public void terminate() throws UamsOperationException
    {
	    // The helper is cleared before super.terminate runs.
	    helper = null;
	    super.terminate();
    }

	protected UamsService createService()
		throws UamsOperationException
	{
		return new TraceUsernameInitStep();
	}

    /**
	 * Extracts the namespace name and object name from the user login name
	 * and stores the user name in canonical form in the shared state.
	 */
	protected class UsernameInitStep extends AbstractStep
	{
		protected UsernameInitStep()
		{
		    super();
		}
		
		public UamsLoginSPResponse login(StepLoginContext ctx,
		                                 UamsLoginInputData data)
		{
			Hashtable hash = getSharedState(ctx);
			String ns_name = null;
			try
			{
				// A failed namespace lookup ends the step with 1400015. The user name in the
				// shared state stays as the init step left it.
				ns_name = getNamespaceName(data);
			}
			catch (UamsException e)
			{
				UamsException ue = new UamsException(
					1400015,
					new String[] {""}, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, ue);
				return new SPResponse(setStatus(ctx, 3), ue);
			}
			String user_name = helper.getObjectName(data.getName());

			// A user in the root namespace is stored as the bare object name. Any other namespace
			// yields the canonical full name.
			if (ns_name.equals(helper.getRootNamespace()))
			{
				hash.put("login.username", user_name);
				// The context is returned without a status change, just as on the non-root path.
				return new SPResponse(ctx, null);
			}
			// Only the non-root path converts the namespace with fromCanonicalForm. The root
			// comparison above uses the value exactly as getNamespaceName returned it.
			ns_name = helper.fromCanonicalForm(ns_name);
			String full_name = helper.toCanonicalForm(ns_name, user_name);
			hash.put("login.username", full_name);
			return new SPResponse(ctx, null);
		}
		
		/**
		 * Gets the namespace name.
		 * The method can be overriden to provide a different namespace lookup.
		 */
		protected String getNamespaceName(UamsLoginInputData data)
			throws UamsException
		{
			// Overrides must return a non-null name, because login calls equals on it without a
			// null check.
			return helper.getObjectNamespace(data.getName());
		}
	}

	/**
	 * Tracing variant always created by createService. The result of UsernameInitStep.login is
	 * returned unchanged.
	 */
	protected class TraceUsernameInitStep extends UsernameInitStep
	{
		public UamsLoginSPResponse login(StepLoginContext ctx,
		                                 UamsLoginInputData data)
		{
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
		
			UamsLoginSPResponse returnObject =  super.login(ctx, data);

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

	/**
	 * The UamsObjectNameHelper instance.
	 */
	protected UamsObjectNameHelper helper = null;
}
