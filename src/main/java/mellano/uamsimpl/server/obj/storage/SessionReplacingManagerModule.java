/*
 * Normalizes the session argument before forwarding to the delegate. init resolves a session
 * control service by name after the base delegation setup. SessionReplaceService passes the
 * session of each write operation through getSession, and does the same for the three read
 * operations only when get.replace is true, which is false by default. getSession keeps
 * UamsSession objects, resolves strings through the session control service and turns anything
 * else into null.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

/**
 * This Object Manager module will replace the session passed to the object
 * manager with session object.
 */
public class SessionReplacingManagerModule extends DelegationObjectManagerModule {

	public static final String PN_SESSION_CTRL_SERVICE = "sess.ctrl.service";

	public static final String PN_REPLACE_ON_GET = "get.replace";

	// DEFAULTS {
	public static final boolean DEFAULT_REPLACE_ON_GET = false;

	// DEFAULTS }
	protected UamsSessionCtrlService m_sess_ctrl = null;

	/**
	 * When false, read operations forward the caller's session exactly as given, even a raw
	 * string.
	 */
	protected boolean m_replaceOnGet;

	//
	// UamsModule
	//

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// Base init runs first; a missing property name aborts with UamsConfigurationException and
		// a failed lookup with UamsOperationException.
		super.init(ctx, props);
		// initialize session control service
		String temp = props.getString(PN_SESSION_CTRL_SERVICE, null);
		if (temp == null) {
			throw new UamsConfigurationException(PN_SESSION_CTRL_SERVICE + "is not configured.");
		}
		m_sess_ctrl = (UamsSessionCtrlService) ctx.lookup(temp);
		if (m_sess_ctrl == null) {
			throw new UamsOperationException("Session control service " + temp + " was not found.");
		}
		m_replaceOnGet = props.getBoolean(PN_REPLACE_ON_GET, DEFAULT_REPLACE_ON_GET);
	}

	protected UamsService createService() {
		return new SessionReplaceService();
	}

	protected class SessionReplaceService extends DelegationObjectManagerModule.DelegationManagerService {
		protected SessionReplaceService() {
			super();
		}

		public UamsObject getObject(Object session, String name) throws UamsException {
			if (m_replaceOnGet) {
				session = getSession(session);
			}
			return super.getObject(session, name);
		}

		public void addObject(Object session, UamsObject object) throws UamsException {
			// Writes always receive the resolved session, so the delegate never sees a string
			// here; a session that cannot be resolved arrives as null.
			super.addObject(getSession(session), object);
		}

		public void setObject(Object session, UamsObject user) throws UamsException {
			super.setObject(getSession(session), user);
		}

		public void removeObject(Object session, String name) throws UamsException {
			super.removeObject(getSession(session), name);
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsException {
			if (m_replaceOnGet) {
				session = getSession(session);
			}
			return super.getObjects(session, filter, max);
		}

		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			if (m_replaceOnGet) {
				session = getSession(session);
			}
			return super.getNames(session, filter, max);
		}

		//
		// internal
		//
		protected Object getSession(Object session) {
			// Example: a UamsSession passes through as it is, and a String is taken as a session
			// identifier and looked up with a null caller session. An Integer or null yields null,
			// and a UamsException from the lookup also yields null, so a failed lookup cannot be
			// told apart from an unsupported type.
			if (session instanceof UamsSession) {
				return session;
			}
			if (!(session instanceof String)) {
				return null;
			}
			try {
				return m_sess_ctrl.getSession(null, (String) session);
			} catch (UamsException e) {
				return null;
			}
		}
	}
}
