/*
 * Rejects a session when the user's last successful login is more whole days ago than an
 * inactivity limit, and keeps the user's LOGIN_DATE_BLOCKED flag in step with the result. init
 * must run first: it looks up the object manager named by "user.manager" and reads the default
 * limit. apply then loads the user through that manager and compares the elapsed days with the
 * session's "InactiveTime" property, or with the default when that property is absent. It writes
 * the user back only when the flag has to change.
 */
package mellano.uamsimpl.server.sessionctrl.constraint;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsInitializableSessionConstraint;

public class LastLoginDateConstraint implements UamsInitializableSessionConstraint {

	/**
	 * Config key for the manager name; it has no default, so init fails with a configuration
	 * exception when it is missing.
	 */
	public static final String PN_USER_MANAGER = "user.manager";

	protected UamsObjectManager usersManager = null;
	/**
	 * Passed as the first argument to every getObject and setObject call; this class never assigns
	 * it.
	 */
	protected Object m_secret = null;
	public static final String PN_INACTIVE_TIMEOUT = "inactive.timeout";
	protected int DEFAULT_INACTIVE_TIMEOUT = 30;
	/**
	 * Stays -1 until init runs; any value of zero or less turns the check off, because apply needs
	 * a limit above zero.
	 */
	protected int inactiveTimeOut = -1;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		String uMngName = props.getString(PN_USER_MANAGER, null);
		if (uMngName == null) {
			throw new UamsConfigurationException("not configured: " + PN_USER_MANAGER);
		}
		usersManager = (UamsObjectManager) ctx.lookup(uMngName);
		if (usersManager == null) {
			throw new UamsOperationException("UserManager not found" + uMngName);
		}
		inactiveTimeOut = props.getInt(PN_INACTIVE_TIMEOUT, DEFAULT_INACTIVE_TIMEOUT);
	}

	public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException {
		return true;
	}

	/**
	 * Constraint checking code: rejects the session if the user's last successful
	 * login is older than the allowed inactivity period (in days).
	 */
	public void apply(UamsSession session, UamsPropertiesReader props) throws SessionConstraintViolationException, UamsException {
		// A per-session override in days; when present it must be an Integer, or the cast fails.
		Integer inactivityTime = (Integer) session.getProperty("InactiveTime");
		int userinactivityTime = (inactivityTime == null) ? inactiveTimeOut : inactivityTime.intValue();

		String uName = session.getUserName();
		UamsUser user = (UamsUser) usersManager.getObject(m_secret, uName);
		// A value of zero or less skips the timeout test, so such a user is never blocked here.
		long lastSuccessLogin = user.getLoginDate(true);
		// Whole days come from integer division. With a limit of 30, a login 31.5 days ago gives
		// 31 > 30 and is blocked, while one 30.9 days ago gives 30 and passes.
		long cur = System.currentTimeMillis();

		// 0x20 is the active user state flag
		boolean userActive = (user.flagsToLong() & UamsUserInfo.ACCOUNT_ACTIVE) != 0;

		// 86400000 ms per day; 4096 is the last login timeout flag
		if (lastSuccessLogin > 0 && userActive && userinactivityTime > 0 &&
				((cur - lastSuccessLogin) / 86400000L) > userinactivityTime) {

			// The flag is stored only on the first rejection; later rejections throw without
			// writing the user again.
			if (!user.getFlags(UamsUserInfo.LOGIN_DATE_BLOCKED)) {
				user.setFlags(UamsUserInfo.LOGIN_DATE_BLOCKED);
				usersManager.setObject(m_secret, user);
			}
			throw new SessionConstraintViolationException(getClass().getName(), new Object[] { "Last login date timeout" });
		}
		else if (user.getFlags(UamsUserInfo.LOGIN_DATE_BLOCKED))
		{
			// Reached whenever the timeout test fails, so a user who was blocked before but now
			// passes has the flag cleared and saved.
			user.clearFlags(UamsUserInfo.LOGIN_DATE_BLOCKED);
			usersManager.setObject(m_secret, user);
		}
	}
}
