/*
 * Adds an access check in front of decryption to the base encryption module. init first runs the
 * parent setup, then looks up a ticket helper and a role hierarchy service through the management
 * context and reads the protecting role; a missing name, or a lookup that returns null, stops
 * initialization with an exception. It also gives the header and trailer defaults their own
 * fallback values. Each service it creates checks a message expiry, the validity of the caller's
 * ticket and the caller's membership in the protecting role before decrypting.
 */
package mellano.uamsimpl.server.crypto.base;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * This class encrypts and decrypts using service.
 *  
 * <pre>
 * 
 *         This crypto service uses algorithms available for the underlying 
 *         provider.
 *          
 *         See parent for an overview.
 *          
 *         This also provides a protecting role.
 *         Before decryption the ticket is checked for validity and for this role.
 * 
 * 
 * @see UamsBaseEncryptionModule
 * </pre>
 *
 */
public class UamsSimpleEncryptionModule extends UamsBaseEncryptionModule {

    
    /** Property - Role Hierarchy */
    public static final String PN_UAMS_ROLE_HIERARCHY = "role.hierarchy";
    
    /** Property - Protecting Role */
    public static final String PN_UAMS_ROLE_ENCRYPTION = "protecting.role";
    
    /** Ticket Helper */
    public static final String PN_TICKET_HELPER = "ticket.helper";
    
    /** role hierarchy module */
    protected UamsRoleHierarchyService roleHS = null;
    
    /** Ticket helper */
    protected UamsTicketHelper ticketHelper = null;
    
    /** Role Encrypt */
    protected String roleEncrypt = null;

    /*
     * Inherit JavaDoc
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {

        // The parent must run first: it stores the config and sets the header and trailer
        // defaults, which the end of this method then replaces with this module's own fallbacks.
        super.init(ctx, props);
        
        String serviceName = props.getString(PN_TICKET_HELPER, null);
        if (serviceName == null) {
            throw new UamsConfigurationException("Ticket helper service "
                    + serviceName + " not configured.");
        }
        // The configured value is a service name resolved through the context; the cast assumes
        // the named service implements the ticket helper interface.
        ticketHelper = (UamsTicketHelper)ctx.lookup(serviceName);
        if (ticketHelper == null) {
            throw new UamsConfigurationException("Ticket helper service "
                    + serviceName + " was not found.");
        }
        
        serviceName = props.getString(PN_UAMS_ROLE_HIERARCHY, null);
        if (serviceName == null) {
            throw new UamsConfigurationException("Not configured: "+PN_UAMS_ROLE_HIERARCHY);
        }
        roleHS = (UamsRoleHierarchyService)ctx.lookup(serviceName);
        if (roleHS == null) {
            throw new UamsOperationException("Service not found: "+serviceName);
        }
        
        // The role a ticket must hold to decrypt; there is no default, so it has to be configured.
        roleEncrypt = props.getString(PN_UAMS_ROLE_ENCRYPTION, null);
        if (roleEncrypt == null) {
            throw new UamsConfigurationException("Not configured: "+PN_UAMS_ROLE_ENCRYPTION);
        }
        
        // Same property names as the parent reads, but with fallbacks 6 and 4 instead of 0, so an
        // unconfigured module of this type ends up with different header and trailer defaults than
        // the base module.
        defaultCryptoHeaderAttrs = 
        	props.getLong(PN_DEFAULT_CRYPTO_HEADER_ATTRS, 6L);

        defaultCryptoTrailerAttrs = 
        	props.getLong(PN_DEFAULT_CRYPTO_TRAILER_ATTRS, 4L);
    }

    /*
     * Inherit JavaDoc
     */
    public void terminate() throws UamsOperationException {
        // The parent clears the stored config; roleEncrypt is left as is and is read again by the
        // next init.
        super.terminate();
        roleHS = null;
        ticketHelper = null;
    }

    /*
     * Create a Uams Service
     */
    public UamsService createService() {
        // Returning the subclass makes the decryption path of each new service run the permission
        // check below.
        return new UamsSimpleEncryptionImpl();
    }
    
    /**
     * The component implementing the {@link UamsCryptoService} interface.
     * 
     */
    protected class UamsSimpleEncryptionImpl
    	extends UamsBaseEncryptionImpl {
        
        /** default implementation */
        protected UamsSimpleEncryptionImpl() {
            super();
        }
        
        /*
         * Check if the requester can perform this operation
         * 
         * @throws UamsSecurityException This user has no rights
         */
        protected void checkPreDecryptPermissions(Object session,
                UamsCryptoResource resource,
                UamsProperties contentFromSend,
                UamsProperties cryptoContext)
        	throws UamsSecurityException, UamsOperationException {
            
        	// check if within expiration date (0: the message does not expire)
            long expiration = 0;
            // The "E" entry is an absolute time in milliseconds compared to
            // System.currentTimeMillis(). For example, with "E" = "1000" and any later current
            // time the message is rejected with 1600006; an absent entry or "0" means it never
            // expires.
            String exp = (String)contentFromSend.get("E");
            if (exp != null) {
                expiration = Long.parseLong(exp);
            }
            if (expiration != 0 && System.currentTimeMillis() > expiration) {
                throw new UamsSecurityException(
                        1600006,
                        new String[] {session + "", resource.getName()});
            }
            
            // get ticket        
            String ticket = null;
            // The ticket comes from the session itself: a String session is taken as the ticket
            // and a UamsSession gives its name. Any other type, including null, is reported as an
            // operation error with the class name or "null".
            if (session instanceof String) {
                ticket = (String)session;
            }
            else if (session instanceof UamsSession) {
                ticket = ((UamsSession)session).getName();
            }
            else {
                String type = (session != null ? session.getClass().getName() : "null");
                UamsOperationException e =
                	new UamsOperationException(
                        1600007,
                        new String[] {
                                type,
                                session + "",
                                resource.getName() });
                DebugLog.log("N/A", e);
                throw e; // config error
            }
            
            // check if ticket is valid
            if (!ticketHelper.isValid(m_secret, ticket)) {
                throw new UamsSecurityException(
                        1600008,
                        new String[] {ticket, resource.getName()});
            }
            
            // check if user has enough role to operate encryption method
            boolean isInRole = false;
            try {
                // A failing role hierarchy service becomes an operation exception, which keeps it
                // apart from the security exception thrown for a caller who is simply not in the
                // role.
                isInRole = roleHS.isInRole(m_secret, ticket, roleEncrypt);
            }
            catch (UamsException e) {
                DebugLog.log("N/A", e);
                throw new UamsOperationException(
                        UamsException.getNestedMessage(
                                "UamsEncryptionImpl error: Role Hierarchy " +
                                " service failed", e));
            }
            
            if (!isInRole) {
                String user = null;
                try {
                    // The principal name is used only in the error message; if it cannot be looked
                    // up, the ticket text is used instead.
                    user = ticketHelper.getPrincipalName(null, ticket);
                }
                catch (UamsException ue) {
                    user = ticket;
                    DebugLog.log("N/A", ue);
                }
                throw new UamsSecurityException(
                	"UamsEncryptionImpl: insufficient permission for user " +
                	user);
            }
        }
    }
}
