/*
 * Builds one user profile for a session ticket by asking each backend callback for the user's
 * profile, using the native token stored for that backend, and merging the answers into a single
 * Hashtable. init resolves three services by configured name and reads the duplicate-override
 * flag, and it must succeed before the inner service is used, because that service reads those
 * outer fields. getProfile(ticket) visits every backend that has a token in the session, merges
 * the non-master profiles first and the master's profile last. getProfile(ticket, target) asks a
 * single backend directly. handle chooses between the two by whether the scope is blank.
 */
package mellano.uamsimpl.external.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.external.sess.UamsNativeSessionService;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.profile.AbstractProfileCreHandlerModule;
import mellano.uamsimpl.server.profile.ProfileCreHandler;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Generic profile handler supports multiple backends. This handler does not use
 * any context but relies on sessions and stored tokens to get user profiles.
 */
public class MultiBackendProfileCreHandlerModule extends
		AbstractProfileCreHandlerModule {

	/**
	 * Native session configuration condition
	 */
	public static final String PN_NATIVE_SESS_SERVICE = "native.session.service";

	/**
	 * Multi backend configuration condition
	 */
	public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";

	/**
	 * Session configuration condition
	 */
	public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";

	/**
	 * Duplicate properties configuration condition
	 */
	public static final String PN_OVERLOAD_DUPLICATES = "overload.duplicate.props";

	/**
	 * Default duplicate properties configuration condition
	 */
	public static final boolean DEFAULT_OVERLOAD_DUPLICATES = false;

	// Backend manager
	protected SecurityCallbackManagementService m_multiBackendManager = null;

	// Session service
	protected UamsSessionCtrlService m_sessionService = null;

	// Native session service
	protected UamsNativeSessionService m_nativeSessService = null;

	// Duplicate properties override flag (ignore)
	protected boolean m_overrideDuplicates = false;

	/**
	 * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		// The base module is initialised first so its state exists before the service lookups
		// below.
		super.init(ctx, props);
		
		// Each of the three service names is required: a missing name raises
		// UamsConfigurationException, and a name that lookup cannot resolve raises
		// UamsOperationException; the backend manager is checked first, so a configuration lacking
		// all three reports only that one.
		String tmp = props.getString(PN_MULTI_BACKEND_MANAGER, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: "
					+ PN_MULTI_BACKEND_MANAGER);
		}
		m_multiBackendManager = (SecurityCallbackManagementService) ctx
				.lookup(tmp);
		if (m_multiBackendManager == null) {
			throw new UamsOperationException("Service " + tmp + " not found");
		}
		
		tmp = props.getString(PN_NATIVE_SESS_SERVICE, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: "
					+ PN_NATIVE_SESS_SERVICE);
		}
		m_nativeSessService = (UamsNativeSessionService) ctx.lookup(tmp);
		if (m_nativeSessService == null) {
			throw new UamsOperationException("Service " + tmp + " not found");
		}
		
		tmp = props.getString(PN_SESSCTRL_SERVICE, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: "
					+ PN_SESSCTRL_SERVICE);
		}
		m_sessionService = (UamsSessionCtrlService) ctx.lookup(tmp);
		if (m_sessionService == null) {
			throw new UamsOperationException("Service " + tmp + " not found");
		}
				
		// With the default of false, a key supplied by two backends makes copyProfile throw
		// instead of letting the later value overwrite the earlier one.
		m_overrideDuplicates = props.getBoolean(PN_OVERLOAD_DUPLICATES,
				DEFAULT_OVERLOAD_DUPLICATES);
	}

	/**
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	protected UamsService createService() throws UamsOperationException {
		// The returned inner instance shares this module's fields, so it sees whatever init
		// resolved.
		return new MultiBackendProfileServiceImpl();
	}

	public class MultiBackendProfileServiceImpl implements ProfileCreHandler {

		/**
		 * @see mellano.uamsimpl.server.profile.ProfileHandler#getProfile(java.lang.String)
		 */
		public Hashtable getProfile(String ticket)
				throws UamsNotFoundException, UamsNotActiveException,
				UamsDuplicationException, UamsException {
			// Hashtable for the profile
			Hashtable profile = new Hashtable();
			// name and token live outside the try so the catch blocks can report the backend and
			// token being processed when the failure happened; both are still null if the session
			// lookup itself fails.
			String name = null;
			String token = null;
			try {
				SecurityCallbackHandler[] handlers = m_multiBackendManager
						.getHandlers();
				SecurityCallback masterCallb = null;
				SecurityCallback tmpCallb = null;
				UamsSession session = m_sessionService
						.getSession(null, ticket);
				
				// Retrieve master service name from the session
				String masterName = (String) session
						.getProperty("master.name");
				
				// Bind used tokens
				Map tokens = (Map)session.getProperty("native.tokens");
				// A session with no token map contacts no backend and yields an empty profile.
				if(tokens==null) {
					//session without tokens,return empty profile
					return profile;
				}
				
				
				// Handlers with no token in the session are skipped. The master's callback is only
				// remembered here and queried after the loop, so with override on its values win:
				// if a secondary backend gives mail=a and the master gives mail=b, the result
				// holds mail=b.
				for (int i = 0; i < handlers.length; i++) {
					name = handlers[i].getName();
					if (tokens.get(name) == null){
						continue;
					}
					tmpCallb = handlers[i].getCallback();
					// A callback that rejects activity 8L is passed over with a debug message,
					// whether or not it is the master.
					if (!tmpCallb.checkSupportedActivities(8L)) {
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_PROFILE_SERVICE,
								"Backend " + name + " does not support user profiling.");
					} else if (name.equals(masterName)) {
						// only store the master callback
						masterCallb = tmpCallb;
					} else {
						// found non master callback, retrieve the native token
						token = m_nativeSessService.getNativeToken(ticket,	name);
						// A backend whose native token lookup returns null is skipped without a
						// log entry.
						if (token != null) {
							DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_PROFILE_SERVICE,
									"Loading profile for the backend " + name);
							// Any exception from a non-master backend, including a
							// UamsDuplicationException thrown by copyProfile, is wrapped, logged
							// and swallowed, so the remaining backends are still queried and
							// entries already merged stay in the profile.
							try {
								copyProfile(tmpCallb.getUserProfile(token), profile);
								
							} catch (Exception e) {
								//in case of any exception, log the wrapped error and go on with the next backend
								String[] params = new String[] { name,
						                "User profile failed" };
								UamsOperationException oe = new UamsOperationException(
						                1800005, params, e);		
								DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
										oe);
							}
						}
					}

				}
				// The master is queried last, and unlike the others its OperationException is
				// wrapped, logged and rethrown, so the caller gets no profile at all.
				if (masterCallb != null && masterCallb.checkSupportedActivities(8L)) {
					// name is set to the master so an outer catch reports the master backend, not
					// the last handler visited.
					name = masterName;
					token = m_nativeSessService.getNativeToken(ticket,
							masterName);
					try {
						copyProfile(masterCallb.getUserProfile(token), profile);
					} catch (OperationException e) {
						String[] params = new String[] { masterName,
								"User profile failed" };
						UamsOperationException oe = new UamsOperationException(
								1800005, params, e);
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
								oe);
						throw oe;
					}
				}
				return profile;
			} catch (SessionValidationException e) {
				// The parameters are the token, backend name and ticket current at the time of
				// failure, which may be nulls or values left over from an earlier backend.
				String[] params = new String[] { token, name, ticket };
				UamsOperationException se = new UamsOperationException(
						1800006, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,
						se);
				throw se;
			} catch (ActivityNotSupportedException e) {
				// Reports the backend in name; for the master this is masterName because of the
				// assignment above.
				String[] params = new String[] { "get profile", name };
				UamsOperationException oe = new UamsOperationException(
						1800003, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE, oe);
				throw oe;
			} 
		}
		
		/**
		 * Copy profile for the backend 
		 * 
		 * @param src source profile
		 * @param dest destination profile
		 * @throws UamsDuplicationException in case of duplicate properties
		 */
		
		private void copyProfile(Map src, Map dest)
			throws UamsDuplicationException {
			// With override on, later sources silently replace earlier values for the same key.
			if (m_overrideDuplicates) {
				dest.putAll(src);
			} else {
				// Otherwise each entry is put one by one, and a non-null return from put means the
				// key was already present. The put has already happened when the exception is
				// thrown: dest {mail=a} plus src {mail=b} leaves dest {mail=b}, and any entries
				// copied earlier from src also remain.
				Map.Entry element = null;
				// insure no duplicates
				for (Iterator iter = src.entrySet().iterator(); iter.hasNext();) {
					element = (Map.Entry) iter.next();
					if (dest.put(element.getKey(),
							element.getValue()) != null) {
						UamsDuplicationException de = new UamsDuplicationException(
							"Duplicate profile entry " + element.getKey());
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
								de);
						throw de;
					}
				}
			}
		}

		/**
		 * @see mellano.uamsimpl.server.profile.ProfileHandler#getProfile(java.lang.String,
		 *      java.lang.String)
		 */
		public Map getProfile(String ticket, String target)
				throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			// An unknown target does not fail; it falls back to the merged profile of all
			// backends.
			SecurityCallbackHandler handler = m_multiBackendManager
					.getHandler(target);
			if (handler == null) { // unknown target - fall back to the combined profile
				return getProfile(ticket);
			}

			// The token is passed on without a null check.
			String token = m_nativeSessService.getNativeToken(ticket,
					target);
			try {
				// The backend's map is returned as is, without copyProfile, so no duplicate check
				// or merging applies.
				return handler.getCallback().getUserProfile(token);
			} catch (SessionValidationException e) {
				String[] params = new String[] { ticket };
				// The ticket alone goes into the parameters, and the cause is not attached to this
				// security exception.
				UamsSecurityException oe = new UamsSecurityException(
						1700004, params);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
						oe);
				throw oe;
			} catch (ActivityNotSupportedException e) {
				String[] params = new String[] { "get profile",
						handler.getName() };
				UamsOperationException oe = new UamsOperationException(
						1800003, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
						oe);
				throw oe;
			} catch (OperationException e) {
				String[] params = new String[] { handler.getName(),
						"User profile failed" };
				UamsOperationException oe = new UamsOperationException(
						1800005, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
						oe);
				throw oe;
			}
		}

		/**
		 * @see mellano.uamsimpl.server.profile.ProfileHandler#handle(java.util.Hashtable,
		 *      mellano.uams.sessionctrl.UamsSession, java.lang.String)
		 */
		public void handle(Hashtable profile, UamsSession session,
				String scope) throws UamsDuplicationException,
				UamsException {
			// A null, empty or whitespace-only scope asks for the merged profile; any other scope
			// is treated as a backend name. The session name serves as the ticket, and putAll
			// replaces keys the caller's table already holds.
			if (scope == null || scope.trim().length() == 0) {
				profile.putAll(getProfile(session.getName()));
			} else {
				profile.putAll(getProfile(session.getName(), scope));
			}
		}
	}

}
