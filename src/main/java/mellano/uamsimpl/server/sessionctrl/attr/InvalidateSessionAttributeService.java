/*
 * Wraps a delegate session-attributes service so that setting attributes is followed by a cache
 * invalidation for the session. init resolves three services by name (a ticket helper, a cache
 * invalidator and the delegate), and each one is mandatory. The inner service, built by
 * createService, resolves the init ticket, sets attributes through the delegate with it, then
 * invalidates the cache for that ticket. Removals and reads go straight to the delegate with the
 * caller's ticket and trigger no invalidation.
 */
package mellano.uamsimpl.server.sessionctrl.attr;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionAttribute;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamsimpl.shared.service.cache.UamsCacheInvalidatorService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * This module lets the delegator module change the session attributes and then
 * sends session invalidation to the cache service.
 */
public class InvalidateSessionAttributeService extends UamsAbstractModule {

  /**
   * Property keys holding the names of the services looked up in the module context.
   */
  public static final String PN_TICKET_HELPER = "ticket.attr.helper";
  public static final String PN_INVALIDATOR_SRVCE = "invalidator.service";
  public static final String PN_SESSION_ATTR_DELEGATE = "session.attributes.delegate";

  /**
   * All three references are set only by a successful init and cleared by terminate.
   */
  protected UamsSessionAttributesService m_delegator = null;
  protected UamsTicketAttrHelper m_tickethelper = null;
  protected UamsCacheInvalidatorService m_invalidator = null;

  /**
   * Lookups run in the order ticket helper, invalidator, delegate. A missing property raises
   * UamsConfigurationException, a missing service UamsOperationException, and services found
   * before the failure stay assigned.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {

    super.init(ctx, props);

    String name = props.getString(PN_TICKET_HELPER, null);
    if (name == null) {
      throw new UamsConfigurationException(
          "Not configured: " + PN_TICKET_HELPER);
    }

    m_tickethelper = (UamsTicketAttrHelper) (ctx.lookup(name));
    if (m_tickethelper == null) {
      throw new UamsOperationException(
          "UamsTicketAttrHelper service not found: " + name);
    }

    String invServ = props.getString(PN_INVALIDATOR_SRVCE, null);
    if (invServ == null) {
      throw new UamsConfigurationException(
          "Not configured: " + PN_INVALIDATOR_SRVCE);
    }

    m_invalidator = (UamsCacheInvalidatorService) (ctx.lookup(invServ));
    if (m_invalidator == null) {
      throw new UamsOperationException(
          "UamsCacheInvalidatorService service not found: " + invServ);
    }

    name = props.getString(PN_SESSION_ATTR_DELEGATE, null);
    if (name == null) {
      throw new UamsConfigurationException(
          "Not configured: " + PN_SESSION_ATTR_DELEGATE);
    }

    m_delegator = (UamsSessionAttributesService) (ctx.lookup(name));
    if (m_delegator == null) {
      throw new UamsOperationException(
          "Session Attributes service not found: " + name);
    }
  }

  /**
   * Release resources
   */

  public void terminate() throws UamsOperationException {
    // Drops all three references after the parent has terminated, so later calls on the service
    // fail.
    super.terminate();

    m_tickethelper = null;
    m_invalidator = null;
    m_delegator = null;
  }

  /**
   * @see mellano.uams.module.UamsAbstractModule#createService()
   */
  protected UamsService createService() {
    // The inner class reads the outer fields on every call, so it depends on init having run.
    return new InvalidateSessionAttributesImpl();
  }

  /**
   * Only setAttributes adds work beyond forwarding; the other methods pass their arguments to the
   * delegate unchanged.
   */
  protected class InvalidateSessionAttributesImpl
      implements UamsSessionAttributesService {

    protected InvalidateSessionAttributesImpl() {
    }

    /**
     * @see mellano.uams.sessionctrl.UamsSessionAttributesService#setAttributes(java.lang.Object,
     *      java.lang.String, mellano.uams.sessionctrl.UamsSessionAttribute[])
     */
    public void setAttributes(Object sessCtxt, String ticket,
        UamsSessionAttribute[] setAttr)
        throws UamsSecurityException, UamsIllegalArgumentException,
        UamsNotFoundException, UamsOperationException {
      String tkt;
      try {
        // The helper maps the caller's ticket to its init ticket, and the delegate and the
        // invalidator both use that init ticket rather than the one passed in.
        tkt = m_tickethelper.getInitTicket(sessCtxt, ticket);
      } catch (UamsNotImplementedException e) {
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
        String []params = { ticket };
        throw new UamsOperationException(200005, params, e);
      }
      
      // If the delegate throws, its exception passes through unchanged and no invalidation is
      // attempted.
      m_delegator.setAttributes(sessCtxt, tkt, setAttr);
      
      try {
        // Invalidation runs only after the delegate has stored the attributes, so a cache entry
        // rebuilt after it reflects the new values.
        m_invalidator.invalidate(sessCtxt, tkt);
      } catch (UamsException e) {
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, e);
        String []params = { ticket };
        throw new UamsOperationException(200005, params, e);
      }
    }

    /**
     * @see mellano.uams.sessionctrl.UamsSessionAttributesService#removeAttributes(java.lang.Object,
     *      java.lang.String, java.lang.String[])
     */
    public void removeAttributes(Object sessCtxt, String ticket,
        String[] attrNames)
        throws UamsSecurityException, UamsIllegalArgumentException,
        UamsNotFoundException, UamsOperationException {
      
      // Delegated without cache invalidation.
      m_delegator.removeAttributes(sessCtxt, ticket, attrNames);
    }

    /**
     * @see mellano.uams.sessionctrl.UamsSessionAttributesService#getAttributes(java.lang.Object,
     *      java.lang.String, java.lang.String[])
     */
    public UamsSessionAttribute[] getAttributes(Object sessCtxt,
        String ticket, String[] attrNames)
        throws UamsSecurityException, UamsIllegalArgumentException,
        UamsNotFoundException, UamsOperationException {
      
      // Reads use the caller's ticket as given, without the init ticket lookup that setAttributes
      // performs.
      return m_delegator.getAttributes(sessCtxt, ticket, attrNames);
    }

    /**
     * @see mellano.uams.sessionctrl.UamsSessionAttributesService#getAttributes(java.lang.Object,
     *      java.lang.String)
     */
    public UamsSessionAttribute[] getAttributes(Object sessCtxt, String ticket)
        throws UamsSecurityException, UamsIllegalArgumentException,
        UamsNotFoundException, UamsOperationException {
      
      // Same pass-through as the filtered read: the delegate sees the caller's ticket and decides
      // which attributes to return.
      return m_delegator.getAttributes(sessCtxt, ticket);
    }
  }
}
