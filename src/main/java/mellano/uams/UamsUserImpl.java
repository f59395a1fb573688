package mellano.uams;

import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a user that was authenticated by the specific authenticator used
 * to login. An object of this class is usually created by an Authenticator
 * module and is used by applications to allow authorization and personalization
 * using detailed user information. There should be a corresponding user record
 * in the repository.
 * 
 */
public final class UamsUserImpl extends UamsPrincipalImpl implements UamsUser {

	/**
	 * Serialized form identifier; keep it unchanged while stored or transmitted objects must still
	 * deserialize.
	 */
	static final long serialVersionUID = 8258372156369807418L;

	/**
	 * Login, expiration and effective times are epoch milliseconds; 0 means unset, and toString
	 * prints it as the epoch.
	 */
	private long m_lastLogin = 0;
	private long m_lastUnsuccessfulLogin = 0;
	private int m_badLogins = 0;
	private long m_expiration = 0;
	private long m_effectiveDate = 0;

	/**
	 * Bit set of account flags, read with getFlags; bit meanings follow the labels in toString.
	 */
	private long m_status = 0;

	/**
	 * Null means no roles: removeRole resets it to null once the last role is removed.
	 */
	private Vector m_roles = null;
	private UamsCredential m_credentials = null;

	private UamsProperties m_properties = null;

	private static final String TICKET_PREFIX = "Tksmau";
	private static final String EXTENDED_TICKET_PREFIX = "EXT<";
	private static final String WORD_PATTERN = "^[^:\\s]+$";

	/**
	 * Default constructor - does nothing.
	 */
	public UamsUserImpl() {
	}

	/**
	 * Creates an empty UamsUser object with a given name.
	 * 
	 * @param name The login name of the user.
	 */
	public UamsUserImpl(String name) {
		// The default expiration is applied through setExpiration so a value of 0 also sets the
		// never-expires flag.
		super(name);
		setExpiration(UamsSystem.getExpirationTime());
		// The domain is derived from the name, so it is recomputed after every name change.
		setDomainName();
	}

	/**
	 * Changes the principal (user) name.
	 * 
	 * @param name the name.
	 */
	public void setName(String name) {
		m_name = trimName(name);
		setDomainName();
	}

	/**
	 * Adds a role to the user role list.
	 * 
	 * @param role the principal to add to the roles list.
	 * 
	 * @return True if the role was added, false if it was already in the list.
	 */
	public boolean addRole(Principal role) {
		return addRole(role.getName());
	}

	/**
	 * Adds a role to the user role list.
	 * 
	 * @param rolename the role to add to the roles list.
	 * 
	 * @return True if the role was added, false if it was already in the list.
	 */
	public boolean addRole(String rolename) {
		// Created lazily; a name already present is not added twice.
		if (m_roles == null)
			m_roles = new Vector(1, 1);
		else if (m_roles.contains(rolename))
			return false;

		m_roles.addElement(rolename);
		return true;
	}

	/**
	 * Removes a role from the user role list.
	 * 
	 * @param role the role to remove from the roles list.
	 * 
	 * @return If was found.
	 */
	public boolean removeRole(Principal role) {
		return removeRole(role.getName());
	}

	/**
	 * Removes a role from the user role list.
	 * 
	 * @param rolename the role to remove from the roles list.
	 * 
	 * @return If was found.
	 */
	public boolean removeRole(String rolename) {
		// Null-safe, unlike the lookups, which dereference the role name.
		if ((rolename == null) || (m_roles == null))
			return false;

		boolean res = m_roles.removeElement(rolename);
		if (m_roles.isEmpty())
			m_roles = null;

		return res;
	}

	/**
	 * If role is in role list.
	 * 
	 * @param role the role principal to check.
	 * 
	 * @return If role is in role list.
	 */
	public boolean isInRole(Principal role) {
		return isInRole(role.getName());
	}

	/**
	 * If role is in role list.
	 * 
	 * @param rolename the role to check.
	 * 
	 * @return If role is in role list.
	 */
	public boolean isInRole(String rolename) {
		// A name of the form "domain/role" is split at the last slash, e.g. "sales/admin" gives
		// domain "sales" and role "admin".
		if (m_roles == null)
			return false;

		String roledomain = null;
		int idx = rolename.lastIndexOf('/');
		if (idx != -1) {
			roledomain = rolename.substring(0, idx);
			rolename = rolename.substring(idx + 1);
		}
		// A qualified role matches only a user in exactly that domain; a user with no domain never
		// matches it.
		if ((roledomain != null) && ((m_domain == null) || (!roledomain.equals(m_domain))))
			return false;

		// A direct match answers without opening a repository session.
		if (m_roles.contains(rolename) == true)
			return true;

		UamsManager manager = UamsSystem.getUamsManager();
		try {
			Object session = manager.openUamsSession(null);

			try {
				// search the indirect roles up to 256 levels deep
				return isInIndirectRole(rolename, roledomain, manager, session, 256);
			} finally {
				// Closed in finally so the session is released even when the search throws.
				manager.closeUamsSession(session);
			}
		} catch (UamsException e) {
			// Something went wrong - log it and call it a wrong role.
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "Return false due to UAMS error: " + e.getMessage());
			// Any lookup failure is reported as "not in role" rather than propagated.
			return false;
		} catch (Exception e) {
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
			return false;
		}
	}

	/**
	 * Walks each held role and the roles it contains; depth bounds the recursion so cyclic role
	 * graphs still terminate.
	 */
	private boolean isInIndirectRole(String rolename, String domain, UamsManager manager, Object session, int depth)
			throws Exception {
		if (depth == 0)
			return false;

		Enumeration e = m_roles.elements();
		while (e.hasMoreElements()) {
			try {
				// The held role name is qualified with the requested domain before lookup when one
				// was given.
				UamsRoleImpl role = (UamsRoleImpl) manager.getRole(session,
						(domain != null) ? (domain + "/" + (String) e.nextElement()) : (String) e.nextElement());
				if (((role.m_roles != null) && (role.m_roles.contains(rolename) == true))
						|| (role.isInIndirectRole(rolename, manager, session, depth - 1) == true))
					return true;
			} catch (UamsNotFoundException nfe) {
				// The user has a role that does not exist.
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "It seems that the user has a nonexisting role: " + nfe.getMessage());
			}
		}

		return false;
	}

	/**
	 * Gets an Enumeration of the role in the role list.
	 * 
	 * @return An Enumeration of the role in the role list.
	 */
	public Enumeration getRoles() {
		// Never returns null; an empty list is created on demand.
		if (m_roles == null)
			m_roles = new Vector(1, 1);
		return m_roles.elements();
	}

	/**
	 * Sets the credentials of the principal.
	 * 
	 * @param cred the credentials to set.
	 */
	public void setCredentials(UamsCredential cred) {
		m_credentials = cred;
	}

	/**
	 * Gets the credentials of the principal.
	 * 
	 * @return the credentials of the principal.
	 */
	public UamsCredential getCredentials() {
		return m_credentials;
	}

	/**
	 * Checks if the supplied credential match the credential in this user object.
	 * This function has side effects - if the credential is expired, note is made
	 * of it in the user object.
	 * 
	 * @param cred the credentials to check.
	 * 
	 * @return If credentials match.
	 */
	public boolean checkCredentials(UamsCredential cred) {
		// Without stored credentials nothing matches.
		if (m_credentials == null)
			return false;

		// 0 is a match; 1 is a match with an expired credential, which is accepted but flagged;
		// anything else is a mismatch.
		int st = m_credentials.check(cred);
		switch (st) {
		case UamsCredential.CHECKED:
			break;

		case UamsCredential.EXPIRED:
			// credential expired
			setFlags(UamsUserInfo.CREDENTIAL_EXPIRED);
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * Gets the properties of the user.
	 * 
	 * @return the properties of the user.
	 */
	public UamsProperties getProperties() {
		return m_properties;
	}

	/**
	 * Sets the properties of the user.
	 * 
	 * @param props the properties to set.
	 */
	public void setProperties(UamsProperties props) {
		m_properties = props;
	}

	/**
	 * Returns the value of a given property
	 * 
	 * @param key The name of the property to retrieve.
	 * @return The value of the property, <code>null</code> if not found.
	 */
	public Object getProperty(String key) {
		return (m_properties != null) ? m_properties.get(key) : null;
	}

	/**
	 * Returns the value of a given property, and returns the supplied default
	 * object if the property is not found.
	 * 
	 * @param key          The name of the property to retrieve.
	 * @param defaultValue The object to return if the property is not found.
	 * 
	 * @return The value of the property, or the defaultValue object if not found.
	 */
	public Object getProperty(String key, Object defaultValue) {
		Object value = getProperty(key);
		return ((value != null) ? value : defaultValue);
	}

	/**
	 * Sets/adds a property
	 * 
	 * @param key The name of the property to add.
	 * @param val The value of the property.
	 * @return always true.
	 */
	public boolean setProperty(String key, Object val) {
		// Created lazily on the first put.
		if (m_properties == null)
			m_properties = new UamsProperties();

		m_properties.put(key, val);

		return true;
	}

	/**
	 * Removes a property
	 * 
	 * @return The removed value, <code>null</code> if not found.
	 */
	public Object removeProperty(String key) {
		if (m_properties == null)
			return null;
		else
			return m_properties.remove(key);
	}

	/**
	 * Checks if user is all set with up to date information. The verify will issue
	 * various checks on the user object and determine if it can be written to
	 * repository. Certainly, an empty object should not be written, it would be
	 * nonsense.
	 * 
	 * @throws UamsVerificationException if the user is not valid for writing.
	 */
	public void verify() throws UamsVerificationException {

		// Fails with 800001 when the name is null or empty or no credentials are set.
		if ((m_name == null) || (m_name.equals("")) || (m_credentials == null)) {
			UamsVerificationException ve = new UamsVerificationException(800001, new String[] { m_name });
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, ve);
			throw ve;
		}

		// Name format rules apply only when the system requires user validation.
		if (UamsSystem.isUserValidationRequired())
			checkForUserNameValidity();

		if (m_properties != null)
			m_properties.verify();
	}

	/**
	 * Checks run in order and the first failure throws: ticket prefix 2000004, word pattern
	 * 2000005, length over 120 is 2000006.
	 */
	private void checkForUserNameValidity() throws UamsVerificationException {
		// is valid string prefix?
		boolean isvalidPrefix = !(m_name.startsWith(TICKET_PREFIX) || m_name.startsWith(EXTENDED_TICKET_PREFIX));
		if (!isvalidPrefix)
			throwException(2000004);
		// is valid pattern
		Pattern p = Pattern.compile(WORD_PATTERN);
		Matcher m = p.matcher(m_name);
		boolean isValidPattern = m.matches();
		if (!isValidPattern)
			throwException(2000005);
		// is valid length
		boolean isValidLength = m_name.length() <= 120;
		if (!isValidLength)
			throwException(2000006);
	}

	/**
	 * Always throws; callers rely on it not returning.
	 */
	private void throwException(int errorCode) throws UamsVerificationException {
		UamsVerificationException ve = new UamsVerificationException(errorCode, new String[] { m_name });
		DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, ve);
		throw ve;
	}

	public String toString() {
		Date lastLogin = new Date(m_lastLogin);
		Date lastULogin = new Date(m_lastUnsuccessfulLogin);
		Date expiration = new Date(m_expiration);
		Date effective = new Date(m_effectiveDate);

		// Refreshes the time-dependent flags first, so printing changes the stored status.
		updateDynamicFlags();
		return super.toString() + "Flags:\n" + (getFlags(UamsUserInfo.ACCOUNT_ACTIVE) ? " ACCOUNT_ACTIVE\n" : "")
				+ (getFlags(UamsUserInfo.ACCOUNT_DISABLED) ? " ACCOUNT_DISABLED\n" : "")
				+ (getFlags(UamsUserInfo.ACCOUNT_LOCKED) ? " ACCOUNT_LOCKED\n" : "")
				+ (getFlags(UamsUserInfo.ACCOUNT_EXPIRED) ? " ACCOUNT_EXPIRED\n" : "")
				+ (getFlags(UamsUserInfo.ACCOUNT_EXPIRING) ? " ACCOUNT_EXPIRING\n" : "")
				+ (getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED) ? " ACCOUNT_NEVER_EXPIRED\n" : "")
				+ (getFlags(UamsUserInfo.CREDENTIAL_EXPIRING) ? " CREDENTIAL_EXPIRING\n" : "")
				+ (getFlags(UamsUserInfo.CREDENTIAL_EXPIRED) ? " CREDENTIAL_EXPIRED\n" : "")
				+ (getFlags(UamsUserInfo.ACCOUNT_INEFFECTIVE) ? " ACCOUNT_INEFFECTIVE\n" : "")
				+ (getFlags(UamsUserInfo.LOGIN_DATE_BLOCKED) ? " LOGIN_DATE_BLOCKED\n" : "") + "Last login: "
				+ lastLogin.toString() + "\n" + "Last bad login: " + lastULogin.toString() + "\n"
				+ "Account Expiration: "
				+ (!getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED) ? (expiration.toString() + "\n")
						: "NEVER_EXPIRED\n")
				+ "Account Effective date: " + effective.toString() + "\n" + "Bad login counter: "
				+ Integer.toString(m_badLogins) + "\n" + "credentials = " + ((m_credentials != null) ? "obj" : "null")
				+ "\n" + "roles = " + ((m_roles != null) ? m_roles.toString() : "null") + "\n" + "properties = "
				+ ((m_properties != null) ? m_properties.toString() : "null") + "\n";
	}

	public static String userFlagsToString(long flags) {
		StringBuffer sb = new StringBuffer();

		if ((flags & 0x20L) != 0)
			sb.append("ACCOUNT_ACTIVE,");

		if ((flags & 1L) != 0)
			sb.append("ACCOUNT_DISABLED,");

		if ((flags & 2L) != 0)
			sb.append("ACCOUNT_LOCKED,");

		if ((flags & 4L) != 0)
			sb.append("ACCOUNT_EXPIRED,");

		if ((flags & 0x200L) != 0)
			sb.append("CREDENTIAL_EXPIRED,");

		if ((flags & 0x40L) != 0)
			sb.append("ACCOUNT_INEFFECTIVE,");

		if ((flags & 8L) != 0)
			sb.append("ACCOUNT_EXPIRING,");

		if ((flags & 0x400L) != 0)
			sb.append("CREDENTIAL_EXPIRING,");

		if ((flags & 0x10L) != 0)
			sb.append("ACCOUNT_NEVER_EXPIRED,");

		if ((flags & 0x1000L) != 0)
			sb.append("LOGIN_DATE_BLOCKED");

		return sb.toString();
	}

	/**
	 * Adds bits without touching the others.
	 */
	public void setFlags(long flags) {
		m_status |= flags;
	}

	public void clearFlags(long flags) {
		m_status &= ~flags;
	}

	/**
	 * Clears the given bits, with extra resets when only particular bits are cleared.
	 */
	public void clearUserStatus(long flags) {
		clearFlags(flags);

		// clearing only the locked flag also resets the bad login counter
		if ((flags & (~UamsUserInfo.ACCOUNT_LOCKED)) == 0)
			m_badLogins = 0;

		// Clearing only LOGIN_DATE_BLOCKED (or nothing) also clears ACCOUNT_ACTIVE.
		if ((flags & (~UamsUserInfo.LOGIN_DATE_BLOCKED)) == 0)
			clearFlags(UamsUserInfo.ACCOUNT_ACTIVE);
	}

	/**
	 * True only when every requested bit is set; e.g. with status 0x21, 0x21 is true and 0x22 is
	 * false, and 0 is always true.
	 */
	public boolean getFlags(long flags) {
		return ((flags & (~m_status)) == 0);
	}

	public boolean getUpdatedFlags(long flags) {
		updateDynamicFlags();

		return getFlags(flags);
	}

	public long flagsToLong() {
		updateDynamicFlags();

		return m_status;
	}

	/**
	 * Recomputes the time-dependent bits; the credential bits are left as they were when no
	 * credential is set.
	 */
	private void updateDynamicFlags() {
		long current = System.currentTimeMillis();

		if (m_credentials != null) {
			if (m_credentials.isExpired())
				setFlags(UamsUserInfo.CREDENTIAL_EXPIRED);
			else
				clearFlags(UamsUserInfo.CREDENTIAL_EXPIRED);

			if (m_credentials.isExpiring())
				setFlags(UamsUserInfo.CREDENTIAL_EXPIRING);
			else
				clearFlags(UamsUserInfo.CREDENTIAL_EXPIRING);
		}

		if (isExpired(current))
			setFlags(UamsUserInfo.ACCOUNT_EXPIRED);
		else
			clearFlags(UamsUserInfo.ACCOUNT_EXPIRED);

		if (isExpiring(current))
			setFlags(UamsUserInfo.ACCOUNT_EXPIRING);
		else
			clearFlags(UamsUserInfo.ACCOUNT_EXPIRING);

		if (isIneffective(current))
			setFlags(UamsUserInfo.ACCOUNT_INEFFECTIVE);
		else
			clearFlags(UamsUserInfo.ACCOUNT_INEFFECTIVE);

		// A maximum of 0 or less disables lockout, leaving the locked bit as it was.
		long max_bad_login = UamsSystem.getMaxBadLogin();
		if (max_bad_login > 0) {
			long locktime = UamsSystem.getLockoutTime();

			boolean toLock = (m_badLogins >= max_bad_login);

			if ((locktime == 0) && (toLock)) // no lockout time: stays locked until cleared
				setFlags(UamsUserInfo.ACCOUNT_LOCKED);
			else if ((toLock) && (System.currentTimeMillis() - m_lastUnsuccessfulLogin < locktime))
				setFlags(UamsUserInfo.ACCOUNT_LOCKED);
			else
				clearFlags(UamsUserInfo.ACCOUNT_LOCKED);
		}
	}

	public long getLoginDate(boolean success) {
		return (success ? m_lastLogin : m_lastUnsuccessfulLogin);
	}

	public void setLoginDate(boolean success) {
		if (success)
			m_lastLogin = System.currentTimeMillis();
		else
			m_lastUnsuccessfulLogin = System.currentTimeMillis();
	}

	public void setLoginDate(boolean success, long val) {
		if (success)
			m_lastLogin = val;
		else
			m_lastUnsuccessfulLogin = val;
	}

	public int getBadLoginCount() {
		return m_badLogins;
	}

	public void setBadLoginCount(int count) {
		m_badLogins = count;
	}

	public long getExpiration() {
		return m_expiration;
	}

	public void setExpiration(long expiration) {
		m_expiration = expiration;
		// an expiration of 0 means the account never expires
		if (m_expiration == 0)
			setFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED);
		else
			clearFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED);
	}

	/**
	 * A never-expiring account is never expired; otherwise it is expired once its expiration is
	 * strictly in the past.
	 */
	private boolean isExpired(long current) {
		return (!getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED) && (m_expiration < current));
	}

	/**
	 * Expiring means the expiration falls in the window from now up to now plus the system
	 * expiring time.
	 */
	private boolean isExpiring(long current) {
		return (!getFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED) && (m_expiration >= current)
				&& (m_expiration < current + UamsSystem.getExpiringTime()));
	}

	/**
	 * An effective date of 0 never makes the account ineffective.
	 */
	private boolean isIneffective(long current) {
		return m_effectiveDate > current;
	}

	/**
	 * Overrides the clone and cloned members that have to be synchronized.
	 * 
	 * @return the UamsUserImpl cloned object.
	 */
	public synchronized Object clone() throws CloneNotSupportedException {
		// The role list, credential and properties are copied so the clone can change them without
		// affecting this object.
		UamsUserImpl user = (UamsUserImpl) super.clone();

		// Clone the roles vector
		if (m_roles != null)
			user.m_roles = (Vector) m_roles.clone();

		// Clone the credential
		if (m_credentials != null)
			user.m_credentials = (UamsCredential) m_credentials.clone();

		// Clone the properties
		if (m_properties != null)
			user.m_properties = (UamsProperties) m_properties.clone();

		return user;
	}

	public long getEffectiveDate() {
		return m_effectiveDate;
	}

	public void setEffectiveDate(long effectiveDate) {
		m_effectiveDate = effectiveDate;
	}
}
