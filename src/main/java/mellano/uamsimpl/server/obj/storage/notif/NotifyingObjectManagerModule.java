/*
 * Adds change notifications and debug tracing to a delegating object manager. init reads two
 * settings, looks up the named UamsEventService module, and keeps it and the topic in fields that
 * the inner service classes read through the enclosing instance. createService hands out a
 * TraceNotifyingObjectManager. Each call on it logs entry, then runs the delegated storage
 * operation, then logs exit. For setObject and removeObject, NotifyingObjectManager also fires an
 * ObjectChangeEventMessage on the configured topic after the operation. init must succeed before
 * the service is used, since both notifying methods read eventService and eventTopic.
 */
package mellano.uamsimpl.server.obj.storage.notif;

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
import mellano.uamsimpl.server.obj.storage.DelegationObjectManagerModule;
import mellano.uamsimpl.shared.events.ObjectChangeEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class NotifyingObjectManagerModule extends DelegationObjectManagerModule {

    // ////////////////////////////////////////////////////
    // Configuration parameters names
    // ////////////////////////////////////////////////////
      
    /**
     * Name of UamsEventService module name to use for notifications.
     */
    public static final String PN_EVENT_SERVICE            = "event.service";

    /**
     * Topic to use when generating notifications about changes in
     * stored objects.
     */
    public static final String PN_EVENT_GROUP            =   "event.topic";
    
    // ////////////////////////////////////////////
    
    /**
     * Module initialization code. If you overide this method you must call it's super class.
     * @param moduleManager The manager of this module.
     * @param p Configuration properties for this module.
     * @throws UamsOperationException If any error occurred while initializing this module.
     */
    public void init(
        UamsModuleManagmentContext moduleManager,
        UamsConfigProperties p)
        throws UamsOperationException {
        // The parent is initialized first, so a failure there throws before the event settings are
        // read.
        super.init(moduleManager, p);
        
        // A missing key reads as null. Leaving it out of the configuration therefore fails here
        // with UamsConfigurationException rather than later during a store call.
        String eventServiceName = p.getString(PN_EVENT_SERVICE, null);
        if (eventServiceName == null){
            throw new UamsConfigurationException("Not configured: " + PN_EVENT_SERVICE);
        }
        // The configured name is resolved through the module manager and cast to UamsEventService.
        // A lookup that returns null becomes UamsOperationException, unlike the configuration
        // exception used for missing keys.
        eventService =  (UamsEventService) moduleManager.lookup(eventServiceName);
        if (eventService == null){
            throw new UamsOperationException("Service not found: " + eventServiceName);
        }
        // The topic is read after the lookup, so with a valid service but no topic, eventService
        // is already set when the exception below is thrown.
        eventTopic = p.getString(PN_EVENT_GROUP, null);
        
        if (eventTopic == null){
            throw new UamsConfigurationException("Not configured: " + PN_EVENT_GROUP);
        }
    }

    /**
     * Terminates the services that this module provides.
     *
     * @throws mellano.uams.UamsOperationException
     */
    public void terminate()
        throws UamsOperationException {
        super.terminate();
        // Drops the event service reference after the parent terminates; eventTopic keeps its
        // value.
        eventService = null;
    }

    /**
     * Set by init and cleared by terminate; read by every notifying call.
     */
    protected UamsEventService eventService = null;
    /**
     * Topic stamped onto each ObjectChangeEventMessage; init guarantees it is non-null once init
     * returns.
     */
    protected String eventTopic             = null;    
    
    protected UamsService createService()
        throws UamsOperationException {
        // Returning the tracing subclass makes the module's service both log and notify. Returning
        // NotifyingObjectManager instead would keep the notifications but drop the debug tracing.
        return new TraceNotifyingObjectManager();
    }
    
    /**
     * Overrides only the two mutating calls; getObject, getNames, getObjects and addObject are
     * inherited from DelegationManagerService.
     */
    protected class NotifyingObjectManager extends DelegationManagerService {
        
        protected NotifyingObjectManager(){
            super();
        }

        public void removeObject(Object session, String name)
            throws UamsNotFoundException, UamsNotActiveException, UamsException {
            super.removeObject(session, name);
            // The event is fired only after the delegated removal returns, so if the removal
            // throws, no event is sent. The message carries the name and null, because no object
            // is at hand here.
            eventService.fireEvent(session, new ObjectChangeEventMessage(eventTopic, name, null));
        }

        public void setObject(Object session, UamsObject object)
            throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException {
            super.setObject(session, object);
            // Same order as removal: the object is sent with the event only after the delegated
            // set succeeds.
            eventService.fireEvent(session, new ObjectChangeEventMessage(eventTopic, object));
        }
        
    }
    /**
     * Wraps each call in entry and exit debug records on the notification facility and defers to
     * NotifyingObjectManager. As a result, setObject and removeObject still fire their events
     * between the two records.
     */
    protected class TraceNotifyingObjectManager extends NotifyingObjectManager {
        
        protected TraceNotifyingObjectManager(){
            super();
        }
    
    public UamsObject getObject(Object session,String name)
        throws UamsException {
        UamsObject returnObject = null;
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            // The level check guards building the parameter table, so nothing is allocated when
            // debug logging is off.
            Hashtable params = new Hashtable();
            // Null arguments are replaced by the string "null" because Hashtable rejects null
            // values with NullPointerException.
            params.put("session", session == null ? "null":session);
            params.put("name", name == null ? "null":name);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
        }
        // If the delegated call throws, the exit record is skipped and the exception propagates
        // unchanged.
        returnObject = super.getObject(session, name);
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("returnObject", returnObject == null ? "null":returnObject);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
        }
        return returnObject;
    }

    public UamsEnumeration getNames(Object session, String filter, long max)
        throws UamsNotActiveException, UamsException {
        UamsEnumeration returnObject = null;
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("session", session == null ? "null":session);
            params.put("filter", filter == null ? "null":filter);
            // Hashtable holds only objects, so the primitive limit is boxed.
            params.put("max", new Long(max));
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
        }
        // NotifyingObjectManager does not override getNames, so this call reaches
        // DelegationManagerService directly.
        returnObject = super.getNames(session, filter, max);
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("returnObject", returnObject == null ? "null":returnObject);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
        }
        return returnObject;
    }

    public void setObject(Object session, UamsObject object)
        throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException {
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("session", session == null ? "null":session);
            params.put("object", object == null ? "null":object);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
        }
        // This reaches NotifyingObjectManager.setObject, so the change event is fired before the
        // exit record below.
        super.setObject(session, object);
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            // Void methods log exit with an empty table because there is no result to record.
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
        }
    }

    public void removeObject(Object session, String name)
        throws UamsNotFoundException, UamsNotActiveException, UamsException {
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("session", session == null ? "null":session);
            params.put("name", name == null ? "null":name);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
        }
        super.removeObject(session, name);
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
        }
    }

    public void addObject(Object session, UamsObject object)
        throws UamsException {
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("session", session == null ? "null":session);
            params.put("object", object == null ? "null":object);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
        }
        // Neither inner class overrides addObject, so additions reach DelegationManagerService
        // without firing a change event from this module.
        super.addObject(session, object);
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
        }
    }

    public UamsEnumeration getObjects(Object session, String filter, long max)
        throws UamsException {
        UamsEnumeration returnObject = null;
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("session", session == null ? "null":session);
            params.put("filter", filter == null ? "null":filter);
            params.put("max", new Long(max));
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method entry", params);
        }
        returnObject = super.getObjects(session, filter, max);
        if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE)){
            Hashtable params = new Hashtable();
            params.put("returnObject", returnObject == null ? "null":returnObject);
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_NOTIFICATION_SERVICE, "method exit", params);
        }
        return returnObject;
    }
    }
}
