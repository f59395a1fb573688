package mellano.uamsimpl.server.obj.storage.policy.log;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.log.UamsEvents;

/**
 * Log policy that passes objects through unchanged and subscribes to
 * no events.
 */
public class LogPolicy extends AbstractObjectPolicy
    implements InitializableObjectPolicy {

    /**
     * Property name of the log bundle.
     */
    protected static final String PN_UAMS_LOG_BNDLE = "bundle";
    /**
     * Property name of the log service name.
     */
    protected static final String PN_UAMS_LOG_SERVICE_NAME = 
        "service.name";
    /**
     * Property name of the ticket helper service name.
     */
    protected static final String PN_UAMS_TICKET_HELPER_NAME = 
        "ticket.helper";

    /**
     * Events helper
     */
    protected UamsEvents m_events = null;  
    
    /**
     * Log service.
     */
    protected UamsLogService m_logSrvice = null;

    /**
     * Ticket helper service.
     */
    protected UamsTicketHelper m_ticketHelper = null;

    /*
     * Returns the new object, or the old one if there is no new object.
     */
    @Override
    public UamsObject verify(
        Object session,
        UamsObject newObject,
        UamsObject oldObject,
        int          event)
        throws
            UamsVerificationException,
            UamsOperationException
    {
        if( newObject == null ){
            return oldObject;
        }
        return newObject;
    }

    @Override
    public int getPolicyEvents(){
        return 0;
    }

    @Override
    public void init(
        UamsModuleManagmentContext ctx,
        UamsConfigProperties       props)
        throws UamsOperationException
    {
    }
    
}
