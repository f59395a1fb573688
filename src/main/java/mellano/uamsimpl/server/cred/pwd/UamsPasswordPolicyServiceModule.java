package mellano.uamsimpl.server.cred.pwd;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordGenerationService;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uams.cred.UamsPasswordVerificationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.pwd.PasswordHistory;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Module that verifies passwords and generates random ones against a policy read in init.
 * Restrictions passed per call are merged with this policy before use.
 */
public class UamsPasswordPolicyServiceModule extends UamsAbstractModule 
{
	// --- Password Policy Specific Property Names
	// --------------------------------------------

	/**
	 * Minimal password length property name, including numeric, and
	 * alpha-numeric special characters. See
	 * {@link UamsPasswordPolicyInfo#setMinimalLength}.
	 */
	protected static final String PN_PASSWORD_MINIMUM_LENGTH = "policy.password.length.min";

	/**
	 * Default minimal length for a password. It is used in case the password
	 * doesn't supply a property for the minimum length property name.
	 */
	protected static final int DEFAULT_PASSWORD_MINIMUM_LENGTH = 4;

	/**
	 * Maximal password length property name. See
	 * {@link UamsPasswordPolicyInfo#setMaximalLength}.
	 */
	protected static final String PN_PASSWORD_MAXIMUM_LENGTH = "policy.password.length.max";

	/**
	 * Default maximal password length in case the {@link #PN_PASSWORD_MAXIMUM_LENGTH}
	 * property was not supplied.
	 */
	protected static final int DEFAULT_PASSWORD_MAX_LENGTH_LIMIT = 240;

	/**
	 * Lower case alphabetical minimal characters required for a password. See
	 * {@link UamsPasswordPolicyInfo#setLowerCaseMin}.
	 */
	protected static final String PN_ALPHABETIC_LOWER = "policy.password.alpha.low.min";

	/**
	 * Default number of lower case alphabetical characters required for a
	 * password, in case {@link #PN_ALPHABETIC_LOWER} wasn't supplied to declare
	 * a different number.
	 */
	protected static final int DEFAULT_ALPHABETIC_LOWER = 0;

	/**
	 * Upper case alphabetical minimal characters required for a password. See
	 * {@link UamsPasswordPolicyInfo#setUpperCaseMin}.
	 */
	protected static final String PN_ALPHABETIC_CAPITAL = "policy.password.alpha.capital.min";

	/**
	 * Default number of upper case alphabetical characters required for a
	 * password, in case {@link #PN_ALPHABETIC_CAPITAL} wasn't supplied to
	 * declare a different number.
	 */
	protected static final int DEFAULT_ALPHABETIC_CAPITAL = 0;

	/**
	 * Numeric characters minimal characters required for a password. See
	 * {@link UamsPasswordPolicyInfo#setNumericMin}.
	 */
	protected static final String PN_NUMERIC = "policy.password.numeric.min";

	/**
	 * Default number of numeric characters required for a password, in case
	 * {@link #PN_NUMERIC} wasn't supplied to declare a different number.
	 */
	protected static final int DEFAULT_NUMERIC = 0;

	/**
	 * Non-alpha-numeric characters (e.g. @,$,etc) minimal characters required
	 * for a password. See {@link UamsPasswordPolicyInfo#setNonAlphaNumMin}.
	 */
	protected static final String PN_NON_ALPHANUMERIC = "policy.password.nonAlphaNumeric.min";

	/**
	 * Default number of non-alpha-numeric characters required in a password, in
	 * case {@link #PN_NON_ALPHANUMERIC} wasn't supplied to declare a different
	 * number.
	 */
	protected static final int DEFAULT_NON_ALPHANUMERIC = 0;

	/**
	 * Minimal number of consecutive identical characters in a password to
	 * disallow. See {@link UamsPasswordPolicyInfo#setConsecCharsNum}.
	 */
	protected static final String PN_CHECK_CONSEC_CHARS = "policy.password.check.consecutive.letters";

	/**
	 * Default number of consecutive identical characters in a password, in case
	 * {@link #PN_CHECK_CONSEC_CHARS} wasn't supplied to declare a different
	 * number.
	 */
	protected static final int DEFAULT_CHECK_CONSEC_CHARS = 0;

	/**
	 * Minimal number of consecutive ascending characters in a password to
	 * disallow. See {@link UamsPasswordPolicyInfo#setAscendCharsNum}.
	 */
	protected static final String PN_CHECK_ASCEND_CHARS = "policy.password.check.ascend.letters";

	/**
	 * Default number of consecutive ascending characters in a password, in case
	 * {@link #PN_CHECK_ASCEND_CHARS} wasn't supplied to declare a different
	 * number.
	 */
	protected static final int DEFAULT_CHECK_ASCEND_CHARS = 0;

	/**
	 * Flag declaring whether to compare the user id of a user as part of a
	 * password. If true then it will be checked that a password does not
	 * contain the user id. See
	 * {@link UamsPasswordPolicyInfo#setCheckUserId}.
	 */
	protected static final String PN_CHECK_USER_ID = "policy.password.check.userid";

	/**
	 * Default flag that determines if the user id of user is cheacked being
	 * part of a password, in case {@link #PN_CHECK_USER_ID} wasn't supplied to
	 * declare a different flag.
	 */
	protected static final boolean DEFAULT_CHECK_USER_ID = false;

	/**
	 * File name of bad pattern to disallow. See
	 * {@link UamsPasswordPolicyInfo#setBadPatternsFile}.
	 */
	protected static final String PN_BAD_PATTERNS_FILE = "policy.password.badPatterns.file";

	/**
	 * Default file name for bad patterns to disallow, in case
	 * {@link #PN_BAD_PATTERNS_FILE} wasn't supplied to declare a different file
	 * name. It is set to null.
	 */
	protected static final String DEFAULT_BAD_PATTERNS_FILE = null;

	/**
	 * Regular expression pattern a password must match. See
	 * {@link UamsPasswordPolicyInfo#setRegExpPattern}.
	 */
	protected static final String PN_PASSWORD_REGEXP_PATTERN = "policy.password.regexp.pattern";

	/**
	 * Default regular expression pattern a password must match. It is set to null.
	 */
	protected static final String DEFAULT_PASSWORD_REGEXP_PATTERN = null;

	/**
	 * Password history size. See
	 * {@link UamsPasswordPolicyInfo#setCredHistorySize}.
	 */
	protected static final String PN_PASSWORD_HISTORY_SIZE = "credhistory.size";

	/**
	 * Password history date\time check threshold, defined in calendar days. See
	 * {@link UamsPasswordPolicyInfo#setPwdHistoryThresholdDays}.
	 */

	protected static final String PN_USR_CREDHISTORY_TIME_DAYS = "credhistory.time.days";

	/**
	 * Password history date\time check enable, see
	 * {@link UamsPasswordPolicyInfo#setEnablePwdHistoryDays}.
	 */
	protected static final String PN_ENABLE_USR_CREDHISTORY_TIMECHECK = "enable.credhistory.timecheck";

	/**
	 * Default password history size, in case {@link #PN_PASSWORD_HISTORY_SIZE}
	 * wasn't supplied to declare a different number.
	 */
	protected static final int DEFAULT_PASSWORD_HISTORY_SIZE = 12;

	/**
	 * Default password history date\time check threshold, in case
	 * {@link #PN_USR_CREDHISTORY_TIME_DAYS} wasn't supplied to declare a different number.
	 */
	protected static final int DEFAULT_USR_CREDHISTORY_TIME_DAYS = 120;

	/**
	 * Default password history date\time check enable, in case
	 * {@link #PN_ENABLE_USR_CREDHISTORY_TIMECHECK} wasn't supplied to declare a different number.
	 */
	protected static final boolean DEFAULT_ENABLE_USR_CREDHISTORY_TIMECHECK = false;

	/**
	 * The property name of the password history list.
	 */
	protected static final String PASSWORD_HISTORY = "password_history";

	/**
	 * Constants that hold the string representation of capital ABC characters.
	 */
	protected static final String CAP_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Constants that hold the string representation of lower case abc characters.
	 */
	protected static final String LOW_CHARS = "abcdefghijklmnopqrstuvwxyz";

	/**
	 * Constants that hold the string representation of numeric characters.
	 */
	protected static final String NUM_CHARS = "1234567890";

	/**
	 * Constants that hold the string representation of non-alpha-numeric characters.
	 */
	protected static final String NONALPHANUM_CHARS = "~!@#$%^&*()_+|=-[]{}'.,:;?<>";

	/**
	 * Constant that holds all possible characters for a password.
	 */
	protected static final String ALL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" // ABC characters
			+ "abcdefghijklmnopqrstuvwxyz" // abc characters
			+ "1234567890" // numeric characters
			+ "~!@#$%^&*()_+|=-[]{}'.,:;?<>"; // non-alpha-numeric

	/**
	 * The property name of the random algorithm to use
	 */
	protected static final String PN_RANDOM_ALGORITHM_NAME = "random.algorithm";

	/**
	 * The default random algorithm to be used
	 */
	protected static final String DEFAULT_RANDOM_ALGORITHM = "SHA1PRNG";

	/**
	 * The property name that contains a list of additional properties to be
	 * checked.
	 */
	protected static final String PN_CHECKED_PROPERTIES = "checked.properties";

	/**
	 * The default list of properties to be checked.
	 */
	protected static final String[] DEFAULT_CHECKED_PROPERTIES = null;

	/**
	 * The property name that contains the number of trials to be used to try to
	 * generate random
	 */
	protected static final String PN_NUM_OF_TRIALS = "num.of.trials";

	/**
	 * The default number of trials to generate password.
	 */
	protected static final int DEFAULT_NUM_OF_TRIALS = 30;

	// --- Externalized Strings used by this Module
	// -------------------------------------------

	protected static final String PWD_VERIFICATION_MIN_LENGTH = "PASSWORDVERIFICATION.pwd_min_length";

	/**
	 * Keys of localized messages looked up through UamsLanguageResource. Most messages are
	 * formatted with the configured limit or the offending string as their argument.
	 */
	protected static final String PWD_VERIFICATION_MAX_LENGTH = "PASSWORDVERIFICATION.pwd_max_length";

	protected static final String PWD_VERIFICATION_MIN_LOWER_CASE = "PASSWORDVERIFICATION.pwd_min_lower_case";

	protected static final String PWD_VERIFICATION_MIN_UPPER_CASE = "PASSWORDVERIFICATION.pwd_min_upper_case";

	protected static final String PWD_VERIFICATION_MIN_DIGITS = "PASSWORDVERIFICATION.pwd_min_digits";

	protected static final String PWD_VERIFICATION_MIN_NONALPHANUMERIC = "PASSWORDVERIFICATION.pwd_min_nonalphanumeric";

	protected static final String PWD_VERIFICATION_CONSECUTIVE_CHARS = "PASSWORDVERIFICATION.pwd_consecutive_chars";

	protected static final String PWD_VERIFICATION_ASCENDING_CHARS = "PASSWORDVERIFICATION.pwd_ascending_chars";

	protected static final String PWD_VERIFICATION_BAD_PATTERN = "PASSWORDVERIFICATION.pwd_bad_pattern";

	protected static final String PWD_VERIFICATION_REGEXP_PATTERN = "PASSWORDVERIFICATION.pwd_regexp_pattern";

	protected static final String PWD_VERIFICATION_ILLEGAL_REGEXP_PATTERN = "PASSWORDVERIFICATION.pwd_illegal_regexp_pattern";

	protected static final String PWD_VERIFICATION_CHECK_STRING = "PASSWORDVERIFICATION.pwd_check_string";

	/**
	 * Determines if user's password contains salt
	 */
	private boolean m_enableSaltForPassword = false;

	// --- Members
	// -------------------------------------------------------------------------

	/**
	 * Holds the random object to be used in password generation
	 */
	protected SecureRandom m_rand = null;

	/**
	 * The Password restriction information object, holds all the restrictions
	 * declared for the service.
	 */
	protected UamsPasswordPolicyInfo m_pwdPolicyInfo = null;

	/**
	 * Indicates how many trials to generate a password will a verify service
	 * attempt to do, in case that the verification was not successful with the
	 * randomly generated password.
	 */
	protected int m_numOfTrials;

	// --- Constructor(s)
	// ------------------------------------------------------------------------

	/**
	 * Constructs a Password Verification Policy Module. No special handling for
	 * construction is required, the init method is where all the action happens.
	 */
	public UamsPasswordPolicyServiceModule()
	{
		// Nothing to do in construction
	}

	// --- Overridden UamsAbstractModule Methods
	// -------------------------------------------

	/**
	 * Init the module.
	 * <p>
	 * The provided config properties are used to initialize the following
	 * attributes:
	 * <ul>
	 * <li>policy.password.length.min - minimal password length. (Default @value
	 * {@link #DEFAULT_PASSWORD_MINIMUM_LENGTH}).</li>
	 * <li>policy.password.length.max - maximal password length. (Default @value
	 * {@link #DEFAULT_PASSWORD_MAX_LENGTH_LIMIT})</li>
	 * <li>policy.password.alpha.low.min - the number of lower case characters
	 * that a password must have. (Default @value
	 * {@link #DEFAULT_ALPHABETIC_LOWER}).</li>
	 * <li>policy.password.alpha.capital.min - the number of upper case
	 * characters a password must have. (Default @value
	 * {@link #DEFAULT_ALPHABETIC_CAPITAL})</li>
	 * <li>policy.password.numeric.min - the number of numeric (digital)
	 * characters the password must have. (Default @value
	 * {@link #DEFAULT_NUMERIC}).</li>
	 * <li>policy.password.nonAlphaNumeric.min - the number non alpha numeric
	 * characters (special characters) the password must have. (Default @value
	 * {@link #DEFAULT_NON_ALPHANUMERIC}).</li>
	 * <li>policy.password.check.consecutive.letters - the maximum number of
	 * consecutive characters a password must not have. (Default @value
	 * {@link #DEFAULT_CHECK_CONSEC_CHARS}).</li>
	 * <li>policy.password.check.ascend.letters - the maximum number of ascending
	 * characters the password must not have. (Default @value
	 * {@link #DEFAULT_CHECK_ASCEND_CHARS})</li>
	 * <li>policy.password.check.userid - does the password check the uers ID is
	 * a substring of the password? (Default @value
	 * {@link #DEFAULT_CHECK_USER_ID}).</li>
	 * <li>policy.password.badPatterns.file - the path to the file containing bad
	 * patterns. (Default @value {@link #DEFAULT_BAD_PATTERNS_FILE}).</li>
	 * <li>policy.password.regexp.pattern - regular expression a password is
	 * checked against. (Default @value
	 * {@link #DEFAULT_PASSWORD_REGEXP_PATTERN}).</li>
	 * <li>credhistory.size - the number of last password used by a
	 * user to disallow when defining a new password. (Default @value
	 * {@link #DEFAULT_PASSWORD_HISTORY_SIZE})</li>
	 * </ul>
	 * 
	 * @param ctx
	 *          - manages the module state, allows the module to register to get
	 *          notifications of events.
	 * @param props
	 *          - Configuration properties of the module.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException 
	{
		// First allow the super class to initialize
		super.init(ctx, props);

		// --- Read the module configuration and construct the password policy info
		m_pwdPolicyInfo = new UamsPasswordPolicyInfo();

		// Minimal Length
		m_pwdPolicyInfo.setMinimalLength(props.getInt(PN_PASSWORD_MINIMUM_LENGTH,DEFAULT_PASSWORD_MINIMUM_LENGTH));

		// Maximal Length
		m_pwdPolicyInfo.setMaximalLength(props.getInt(PN_PASSWORD_MAXIMUM_LENGTH,DEFAULT_PASSWORD_MAX_LENGTH_LIMIT));

		// Minimum number of lower case letters
		m_pwdPolicyInfo.setLowerCaseMin(props.getInt(PN_ALPHABETIC_LOWER,DEFAULT_ALPHABETIC_LOWER));

		// Minimum number of upper case letters
		m_pwdPolicyInfo.setUpperCaseMin(props.getInt(PN_ALPHABETIC_CAPITAL,DEFAULT_ALPHABETIC_CAPITAL));

		// Minimum number of numeric characters
		m_pwdPolicyInfo.setNumericMin(props.getInt(PN_NUMERIC, DEFAULT_NUMERIC));

		// Minimum number of Non-alpha numeric characters (i.e. @,$, etc.)
		m_pwdPolicyInfo.setNonAlphaNumMin(props.getInt(PN_NON_ALPHANUMERIC,DEFAULT_NON_ALPHANUMERIC));

		// Number of consecutive identical characters to disallow
		m_pwdPolicyInfo.setConsecCharsNum(props.getInt(PN_CHECK_CONSEC_CHARS,DEFAULT_CHECK_CONSEC_CHARS));

		// Number of consecutive ascending characters to disallow
		m_pwdPolicyInfo.setAscendCharsNum(props.getInt(PN_CHECK_ASCEND_CHARS,DEFAULT_CHECK_ASCEND_CHARS));

		// Check User ID is a substring of the password?
		m_pwdPolicyInfo.setCheckUserId(props.getBoolean(PN_CHECK_USER_ID,DEFAULT_CHECK_USER_ID));

		// File with bad patterns to disallow in password
		m_pwdPolicyInfo.setBadPatternsFile(props.getString(PN_BAD_PATTERNS_FILE,DEFAULT_BAD_PATTERNS_FILE));

		// Regular expression pattern the password must match
		m_pwdPolicyInfo.setRegExpPattern(props.getString(PN_PASSWORD_REGEXP_PATTERN,DEFAULT_PASSWORD_REGEXP_PATTERN));

		// Password History Size. Defined by the maximum number of passwords used,
		// 12 by default.
		m_pwdPolicyInfo.setCredHistorySize(props.getInt(PN_PASSWORD_HISTORY_SIZE,DEFAULT_PASSWORD_HISTORY_SIZE));

		// Password History threshold. Defined in days, 120 by default.
		m_pwdPolicyInfo.setPwdHistoryThresholdDays(props.getInt(PN_USR_CREDHISTORY_TIME_DAYS,DEFAULT_USR_CREDHISTORY_TIME_DAYS));

		// Password History threshold enable. Defined by boolean flag, false by default.
		m_pwdPolicyInfo.setEnablePwdHistoryDays(props.getBoolean(PN_ENABLE_USR_CREDHISTORY_TIMECHECK,DEFAULT_ENABLE_USR_CREDHISTORY_TIMECHECK));

		// Get the list of what properties should be checked
		m_pwdPolicyInfo.setPropsForCheck(props.getStringArray(PN_CHECKED_PROPERTIES, DEFAULT_CHECKED_PROPERTIES));

		// Sum the minimal length and verify that it makes sense.
		getSumMinimalLength(m_pwdPolicyInfo);

		// The salt flag comes from the system properties, not from the module's configuration
		// properties.
		m_enableSaltForPassword = UamsSystem.getPropertyBoolean("enable.password.salt", false);

		// Get the algorithm of the random generator and create its instance
		// --- Create the random object
		String name = props.getString(PN_RANDOM_ALGORITHM_NAME,DEFAULT_RANDOM_ALGORITHM);
		try 
		{
			// An unknown algorithm name fails init with an operation exception.
			m_rand = SecureRandom.getInstance(name);
		} 
		catch (NoSuchAlgorithmException nsae) 
		{
			throw new UamsOperationException("Cannot create an instance of a secure random algorithm. ",nsae);
		}

		// Init the number of trials - the number of times to attempt to generate
		// a password, in case that verification failed on the randomly generated
		// one.
		m_numOfTrials = props.getInt(PN_NUM_OF_TRIALS, DEFAULT_NUM_OF_TRIALS);
	}

	/**
	 * Returns the effective minimum length. This is the larger of the configured minimal length
	 * and the sum of the per-class minimums, since a password must hold every required character.
	 * Example: 2 capitals, 2 lower case, 1 non-alphanumeric and 3 digits sum to 8. With a
	 * configured minimum of 4 the result is 8, and with a maximum of 6 this throws. init calls it
	 * only for this check and ignores the value.
	 */
	protected int getSumMinimalLength(UamsPasswordPolicyInfo restrictions) throws UamsOperationException 
	{
		// ---- Calculate minimum length by summing the minimum needed lengths
		int min = restrictions.getUpperCaseMin()
				+ restrictions.getLowerCaseMin()
				+ restrictions.getNonAlphaNumMin()
				+ restrictions.getNumericMin();

		// ----- The configured minimal length applies when it is larger than the sum
		min = Math.max(min, restrictions.getMinimalLength());

		// ---- Verify maximum is greater than minimum
		int max = restrictions.getMaximalLength();
		if (min > max) 
		{
			// ERROR - Min > Max
			throw new UamsOperationException("The calculated minimum " + "password length "
					+ min + " is greater than the maximum " + "password length "
					+ max);
		}
		return min;
	}

	/**
	 * Terminate the module, free any allocated resources.
	 */
	public void terminate() throws UamsOperationException 
	{
		// Free random object allocated resources
		super.terminate();
		// After terminate the random generator is gone. Generation through this module's services
		// then throws NullPointerException until init runs again.
		m_rand = null;
	}

	// --- Implementation of abstract AbstractModule Methods
	// ---------------------------------

	/**
	 * Creates the service, an instance of the inner class that implements the
	 * {@link UamsPasswordVerificationService} and
	 * {@link UamsPasswordGenerationService} interfaces.
	 */
	protected UamsService createService() throws UamsOperationException 
	{
		// Each call creates a new inner service. All instances share this module's policy, random
		// generator and trial count.
		return new PasswordPolicyService();
	}

	/**
	 * Provides an implementation for UAMS services , the
	 * UamsPasswordVerificationService<BR>
	 * UamsPasswordGenerationService.<BR>
	 * 
	 * Please refer to the interfaces to understand the service functionality
	 * implemented here.
	 */
	protected class PasswordPolicyService implements UamsPasswordVerificationService, UamsPasswordGenerationService 
	{
		// --- UamsPasswordVerificationService Methods Implementation
		// --------------------------------

		/**
		 * Verifies a password given its user ID and password policy restrictions.
		 * The password policy restrictions holds the various restrictions that have
		 * to be met in order to verify the password.
		 * 
		 * @param session
		 *          - security session used for validation if needed
		 * @param password
		 *          - The cleartext password that is checked.
		 * @param userId
		 *          - The user ID of the password.
		 * @param restrictions
		 *          - Restrictions that have to be met for the password to be valid.
		 * @return True if and only if the password was verified successfully
		 *         according to the provided restrictions, False otherwise.
		 */
		public boolean verify(Object session, char[] password, String userId,UamsPasswordPolicyInfo restrictions) throws UamsSecurityException,
				UamsVerificationException, UamsOperationException 
		{
			// Call verify with plain text cleartext password
			return verify(session, password, (UamsUser) null, userId, restrictions);
		}

		/**
		 * Verifies a password given its user key and the password policy
		 * restrictions.
		 * 
		 * @param session
		 *          - security session used for validation if needed
		 * @param password
		 *          - The cleartext password that is checked.
		 * @param user
		 *          - The user object of the password.
		 * @param restrictions
		 *          - Restrictions that have to be met for the password to be valid.
		 * 
		 * @return True if and only if the password was verified successfully
		 *         according to the provided restrictions, False otherwise.
		 */
		public boolean verify(Object session, char[] password, UamsUser user,UamsPasswordPolicyInfo restrictions) throws UamsSecurityException,
				UamsVerificationException, UamsOperationException 
		{
			// Call verify with plain text cleartext password
			return verify(session, password, user, null, restrictions);
		}

		/**
		 * Verifies a password given only its policy restrictions.
		 * 
		 * The password policy restrictions holds the various restrictions that have
		 * to be met in order to verify the password.
		 * 
		 * @param session
		 *          - security session used for validation if needed
		 * @param password
		 *          - The cleartext password that is checked.
		 * 
		 * @param restrictions
		 *          - Restrictions that have to be met for the password to be valid.
		 * @return True if and only if the password was verified successfully
		 *         according to the provided restrictions, False otherwise.
		 */
		public boolean verify(Object session, char[] password, UamsPasswordPolicyInfo restrictions) throws UamsSecurityException,
		    UamsVerificationException, UamsOperationException 
		{
			// Call verify with plain text cleartext password
			return verify(session, password, (UamsUser) null, (String) null,restrictions);
		}

		/**
		 * This method implements the password verification business logic.
		 * Depending on the arguments supplied with the verifications request the
		 * following checks are validated as shown below:
		 * <p>
		 * All:<BR>
		 * - Password length.<BR>
		 * - Number of alpha numeric chars.<BR>
		 * - Number of Non alpha numeric chars.<BR>
		 * - Number of consecutive chars.<BR>
		 * - Number of ascending chars.<BR>
		 * - Is not a bad pattern<BR>
		 * Conditionally:<BR>
		 * - if Check User Id value is set to True - the User Id is a substring of
		 * the password<BR>
		 */
		protected boolean verify(Object session, char[] password, UamsUser user,String userId, 
				/*
		     * Password restriction that should be validated against the given
		     * password. The password policy holds the following restrictions:
		     * - Minimum Length.
		     * - Maximum Length.
		     * - Number of alpha lower case chars.
		     * - Number of alpha upper case chars.
		     * - Number of numeric chars.
		     * - Number of Non alpha numeric chars.
		     * - Number of consecutive chars.
		     * - Number of ascend chars.
		     * - Check User Id is a substring of the password flag.
		     * - File with bad patterns
		     * - Regular expression pattern
		     */
				UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsSecurityException,  UamsVerificationException, UamsOperationException 
		{
			// Get the real password restriction as it should be used, taking into
			// account the service policy and the given policy, filling holes using
			// the service policy information for a pass using the maximal restriction
			pwdPolicyInfo = getPasswordPolicyInfo(pwdPolicyInfo);

			/*
			 * Check all required conditions, and return the verification result. The
			 * password restriction info should also hold the user ID if user ID
			 * checking is required.
			 */
			return verifyPwd(session, password, user, userId, pwdPolicyInfo);
		}

		/*
		 * Check all password restrictions that were declared and used for
		 * verification
		 */
		protected boolean verifyPwd(Object session, char[] password, UamsUser user,String userId, 
					/*
           * Password restriction that should be validated against the given
           * password. The password policy holds the following restrictions:
           * - Minimum Length.
           * - Maximum Length.
           * - Number of alpha lower case chars.
           * - Number of alpha upper case chars.
           * - Number of numeric chars.
           * - Number of Non alpha numeric chars.
           * - Number of consecutive chars.
           * - Number of ascend chars.
           * - Check User Id is a substring of the password flag.
           * - File with bad patterns
           * - Regular expression pattern
           */
					UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsSecurityException, UamsVerificationException,  UamsOperationException 
		{
			// First thing should be to check for empty password
			if (password.length <= 0) 
			{
				// Drop a log indicating a verification error
				UamsVerificationException uve = new UamsVerificationException(700002);
				// An empty password fails first, with 700002, before the user is resolved or any
				// other check runs.
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, uve);
				throw uve;
			}

			// Set the user ID if user is not null
			if (user != null) 
			{
				// Obtain user id from user
				userId = user.getName();
			} 
			else 
			{
				// If user object not supplied try to obtain it using the user id
				if (userId != null) 
				{
					// Try to obtain user using user id
					user = getUser(session, userId);
					// This class's getUser always returns null, so the user ID is used as given
					// unless a subclass looks the user up.
					if (user != null) 
					{
						// Obtain user id from user
						userId = user.getName();
					}
				}
			}

			// Convert the user password to a string for various routines
			String pwdStr = new String(password);

			// Check Password Length
			checkPwdLen(pwdStr, pwdPolicyInfo);

			// Check Specific Chars
			checkSpecificChars(pwdStr, pwdPolicyInfo);

			// Check Consecutive Chars
			checkConsecutiveChars(pwdStr, pwdPolicyInfo);

			// Check Ascending Chars
			checkAscendingChars(pwdStr, pwdPolicyInfo);

			// Check Bad Pattern
			checkBadPatterns(pwdStr, pwdPolicyInfo);

			// Check against a given regular expression only conditionally
			checkRegularExpressionPattern(pwdStr, pwdPolicyInfo);

			// Check if the user ID was given, was set, and was consider as part as a
			// password field by the caller
			if ((userId != null) && (pwdPolicyInfo.getCheckUserId() == true)) 
			{
				// Check User Name - if User ID Check was requested
				checkStringInPwd(userId, pwdStr, pwdPolicyInfo);
			}

			// The property, history and salt steps need a user object. They run only after every
			// other check has passed, so a rejected password is never recorded in the history or
			// given a new salt. Verifying with a user therefore changes that user's properties.
			if (user != null) 
			{
				// Check password cannot include any of the user's propeties.
				UamsProperties props = user.getProperties();
				// A user without properties gets an empty set. The property check is then skipped,
				// but the history and salt are still stored on the user.
				if (props == null) 
				{
					props = new UamsProperties();
					user.setProperties(props);
				} 
				else 
				{
					checkProperties(props, pwdStr, pwdPolicyInfo);
				}

				// Runs after the property check and before the salt update. If the password is
				// found in the history, this throws and the salt is left unchanged.
				checkPasswordHistory(pwdStr, props, userId, pwdPolicyInfo);
				
				updatePasswordWithSalt(user);
			}

			// If nothing failed then password is ok, return true
			return true;
		}


    /**
     * This method updates the user's password salt property. A new salt is
     * set only if the property to enable salt for user passwords is true.
     * 
     * User's property name: password_salt
     *              property value: String value of salt, empty if no salt in password.
     */
    private void updatePasswordWithSalt(UamsUser user)
    {
      // Called only from verifyPwd after the properties were made non-null, so props is never null
      // here.
      UamsProperties props = user.getProperties();
      
      // Get already existing users salt, will be Object
      Object saltProperty = user.getProperty("password_salt");
      
      // Verify if the user's password contains password salt - TRUE/FALSE, or if property absent
      if(m_enableSaltForPassword == true)
      {
        //Generate new salt - it will be used to hide the user's password
        String passwordSalt = String.valueOf(new SecureSaltGenerator().getSalt());
                
        // When enabled, a new salt replaces any previous one on every successful verification with
        // a user. When disabled, an existing non-empty String salt is blanked, and an absent or
        // non-String value is left alone.
        props.put("password_salt", passwordSalt);
      }
      else  // Don't use salt
      {
        // Check if salt property already exists with a non-empty value
        if((saltProperty instanceof String) && (saltProperty.toString().length() != 0))
        {
          // Clear the salt
          props.put("password_salt", "");
        }        
      }
      
    }
    
		/**
		 * Keeps the user's password history in the user properties under PASSWORD_HISTORY. A size
		 * of zero disables the count-based check and record. The time-based check and record
		 * depend only on the enable flag. Each check runs before its matching add, so a reused
		 * password throws before it is recorded. The hash of the user ID is passed with every
		 * call.
		 */
		protected void checkPasswordHistory(String password, UamsProperties props,String userId, UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException, UamsOperationException 
		{
			// Password History is saved in the user properties with the key
			// PASSWORD_HISTORY.
			int requiredNum = pwdPolicyInfo.getCredHistorySize();

			// Using the cleartext password string to construct the cleartext password
			// credential passed to PasswordHistory object methods
			UamsPasswordCredential cred = new UamsPasswordCredential(password);

			// A value stored under this key that is not a PasswordHistory throws
			// ClassCastException.
			PasswordHistory passHist = (PasswordHistory) props .get(PASSWORD_HISTORY);
			
			if (passHist == null) 
			{
				passHist = new PasswordHistory(requiredNum);

			} 
			else 
			{
				// Resizes a stored history to the configured size, so a size change in the policy
				// applies to existing histories on their next verification.
				if (passHist.getSize() != requiredNum) 
				{
					passHist.updateSize(requiredNum);
				}
			}

			if (requiredNum > 0)
				passHist.checkPassword(cred, userId.hashCode());

			if (pwdPolicyInfo.isEnablePwdHistoryDays())
				passHist.checkPasswordforDateTimeHistory(	cred, userId.hashCode(),pwdPolicyInfo.getPwdHistoryThresholdDays());

			if (requiredNum > 0)
				passHist.addPassword(cred, userId.hashCode());

			if (pwdPolicyInfo.isEnablePwdHistoryDays())
				passHist.addPasswordToTimeHistoryMap(cred, userId.hashCode());

			// Stores the history back even when it was just created, so a user's first
			// verification starts their history.
			props.put(PASSWORD_HISTORY, passHist);
		}

		protected void checkProperties(UamsProperties props, String password,UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			String[] propsForCheck = pwdPolicyInfo.getPropsForCheck();
			if (propsForCheck != null) 
			{
				int len = propsForCheck.length;
				Object obj;
				String tmpStr;
				for (int i = 0; i < len; i++) 
				{
					obj = props.get(propsForCheck[i]);
					if (obj != null) 
					{
						// Values are compared through toString. Blank values are skipped, since an
						// empty string is a substring of every password.
						tmpStr = obj.toString();
						if (tmpStr.trim().length() != 0) 
						{
							// Check if the value of some user property was used as part of
							// the password.
							checkStringInPwd(tmpStr, password, pwdPolicyInfo);
						}
					}
				}
			}
		}

		/**
		 * Checks whether a given string appears in the password. The check is case
		 * insensitive.
		 */
		protected void checkStringInPwd(String str, String password,UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			// Check if a string was sent to be checked and appears as a substring in the password
			if ((str != null) && (password.toLowerCase().indexOf(str.toLowerCase()) != -1)) 
			{
				// The message includes the string that was found, for example the user ID or a
				// property value.
				String msg = MessageFormat.format(UamsLanguageResource.getString(PWD_VERIFICATION_CHECK_STRING, UamsLanguageResource.getLocale()),str);

				// Password has failed check, drop a log indicating a verification error
				UamsVerificationException ve = new UamsVerificationException(700010, msg);
				DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
				throw ve;
			}
		}

		/**
		 * Checks the password given against a regular expression pattern. It is
		 * required that the password matches this pattern; failing verification
		 * results in an exception.
		 */
		protected void checkRegularExpressionPattern(String password,UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsOperationException,
		UamsVerificationException
		{
			// Regular Expression Pattern
			String tempStr = null;
			boolean matches = false;

			// Get the regular expression pattern from the password restriction
			tempStr = pwdPolicyInfo.getRegExpPattern();

			if (tempStr != null) 
			{

				// Set pattern, and catch an illegal pattern exception
				try 
				{
					// Pattern.matches requires the whole password to match, not just a part of it.
					// The pattern is compiled on each call. An invalid pattern is an operation
					// error, 700012, not a verification failure.
					matches = Pattern.matches(tempStr, password);
				} 
				catch (PatternSyntaxException pse) 
				{
					// If the pattern was illegal - throw an exception
					String msg = MessageFormat
							.format(
									UamsLanguageResource.getString(
											PWD_VERIFICATION_ILLEGAL_REGEXP_PATTERN,
											UamsLanguageResource.getLocale()), tempStr);

					// Drop to a log the fact that an operation error occurred.
					UamsOperationException oe = new UamsOperationException(
							700012, msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
					throw oe;
				}

				if (matches == false) 
				{
					// Password does not match to the allowed regular expression, then it
					// did not pass criterion check
					String msg = UamsLanguageResource.getString(	PWD_VERIFICATION_REGEXP_PATTERN,UamsLanguageResource.getLocale());

					// Password has failed check, drop a log indicating a verification error
					UamsVerificationException ve = new UamsVerificationException(	700013,msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
					throw ve;
				}
			}
		}

		/**
		 * Check whether the given password matches any pattern in a file of bad
		 * patterns.
		 */
		protected void checkBadPatterns(String password,UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			int pwdLen = password.length();

			File file = null;
			HashMap map = null;

			// As bit set of lengths - demonstrates which length file exist in the
			// bad pattern file
			BitSet lengths = null;
			lengths = new BitSet();

			// Prepare pattern file components
			FileInputStream fis = null;
			BufferedReader reader = null;

			// Cache for all patterns in file, in a map of pattern=key,
			// value=pattern. The added reference makes searching easy by using map.
			map = new HashMap();

			// Temporary Lower Case string
			String tempStr = null;

			// File with bad patterns
			String fileName = pwdPolicyInfo.getBadPatternsFile();

			// A null file name skips the check. The file is read again on every call. An I/O error
			// is logged, and the check goes on with whatever lines were read before it, or none.
			if (fileName != null) 
			{
				try 
				{
					try 
					{
						// Open file that holds the bad patterns. An exception will be
						// thrown from here if file wasn't found.
						file = new File(fileName);
						fis = new FileInputStream(file);
						// InputStreamReader without a charset uses the platform default encoding.
						reader = new BufferedReader(new InputStreamReader(fis));

						// Read the file line by line
						String line = null;
						// Each line is a literal pattern, not a regular expression. The map key is
						// the trimmed, lower-cased line, so matching ignores case. The bit set
						// records the untrimmed line length.
						while ((line = reader.readLine()) != null) 
						{
							// Flag length of line read to lengths bitset, set to be ready in
							// case it will be required when reading password
							lengths.set(line.length());

							// Flag pattern
							map.put(line.trim().toLowerCase(), line);
						}
					} 
					catch (IOException ioe) 
					{
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ioe);
						// Nothing to do here
					} 
					finally 
					{
						// Close reader and file.
						if (reader != null)
							reader.close();
						// Closing the reader already closes the underlying stream, so closing fis
						// again has no further effect.
						if (fis != null)
							fis.close();
					}
				} 
				catch (IOException ioe) 
				{
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ioe);
					// Nothing to do here
				}

				// Check all password against the bad patterns which are now stored in
				// cache
				// for quick reference
				int j = 0;
				// Only substring lengths that occur as line lengths in the file are tried. The
				// loop starts at 1, so zero-length lines never match. Example: lines of lengths 3
				// and 5 with an 8-character password give 6 substrings of length 3 and 4 of length
				// 5. Each substring is trimmed and lower-cased before lookup.
				for (int i = 1; i <= pwdLen; i++) 
				{
					if (lengths.get(i)) 
					{
						// For every length set, find all patterns that answer these lengths.
						// Search these patterns in cache.
						for (j = 0; (j + i) <= pwdLen; j++) 
						{
							tempStr = password.substring(j, j + i);

							// Find if substring answers any pattern - if it does then password is rejected
							if (map.get(tempStr.trim().toLowerCase()) != null) 
							{
								// The password contains a bad pattern, throw an exception
								String msg = MessageFormat.format(UamsLanguageResource.getString(PWD_VERIFICATION_BAD_PATTERN,UamsLanguageResource.getLocale()),tempStr);

								// Password has failed check, drop a log indicating a verification error
								UamsVerificationException ve = new UamsVerificationException(700011,msg);

								DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE,ve);
								throw ve;
							}
						}
					}
				}
			}
		}

		/**
		 * Check whether the given password has no consecutive characters.
		 */
		protected void checkConsecutiveChars(String password,UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			// Consecutive characters check
			int requiredNum = pwdPolicyInfo.getConsecCharsNum();

			// If a "ZERO" consecutive characters was sent, or one consecutive
			// character do not perform this check.
			if (requiredNum <= 1)
				return;

			// charCount is the length of the current run of identical characters. With a limit of
			// 3, "aab" passes and "aaab" fails at the third 'a'. A limit of 0 or 1 returns above
			// without checking.
			int charCount = 1;
			int len = password.length() - 1;
			for (int i = 0; i < len; i++) {
				if (password.charAt(i) == password.charAt(i + 1)) 
				{
					// Check if number of consecutive characters has met the
					// requirement
					if (++charCount == requiredNum) 
					{
						// Mark exception thrown
						String msg = MessageFormat
								.format(UamsLanguageResource
										.getString(
												PWD_VERIFICATION_CONSECUTIVE_CHARS,
												UamsLanguageResource.getLocale()),
										requiredNum);

						// Password has failed check, drop a log indicating a verification
						// error
						UamsVerificationException ve = new UamsVerificationException(	700009,msg);

						DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
						throw ve;
					}
				} 
				else 
				{
					charCount = 1;
				}
			}
		}

		/**
		 * Check whether the given password has a run of ascending characters as
		 * long as the configured number.
		 */
		protected void checkAscendingChars(String password,UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			// Ascending characters check.
			int requiredNum = pwdPolicyInfo.getAscendCharsNum();

			// If a "ZERO" ascending characters was sent, or one consecutive
			// character do not performs this check.
			if (requiredNum <= 1)
				return;

			int charCount = 1;
			char[] letters = password.toCharArray();
			int len = letters.length - 1;
			for (int i = 0; i < len; i++) 
			{
				// Ascending means each char code is exactly one more than the one before. "abc"
				// and "789" count, but "cba" and "xza" do not. With a limit of 3, "ab1" passes and
				// "abcd" fails on reaching 'c'.
				if ((letters[i] + 1) == letters[i + 1]) 
				{
					// Check if number of ascending characters has met the requirement
					if (++charCount == requiredNum) 
					{
						// Perpare string which will be added to the exception message 
						String msg = MessageFormat
								.format(UamsLanguageResource
										.getString(
												PWD_VERIFICATION_ASCENDING_CHARS,
												UamsLanguageResource.getLocale()),
										requiredNum);

						// Password has failed check,marks verification error and fill in message
						UamsVerificationException ve = new UamsVerificationException(700019,msg);
						DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
						throw ve;
					}
				} 
				else 
					charCount = 1; // initialize the number of ascending sequence to 1
			}
		}

		/**
		 * Check whether the given password contains the required
		 * number of lower case characters, upper case characters, digits and
		 * non-alphanumeric characters.
		 */
		protected void checkSpecificChars( String password, UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			int pwdLen = password.length();
			int i = 0;
			int lowerCase = 0;
			int upperCase = 0;
			int digits = 0;
			int nonAlpha = 0;
			char currCh;

			for (i = 0; i < pwdLen; i++) 
			{
				currCh = password.charAt(i);
				// Counting uses the Character classes, so letters and digits outside ASCII count
				// as lower case, upper case or digits. Every other character counts as
				// non-alphanumeric, including white space and letters with no case.
				if (Character.isLetter(currCh) && Character.isLowerCase(currCh)) 
				{
					lowerCase++;
					continue;
				} 
				else if (Character.isLetter(currCh) && Character.isUpperCase(currCh)) 
				{
					upperCase++;
					continue;
				} 
				else if (Character.isDigit(currCh)) 
				{
					digits++;
					continue;
				} 
				else 
				{
					nonAlpha++;
				}
			}

			// Lower case characters check
			int requiredNum = pwdPolicyInfo.getLowerCaseMin();

			// If a the password has less lower case characters than required
			if (requiredNum != 0) 
			{
				// A minimum of 0 skips the test. The classes are checked in a fixed order: lower
				// case, upper case, digits, then non-alphanumeric. Only the first shortfall is
				// reported.
				if (lowerCase < requiredNum) 
				{
					// Mark exception thrown
					// Perpare string which will be added to the exception message 
					String msg = MessageFormat.format(UamsLanguageResource.getString(PWD_VERIFICATION_MIN_LOWER_CASE,UamsLanguageResource.getLocale()),requiredNum);

					// Password has failed check,drop log indicating verification error and mark an exception.
					UamsVerificationException ve = new UamsVerificationException(700005, msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
					throw ve;
				}
			}

			// Upper case characters check
			requiredNum = pwdPolicyInfo.getUpperCaseMin();

			// If a the password has less upper case characters than required
			if (requiredNum != 0) 
			{
				if (upperCase < requiredNum) 
				{
					// Perpare string which will be added to the exception message
					String msg = MessageFormat.format(UamsLanguageResource.getString(PWD_VERIFICATION_MIN_UPPER_CASE,UamsLanguageResource.getLocale()), requiredNum);

					// Password has failed check,drop log indicating verification error and mark an exception.
					UamsVerificationException ve = new UamsVerificationException(700006, msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
					throw ve;
				}
			}

			// Digits characters check
			requiredNum = pwdPolicyInfo.getNumericMin();

			// If the password has less digits than required
			if (requiredNum != 0) 
			{
				if (digits < requiredNum) 
				{
					// Perpare string which will be added to the exception message
					String msg = MessageFormat.format(UamsLanguageResource.getString(PWD_VERIFICATION_MIN_DIGITS,UamsLanguageResource.getLocale()), requiredNum);

					// Password has failed check,drop log indicating verification error and mark an exception.
					UamsVerificationException ve = new UamsVerificationException(700007, msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
					throw ve;
				}
			}

			// Nonalphanumeric characters check
			requiredNum = pwdPolicyInfo.getNonAlphaNumMin();

			// If the password has less non-alphanumeric characters than required
			if (requiredNum != 0) 
			{
				if (nonAlpha < requiredNum) 
				{
					// Perpare string which will be added to the exception message
					String msg = MessageFormat.format(UamsLanguageResource.getString(PWD_VERIFICATION_MIN_NONALPHANUMERIC,UamsLanguageResource.getLocale()), requiredNum);

					// Password has failed check,
					// drop log indicating verification error and mark an exception.
					UamsVerificationException ve = new UamsVerificationException(700008, msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
					throw ve;
				}
			}
		}

		/**
		 * Checks password length.
		 */
		protected void checkPwdLen(String password,	UamsPasswordPolicyInfo pwdPolicyInfo) throws UamsVerificationException 
		{
			// The maximum is checked only after the minimum passes. A password shorter than the
			// minimum is reported as too short even when the maximum is lower still.
			int pwdLen = password.length();
			int requiredLen = pwdPolicyInfo.getMinimalLength();

			// Password Length
			if (pwdLen < requiredLen) 
			{
				String msg = MessageFormat
						.format(UamsLanguageResource.getString(
								PWD_VERIFICATION_MIN_LENGTH, UamsLanguageResource
										.getLocale()), requiredLen);

				// Password has failed check,
				// drop log indicating verification error and mark an exception.
				UamsVerificationException ve = new UamsVerificationException(
						700003, msg);
				DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
				throw ve;
			} 
			else 
			{
				// Check for password maximum length
				requiredLen = pwdPolicyInfo.getMaximalLength();
				
				if (pwdLen > requiredLen) 
				{
					String msg = MessageFormat
							.format(UamsLanguageResource.getString(
									PWD_VERIFICATION_MAX_LENGTH,
									UamsLanguageResource.getLocale()), requiredLen);

					// Password has failed check,drop log indicating verification error 
					UamsVerificationException ve = new UamsVerificationException(700004, msg);
					DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
					throw ve;
				}
			}
		}

		/**
		 * Generate a random password that meets the given password restrictions. If
		 * the given password restrictions or a null value, then the restrictions
		 * that are held by the service object will be used when generating the
		 * password. There is no guaranty that a valid password will be generated;
		 * if no attempt passes verification, the last generated password is
		 * returned.
		 * 
		 * @param session
		 *          - security session used if needed for the operation.
		 * @param userId
		 *          - The user ID of the password, used when verifying the
		 *          generated password.
		 * @param restrictions
		 *          - Restrictions that have to be met for the password to be
		 *          valid.
		 * @return A cleartext char array, holding the password that was allocated.
		 */
		public char[] generatePassword(Object session, String userId,UamsPasswordPolicyInfo restrictions) throws UamsSecurityException,UamsOperationException 
		{
			// Get the real password restriction as it should be used, taking into
			// account the service policy and the given policy, filling holes using
			// the service policy information for a pass using the maximal restriction
			// levels.
			restrictions = getPasswordPolicyInfo(restrictions);

			// The merge copies the service's regular expression into the restrictions. When the
			// service configures one, generation therefore always fails here with 700014, whatever
			// the caller passed.
			if (restrictions.getRegExpPattern() != null) 
			{
				// Can not handle any regular expression - this is upto the
				// implementation of this service class.
				UamsOperationException uoe = new UamsOperationException(
						700014);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, uoe);
				throw uoe;
			}

			// Calculate the length of the generated password
			int genPwdLen = calculatePwdLength(restrictions);

			// Generate a password template which contains the required characters
			StringBuffer pwdTemplate = generatePasswordTemplate(restrictions,genPwdLen);

			// Tries to verify the password to make sure it is a valid password
			boolean done = false;
			// If the number of trials is zero or negative the loop never runs and null is
			// returned. If no trial passes, the last shuffled password is returned unverified.
			char[] password = null;

			// Loop configurable number of times
			for (int i = 0; (done == false) && (i < m_numOfTrials); i++) {
				// Swap the order of characters in the buffer
				swapChars(pwdTemplate);

				// Generate a password using the template
				password = pwdTemplate.toString().toCharArray();

				// Don't throw exception if failed.
				try {
					// verifyPwd is called directly because the restrictions are already merged.
					// The user is null, so no property, history or salt step runs and trials
					// change no user. Only verification failures are retried. An operation
					// exception ends generation.
					done = verifyPwd(session, password, (UamsUser) null, userId,restrictions);
				} catch (UamsVerificationException uve) {
					// Failed, but don't quit the loop, try again.
					done = false;
				}
			}

			// Return the password that was generated.
			return password;
		}

		protected int calculatePwdLength(UamsPasswordPolicyInfo restrictions)	throws UamsOperationException 
		{
			// Get minimum length and maximum length, for calculation of a random
			// number that is bigger than minimum, smaller or equal to maximum.
			int len = getSumMinimalLength(restrictions);
			// nextInt(n) returns 0 to n-1, so the length lies between the summed minimum and the
			// maximal length, both inclusive. Example: a summed minimum of 8 and a maximum of 12
			// give nextInt(5), so a length of 8 to 12. getSumMinimalLength has already thrown if
			// the minimum exceeded the maximum, which keeps the bound at least 1.
			int genPwdLen = len + m_rand.nextInt(restrictions.getMaximalLength() - len + 1);
			
			return genPwdLen;
		}

		/**
		 * Builds the characters before shuffling. The required lower case letters, capitals,
		 * digits and non-alphanumerics come first, in that order. Fillers drawn from ALL_CHARS
		 * follow, up to genPwdLen. Example: 2 lower case, 1 capital, 1 digit and a length of 7
		 * give two lower case letters, one capital, one digit and three characters of any class.
		 * Fillers may add more characters to any class.
		 */
		protected StringBuffer generatePasswordTemplate(UamsPasswordPolicyInfo restrictions, int genPwdLen) 
		{
			// Generate a password template which contains the required characters
			StringBuffer pwdTemplate = new StringBuffer();
			int requiredNum = restrictions.getLowerCaseMin();
			int len = LOW_CHARS.length();
			int i;

			for (i = 0; i < requiredNum; i++) 
			{
				// nextInt(len) returns 0 to len-1, so the index always lies within the string.
				pwdTemplate.append(LOW_CHARS.charAt(Math.abs(m_rand.nextInt(len))));
			}

			requiredNum = restrictions.getUpperCaseMin();
			len = CAP_CHARS.length();

			for (i = 0; i < requiredNum; i++) 
			{
				pwdTemplate.append(CAP_CHARS.charAt(Math.abs(m_rand.nextInt(len))));
			}

			requiredNum = restrictions.getNumericMin();
			len = NUM_CHARS.length();

			for (i = 0; i < requiredNum; i++) 
			{
				pwdTemplate.append(NUM_CHARS.charAt(Math.abs(m_rand.nextInt(len))));
			}

			requiredNum = restrictions.getNonAlphaNumMin();
			len = NONALPHANUM_CHARS.length();

			for (i = 0; i < requiredNum; i++) 
			{
				pwdTemplate.append(NONALPHANUM_CHARS.charAt(Math.abs(m_rand.nextInt(len))));
			}

			// ---- Complete the sequence of characters until length of generated
			// password was reached ----
			len = ALL_CHARS.length();
			// genPwdLen is at least the sum of the class minimums, so this count is never
			// negative.
			requiredNum = genPwdLen - pwdTemplate.length();
			for (i = 0; i < requiredNum; i++) 
			{

				pwdTemplate.append(ALL_CHARS.charAt(Math.abs(m_rand.nextInt(len))));
			}

			// With the length rules above the two lengths agree. A mismatch is only logged.
			if (pwdTemplate.length() != genPwdLen)
			{
				// Should not get here but not important if we did
				DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_CREDENTIAL_SERVICE,
						"Generated password length " + pwdTemplate.length()
								+ " doesn't match the required length " + genPwdLen);
			}
			return pwdTemplate;
		}

		/**
		 * Merges the caller's policy with the service policy and returns the result. A non-null
		 * argument is changed in place, so the caller's object ends up holding the merged values.
		 * A null argument returns the service's own policy object. Numeric fields take the larger
		 * of the two values, and the maximal length takes the smaller. A caller minimum above the
		 * service maximum therefore leaves the merged minimum above its maximum.
		 */
		protected UamsPasswordPolicyInfo getPasswordPolicyInfo(UamsPasswordPolicyInfo restrictions) throws UamsOperationException 
		{
			// ---- Get the real password restriction as it should be used, taking into
			// account the service policy and the given policy, filling holes using
			// the service policy information for a pas using the maximal restriction
			// levels
			int requiredNum = 0;
			if (restrictions != null) 
			{
				// ---- Check minimal length fits the restrictions of the service and the
				// current call - so that generation will be successful.

				requiredNum = m_pwdPolicyInfo.getMinimalLength();
				if (restrictions.getMinimalLength() < requiredNum)
					restrictions.setMinimalLength(requiredNum);

				requiredNum = m_pwdPolicyInfo.getMaximalLength();
				if (restrictions.getMaximalLength() > requiredNum) 
				{
					restrictions.setMaximalLength(requiredNum);
				}

				requiredNum = m_pwdPolicyInfo.getLowerCaseMin();
				if (restrictions.getLowerCaseMin() < requiredNum) 
				{
					restrictions.setLowerCaseMin(requiredNum);
				}

				requiredNum = m_pwdPolicyInfo.getUpperCaseMin();
				if (restrictions.getUpperCaseMin() < requiredNum) 
				{
					restrictions.setUpperCaseMin(requiredNum);
				}

				requiredNum = m_pwdPolicyInfo.getNumericMin();
				if (restrictions.getNumericMin() < requiredNum) 
				{
					restrictions.setNumericMin(requiredNum);
				}

				requiredNum = m_pwdPolicyInfo.getNonAlphaNumMin();
				if (restrictions.getNonAlphaNumMin() < requiredNum) 
				{
					restrictions.setNonAlphaNumMin(requiredNum);
				}

				requiredNum = m_pwdPolicyInfo.getConsecCharsNum();
				if (restrictions.getConsecCharsNum() < requiredNum) 
				{
					restrictions.setConsecCharsNum(requiredNum);
				}

				requiredNum = m_pwdPolicyInfo.getAscendCharsNum();
				if (restrictions.getAscendCharsNum() < requiredNum) 
				{
					restrictions.setAscendCharsNum(requiredNum);
				}

				// The user ID check is on when either policy turns it on.
				if ((restrictions.getCheckUserId() == false)
						&& (m_pwdPolicyInfo.getCheckUserId() == true)) 
				{
					restrictions.setCheckUserId(true);
				}

				String[] origProps = m_pwdPolicyInfo.getPropsForCheck();
				if ((restrictions.getPropsForCheck() == null)
						&& (origProps != null)) 
				{
					restrictions.setPropsForCheck(origProps);
				} 
				else if ((restrictions.getPropsForCheck() != null)
						&& (origProps != null)) 
				{
					String[] stricterProps = restrictions.getPropsForCheck();
					// Joins the service list followed by the caller list, without removing
					// duplicates. Example: service {"a","b"} and caller {"c"} give {"a","b","c"}.
					// A caller list with no service list is kept as it is.
					String[] finalProps = new String[stricterProps.length+ origProps.length];
					int len = origProps.length;
					int i;
					for (i = 0; i < len; i++) 
					{
						finalProps[i] = origProps[i];
					}

					len = stricterProps.length;
					for (int j = 0; j < len; j++, i++) 
					{
						finalProps[i] = stricterProps[j];
					}
					restrictions.setPropsForCheck(finalProps);
				}

				// Set the Password History Size into the holding restrictions.
				requiredNum = m_pwdPolicyInfo.getCredHistorySize();
				// History size takes the larger value. The enable flag below is overwritten with
				// the service setting rather than combined.
				if (restrictions.getCredHistorySize() < requiredNum)
					restrictions.setCredHistorySize(requiredNum);

				// Set the Password History Date/Time functionality flag from the
				// holding restrictions
				if (restrictions.isEnablePwdHistoryDays() != m_pwdPolicyInfo.isEnablePwdHistoryDays())
					restrictions.setEnablePwdHistoryDays(m_pwdPolicyInfo.isEnablePwdHistoryDays());

				// Set the Password History Time threshold in days into the holding
				// restrictions.
				requiredNum = m_pwdPolicyInfo.getPwdHistoryThresholdDays();
				if (restrictions.getPwdHistoryThresholdDays() < requiredNum)
					restrictions.setPwdHistoryThresholdDays(requiredNum);

				// A service bad patterns file or regular expression always replaces the caller's.
				// The caller's value is kept only when the service has none.
				if (m_pwdPolicyInfo.getBadPatternsFile() != null) 
				{
					restrictions.setBadPatternsFile(m_pwdPolicyInfo.getBadPatternsFile());
					DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_CREDENTIAL_SERVICE,
							"bad patterns' file path has been set to the path"
									+ " that appears in uams.properties, because service doens't " +
									"support bad patterns' file overload.");
				}

				if (m_pwdPolicyInfo.getRegExpPattern() != null) 
				{
					restrictions.setRegExpPattern(m_pwdPolicyInfo.getRegExpPattern());
					DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_CREDENTIAL_SERVICE,
							"regular expression has been" + "set to the regular expression found in " +
									"uams.properties, because service doesn't support" +
									"regexp overload.");
				}
			} 
			else 
			{
				// The shared service policy object itself is returned, not a copy.
				restrictions = m_pwdPolicyInfo;
			}
			return restrictions;
		}

		/**
		 * Used to step over all the chars of given buffer and swap each of them
		 * with a char at a random position.
		 */
		protected void swapChars(StringBuffer pwdTemplate) 
		{
			// Step over all chars and swap their positions
			int genPwdLen = pwdTemplate.length();
			// Each position is swapped with a random position, possibly itself. Swapping never
			// changes which characters the buffer holds, so every trial keeps the class minimums
			// from the template. Retries only help with order-dependent checks: runs, ascending
			// sequences, bad patterns and the user ID substring. The same buffer is reshuffled on
			// each trial, not rebuilt.
			for (int i = 0; i < genPwdLen; i++) 
			{
				// Pick a random position to swap with
				int randResult = m_rand.nextInt(genPwdLen);
				char tmp = pwdTemplate.charAt(i);
				
				pwdTemplate.setCharAt(i, pwdTemplate.charAt(randResult));
				pwdTemplate.setCharAt(randResult, tmp);
			}
		}

		/**
		 * Get a user by its user ID. This implementation does not look up users
		 * and always returns null.
		 * 
		 * @param session
		 *          - security session used for query if needed
		 * @param userId
		 *          - the user ID to be queried
		 */
		protected UamsUser getUser(Object session, String userId) throws UamsSecurityException, UamsOperationException 
		{
			// A subclass can override this to resolve users. A returned user's properties and
			// history then take part in verification.
			return null;
		}

		// --- UamsPasswordGenerationService Methods Implementation
		// -------------------------------------

		/**
		 * Generate a random password that meets the predefined restrictions as
		 * defined in this service.
		 * 
		 * @param session
		 *          - security session used if needed for the operation.
		 * @param userId
		 *          - The user ID of the password, used when verifying the
		 *          generated password.
		 * @return A cleartext char array, holding the password that was allocated.
		 */
		public char[] generatePassword(Object session, String userId)
				throws UamsSecurityException, UamsOperationException 
		{
			// ---- Just call someone else to handle it with no restrictions.
			return generatePassword(session, userId, (UamsPasswordPolicyInfo) null);
		}

		/**
		 * Generate a random password that meets the predefined restrictions as
		 * defined in this service.
		 * 
		 * @param session
		 *          - security session used if needed for the operation.
		 * 
		 * @return A cleartext char array, holding the password that was allocated.
		 */
		public char[] generatePassword(Object session) throws UamsSecurityException, UamsOperationException 
		{
			// ---- Just call someone else to handle it with no restrictions.
			return generatePassword(session, null, (UamsPasswordPolicyInfo) null);
		}
	}
}
