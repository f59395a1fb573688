package mellano.uams;

import java.io.IOException;

/**
 * This system level class houses UAMS properties and provides UAMS
 * constants with the according default values.<p>
 *
 * Along these lines, it also assigns a UamsManager to the UAMS instance
 * and returns the assigned UamsManager.
 */
public final class UamsSystem {

    // === External

    /** Trace toggle. */
    public static final boolean TRACE_ON = false;

    /** Assert toggle. */
    public static final boolean ACCERT_ON = false;

    /** Debug toggle. */
    public static final boolean DEBUG_ON = true;

    /** UAMS Revision String */
    public static final String UAMS_REVISION = "$Revision: 125 $";

    // === Internal

    /** UAMS Properties */
    public static final String PN_START_STATIC = "mellano.uams.staticstart";
    /**
     * These names are read as JVM system properties or through the module manager; see the static
     * initializer.
     */
    public static final String PN_USE_MMS = "mellano.uams.mms";
    public static final String PN_STORAGE_RES = "mellano.uams.config.resource";
    public static final String PN_STORAGE_OVERLOAD = "mellano.uams.config.overload";
    public static final String PN_START_QUIET = "uams.start.quiet";
    public static final String PN_STARTUP_PWD = "mellano.uams.startup.password";
    public static final String PN_STARTUP_FORCE_PWD = "mellano.uams.startup.force.password";
    /** 
     * Property for expiration time: number of days before account expires. 
     */
    public static final String PN_EXPIRATION_TIME = "policy.account.expiration.time";
    /** 
     * Property for number of days before account expiration when server 
     * issues a warning upon login.
     */
    public static final String PN_EXPIRING_TIME = "policy.account.expiring.time";
    /** 
     * Property for the lockout time: the number of seconds before account 
     * gets unlocked. 
     */
    public static final String PN_LOCKOUT_TIME = "policy.account.lockout.time";
    /** 
     * Property for a count of consecutive bad logins before account 
     * gets locked.
     */
    public static final String PN_BAD_LOGIN_COUNT = "policy.account.lockout.count";
    /**
     * Property for a name of system properties module, used when reading
     * the configurable policy properties.
     */
    public static final String PN_SYS_PROPS_MODULE_NAME = "sys.props.reader";

    /** UAMS properties */
    protected static final String PN_MANAGER_SERVICE_CLASS = "manager.service.class";
    public static final String PN_WL_SERVER_URL = "weblogic.server.url";
    /**
     * This boolean property enables password salting.
     */
    public static final String PN_ENABLE_PASSWORD_SALT = "enable.password.salt";
    /**
     * This boolean property controls if login executes user 
     * existance validation.
     */
    public static final String PN_USER_NAME_VALIDATION_ENABLE = "user.validation.enable";

    /** UAMS Local Names */
    public static final String LN_UAMS_DATA_MANAGER = "UamsDataManager";
    public static final String LN_UAMS_AUTHENTICATION = "UamsAuthentication";
    public static final String LN_UAMS_TICKET_HELPER = "UamsTicketHelper";
    public static final String LN_UAMS_TICKET_ATTR_HELPER = "UamsTicketAttrHelper";
    public static final String LN_UAMS_OBJECT_FACTORY = "UamsObjectFactory";
    public static final String LN_UAMS_WL_REALM = "UamsWLRealm";
    public static final String LN_UAMS_STARTUP = "UamsStartup";
    public static final String LN_UAMS_LOGIN = "UamsLogin";
    public static final String LN_UAMS_PROMPT_LOGIN = "UamsPromptLogin";
    public static final String LN_UAMS_GUI_LOGIN = "UamsGuiLogin";
    public static final String LN_UAMS_DIRECT_LOGIN = "UamsDirectLogin";
    public static final String LN_UAMS_CRED_LOGIN = "UamsCredLogin";
    public static final String LN_UAMS_SERVLET_LOGIN = "UamsServletLogin";
    public static final String LN_UAMS_LOGIN_SP = "UamsLoginSP";
    public static final String LN_UAMS_TOKEN_LOGIN = "UamsTokenLogin";
    public static final String LN_UAMS_LOG = "UamsLog";
    public static final String LN_UAMS_SESSIONCTRL = "UamsSessionControl";
    public static final String LN_UAMS_ADMIN_MANAGER = "UamsAdminManager";
    public static final String LN_UAMS_PROFILE = "UamsProfileService";
    public static final String LN_UAMS_SYS_PROPERTIES = "UamsSystemProperties";
    public static final String LN_UAMS_PWD_SERVICE = "UamsPasswordService";
    public static final String LN_UAMS_EVENT_SERVICE = "UamsEventService";
    public static final String LN_UAMS_ROLE_HIERARCHY = "UamsRoleHierarchy";
    public static final String LN_UAMS_AUDIT = "UamsAuditService";
    public static final String LN_UAMS_AUTHORIZATION = "UamsAuthorizationService";
    public static final String LN_UAMS_ENCRYPTION = "UamsEncryptionService";
    public static final String LN_UAMS_OBJ_NAME_HELPER = "UamsObjectNameHelper";
    public static final String LN_UAMS_LOGIN_SERVLET_FILTER = "UamsLoginServletFilter";
    public static final String LN_UAMS_AUTHZ_SERVLET_FILTER = "UamsAuthzServletFilter";
    public static final String LN_UAMS_WEBSPHERE_USER_REGISTRY = "UamsWSUserRegistry";
    public static final String LN_UAMS_PWD_GENERATOR = "UamsPasswordGenerationService";
    public static final String LN_UAMS_SESSIONCONTROL = "UamsSessionControlService";
    public static final String LN_UAMS_NATIVE_SESSION = "UamsNativeSessionService";
    public static final String LN_UAMS_PWD_CRED_MAPPING = "UamsPwdExternalCredentialsMappingService";
    public static final String LN_UAMS_SESSION_ATTR_SERVICE = "UamsSessionAttributesService";
    public static final String LN_UAMS_INTERNAL_DIRECT_LOGIN = "UamsInternalDirectLogin";
    public static final String LN_UAMS_SECONDARY_DIRECT_LOGIN = "UamsSecondaryDirectLogin";
    public static final String LN_UAMS_TICKET_DIRECT_LOGIN = "CrmAmssDirectLogin";
    public static final String LN_UAMS_POOL_DSPATCHER = "UamsPoolDispatcher";

    /** UAMS Constants */
    public static final int DEFAULT_EXPIRATION_TIME = 1800; // days
    public static final int DEFAULT_EXPIRING_TIME = 14;     // days
    /**
     * Seconds; the static initializer turns 900 into 900000 milliseconds.
     */
    public static final int DEFAULT_LOCKOUT_TIME = 900;     // 15 minutes
    /**
     * Consecutive failed logins allowed before lockout; this value is not converted.
     */
    public static final int DEFAULT_BAD_LOGIN_COUNT = 3;
    public static final boolean DEFAULT_ENABLE_PASSWORD_SALT = false;
    private static final boolean DEFAULT_USER_VALIDATION_REQUIRED = true;
    /*
     * UAMS Admin Default Constants
     * As system wide user these names can be superseded by the configuration.
     */
    public static final String UAMS_ADMIN_USER = new String("root");
    /**
     * Built with new String, so these are not compile-time constants: callers read the current
     * value instead of an inlined copy, and an == test against the literal is false, so compare
     * with equals.
     */
    public static final String UAMS_ADMIN_ROLE = new String("admin");


    /* UAMS encryption constant. */
    public static final String PN_UAMS_PEPPER = "PEPPER_PLACEHOLDER";

    /** UAMS classes */
    protected static final String DEFAULT_MANAGER_SERVICE_CLASS = "mellano.uamsimpl.shared.obj.manager.UamsManagerWrapper";

    /** UAMS strings */
    public static final String DEBUG_LOG_BUNDLE_NAME = "mellano.uamsimpl.shared.log.UamsEvents";


    public static final String DEFAULT_START_QUIET = "false";

    /** UAMS FILES */
    protected static final String UAMS_INI_FILE = "uams.properties";

    /** UAMS SYSTEM PROPERTIES */
    public static final String HOME_PROPERTY_NAME = "mellano.system.home";
    public static final String CONFIG_LOG_DIRECTORY = "mellano.uams.config.log.dir";

    /** UAMS SECURITY PROPERTIES */
    public static final String SECURITY_HOME_PROPERTY_NAME = "mellano.security.home";
    public static final String SECURITY_ROOT_PROPERTY_NAME = "mellano.security.root";

    /** Security policy values; recomputed from the configuration in the static initializer */
    public static long m_expiration_time = DEFAULT_EXPIRATION_TIME;
    /**
     * These hold raw day or second values only until the static initializer below replaces them
     * with milliseconds. They are public and not final, so any code can overwrite them afterwards.
     */
    public static long m_expiring_time = DEFAULT_EXPIRING_TIME;
    public static long m_lockout_time = DEFAULT_LOCKOUT_TIME;
    public static int m_bad_login_count = DEFAULT_BAD_LOGIN_COUNT;
    /**
     * Used as the startup password when none is given and none is forced, which skips the console
     * prompt.
     */
    public static String NONE_STARTUP_PASSWORD = "none";
    public static final String trueStringValues[] = {"true", "yes", "y", "1", Boolean.TRUE.toString()};

    /**
     * Loaded on demand by getUamsManager or assigned by setUamsManager; getUserStatus reads it
     * directly.
     */
    protected static volatile UamsManager m_manager = null;
    protected static UamsCredential m_cred = null;
    protected static UamsModuleManagment m_moduleManager = null;
    protected static boolean useMMS = false;
    public static final String PASSWORD_SALT = "password_salt";
    public static boolean m_is_userValidation_required = false;

    /**
     * Loads the module management and the security policy properties and,
     * when configured, starts the UAMS system.
     */
    static {
		/*
		 * useMMS is true unless the system property is explicitly set to "false".
		 */
		System.out.println(getVersionString());
		// The test is exact and case-sensitive: an unset value, "FALSE" or "no" all leave useMMS
		// true.
		useMMS = !"false".equals(System.getProperty(PN_USE_MMS));
		try {
		// This must come before any property read, because every getProperty* method delegates to
		// m_moduleManager. Failure throws InternalError, which fails class initialization, so
		// later uses of UamsSystem get NoClassDefFoundError.
		m_moduleManager = (UamsModuleManagment)Class.forName("mellano.uamsimpl.shared.module.UamsModuleManagmentServiceImpl").newInstance();
		} catch (Exception e) {
	    String msg = UamsException.getNestedMessage("UamsSystem fatal error: failed to load module management.", e);
	    System.out.println(msg);
	    throw new InternalError(msg);
		}

		/*
		 * Security policy properties.
		 */
		int val = getPropertyInt(PN_EXPIRATION_TIME, PN_SYS_PROPS_MODULE_NAME, DEFAULT_EXPIRATION_TIME);
		// The cast to long must come before the multiplication: 25 days is 2,160,000,000 ms,
		// already above Integer.MAX_VALUE. The default 1800 days gives 155,520,000,000 ms. A
		// configured 0 stays 0, which getExpirationTime reads as "never".
		m_expiration_time = (long)val * 24*3600 * 1000; // days => seconds => milliseconds
		val = getPropertyInt(PN_EXPIRING_TIME, PN_SYS_PROPS_MODULE_NAME, DEFAULT_EXPIRING_TIME);
		// 14 days gives 1,209,600,000 ms.
		m_expiring_time = (long)val * 24*3600 * 1000; // days => seconds => milliseconds
		val = getPropertyInt(PN_LOCKOUT_TIME, PN_SYS_PROPS_MODULE_NAME, DEFAULT_LOCKOUT_TIME);
		// 900 seconds gives 900,000 ms.
		m_lockout_time = (long)val * 1000; // seconds => milliseconds
		m_bad_login_count = getPropertyInt(PN_BAD_LOGIN_COUNT, PN_SYS_PROPS_MODULE_NAME, DEFAULT_BAD_LOGIN_COUNT);
		// Read without the system-properties module hint, and true when the property is missing.
		m_is_userValidation_required = getPropertyBoolean(PN_USER_NAME_VALIDATION_ENABLE, DEFAULT_USER_VALIDATION_REQUIRED);
	// Now we decide whether we should initialize UAMS here or not
		if (useMMS && getPropertyBoolean(PN_START_STATIC, true)) {
			// A blank or whitespace-only value counts as not set.
			String pwd = System.getProperty(PN_STARTUP_PWD);
			// If pwd NOT set
			if (pwd == null || pwd.trim().equals("")) {
				// Are we forcing it or not?
				if (!getPropertyBoolean(PN_STARTUP_FORCE_PWD, false)) {
					pwd = NONE_STARTUP_PASSWORD; // just bypass the password prompt
				}
			}
			// Still not set: the password is forced, so prompt for it
			if (pwd == null || pwd.trim().equals("")) {
					String prompt = "<< UAMS >> Please enter UAMS startup password: ";
					try {
					 pwd = UamsPasswordCredential.readPromptPassword(prompt);
					} catch (IOException e) {
						String msg = UamsException.getNestedMessage("UamsSystem fatal error: failed to read startup password.", e);
						System.out.println(msg);
						throw new InternalError(msg);
					}
			}
			// m_cred becomes the system credential that checkSystemCredential later compares
			// against.
			m_cred = new UamsPasswordCredential(pwd);

			System.out.println("<< UAMS >> Starting UAMS System...");

			// Start failures become InternalError and fail class initialization. Unchecked
			// exceptions from start are wrapped in ExceptionInInitializerError by the JVM.
			try {
				start(m_cred);
			} catch (UamsSecurityException e) {
				String msg = UamsException.getNestedMessage("UamsSystem fatal error: illegal access.", e);
				throw new InternalError(msg);
			} catch (UamsOperationException oe) {
				String msg = UamsException.getNestedMessage("UamsSystem fatal error: ", oe);
				throw new InternalError(msg);
			}
		}
    }


    /** Gets the UAMS property of the given name. If the property has not
     * been set, defaultValue is returned.
     *
     * @param property name of application property
     * @param defaultValue returns instead of a mission value
     * @return property value or defaultValue if no value has been set
     */

    public static final String getProperty(String property, String defaultValue) {

		// Valid only after the static initializer has loaded m_moduleManager.
		return m_moduleManager.getProperty(property, defaultValue);
    }


	/** Gets the integer UAMS property of the given name.
	 * If the property has not been set, defaultValue is returned.
	 *
	 * @param property name of application property
	 * @param defaultValue value returns instead of a missing value
	 * @return property integer value
	 */
    public static final int getPropertyInt(String property, int defaultValue) {
		return m_moduleManager.getPropertyInt(property, defaultValue);
    }

	/** Gets the integer UAMS property of the given name with the PROPERTY_SERVICE hint.
	 * If the property has not been set, defaultValue is returned.
	 *
	 * @param property name of application property
	 * @param defaultValue value returns instead of a missing value
	 * @return property integer value
	 */
    public static final int getPropertyInt(String property, String serviceName, int defaultValue) {
		return m_moduleManager.getPropertyInt(property, serviceName, defaultValue);
    }

    /** Gets the boolean UAMS property of the given name.
     * If the property has not been set, defaultValue is returned.
     *
     * @param property name of application property
     * @param defaultValue value returns instead of a missing value
     * @return property boolean value
     */
    public static final boolean getPropertyBoolean(String property, boolean defaultValue) {
		return m_moduleManager.getPropertyBoolean(property, defaultValue);
    }


    /** Gets the version of UAMS.
     * @return UAMS version
     */
    public static final long getVersion() {
	return UamsVersion.getVersion();
    }

    /** Gets the version string of UAMS.
     * @return UAMS version string
     */
    public static final String getVersionString() {
		return UamsVersion.getVersionString();
    }

    /** Gets the UamsManager currently active for UAMS instance,
     * loading the configured manager class on first use.
     * @return active UamsManager
     */
    public static final UamsManager getUamsManager() {
	// Double-checked lazy load. The configured class name wins; otherwise the wrapper is used when
	// useMMS is set, and the stub when it is not. The class needs a public no-argument
	// constructor.
	if (m_manager == null) {
	    synchronized(UamsSystem.class) {
		if (m_manager == null) {
		    String name;
		    String defaultManager = DEFAULT_MANAGER_SERVICE_CLASS;
		    try {
			// if useMMS property is set to false, UamsXXXStub classes should be instantiated,
			// otherwise - real implementations of Manager (used real UamsManager implementation)
			defaultManager = useMMS ? DEFAULT_MANAGER_SERVICE_CLASS : "mellano.uams.UamsManagerStub";
			name = getProperty(PN_MANAGER_SERVICE_CLASS, defaultManager);
			m_manager = (UamsManager)Class.forName(name).newInstance();
		    } catch (Exception e) {
			String msg = UamsException.getNestedMessage("UamsSystem error: failed to load UAMS manager class " + defaultManager, e);
			System.out.println(msg);
			// This throws Error, not Exception, so callers that catch Exception, such as isInRole,
			// do not intercept it.
			throw new Error(msg);
		    }
		}
	    }
	}
	return m_manager;
    }


    /** Sets new UamsManager and returns true on sucess.
     * Upon success, the newly assigned UamsManager
     * thereafter will be the one referred to by UAMS instance.
     *
     * @param cred password for access to UamsSystem and UamsManager
     * @param manager UamsManager being replaced
     * @return true if manager has been assigned
     */
    public synchronized static final boolean setUamsManager(UamsCredential cred, UamsManager manager) {
	// While no system credential is set (no static start, or MMS off), every credential is refused.
	if (!checkSystemCredential(cred))
	    return false;
	m_manager = manager;
	return true;
    }

    /** Gets the actual UAMS expiration time in milliseconds.
     * The UAMS returns expiration time based on its internal properties.
     * If a value of the expiration time in configuration is 0,
     * a user session will never expire and, stands for "no expiration".
     * @return specified expiration time
     */
    public static final long getExpirationTime() {
	// This returns an absolute deadline, not a duration, e.g. now + 155,520,000,000 ms for 1800
	// days. 0 means no expiration.
	return (m_expiration_time != 0) ? (System.currentTimeMillis() + m_expiration_time) : 0;
    }

    /** Gets the actual UAMS expiring time in milliseconds.
     * The UAMS returns expiring time based on its internal properties.
     * @return the expiring time
     */
    public static final long getExpiringTime() {
		return m_expiring_time;
    }

    /** Gets the actual UAMS lockout time in milliseconds.
     * The UAMS returns lockout time based on its internal properties.
     * @return the lockout time
     */
    public static final long getLockoutTime() {
		return m_lockout_time;
    }

    /** Gets the maximum number of consecutive bad logins.
     * The UAMS returns corresponding value based on its internal properties.
     * @return count of bad logins
     */
    public static final long getMaxBadLogin() {
		// The int count is widened to long.
		return m_bad_login_count;
    }

    /** Gets the user status in form of comilation of status flags. The binary data
     * specifies the comilation as a logical OR of available status flags.
     * @param name user name
     * @return status of the user
     */
    public static final long getUserStatus(String name) throws UamsException {
		// This uses m_manager without loading it, so it fails until getUamsManager or
		// setUamsManager has run. The user is fetched with a null session.
		if (m_manager == null) {
	    		System.err.println("Uams manager is not initialized.");
	    		throw new Error("Uams manager is not initialized.");
		}
		UamsUser user = m_manager.getUser(null, name);
		return user.flagsToLong();
    }

    /**
     * Gets the name of the UAMS administrator. These are defaults
     * that can be superseded by the configuration.
     */
    public static final String getAdminUserName() {
        // This returns the built-in constant; no configuration lookup happens here.
        return UAMS_ADMIN_USER;
    }

    /** Gets the name of the UAMS admin role. These are defaults
     * that can be superseded by the configuration.
     */
    public static final String getAdminRoleName() {
        return UAMS_ADMIN_ROLE;
    }

    /***********************************************/
    /***** INTERNAL METHODS FOR UAMS ONLY !!! ******/
    /***********************************************/

    /** Used internally by UAMS methods to make sure caller is an UAMS.
     * @return true if caller is UAMS
     */
    protected static boolean checkSystemCredential(UamsCredential cred) {
		// The parameter type already guarantees the class, so this only rejects null. A credential
		// that passes check() with 0 replaces the stored one.
		if (cred instanceof UamsCredential) {
			if (m_cred != null && m_cred.check(cred) == UamsCredential.CHECKED) {
				m_cred = cred;
				return true;
			}
		}
		return false;
    }

	/**
	 * These methods delegate directly to the module manager loaded in the static initializer.
	 */
	public static UamsService getService (Object session, String serviceName) throws UamsSecurityException, UamsNotFoundException{
		return m_moduleManager.getService(session, serviceName);
	};
	public static UamsService getService (Object session, int serviceIndex) throws UamsNotFoundException, UamsSecurityException{
		return m_moduleManager.getService(session, serviceIndex);
	};
	public static int getServiceIndex (Object session, String serviceName) throws UamsSecurityException, UamsNotFoundException{
		return m_moduleManager.getServiceIndex(session, serviceName);
	};

	public static UamsServiceAccessInfo[] publishServices (Object session) throws UamsSecurityException{
		return m_moduleManager.publishServices(session);
	};

	public static void start (UamsCredential cred) throws UamsSecurityException, UamsOperationException{
		m_moduleManager.start(cred);
	};
	public static void stop (UamsCredential cred) throws UamsSecurityException, UamsOperationException{
		m_moduleManager.stop(cred);
	};
	public static void activate (UamsCredential cred) throws UamsSecurityException, UamsOperationException{
		m_moduleManager.activate(cred);
	};
	public static void deactivate (UamsCredential cred) throws UamsSecurityException, UamsOperationException{
		m_moduleManager.deactivate(cred);
	};


	public static void activateService (UamsCredential cred, String serviceName) throws UamsSecurityException, UamsNotFoundException, UamsOperationException, UamsNotFoundException{
		m_moduleManager.activateService(cred, serviceName);
	};
	public static void deactivateService (UamsCredential cred, String serviceName) throws UamsSecurityException, UamsNotFoundException, UamsOperationException{
		m_moduleManager.deactivateService(cred, serviceName);
	};

	public static void activateService (UamsCredential cred, int serviceIndex) throws UamsSecurityException, UamsNotFoundException, UamsOperationException{
		m_moduleManager.activateService(cred, serviceIndex);
	};
	public static void deactivateService (UamsCredential cred, int serviceIndex) throws UamsSecurityException, UamsNotFoundException, UamsOperationException{
		m_moduleManager.deactivateService(cred, serviceIndex);
	};

	public static boolean isUserValidationRequired() {return m_is_userValidation_required;}

	public static void main(String[] args) {
	    // Prints every JVM system property, which helps check the property names above.
	    System.out.println(System.getProperties());
	}
}
