/*
 * Keeps a session store in step with session changes published over an event service. init reads
 * the store name, the event service name and three topic names from configuration, looks both
 * services up and builds one listener. activate subscribes that listener to the three topics and
 * deactivate unsubscribes it, so init must run first, and terminate, which clears the references,
 * must come last. The listener turns refresh events into an idle-time reset, update events into an
 * add-or-replace of the carried object, and remove events into a removal by name. The topic keys
 * match those NotifySessionManagerModule publishes on.
 */
package mellano.uamsimpl.server.obj.storage.sess.replication;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.events.UamsEventService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uamsimpl.shared.events.ObjectChangeEventMessage;
import mellano.uamsimpl.shared.events.ObjectUpdateEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class NotifiedSessionInvalidatorModule extends UamsAbstractModule {

    /**
     * Configuration key naming the session storage service, looked up in the module context, that
     * incoming events are applied to.
     */
    public static final String PN_DELEGATE_SERVICE = "delegate.service";

    public static final String PN_EVENT_SERVICE = "event.service";

    /**
     * All three topic keys are required, and init fails with a configuration exception if any is
     * absent; one shared listener serves all three topics.
     */
    public static final String PN_EVENT_UPDATE_GROUP = "event.update.topic";

    public static final String PN_EVENT_REMOVE_GROUP = "event.remove.topic";

    public static final String PN_EVENT_REFRESH_GROUP = "event.refresh.topic";

    protected UamsSessionStorageService sessStorage = null;

    protected UamsEventService eventService;

    /**
     * Built once in init and reused for both registration and removal, so deactivate unregisters
     * the same instance that activate registered.
     */
    protected UamsEventListener listener = null;

    protected String eventUpdateTopic = null;

    protected String eventRemoveTopic = null;

    protected String eventRefreshTopic = null;

    /**
     * Passed as the caller when registering and removing the listener and in refresh and update
     * storage calls; removal from storage passes null instead.
     */
    protected Object caller = null;

    /**
     * Initialize the module.
     * 
     * @param ctx Context of this module instance.
     * @param props Configuration properties for this module.
     * @exception UamsOperationException If failed.
     */

    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props) throws UamsOperationException {

        // Base initialisation runs first; each required setting below is then checked in turn, so
        // the first missing one is the one reported.
        super.init(ctx, props);

        // Get <delegate.service>:
        String delegateServiceName = props.getString(PN_DELEGATE_SERVICE,
                null);

        if (delegateServiceName == null) {

            throw new UamsConfigurationException(
                    "Not configured: " + PN_DELEGATE_SERVICE);

        }

        // A missing name throws UamsConfigurationException, while a name that resolves to no
        // service throws UamsOperationException, so a bad configuration can be told apart from an
        // absent service.
        sessStorage = (UamsSessionStorageService) ctx
                .lookup(delegateServiceName);

        if (sessStorage == null) {

            throw new UamsOperationException(
                    "Service not found: " + delegateServiceName);

        }

        // Get <event.service>:

        String eventServiceName = props.getString(PN_EVENT_SERVICE, null);

        if (eventServiceName == null) {

            throw new UamsConfigurationException(
                    "Not configured: " + PN_EVENT_SERVICE);

        }

        eventService = (UamsEventService) ctx.lookup(eventServiceName);

        if (eventService == null) {

            throw new UamsOperationException(
                    "Service not found: " + eventServiceName);

        }

        // Get <eventUpdateTopic>:

        eventUpdateTopic = props.getString(PN_EVENT_UPDATE_GROUP, null);

        if (eventUpdateTopic == null) {

            throw new UamsConfigurationException(
                    "Not configured: " + PN_EVENT_UPDATE_GROUP);

        }

        // Get <eventRemoveTopic>:

        eventRemoveTopic = props.getString(PN_EVENT_REMOVE_GROUP, null);

        if (eventRemoveTopic == null) {

            throw new UamsConfigurationException(
                    "Not configured: " + PN_EVENT_REMOVE_GROUP);

        }

        // Get <eventRefreshTopic>:

        eventRefreshTopic = props.getString(PN_EVENT_REFRESH_GROUP, null);

        if (eventRefreshTopic == null) {

            throw new UamsConfigurationException(
                    "Not configured: " + PN_EVENT_REFRESH_GROUP);

        }

        // Create <UamsEventListener>
        listener = getChangeNotifocationListener();

    }

    public void activate() throws UamsOperationException {

        super.activate();

        try {

            // The listener is registered on the update, refresh and remove topics in that order;
            // if a later registration is refused with a security exception, nothing here removes
            // the ones already made before the error is rethrown.
            eventService.addEventListener(caller, eventUpdateTopic, listener);
            
            eventService.addEventListener(caller, eventRefreshTopic, listener);

            eventService.addEventListener(caller, eventRemoveTopic, listener);

        } catch (UamsSecurityException usex) {

            throw new UamsOperationException(
                    1000007,
                    new String[]{getName()}, usex);

        }

    }

    public void deactivate() throws UamsOperationException {

        // Base deactivation runs before unregistering, mirroring activate; the same three topics
        // and listener instance must be used so that each removal matches its registration.
        super.deactivate();

        try {

            eventService.removeEventListener(caller, eventUpdateTopic,
                    listener);
           
            eventService.removeEventListener(caller, eventRefreshTopic,
                    listener);

            eventService.removeEventListener(caller, eventRemoveTopic,
                    listener);

        } catch (UamsSecurityException usex) {

            throw new UamsOperationException(
                    1000011, usex);

        }

    }

    public void terminate() throws UamsOperationException {

        super.terminate();

        // Only references are dropped and the listener is not unregistered here, so deactivate has
        // to run before this.
        eventService = null;

        sessStorage = null;

        listener = null;

    }

    protected UamsEventListener getChangeNotifocationListener() {

        return new UamsEventListener() {

            // Accepts only the two message types the handlers below cast to; onEvent ignores any
            // other event.
            public boolean isSupported(UamsEventMessage event) {

                return (event instanceof ObjectChangeEventMessage)
                        || (event instanceof ObjectUpdateEventMessage);

            }

            public void onEvent(UamsEventMessage event) throws UamsException {

                if (isSupported(event) == false) {

                    return;

                }
                
                // Dispatch is by topic, not by message type: the refresh and remove branches
                // expect an ObjectChangeEventMessage and the update branch an
                // ObjectUpdateEventMessage, and a topic matching none of the three is ignored.
                String topic = event.getTopic();
                
                if(topic.equals(eventRefreshTopic)) {
                	
                	ObjectChangeEventMessage changeEvent = (ObjectChangeEventMessage)event;
                	
                	DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "ObjectChanged event applied for refresh topic on: "+changeEvent.getObjectName());
                	
                	// Only the session's idle time is touched; a refresh event carries no object
                	// content.
                	sessStorage.resetIdleTime(caller, changeEvent.getObjectName());
                	
                }else if(topic.equals(eventUpdateTopic)) {

                    ObjectUpdateEventMessage updateEvent = (ObjectUpdateEventMessage) event;

                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "ObjectChanged event applied for update topic on: "+updateEvent.getObjectName());

                    UamsObject obj = updateEvent.getObject();

                    // An update without an object payload is logged at error level and thrown,
                    // leaving the store unchanged.
                    if (obj == null) {

                        UamsOperationException e = new UamsOperationException(
                                1000002);

                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_NOTIFICATION_SERVICE, e);

                        throw e;

                    }
                    // Add the object, or replace it if it is already stored
                    try {

                        // Adding is tried first; if the store reports a duplicate, the object
                        // replaces the stored one, so an update works whether or not the store
                        // already held it.
                        sessStorage.addObject(caller, obj);                        	

                    } catch (UamsDuplicationException uex) {
                    	
                        sessStorage.setObject(caller, obj);
                      
                    }
                
                } else  if(topic.equals(eventRemoveTopic)) {

                    ObjectChangeEventMessage changeEvent = (ObjectChangeEventMessage)event;

                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "ObjectChanged event applied for remove topic on: "+changeEvent.getObjectName());

                    
                    // Only the object name from the event is needed to drop the entry.
                    sessStorage.removeObject(null,
                            changeEvent.getObjectName());              

                }
            }

        };

    }

    /**
     * Returns true for every change event, so all of them are accepted.
     */
    protected boolean isApplicable(ObjectChangeEventMessage changeEvent) {

        return true;

    }

}
