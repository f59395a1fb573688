/*
 * Base class for object-manager modules that sit in front of another UamsObjectManager service and
 * forward calls to it. init looks up the delegate by the delegate.service property before the base
 * module initialization runs, and terminate drops the reference after the base module has shut
 * down. DelegationManagerService passes each of the six operations straight to the delegate with
 * the same arguments. Subclasses override createService to return their own subclass of it and
 * override only the operations they change. The default service, TraceDelegationManagerService,
 * wraps every call with entry and exit debug logging.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * This class implements a delegation module for Object Manager. The delegation
 * module use one implementation of UamsObjectManager as delegate of another
 * UamsObjectManager.
 */
public abstract class DelegationObjectManagerModule extends UamsAbstractModule {

	// PROPERTIES {
	public static final String PN_DELEGATE_SERVICE = "delegate.service";

	// PROPERTIES }

	protected UamsObjectManager delegateManager = null;

	protected Object delegateSession = null;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		String delegateServiceName = props.getString(PN_DELEGATE_SERVICE, null);
		// A missing property aborts with UamsConfigurationException and a failed lookup with
		// UamsOperationException, so a module whose init returned has a non-null delegate until
		// terminate.
		if (delegateServiceName == null) {
			throw new UamsConfigurationException("Delegation service not configured: " + PN_DELEGATE_SERVICE);
		}
		delegateManager = (UamsObjectManager) ctx.lookup(delegateServiceName);
		if (delegateManager == null) {
			throw new UamsOperationException("Delegation service not found: " + delegateServiceName);
		}
		// The service is created last, so a createService that hands out the delegate itself
		// (TraceManagerModule with trace=false) finds it set.
		super.init(ctx, props);
	}

	public void terminate() throws UamsOperationException {
		// The base module terminates first and the delegate reference is cleared afterwards; once
		// cleared, the forwarding methods have no delegate to call.
		super.terminate();
		delegateManager = null;
	}

	protected UamsService createService() throws UamsOperationException {
		return new TraceDelegationManagerService();
	}

	/**
	 * Being an inner class, each method reads the module's current delegateManager at call time.
	 * The session is forwarded exactly as received, so subclasses can alter it or the other
	 * arguments before calling super.
	 */
	protected class DelegationManagerService implements UamsObjectManager {

		public void addObject(Object session, UamsObject object) throws UamsException {
			delegateManager.addObject(session, object);
		}

		public void removeObject(Object session, String name) throws UamsException {
			delegateManager.removeObject(session, name);
		}

		public UamsObject getObject(Object session, String name) throws UamsException {
			return delegateManager.getObject(session, name);
		}

		public void setObject(Object session, UamsObject user) throws UamsException {
			delegateManager.setObject(session, user);
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsException {
			return delegateManager.getObjects(session, filter, max);
		}

		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			return delegateManager.getNames(session, filter, max);
		}
	}

	/**
	 * Logs at S_UAMS_DEBUG for F_UAMS_OBJECT_STORAGE, testing loggability separately before and
	 * after the delegate call. If the delegate throws, no exit entry is written.
	 */
	protected class TraceDelegationManagerService extends DelegationManagerService {

		protected TraceDelegationManagerService() {
			super();
		}

		public UamsObject getObject(Object session, String name) throws UamsException {
			// The parameter table is built only when logging is enabled, so with debug off each
			// call costs just the check.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				// Hashtable rejects null values, so null arguments are logged as the string
				// "null".
				params.put("session", (session == null ? "null" : session));
				params.put("name", (name == null ? "null" : name));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method entry", params);
			}
			UamsObject returnObject = super.getObject(session, name);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method exit", params);
			}
			return returnObject;
		}

		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("session", (session == null ? "null" : session));
				params.put("filter", (filter == null ? "null" : filter));
				// The primitive max is boxed as a Long so it can be stored in the Hashtable.
				params.put("max", new Long(max));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method entry", params);
			}

			UamsEnumeration returnObject = super.getNames(session, filter, max);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method exit", params);
			}
			return returnObject;
		}

		public void setObject(Object session, UamsObject user) throws UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("session", (session == null ? "null" : session));
				params.put("user", (user == null ? "null" : user));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method entry", params);
			}

			super.setObject(session, user);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				// Void operations log their exit with an empty parameter table.
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method exit", params);
			}
		}

		public void addObject(Object session, UamsObject object) throws UamsException {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("session", (session == null ? "null" : session));
				params.put("object", (object == null ? "null" : object));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method entry", params);
			}

			super.addObject(session, object);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method exit", params);
			}
		}

		public void removeObject(Object session, String name) throws UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("session", (session == null ? "null" : session));
				params.put("name", (name == null ? "null" : name));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method entry", params);
			}

			super.removeObject(session, name);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method exit", params);
			}
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsException {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("session", (session == null ? "null" : session));
				params.put("filter", (filter == null ? "null" : filter));
				params.put("max", new Long(max));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method entry", params);
			}

			UamsEnumeration returnObject = super.getObjects(session, filter, max);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject == null ? "null" : returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "method exit", params);
			}
			return returnObject;
		}
	}
}
