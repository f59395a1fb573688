/*
 * Rejects a new session when the user already holds as many unexpired, enabled sessions as
 * allowed. init reads the default limit and the impersonation switch, then resolves the session
 * storage service from the context. apply builds a filter for the user's live enabled sessions and
 * first counts only their names. When that count reaches the limit, getActiveSessionCount loads
 * the full objects. Sessions that fail verify(), and impersonated ones when configured, are then
 * left out of the count before deciding.
 */
package mellano.uamsimpl.server.sessionctrl.constraint;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsInitializableSessionConstraint;
import mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.List;

public class LimitedSessionsNumberConstraint implements UamsInitializableSessionConstraint {

	protected String USER_SESSLIMIT_KEY = "sessions_limit";
	protected int DEFAULT_SESSIONS_LIMIT = 1;
	/**
	 * A limit equal to this value means no limit, and apply returns at once.
	 */
	protected int UNLIMIT_SESSIONS_NUM = 0;
	protected int sessLimit;
	/**
	 * Caps the names fetched by the quick first query; the full recount asks for up to
	 * Integer.MAX_VALUE objects.
	 */
	protected int MAX_RETRIEVED_SESSIONS = 10000;
	/**
	 * When true, an impersonated login is neither checked nor counted against the limit.
	 */
	protected boolean m_ignoreImpersonatedSessionCountLimit = false;

	/**
	 * Session Storage.
	 */
	protected UamsSessionStorageService sessStor = null;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		m_ignoreImpersonatedSessionCountLimit = props.getBoolean("ignore.impersonated.sessioncountlimit", false);
		sessLimit = props.getInt(USER_SESSLIMIT_KEY, DEFAULT_SESSIONS_LIMIT);

		String sessStoreSvc = props.getString("storage.service.name", UamsSessionCtrlModule.DEFAULT_SESSION_PERMANENT_STORAGE_SERVICE);
		if (sessStoreSvc == null) {
			throw new UamsConfigurationException("not configured: storage.service.name");
		}
		sessStor = (UamsSessionStorageService) ctx.lookup(sessStoreSvc);
		if (sessStor == null) {
			throw new UamsOperationException("Not found: cSess. Store service " + sessStoreSvc);
		}
	}

	public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException {
		return true;
	}

	/**
	 * Constraint checking code: rejects the session if the user already has
	 * the maximum number of active sessions.
	 */
	public void apply(UamsSession session, UamsPropertiesReader props) throws SessionConstraintViolationException, UamsException {
		Integer sessLimitInt = (Integer) session.getProperty("MaxSessions");
		// The session's "MaxSessions" property overrides the configured default.
		int userSessLimit = (sessLimitInt == null) ? sessLimit : sessLimitInt.intValue();
		if (userSessLimit == UNLIMIT_SESSIONS_NUM) {
			return;
		}
		if (m_ignoreImpersonatedSessionCountLimit && isImpersonated(session)) {
			return;
		}

		String uName = session.getUserName();
		// A session whose expiration is at or after this moment counts as not expired.
		long expiredTime = System.currentTimeMillis();
		String logSid = "log_sid";
		// In interoperability mode, enabled sessions are matched by STATUS instead of log_sid. Only the login's
		// constraint step sets the property; without it the mode is off.
		Boolean intropbltyMode = (Boolean) session.getProperty("InteroperabilityMode");
		boolean interoperabilityMode = intropbltyMode != null && intropbltyMode.booleanValue();
		if (interoperabilityMode) {
			logSid = "STATUS";
		}

		StringBuffer sb = new StringBuffer();
		// For user bob at time 1000 in normal mode this gives "( & (uid = bob)(expiration >=
		// 1000)(log_sid = ENABLED))".
		sb.append("( & (").
				append("uid").append(" = ").append(uName).append(")").
				append("(").append("expiration").append(" >= ").append(expiredTime).append(")").
				append("(").append(logSid).append(" = ").append("ENABLED").
				append("))");
		String filter = sb.toString();

		// Only names are fetched here, as a quick precount before the costlier object load.
		UamsEnumeration openSessions = sessStor.getNames(null, filter, MAX_RETRIEVED_SESSIONS);
		int activeSessionCount = 0;
		List list = new ArrayList();
		while (openSessions.hasMore()) {
			Object o = openSessions.next();
			list.add(o);
		}
		// With a limit of 2 and three names found, the objects are recounted; if two fail
		// verification the count is 1, and the session is allowed.
		if (list.size() >= userSessLimit) {
			activeSessionCount = getActiveSessionCount(filter);
			// Because of the > 0 test, a negative limit rejects only when at least one session is
			// counted.
			if (activeSessionCount > 0 && activeSessionCount >= userSessLimit) {
				throw new SessionConstraintViolationException(getClass().getName(), new Object[] { new Integer(userSessLimit) });
			}
		}
	}

	private int getActiveSessionCount(String filter) throws UamsException {
		// A null enumeration counts as zero sessions.
		UamsEnumeration allSessions = sessStor.getObjects(null, filter, Integer.MAX_VALUE);

		int activeSessionCount = 0;
		while (allSessions != null && allSessions.hasMore()) {
			Object s = allSessions.next();
			if (s instanceof UamsSession) {
				UamsSession sess = (UamsSession) s;
				boolean countSession = true;
				if (!isSessionVerified(sess)) {
					countSession = false;
				}
				if (countSession && (m_ignoreImpersonatedSessionCountLimit && isImpersonated(sess))) {
					countSession = false;
				}

				if (countSession) {
					activeSessionCount++;
				}
			}
			else {
				// Entries that are not UamsSession objects are counted without any checks.
				activeSessionCount++;
			}
		}
		return activeSessionCount;
	}

	/**
	 * Any exception from verify, not only a verification failure, leaves the session uncounted.
	 * Verification failures are logged at debug level and all other exceptions at error level.
	 */
	private boolean isSessionVerified(UamsSession sess) {
		boolean isVerified = false;
		try {
			sess.verify();
			isVerified = true;
		}
		catch (UamsVerificationException ve) {
			isVerified = false;

			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, ve);
		}
		catch (Exception e) {
			isVerified = false;

			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
		}
		return isVerified;
	}

	private static boolean isImpersonated(UamsSession sess) {
		// A missing property means the login is not impersonated; when present, the value must be
		// a Boolean.
		Object impersonatedProperty = sess.getProperty("ImpersonatedLogin");
		return impersonatedProperty == null ? false : ((Boolean) sess.getProperty("ImpersonatedLogin")).booleanValue();
	}
}
