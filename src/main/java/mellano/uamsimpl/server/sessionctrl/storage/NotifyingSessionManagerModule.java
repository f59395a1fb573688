/*
 * Adds session handling to the notifying object manager by using the parent's delegate store as a
 * UamsSessionUpdatableStorageService. Writes always reach that store before any event is fired.
 * setObject fires an object change event on the parent's topic unless the session's flags select
 * the silent path, and removeObjects fires a bulk-removal event on a separate topic read in init.
 * resetIdleTime and updateSessions reach the store with no event. The service handed out is the
 * tracing subclass, which logs entry and exit around most calls when debug logging for the
 * notification facility is on.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.server.obj.storage.notif.NotifyingObjectManagerModule;
import mellano.uamsimpl.shared.events.ObjectChangeEventMessage;
import mellano.uamsimpl.shared.events.ObjectsRemoveEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.List;

/**
 * This class extends {@link NotifyingObjectManagerModule}, however it handles
 * the session updatable store object. Thus the delegate store must be the instance
 * of {@link UamsSessionUpdatableStorageService}.
 */
public class NotifyingSessionManagerModule extends NotifyingObjectManagerModule {
	
	/**
	 * The property name for the remove-all group. The all events associated with this group
	 * are reached all listeners of this group. This property is mandatory,
	 * must be configured and no default value exist.
	 * <p>Property name: event.removeall.topic
	 */
	public static final String PN_EVENT_REMOVEALL_GROUP= "event.removeall.topic"; 

	/**
	 * This is the same object as the parent's delegateManager, held under the session storage
	 * type. It is set at the end of init and cleared in terminate.
	 */
	protected UamsSessionUpdatableStorageService sess_storage = null;

	/**
	 * The topic for bulk-removal events. It is kept apart from the parent's eventTopic, which
	 * carries single-object changes.
	 */
	protected String eventRemoveAllTopic = null;
	
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// super.init must run first, because the cast below reads delegateManager, which this
		// class never sets itself.
		super.init(ctx, props);
		eventRemoveAllTopic	= props.getString(PN_EVENT_REMOVEALL_GROUP, null);
		if(eventRemoveAllTopic == null)
			throw new UamsConfigurationException("Not configured: " + PN_EVENT_REMOVEALL_GROUP);
		// A delegate that is not a session updatable storage fails here with ClassCastException,
		// so a misconfigured delegate stops init instead of the first session call.
		sess_storage = (UamsSessionUpdatableStorageService) delegateManager;
	}
	@Override
	public void terminate() throws UamsOperationException {
		super.terminate();
		sess_storage = null;
		
	}
	
	@Override
	protected UamsService createService() throws UamsOperationException {
		// Returns the tracing subclass, so the traced methods log around the notifying logic.
		return new TraceNotifyingSessionManagerService();
	}
	
	protected class NotifyingSessionManagerService extends NotifyingObjectManager implements UamsSessionUpdatableStorageService {

		protected NotifyingSessionManagerService() {
			super();
		}

		@Override
		public void resetIdleTime(Object reserved, String sessionID) throws UamsException {
			// Idle-time resets go straight to the store and fire no change event.
			sess_storage.resetIdleTime(reserved, sessionID);
		}

		@Override
		public void removeObjects(Object reserved, String filter) throws UamsException {
			// The store is cleared first; if it throws, no event is sent. The event carries the
			// raw filter, including null, along with the UamsSession class name.
			sess_storage.removeObjects(reserved, filter);
			eventService.fireEvent(reserved, new ObjectsRemoveEventMessage(eventRemoveAllTopic, filter, UamsSession.class.getName()));
		}
		
		@Override
		public void setObject(Object session, UamsObject object) throws UamsNotFoundException,
		UamsVerificationException, UamsNotActiveException, UamsException {
			// The object must be a UamsSession, or the cast throws before anything is stored. When
			// getFlags(20L) is true, flags 16L are cleared before the write and no event follows.
			// Otherwise, the write is followed by an ObjectChangeEventMessage carrying the object
			// on the parent's eventTopic.
			if(((UamsSession)object).getFlags(20L)){// don't need the change event because just keep-alive call affect activity window.
				((UamsSession)object).clearFlags(16L);
				sess_storage.setObject(session, object);
			}else{
				sess_storage.setObject(session, object);
				eventService.fireEvent(session, new ObjectChangeEventMessage(eventTopic, object));
			}
		}

		@Override
		public void updateSessions(List<UamsSession> sessions) throws UamsException {
			// Batch updates go to the store without events, the same way resetIdleTime does.
			sess_storage.updateSessions(sessions);
		}
	}

	/**
	 * Each override follows the same pattern: when debug logging for the notification facility is
	 * on, it logs the arguments, calls the notifying implementation, checks the level again, and
	 * then logs the result or an empty map. An exception thrown by super skips the exit entry.
	 * updateSessions is not overridden here, so it is not traced.
	 */
	protected class TraceNotifyingSessionManagerService extends NotifyingSessionManagerService {

		protected TraceNotifyingSessionManagerService() {
			super();
		}
		

		@Override
		public UamsObject getObject(Object session, String name) throws UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				// Nulls are replaced by the string "null" because java.util.Hashtable throws
				// NullPointerException on a null value.
				params.put("session", session==null?"null":session);
				params.put("name", name==null?"null":name);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			UamsObject returnObject=super.getObject(session, name);
			// The level is read again rather than reused, so a level change during the call can
			// leave only one of the two entries logged.
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject==null?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
			return returnObject;
		}

		@Override
		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session", session==null?"null":session);
				params.put("filter", filter==null?"null":filter);
				// Hashtable holds only objects, so the primitive max is boxed.
				params.put("max", new Long(max));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			UamsEnumeration returnObject=super.getNames(session, filter, max);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject==null?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
			return returnObject;
		}

		@Override
		public void setObject(Object session, UamsObject object) throws UamsNotFoundException,
		UamsVerificationException, UamsNotActiveException, UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session", session==null?"null":session);
				params.put("object", object==null?"null":object);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			super.setObject(session, object);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				// Void methods log an empty map on exit to record that the call returned.
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
		}

		@Override
		public void resetIdleTime(Object reserved, String sessionID) throws UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("reserved", reserved==null?"null":reserved);
				params.put("sessionID", sessionID==null?"null":sessionID);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			super.resetIdleTime(reserved, sessionID);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
		}

		@Override
		public void removeObjects(Object reserved, String filter) throws UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("reserved", reserved==null?"null":reserved);
				params.put("filter", filter==null?"null":filter);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			// Super removes from the store and then fires the remove-all event, so the exit entry
			// is written only after both steps succeed.
			super.removeObjects(reserved, filter);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
		}

		@Override
		public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session", session==null?"null":session);
				params.put("name", name==null?"null":name);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			// NotifyingSessionManagerService does not override removeObject, addObject, getObject,
			// getNames or getObjects, so these calls reach the inherited NotifyingObjectManager
			// implementations.
			super.removeObject(session, name);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
		}

		@Override
		public void addObject(Object session, UamsObject object) throws UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session", session==null?"null":session);
				params.put("object", object==null?"null":object);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}
			super.addObject(session, object);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}
		}

		@Override
		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsException {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("session", session==null?"null":session);
				params.put("filter", filter==null?"null":filter);
				params.put("max", new Long(max));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
			}    
			// The returned enumeration is logged as an object and is not iterated, so the caller
			// still receives it unconsumed.
			UamsEnumeration returnObject = super.getObjects(session, filter, max);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject==null?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
			}    
			return returnObject;
		}

	}
}
