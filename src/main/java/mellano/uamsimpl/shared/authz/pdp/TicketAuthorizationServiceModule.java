/*
 * Puts a ticket check in front of another authorization service. init looks up a ticket helper and
 * a delegate authorization service by the names in the module properties. The service created here
 * validates the subject as a ticket before forwarding checkAccess to the delegate, while resource
 * lookup and creation are forwarded unchanged with no ticket check. Both references are cleared on
 * terminate.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectSpec;

public class TicketAuthorizationServiceModule extends UamsAbstractModule
{

    /**
     * Property keys naming, in the module context, the delegate service and the ticket helper.
     */
    public static final String PN_UAMS_AUTHZ_CLASS = "delegate.authz.service";
    public static final String PN_TICKET_HELPER = "ticket.helper";

    protected UamsAuthorizationService m_delegator = null;
    protected UamsTicketHelper m_ticketHelper = null;

    public void init( UamsModuleManagmentContext ctx,
                      UamsConfigProperties props )
        throws UamsOperationException
    {
        // A missing property or an unresolved name aborts init with a configuration exception; the
        // helper is looked up before the delegate.
        super.init( ctx, props );
        String name = props.getString( PN_TICKET_HELPER, null );
        if( name == null )
            throw new UamsConfigurationException(
                "Service " + PN_TICKET_HELPER + " was not configured." );

        m_ticketHelper = (UamsTicketHelper) ctx.lookup( name );
        if( m_ticketHelper == null )
            throw new UamsConfigurationException(
                "Service " + name + " was not found." );

        name = props.getString( PN_UAMS_AUTHZ_CLASS, null );
        if( name == null )
            throw new UamsConfigurationException(
                "Service " + PN_UAMS_AUTHZ_CLASS + " was not configured." );

        m_delegator = (UamsAuthorizationService) ctx.lookup( name );
        if( m_delegator == null )
            throw new UamsConfigurationException(
                "Service " + name + " was not found." );

    }

    public void terminate()
        throws UamsOperationException
    {
        super.terminate();
        m_delegator = null;
        m_ticketHelper = null;
    }

    protected UamsService createService()
        throws UamsOperationException
    {
        // Each instance reads the module's current m_delegator and m_ticketHelper, so it depends
        // on init having succeeded.
        return new TicketAuthzService();
    }

    protected class TicketAuthzService implements UamsAuthorizationService
    {

        public UamsAuthorizationResult checkAccess( UamsAuthorizationContext authzCtx )
            throws UamsSecurityException, UamsException
        {
            // A failing ticket check throws, so the delegate is consulted only for valid tickets.
            checkTicket( authzCtx.getCaller(), authzCtx.getSubject() );
            return m_delegator.checkAccess( authzCtx );
        }

        /**
         * Accepts a string subject as the ticket itself or a session whose name is the ticket; any
         * other type, including null, raises security code 400006 with the class name or "null",
         * and a ticket the helper rejects raises code 400007 with the ticket text.
         */
        private void checkTicket( Object session, Object subject )
            throws UamsSecurityException, UamsException
        {
            String ticket = null;
            if( subject instanceof String )
                ticket = (String) subject;
            if( subject instanceof UamsSession )
                ticket = ( (UamsSession) subject ).getName();

            if( ticket == null )
            {
                String temp = (subject == null) ? "null" :
                                subject.getClass().getName();
                throw new UamsSecurityException(
                    400006, new String[]{temp} );
            }

            if( ! m_ticketHelper.isValid( session, ticket ) )
                throw new UamsSecurityException(
                    400007, new String[]{ticket} );
        }

        public boolean isProtectedResource( Object session, UamsResource resource )
            throws UamsSecurityException, UamsException
        {
            // Forwarded directly, without a ticket check.
            return m_delegator.isProtectedResource( session, resource );
        }


        public UamsResource newResourceInstance( Object session, UamsObjectSpec spec )
            throws UamsSecurityException, UamsException
        {
            return m_delegator.newResourceInstance( session, spec );
        }
    }
}
