/*
 * Wraps a delegate session storage service, forwarding most calls to it unchanged and adding
 * backend work to two of them. resetIdleTime also refreshes each backend session whose native
 * token is in the session's "native.tokens" map. removeObject hands those tokens to
 * MultiBackendUtils.cleanTokens before deleting the stored session. init must resolve both the
 * delegate storage and the backend manager by configured name first, because the inner service
 * reads those outer fields.
 */
package mellano.uamsimpl.external.sess;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.external.MultiBackendUtils;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.List;
import java.util.Map;

/**
 * Class support request to multi backend and fanout logout request.
 */

public class MultiBackendSessionModule extends UamsAbstractModule {

	/**
	 * Delegate session storage
	 */
	public static final String PN_DELEGATE_STORAGE = "delegate.session.storage";

	/**
	 * Multi backend configuration condition
	 */
	public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";

	// Backend manager
	protected SecurityCallbackManagementService m_multiBackendManager = null;

	// nested storage
	protected UamsSessionUpdatableStorageService delegate = null;

	/**
	 * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		super.init(ctx, props);

		// A missing storage name raises UamsConfigurationException, and an unresolvable one raises
		// UamsOperationException; the delegate is checked before the backend manager.
		String tmp = props.getString(PN_DELEGATE_STORAGE, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: "
					+ PN_DELEGATE_STORAGE);
		}
		this.delegate = (UamsSessionUpdatableStorageService) ctx.lookup(tmp);
		if (this.delegate == null) {
			throw new UamsOperationException("Session storage service "
					+ tmp + " was not found.");
		}

		tmp = props.getString(PN_MULTI_BACKEND_MANAGER, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: "
					+ PN_MULTI_BACKEND_MANAGER);
		}
		m_multiBackendManager = (SecurityCallbackManagementService) ctx
				.lookup(tmp);
		if (m_multiBackendManager == null) {
			throw new UamsOperationException("Service " + tmp + " not found");
		}

	}

	/**
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	protected UamsService createService() {
		return new MultiBackendSessionService();
	}

	/**
	 * Being an inner class, this service uses the outer module's delegate and backend manager, so
	 * it depends on init having succeeded.
	 */
	protected class MultiBackendSessionService implements UamsSessionUpdatableStorageService {

		/**
		 * Reset idle time on the session and refresh the backend sessions.
		 * 
		 * @param sessionID
		 *            session ID
		 * @throws UamsException
		 *             any uams exception
		 */
		public void resetIdleTime(Object caller, String sessionID)
				throws UamsException {
			
			// The delegate is updated first, so the stored session's idle time is reset even if a
			// backend refresh below then throws.
			delegate.resetIdleTime(caller, sessionID);

			SecurityCallbackHandler[] handlers = m_multiBackendManager
					.getHandlers();
			SecurityCallback tmpCallb = null;
			// The session is read through getObject, which forwards to the delegate, to obtain the
			// token map.
			UamsSession session = (UamsSession) getObject(caller, sessionID);
			
			// Bind used tokens
			Map tokens = (Map) session.getProperties().get(
					"native.tokens");

			// A session without a token map refreshes nothing; null handler slots and callbacks
			// that reject activity 2L are skipped.
			for (int j = 0; j < handlers.length && tokens != null; j++) {
				if (handlers[j] != null) {
					tmpCallb = handlers[j].getCallback();
					if (tmpCallb.checkSupportedActivities(2L)) {
						String token = null;
						String name = handlers[j].getName();
						token = (String) tokens.get(name);
						// Backends with no token, or a token starting with "DummyNativeToken", are
						// not refreshed.
						if (token != null && !token.startsWith("DummyNativeToken")) {
							// The first failing refresh ends the loop with a wrapped exception:
							// backends earlier in the array stay refreshed, later ones are not
							// contacted. Validation failures, unsupported activity and other
							// operation failures map to codes 1800006, 1800003 and 1800005.
							try {
								tmpCallb.refreshSession(token);
							} catch (SessionValidationException e) {
								String[] params = new String[] {
										token, name, sessionID };
								UamsOperationException se = new UamsOperationException(
										1800006,
										params, e);
								DebugLog.log(UamsLog.S_UAMS_ERROR,
										UamsLog.F_UAMS_SESSION_CONTROL, se);
								throw se;
							} catch (ActivityNotSupportedException e) {
								String[] params = new String[] { "refresh session", name };
								UamsOperationException oe = new UamsOperationException(
										1800003, params, e);
								DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, oe);
								throw oe;
							} catch (OperationException e) {
								String[] params = new String[] { name,
										"Refresh session failed" };
								UamsOperationException oe = new UamsOperationException(
										1800005, params, e);
								DebugLog.log(UamsLog.S_UAMS_ERROR,
										UamsLog.F_UAMS_SESSION_CONTROL, oe);
								throw oe;
							}
						}
					}
				}
			}
		}

		/**
		 * @see mellano.uams.util.UamsServices#getObject(java.lang.Object,
		 *      java.lang.String)
		 */
		public UamsObject getObject(Object session, String name)
				throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			return delegate.getObject(session, name);
		}

		/**
		 * @see mellano.uams.util.UamsServices#getNames(java.lang.Object,
		 *      java.lang.String, long)
		 */
		public UamsEnumeration getNames(Object session, String filter, long max)
				throws UamsNotActiveException, UamsException {
			return delegate.getNames(session, filter, max);
		}

		/**
		 * @see mellano.uams.util.UamsServices#addObject(java.lang.Object,
		 *      mellano.uams.UamsObject)
		 */
		public void addObject(Object session, UamsObject obj)
				throws UamsDuplicationException, UamsVerificationException,
				UamsNotActiveException, UamsException {
			delegate.addObject(session, obj);
		}

		/**
		 * Remove session and fanout logout.
		 */
		public void removeObject(Object caller, String sessionID)
				throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			SecurityCallbackHandler[] handlers = m_multiBackendManager
					.getHandlers();
			// The session is read before deletion, because its token map, token-login flag and
			// master name are needed for cleanTokens and are gone once the delegate removes it.
			UamsSession session = (UamsSession) getObject(caller, sessionID);

			// Bind used tokens
			Map tokens = (Map) session.getProperties().get(
					"native.tokens");
			// The token login flag may be missing from the session, default to false
			Boolean isTokenLogin = (Boolean) session.getProperty("token.login",
					Boolean.valueOf(false));
			// Retrieve master service name from the session
			String master_name = (String) session
					.getProperty("master.name");

			// Token cleanup runs before removal, so if cleanTokens throws, the session is still in
			// the delegate storage.
			MultiBackendUtils.cleanTokens(tokens, handlers, master_name, isTokenLogin);
			delegate.removeObject(caller, sessionID);
		}

		/**
		 * @see mellano.uams.util.UamsServices#setObject(java.lang.Object,
		 *      mellano.uams.UamsObject)
		 */
		public void setObject(Object session, UamsObject obj)
				throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException {
			delegate.setObject(session, obj);
		}

		/**
		 * @see mellano.uams.util.UamsServices#getObjects(java.lang.Object,
		 *      java.lang.String, long)
		 */
		public UamsEnumeration getObjects(Object session, String filter, long max)
				throws UamsNotActiveException, UamsException {
			return delegate.getObjects(session, filter, max);
		}

		/* (non-Javadoc)
		 * @see mellano.uams.sessionctrl.UamsSessionUpdatableStorageService#removeObjects(java.lang.Object, java.lang.String)
		 */
		public void removeObjects(Object reserved, String filter)
				throws UamsException {
			delegate.removeObjects(reserved, filter);
		}

		/**
		 * Forwarded unchanged; unlike resetIdleTime, no backend session is refreshed here.
		 */
		public void updateSessions(List<UamsSession> sessions) throws UamsException {
			delegate.updateSessions(sessions);
		}
	}

}
