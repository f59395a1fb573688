package mellano.uamsimpl.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract base class for <code>ProfileCreHandler</code> modules. A
 * <code>ProfileCreHandler</code> is a module that can be configured
 * to be responsible to handle several scopes.
 * The scopes to be handled are configured in the <code>handled.scopes</code>
 * configuration value. 
 */
public abstract class AbstractProfileCreHandlerModule extends UamsAbstractModule {
    /**
	 * The configuration property name to read the scopes handled
	 */
	public final static String PN_SCOPES = "handled.scopes";
	/**
	 * The key of the <code>handled.scopes</code> which means that this
	 * handler handles all scopes.
	 */
	public static final String ALL_SCOPES_KEY = "<ALL_SCOPES>";
    /**
	 * the property name for configuring the profile key
	 */
	public static final String PN_PROFILE_KEY = "profile.key";

    /**
	 * The text array read from the configuration
	 */
	protected String[] handledScopesArr = null;
	/**
	 * The handled scopes. The collection is used for ease of use only
	 */
	protected Set handledScopesSet = null;
	/**
	 * The profile entry key for this handler.
	 */
	protected String profileKey = null;

	/**
	 * <b>true</b> if the handler handles all the scopes.
	 */
	protected boolean isForAllScopes = false;


    /**
      * Calls init method in <code>UamsAbstractModule</code> and after that
	  * initializes the scopes collection.
	  *
	  * @see UamsAbstractModule#init()
      **/
	public void init (UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
	    super.init (ctx, props);

		// A missing handled.scopes gives an empty array, which always ends in the "No scopes
		// defined" exception below.
		handledScopesArr = props.getStringArray(PN_SCOPES, new String[0]);
		handledScopesSet = new TreeSet();

		// Only the first entry can switch on all-scopes mode. "<ALL_SCOPES>" matches in any case
		// and "*" only exactly. For example, {"billing", "*"} keeps "*" as a literal scope name.
		if (handledScopesArr.length > 0 &&
			(ALL_SCOPES_KEY.equalsIgnoreCase(handledScopesArr[0])
			 || "*".equals(handledScopesArr[0])) )
			isForAllScopes = true;
		else
			isForAllScopes = false;

		// Skipped in all-scopes mode. Later exact "<ALL_SCOPES>" entries are dropped, but other
		// case variants stay as literal scope names. The TreeSet removes duplicates.
		for (int i = 0; !isForAllScopes && i < handledScopesArr.length; i++)
			if (!ALL_SCOPES_KEY.equals(handledScopesArr[i]))
				handledScopesSet.add(handledScopesArr[i]);

		if (!isForAllScopes && handledScopesSet.isEmpty())
		    // no scopes defined => no use for this module.
	    	throw new UamsConfigurationException("No scopes defined");

		// Optional; stays null when profile.key is not configured.
		profileKey = props.getString(PN_PROFILE_KEY, null);
    }

	/**
	  * Performs necessary resource cleanup
	  */
	public void terminate() throws UamsOperationException {
	    super.terminate();

		// for the GC's sake
		handledScopesArr = null;
		// After terminate, isInScope must only be called in all-scopes mode, because the set is
		// now null.
		handledScopesSet = null;
	}

	/**
	  * Checks is the gived scope is registered for this handler.
	  *
	  * @param scope the scope to check
	  * @return <b>true</b> if <i>scope</i> is in the handled scopes list;
	  * <b>false</b> otherwise
	  */
	protected boolean isInScope(String scope) {
	    // Matching is exact and case-sensitive. A null scope throws from TreeSet.contains unless
	    // all scopes are handled.
	    return isForAllScopes || handledScopesSet.contains(scope);
	}
}
