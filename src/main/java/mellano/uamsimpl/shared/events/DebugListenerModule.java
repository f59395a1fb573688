package mellano.uamsimpl.shared.events;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.events.UamsEventService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * Debug event listener.
 */
public class DebugListenerModule extends UamsAbstractModule {

    /** Event service property name */
    public static final String PN_EVENT_SERVICE      = "event.service";


    /** Event listener service */
    protected UamsEventListener listener = null;

    protected UamsModuleManagmentContext moduleCtx = null;

    /** Event service */
    protected UamsEventService eventService = null;



    /** 
     * Initialize event service module.
     *
     * @param ctx module management context
     * @param props configuration properties
     * @throws UamsOperationException if an error occurs
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)  
        throws UamsOperationException {
        super.init(ctx, props);
		
        moduleCtx = ctx;

        // event service
        final String eventSvcName = props.getString(PN_EVENT_SERVICE, null);
        if (eventSvcName == null) {
            throw new UamsConfigurationException("Not configured: "+ PN_EVENT_SERVICE);
        }

        eventService = (UamsEventService)ctx.lookup(eventSvcName);
        if (eventService == null) {
           throw new UamsOperationException("Service not found: " + eventSvcName);
        }

        listener =
            new UamsEventListener() {
                
                /**
                 * Returns true if this listener can handle the specified event type;
                 * this listener handles all events
                 *
                 * @param event the event message
                 */
                public boolean isSupported(UamsEventMessage event) {
                    return true;
                }

                /**
                 * Event callback from UamsEventService
                 */
                public void onEvent(UamsEventMessage event) throws UamsException {
                    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE)) {
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE, "Arrived event - " + event);
                    }
                }
            };
    }


    /**
     * Activate the module
     *
     * @throws UamsOperationException if an error occurs
     */
    public void activate() throws UamsOperationException {
        try {
            eventService.addEventListener(moduleCtx, "*", listener);
        }
        catch (UamsSecurityException usex) {
            throw new UamsOperationException(1000007, new String[]{getName()}, usex);
        }
        
        super.activate();
    }


    /**
     * Deactivate service.
     *
     * @throws UamsOperationException if an error occurs
     */
    public void deactivate() throws UamsOperationException {
        try {
            eventService.removeEventListener(moduleCtx, "*", listener);
        }
        catch (UamsSecurityException usex) {
            throw new UamsOperationException(1000008, new String[]{getName()}, usex);
        }

        super.deactivate();
    }


    /**
     * Terminate event service module.
     *
     * @throws UamsOperationException if an error occurs
     */
    public void terminate() throws UamsOperationException {
		super.terminate();	

        listener = null;
    }
}
