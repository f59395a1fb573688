/*
 * Wraps a delegated session store so that each change made through it is also announced on an
 * event service, where listeners such as those of NotifiedSessionInvalidatorModule can replay it
 * on their own stores. init reads the event service name and four topic names and keeps the
 * delegate as a session store. createService hands out a TraceNotifyingObjectManager, whose
 * overrides wrap the NotifyingObjectManager methods in entry and exit debug logging. Those methods
 * apply the change to the store first and fire an event only after that call returns, so a failed
 * change is not announced. Single removals and idle-time resets go out as
 * ObjectChangeEventMessage, adds and replacements as ObjectUpdateEventMessage carrying the object,
 * and filtered bulk removals as ObjectsRemoveEventMessage on a fourth topic.
 */
package mellano.uamsimpl.server.obj.storage.sess.replication;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.events.UamsEventService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.server.obj.storage.DelegationObjectManagerModule;
import mellano.uamsimpl.shared.events.ObjectChangeEventMessage;
import mellano.uamsimpl.shared.events.ObjectUpdateEventMessage;
import mellano.uamsimpl.shared.events.ObjectsRemoveEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.List;

public class NotifySessionManagerModule extends DelegationObjectManagerModule {
	/**
	 * Uses the same keys as the listener module for the shared topics, plus a fourth key for the
	 * bulk-removal topic, which the listener module does not subscribe to.
	 */
	public static final String PN_EVENT_SERVICE = "event.service";

	public static final String PN_EVENT_UPDATE_GROUP = "event.update.topic";

	public static final String PN_EVENT_REMOVE_GROUP = "event.remove.topic";

	public static final String PN_EVENT_REFRESH_GROUP = "event.refresh.topic";

	public static final String PN_EVENT_REMOVEALL_GROUP = "event.removeall.topic";

	protected UamsEventService eventService = null;

	protected String eventUpdateTopic = null;

	protected String eventRemoveTopic = null;

	protected String eventRefreshTopic = null;

	protected String eventRemoveAllTopic = null;

	/**
	 * The inherited delegate viewed as a session store; resetIdleTime, removeObjects and
	 * updateSessions call it directly rather than going through the delegation base class.
	 */
	protected UamsSessionStorageService sessStorage = null;
	
	/**
	 * Set in init when the delegate can update a batch of sessions at once; it chooses the branch
	 * taken in updateSessions.
	 */
	private boolean m_updatable;

	/**
	 * Initialize the module.
	 * 
	 * @param ctx
	 *            Context of this module instance.
	 * @param props
	 *            Configuration properties for this module.
	 * @exception UamsOperationException
	 *                If failed.
	 */

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {

		// Base initialisation runs first; every setting read below is required, and the first one
		// missing aborts init with an exception.
		super.init(ctx, props);

		// Get <event.service>:

		String eventServiceName = props.getString(PN_EVENT_SERVICE, null);

		if (eventServiceName == null) {

			throw new UamsConfigurationException("Not configured: "
					+ PN_EVENT_SERVICE);

		}

		// A configured name that resolves to no service is treated as an operation error rather
		// than a configuration error.
		eventService = (UamsEventService) ctx.lookup(eventServiceName);

		if (eventService == null) {

			throw new UamsOperationException("Service not found: "
					+ eventServiceName);

		}

		// Get <eventUpdateTopic>:

		eventUpdateTopic = props.getString(PN_EVENT_UPDATE_GROUP, null);

		if (eventUpdateTopic == null) {

			throw new UamsConfigurationException("Not configured: "
					+ PN_EVENT_UPDATE_GROUP);

		}

		// Get <eventRemoveTopic>:

		eventRemoveTopic = props.getString(PN_EVENT_REMOVE_GROUP, null);

		if (eventRemoveTopic == null) {

			throw new UamsConfigurationException("Not configured: "
					+ PN_EVENT_REMOVE_GROUP);

		}
		
		// Get <eventRefreshTopic>:

		eventRefreshTopic = props.getString(PN_EVENT_REFRESH_GROUP, null);

		if (eventRefreshTopic == null) {

			throw new UamsConfigurationException("Not configured: "
					+ PN_EVENT_REFRESH_GROUP);

		}
				
		// Get <eventRemoveAllTopic>:

		eventRemoveAllTopic = props.getString(PN_EVENT_REMOVEALL_GROUP, null);

		if (eventRemoveAllTopic == null) {

			throw new UamsConfigurationException("Not configured: "
					+ PN_EVENT_REMOVEALL_GROUP);

		}

		// The delegate must implement UamsSessionStorageService; otherwise this cast throws
		// ClassCastException and init fails.
		sessStorage = (UamsSessionStorageService) delegateManager;
		
		m_updatable = sessStorage instanceof UamsSessionUpdatableStorageService;

	}

	/**
	 * Clears the service references after base termination; m_updatable and the topic names keep
	 * their values.
	 */
	public void terminate() throws UamsOperationException {

		super.terminate();

		eventService = null;

		sessStorage = null;

	}

	/**
	 * Always returns the tracing variant, so each traced call is logged at debug level, when that
	 * level is enabled, around the notifying logic.
	 */
	protected UamsService createService() throws UamsOperationException {

		return new TraceNotifyingObjectManager();

	}

	/**
	 * Session store front: reads come from the delegation base class unchanged, while each write
	 * is forwarded to the store and then broadcast.
	 */
	protected class NotifyingObjectManager extends DelegationManagerService
			implements UamsSessionUpdatableStorageService {
		/* Constructor ********************************************************/

		protected NotifyingObjectManager() {

			super();

		}

		/* Modification *******************************************************/

		public void removeObject(Object session, String name)
				throws UamsNotFoundException, UamsNotActiveException,
				UamsException {

			// The delegate removes first; if it throws, for example because the name is unknown,
			// no remove event is fired.
			super.removeObject(session, name);

			// Remove and refresh events carry only the name and the UamsSession class name, so
			// receivers act on the name without the object.
			eventService.fireEvent(session, new ObjectChangeEventMessage(
					eventRemoveTopic, name, UamsSession.class.getName()));

		}

		public void setObject(Object session, UamsObject object)
				throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException {

			super.setObject(session, object);

			// Replacements and additions share the update topic and both carry the full object;
			// the listener module adds or replaces it when the event arrives.
			eventService.fireEvent(session, new ObjectUpdateEventMessage(
					eventUpdateTopic, object));

		}

		public void resetIdleTime(Object session, String sessionID) throws UamsException {

			// Calls the store directly; the event then lets receivers reset the idle time of their
			// own copy of the same session.
			sessStorage.resetIdleTime(session, sessionID);
			
			eventService.fireEvent(session, new ObjectChangeEventMessage(
					eventRefreshTopic, sessionID, UamsSession.class.getName()));

		}
		
		public void addObject(Object session, UamsObject object)
				throws UamsException {

			super.addObject(session, object);

			eventService.fireEvent(session, new ObjectUpdateEventMessage(
					eventUpdateTopic, object));

		}

		public void removeObjects(Object reserved, String filter)
				throws UamsException {

			// The filter is passed unchanged both to the store and inside the event, so receivers
			// can apply the same filter.
			sessStorage.removeObjects(reserved, filter);

			eventService.fireEvent(reserved, new ObjectsRemoveEventMessage(
					eventRemoveAllTopic, filter, UamsSession.class.getName()));

		}

		/**
		 * Neither branch fires an event, so batched updates stay local to this store.
		 */
		public void updateSessions(List<UamsSession> sessions)
				throws UamsException {
			if (m_updatable)
				((UamsSessionUpdatableStorageService) sessStorage).updateSessions(sessions);
			else {
				// Without batch support each session's idle time is reset one by one, with the
				// session name passed as both caller and session ID; an empty list does nothing.
				for (UamsSession uamsSession : sessions) {
					sessStorage.resetIdleTime(uamsSession.getName(), uamsSession.getName());
				}
			}
			
		}
		
	}

	/**
	 * Adds debug tracing around its overridden methods: the entry log records the arguments, and
	 * the exit log records the return value, or an empty map for void methods.
	 */
	protected class TraceNotifyingObjectManager extends NotifyingObjectManager {

		/* Constructor ********************************************************/

		protected TraceNotifyingObjectManager() {

			super();

		}

		/* Access *************************************************************/

		public UamsObject getObject(Object session, String name)
				throws UamsException {

			// isLoggable is checked before the map is built, so nothing is allocated when debug
			// logging is off.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				// Hashtable rejects null values, so null arguments are stored as the string
				// "null".
				params.put("session", (session == null) ? "null" : session);

				params.put("name", (name == null) ? "null" : name);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			// The exit log is written only when the call returns normally; an exception skips it
			// and propagates unchanged.
			UamsObject returnObject = super.getObject(session, name);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("returnObject",
						(returnObject == null) ? "null" : returnObject);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

			return returnObject;

		}

		public UamsEnumeration getNames(Object session, String filter, long max)
				throws UamsNotActiveException, UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("session", (session == null) ? "null" : session);

				params.put("filter", (filter == null) ? "null" : filter);

				// The primitive max is boxed so that it can be stored in the Hashtable.
				params.put("max", new Long(max));

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			UamsEnumeration returnObject = super.getNames(session, filter, max);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("returnObject",
						(returnObject == null) ? "null" : returnObject);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

			return returnObject;

		}

		/* Modification *******************************************************/

		public void setObject(Object session, UamsObject object)
				throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("session", (session == null) ? "null" : session);

				params.put("object", (object == null) ? "null" : object);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			// Runs the notifying version, so the update event is fired before the exit log is
			// written.
			super.setObject(session, object);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

		}

		public void removeObject(Object session, String name)
				throws UamsNotFoundException, UamsNotActiveException,
				UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("session", (session == null) ? "null" : session);

				params.put("name", (name == null) ? "null" : name);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			super.removeObject(session, name);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

		}

		public void resetIdleTime(Object session, String sessionID) throws UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("session", (session == null) ? "null" : session);

				params.put("sessionID", (sessionID == null) ? "null" : sessionID);
				
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			// Goes through NotifyingObjectManager, which resets the idle time in the store and
			// then fires the refresh event.
			super.resetIdleTime(session, sessionID);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

		}
		
		public void addObject(Object session, UamsObject object)
				throws UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("session", (session == null) ? "null" : session);

				params.put("object", (object == null) ? "null" : object);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			super.addObject(session, object);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

		}

		public void removeObjects(Object reserved, String filter)
				throws UamsException {

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				params.put("reserved", (reserved == null) ? "null" : reserved);

				params.put("filter", (filter == null) ? "null" : filter);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
						params);

			}

			// The filtered removal is made in the store and the bulk-remove event is fired before
			// the exit log is written.
			super.removeObjects(reserved, filter);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

				Hashtable params = new Hashtable();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
						params);

			}

		}

	    /**
	     * Traced the same way as getNames; the enumeration from the delegation base class is
	     * returned as it came.
	     */
	    public UamsEnumeration getObjects(Object session, String filter, 
	            long max) throws UamsException {

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

                Hashtable params = new Hashtable();

                params.put("session", (session == null) ? "null" : session);

                params.put("filter", (filter == null) ? "null" : filter);
                
                params.put("max", new Long(max));

                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry",
                        params);

            }

            UamsEnumeration returnObject = super.getObjects(session, filter, max);
            
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {

                Hashtable params = new Hashtable();

                params.put("returnObject", (returnObject == null) ? "null" : returnObject);

                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit",
                        params);

            }

            return returnObject;
			
	    }


	}

}
