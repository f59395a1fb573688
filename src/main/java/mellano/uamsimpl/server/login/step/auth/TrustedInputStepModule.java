package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

/**
 * A StepModule that authenticates a user from trusted input data,
 * for use when the UAMS is called from a trusted application.
 *<br>
 * It checks that the needed information is supplied, plus more mandatory properties
 *<br>
 * Configuration properties<br>
 *<li><code>business.entity</code> - the default business entity</li>
 *<li><code>object.factory</code> - the object factory to use</li>
 *<li><code>user.manager</code> - the user manager to use</li>
 *<li><code>mandatory.props</code> - list of property names which are mandatory</li>
 */
public class  TrustedInputStepModule extends AbstractStepModule {
    /// properties names
    public static final String PN_OBJECT_FACTORY = "object.factory"; //$NON-NLS-1$
    public static final String PN_USER_MANAGER = "user.manager"; //$NON-NLS-1$
    public static final String PN_MANDATORY_PROPERTIES = "mandatory.props"; //$NON-NLS-1$
    public static final String PN_BUSINESS_ENTITY = "business.entity"; //$NON-NLS-1$

    /// Local referencs to services
    protected UamsObjectManager manager = null;
    protected UamsObjectFactory factory = null;
    protected Object m_secret;
    protected String[] mandatoryProperties = null;
    protected String businessEntity;

    /**
	 * Get descriptor. not implemented
	 * @return unique descriptor
	 */
	public UamsModuleDescriptor introduce(){
		return null;
	}
    /// -------------------------------------------------------------
    /// UamsInitializable methods
    /// -------------------------------------------------------------

    /**
     * Module initialization. Reads the configuration and looks up
     * the object factory and the user manager.
     * @exception UamsOperationException General operation exception
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
		// The base class is initialised first, so a configuration error below leaves a module
		// whose own fields are only partly set.
		super.init(ctx, props);
		/// Get the default business entity
		businessEntity = props.getString(PN_BUSINESS_ENTITY, null);
		// Every required setting is checked in turn, and the first one missing aborts init with a
		// configuration exception.
		if (businessEntity == null)
		{
			throw new UamsConfigurationException("Default Business Entity (BE) is not configured: " + PN_BUSINESS_ENTITY); //$NON-NLS-1$
		}
		String tmp = props.getString(PN_OBJECT_FACTORY, null);
		if (tmp == null)
		{
			throw new UamsConfigurationException("Object factory is not configured: " + PN_OBJECT_FACTORY); //$NON-NLS-1$
		}
		// A lookup that returns null is reported as "not found", separately from the setting being
		// absent.
		factory = (UamsObjectFactory)ctx.lookup(tmp);
		if (factory == null)
		{
			throw new UamsConfigurationException("Object factory was not found: " + tmp); //$NON-NLS-1$
		}
		tmp = props.getString(PN_USER_MANAGER, null);
		if (tmp == null)
		{
			throw new UamsConfigurationException("Object manager is not configured: " + PN_USER_MANAGER); //$NON-NLS-1$
		}
		manager = (UamsObjectManager)ctx.lookup(tmp);
		if (manager == null)
		{
			throw new UamsConfigurationException("Object manager was not found: " + tmp); //$NON-NLS-1$
		}
		/// Obtain the mandatory properties
		mandatoryProperties = props.getStringArray(PN_MANDATORY_PROPERTIES, new String[0]);
    }

    protected UamsService createService()
    {
    	return new TrustedInputStep();
    }
    /**
     * Module termination. Releases the service references.
     * @exception UamsOperationException General operation exception
     */
    public void terminate() throws UamsOperationException{
        super.terminate();
        // Once these are cleared, login must not run again until init is called.
        manager = null;
        factory = null;
    }

	/**
	 * Login step that creates the user from the trusted input data.
	 */
    protected class TrustedInputStep extends AbstractStep
    {
    	/// -------------------------------------------------------------
    	/// TrustedInputStep methods
    	/// -------------------------------------------------------------
		/**
		 * Execute the authentication step.
		 * @param ctx login context passed from the application
		 * @param data information that was taken from the client
		 * @return response with status and error if unsuccessful
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data)
		{
			UamsUser user = null;
			String name = null;
			String environmentCode = null;

			/// Get user name
			name = data.getName();
			// A name of only whitespace is rejected, but a valid name is passed on untrimmed.
			if (name == null || name.trim().equals(""))
			{
				return new SPResponse(
					setStatus(ctx, 3),
					new UamsVerificationException("User name was not supplied.")
					);
			}
			
			/// Get user data
			Object indata = data.getIndata();
			// Only a Hashtable or a subclass of it is accepted. The instanceof test alone already
			// rejects null.
			if (indata == null || !(indata instanceof Hashtable))
			{
				return new SPResponse(
					setStatus(ctx, 3),
					new UamsVerificationException("Input data was not supplied or is invalid.")
					);
			}
			Hashtable ht = (Hashtable)indata;
			/// Check mandatory properties
			for (int i=0;i<mandatoryProperties.length;i++)
			{
				// mandatory.props defaults to an empty array, so with none configured nothing is
				// checked. Hashtable holds no null values, so null here means the key is absent.
				// An empty string still passes.
				if (ht.get(mandatoryProperties[i]) == null)
				{
					return new SPResponse(
						setStatus(ctx, 3),
						new UamsVerificationException("Mandatory property "+mandatoryProperties[i]+" was not supplied.")
						);
				}
			}
			/// Get the envirnment code property
			try
			{
				// The cast sits inside the try so that a non-String Env becomes a verification
				// failure. An absent Env gives null.
				environmentCode = (String)ht.get("Env"); //$NON-NLS-1$
			}
			catch (ClassCastException cce)
			{
				return new SPResponse(
					setStatus(ctx, 3),
					new UamsVerificationException("Invalid Environment code was supplied: " + ht.get("Env")) //$NON-NLS-1$
					);				
			}
			// The caller's Hashtable is changed in place. Hashtable refuses null values, so an
			// absent Env is reported as a verification failure before the put.
			if (environmentCode == null)
			{
				return new SPResponse(
					setStatus(ctx, 3),
					new UamsVerificationException("Environment code was not supplied.")
					);
			}
			ht.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, environmentCode);
			/// Set the BE property
			ht.put("BE",businessEntity); //$NON-NLS-1$
			/// Get the role property
			String role = (String)ht.get("role"); //$NON-NLS-1$

			/// Derive the user
			try{
				// The environment and BE entries must already be in ht, because the user is built
				// from the whole table. Any BE the caller supplied has been overwritten with the
				// configured default.
				user = getUser(name,ht);
			} catch(UamsException e){
				/// Somehow failed to authenticate
				/// the user.
				return new SPResponse(
					setStatus(ctx, 3),
					e
				);
			}
			// Row 0 holds the environment and row 1 the role, one column each. For example, Env
			// "E1" and role "admin" give {{"E1"},{"admin"}}. The role may be null.
			String[][] envRoleArray = new String[2][1];
			envRoleArray[0][0] = environmentCode;
			envRoleArray[1][0] = role;
			Hashtable state = getSharedState(ctx);
			state.put("login.envrole.arr",envRoleArray); //$NON-NLS-1$
			setStatus(ctx, 1);
			// The user is stored in the shared state so that later steps of the same login can
			// read it.
			getSharedState(ctx).put("login.user", user); //$NON-NLS-1$
			DebugLog.log(
				name,
				this,
				"login", //$NON-NLS-1$
				"COMPLETE: "+user //$NON-NLS-1$
				);
			// Success returns the context with no exception.
			return new SPResponse(
				ctx,
				null
				);
		}
		/**
		 * Create the user object from the supplied properties.
		 * @exception UamsException - the method failed for some reason
		 * @return user object
		 */
		protected UamsUser getUser(String name, Hashtable ht) throws UamsException{
			// The type id is looked up on every call, not cached.
			int userType = factory.getTypeId(UamsUser.class.getName());
			UamsUser uamsUser = (UamsUser)factory.newObject(
				m_secret,
				name,
				new UamsObjectHashtableSpec(ht),
				userType);
			return uamsUser;
		}
    }
}
