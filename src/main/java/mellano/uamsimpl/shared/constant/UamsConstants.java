package mellano.uamsimpl.shared.constant;

/**
 * String constants used in UAMS implementation.
 * 
 */
public interface UamsConstants
{
    /**
     * The maximum possible size of the in-memory representation of any String
     * parameter passed to any UAMS operation.
     */
    int       MAX_STRING_LENGTH             = 2000;

    /** The name of the UAMS CTC crypto resource. */
    String UAMS_CTC_CRYPTO_RESOURCE = "uams.ctc.encryption";
    /**
     * The key for storing object name to pass to providers
     */
    String OBJECT_NAME = "ObjectName";
    /**
     * The key for storing login name to pass to providers
     */
    String LOGIN_NAME = "LoginName";

    /**
     * The system property key holding the application id argument
     */
    String APPLICATION_ID_KEY = "appId";

    /**
     * The systems property key holding the environment argument
     */
    String ENV_KEY = "Env";

    /**
     * The key for storing operator id to pass to providers
     */
    String OPERATOR_ID = "OperatorID";

    /**
     * The key for storing user name in map objects
     */
    String USER_ID = "userId";

    /**
     * The key for storing user roles in map objects
     */
    String ROLE_LIST = "roleList";

    /**
     * The key for storing user roles in map objects
     */
    String USER_ROLES = "userRoles";

    /**
     * The key for storing user role in map objects
     */
    String USER_ROLE = "userRole";

    /**
     * The key for storing user profile map in map objects
     */
    String USER_PROFILE = "userProfile";

    /**
     * The page size.
     */
    int PAGE_SIZE = 20;

    /*
     * Weblogic roles returned for the current JAAS subject
     */
    String WEBLOGIC_ROLE_LIST = "WeblogicRoleList";

    //
    // Keys for the map object returned by getUserProfile method
    //
    String FULL_NAME = "FullName";

    /**
     * Unlike the other profile keys, this value starts in lower case. String keys match only with
     * the same case, so use the constant rather than retyping the text.
     */
    String DESCRIPTION = "description";

    String DISPLAYABLE_NAME = "DisplayableName";

    String EMAIL = "Email";

    String WORK_POSITION = "WorkPosition";

    String DEPARTMENT = "Department";

    String WORKING_HOURS = "WorkingHours";

    String ADDRESS = "Address";

    String PHONE = "Phone";

    String MAX_SESSIONS = "MaxSessions";

    String SESSION_EXPIRATION_TIME = "SessionExpirationTime";

    String SESSION_IDLE_TIME = "SessionIdleTime";

    String UPDATEABLE = "Updateable";

    String LAST_LOGIN_DATE = "LastLoginDate";

    String LAST_BAD_LOGIN_DATE = "LastBadLoginDate";

    String EXPIRATION_DATE = "ExpirationDate";

    String EFFECTIVE_DATE = "EffectiveDate";

    String USER_STATUS = "UserStatus";


    //
    // Keys for storing values in the JAAS subject
    //
    String UAMS_USER_NAME_KEY = "UamsUsername";

    String UAMS_PASSWORD_KEY = "UamsPassword";

    /**
     * This is a separate key from UAMS_PASSWORD_KEY, so the current and the new password can be
     * held in the subject at the same time.
     */
    String UAMS_NEW_PASSWORD_KEY = "UamsNewPassword";

    String UAMS_TICKET_KEY = "UamsTicket";

    String UAMS_TARGET_KEY = "UamsTarget";

    String UAMS_CLIENT_HOST_KEY = "UamsClientHost";

    String UAMS_ACCESS_HOST_KEY = "UamsAccessHost";

    /**
     * UamsProfile in the subject is a different key from userProfile used in map objects. The two
     * are not interchangeable.
     */
    String UAMS_PROFILE_KEY = "UamsProfile";

    //
    // Keys for storing the UAMS session in the WebLogic HTTP session
    //
    String UAMS_SESSION_KEY = "UAMS_SESSION";

    String SECRET_STRING = "SecretString";

    String LOCALE = "Locale";

    /**
     * Dotted lower-case keys such as these, and the login.* and session.in.db keys below, use a
     * different naming style from the capitalised keys. Only the exact text is matched.
     */
    String CALLBACK_NAME = "callback.name";

    String CALLBACK_CONTEXT = "callback.context";


    /**
     * The key for storing login timestamp to pass to providers
     */
    String LOGIN_TIMESTAMP = "login.timestamp";

    /**
     * The key for storing model cache entry to pass to providers
     */
    String LOGIN_CACHE_KEY = "login.cache.key";

    /**
     * The key for storing impersonated user's login Name to pass to providers
     */
    String IMPERSONATED_LOGIN = "ImpersonatedLogin";

    /**
     * The key flagging whether the session is kept in the DB.
     */
    String SESSION_IN_DB = "session.in.db";

    /**
     * Indicates in uams.properties file if UAMS is system or not
     */
    String UAMS_SYSTEM = "UamsSystem";

    /**
     * Disables the provider generation mechanism
     */
    String PROVIDER_GENERATION_DISABLED
                        = "providerGenerationDisabled";
}
