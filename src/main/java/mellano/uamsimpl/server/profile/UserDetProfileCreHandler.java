package mellano.uamsimpl.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides default and contextual profile handling for the user record.
 *
 */
public class UserDetProfileCreHandler
	extends AbstractProfileCreHandlerModule {
	/**
	 * The text represents the name of the service being configured with this
	 * property.
	 *
	 * @uams.ref-type UamsService
	 */
	public static final String PN_USER_MANAGER      = "user.manager";

	/**
	  * the manager to be used to retrive the user object.
	  */
	protected UamsObjectManager manager = null;

    protected Object m_secret = null;

	/**
      * Initializes the module.
      *
      * @throws UamsOperationException if this operation failed
      */
	public void init (UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException {
        // Base init runs first, so the scopes are validated before the user manager is looked up.
        super.init (ctx, props);

        String name = props.getString (PN_USER_MANAGER, null);

	    if (name == null)
	        throw new UamsConfigurationException("Service " + PN_USER_MANAGER +
						   " was not configured.");

	    manager = (UamsObjectManager) ctx.lookup(name);
	    if (manager == null)
	        throw new UamsConfigurationException("Service " + name +
						   " was not found.");
	}

	/**
      * Performs the module termination operations.
      *
      * @throws UamsOperationException if this operation failed
      */
	public void terminate () throws UamsOperationException {
	    super.terminate ();
	    // Cleared only after base termination has completed.
	    manager = null;
	}

	/**
	 * Creates the service instance.
	 * @return UamsService the service instance
	 */
	protected UamsService createService()
		throws UamsOperationException  {
		return new UserDetailsProfile();
	}

	protected class UserDetailsProfile implements ProfileCreHandler {
		/**
      	 * Builds the results into the given profile.
      	 * @param profile the Result profile
      	 * @param session the Session.
      	 * @param scope the requested scope.
	 	 * @throws UamsException if this operation failed.
	  	*/
		public void handle(Hashtable profile,
							 UamsSession session,
							 String scope) throws UamsException {
			String username = session.getUserName ();
	        // The user record is looked up under the session's user name.
	        UamsUser user = (UamsUser) manager.getObject (m_secret, username);

			profile.put ("LastLoginDate",
				 new Long (user.getLoginDate (true)));
			profile.put ("LastBadLoginDate",
				 new Long (user.getLoginDate (false)));
			profile.put ("ExpirationDate",
				 new Long (user.getExpiration ()));
			profile.put ("EffectiveDate",
				 new Long (user.getEffectiveDate ()));
			// All status flags are packed into a single long.
			profile.put ("UserStatus",
				 new Long (user.flagsToLong ()));

            UamsCredential Credential = user.getCredentials();
            // isInstance is false for null, so an absent or non-expirable credential leaves
            // passwordExpirationDate out of the profile.
            if (UamsExpirableCredential.class.isInstance(Credential)) {
                UamsExpirableCredential expirableCredential = (UamsExpirableCredential)Credential;
                profile.put("passwordExpirationDate",
					expirableCredential.getExpiration());
            }

			// The enumeration is read once and copied. The profile stores an Object[], which is
			// empty but still present when the session has no roles.
			Enumeration e = session.getRoles();
			Vector v = new Vector ();

			while(e.hasMoreElements()) {
				v.add(e.nextElement ());
			}

			profile.put ("userRoles", v.toArray ());

		}
	}
}
