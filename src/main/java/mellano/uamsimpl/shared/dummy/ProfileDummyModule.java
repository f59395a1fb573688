/*
 * Serves user profiles from one properties file that is loaded when the module is initialised.
 * Every getProfile overload ignores its ticket, session and target, and returns the same loaded
 * table. init must therefore finish before the service is used.
 */
package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * User Profile Dummy Impl module
 * Data is read from a Properties file
 */
public class ProfileDummyModule extends UamsAbstractModule {

	public static final String PN_DUMMY_USER_PROFILE_PATH =
		"dummy.user.profile.path";

	private String userProfilePath = null;
	private Properties userProps = null;

	/**
	 * @see UamsAbstractModule#init(
	 *		UamsModuleManagmentContext,
	 *      UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws	UamsOperationException   {
		
		super.init(ctx, props);
		
		// The path has no default. A missing key leaves it null, and the FileInputStream
		// constructor then throws a NullPointerException, which the catch below turns into a
		// configuration error.
		userProfilePath = props.getString(PN_DUMMY_USER_PROFILE_PATH, null);
		
		userProps = new Properties();
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(userProfilePath);
			// Properties extends Hashtable, so the loaded object can be returned directly as a
			// profile.
			userProps.load(in);
		} catch (Exception fe) {
			// Any failure, from a missing file to a read error, becomes the same configuration
			// exception, and the original cause is dropped.
			throw new UamsConfigurationException(
				"user properties file not configured or path is wrong: " +
				PN_DUMMY_USER_PROFILE_PATH);
		} finally {
			if (in != null) {
				// A failure while closing is ignored, because the properties have already been
				// read or the load has already failed.
				try {
					in.close();
				} catch (IOException ce) {
				}
			}
		}
	}

	protected UamsService createService() throws UamsOperationException {
		return new ProfileDummyImpl();
	}

	//capsulated protected class
	protected class ProfileDummyImpl implements UamsProfileService {

		/**
		 * Returns the configured profile properties
		 */
		public Hashtable getProfile(String ticket)
			throws	UamsNotFoundException,
					UamsNotActiveException,
					UamsException {

			// Hands out the module's own Properties instance, not a copy, so every caller shares
			// it.
			return userProps;
		}

		/**
		 * Returns the configured profile properties
		 */
		public Hashtable getProfile(String ticket, String target)
			throws	UamsNotFoundException,
					UamsNotActiveException,
					UamsException {
			return userProps;
		}

        /**
         * Returns the configured profile properties
         */
        public Hashtable getProfile(UamsSession session, String appName)
            throws  UamsNotFoundException,
                    UamsNotActiveException,
                    UamsException {
            return userProps;
        }
		
	} //ProfileDummyImpl
}
