/*
 * Builds a ticket helper that forwards ticket checks and conversions to another configured helper
 * and ties validation to session storage. Each ticket that the base helper reports as valid also
 * has its idle time reset in the configured session storage. init must succeed before the service
 * exists, because it looks up both collaborators by name and only then creates the wrapper.
 * terminate clears all three references.
 */
package mellano.uamsimpl.server.authentication.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionStorageService;

/**
 * This module takes the base ticket helper module (specified by <code>ticket.helper</code>)
 * and the Session Storage (specified by <code>sess.storage</code>).
 * <br>
 * It uses the ticket helper's isTicket/getPrincipalName/wrap/unwrap and
 * adds storage methods to resetIdleTime and refresh ticket methods
 */


public class RefreshTicketHelperModule extends UamsAbstractModule{

  public static final String PN_TICKET_HELPER = "ticket.helper";
  protected UamsTicketHelper helper = null;

  public static final String PN_SESSION_STORAGE = "sess.storage";
  protected UamsSessionStorageService sess_stor = null;

  protected UamsService service = null;

  public UamsModuleDescriptor introduce()
  {
    return null;
  }


  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    // Both dependencies are required. A missing property, or a name that the module context cannot
    // resolve, raises UamsConfigurationException, and the ticket helper is checked before the
    // session storage.
    String name = props.getString(PN_TICKET_HELPER, null);
    if(name == null)
      throw new UamsConfigurationException("Service " + PN_TICKET_HELPER + " was not configured.");

    helper = (UamsTicketHelper)ctx.lookup(name);

    if(helper == null)
      throw new UamsConfigurationException("Service " + name + " was not found.");

    // get sess.storage
    name = props.getString(PN_SESSION_STORAGE, null);
    if(name == null)
      throw new UamsConfigurationException("Service " + PN_SESSION_STORAGE + " was not configured.");

    sess_stor = (UamsSessionStorageService)ctx.lookup(name);

    if(sess_stor == null)
      throw new UamsConfigurationException("Service " + name + " was not found.");

    // Created last, so getService returns null until both lookups have succeeded.
    service = createService();

  }

  public void terminate() throws UamsOperationException {
    service = null;
    helper = null;
    sess_stor = null;
  }

  public UamsService getService() {
    return service;
  }

  protected UamsService createService() {
    return new RefreshTicketHelper();
  }

  /** This is a ticket helper wrapper which refreshes tickets in storage service too.  */
  protected class RefreshTicketHelper implements UamsTicketHelper {

    // No refresh here...
    public boolean isTicket(Object secret, String ticket) throws UamsSecurityException,
        UamsOperationException {
      // Passes straight to the base helper without touching session storage.
      return helper.isTicket(secret, ticket);
    }

    // A valid ticket also gets refreshed in storage
    public boolean isValid(Object secret, String ticket)
        throws UamsSecurityException, UamsOperationException {
      // Validation comes first, and the storage refresh runs only after a true result. If the
      // refresh fails, the caller gets an exception instead of true, and an invalid ticket never
      // reaches storage.
      boolean result = helper.isValid(secret, ticket);
      if(result) {
        try {
          refresh(secret, ticket);
        } catch (UamsOperationException e) {
          throw e;
        } catch (UamsException e) {
          // Any other UamsException from the refresh is converted into a UamsOperationException
          // carrying its nested message, matching this method's declared exceptions.
          throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
      }
      return result;
    }

    public String getPrincipalName(Object secret, String ticket)
        throws UamsException {
      return helper.getPrincipalName(secret, ticket);
    }

    public String wrap(Object secret, byte[] ticketbytes)
        throws UamsException {
      return helper.wrap(secret, ticketbytes);
    }

    public byte[] unwrap(Object secret, String ticket)
        throws UamsException {
      return helper.unwrap(secret, ticket);
    }

    public void resetIdleTime(Object secret, String ticket)
        throws UamsSecurityException, UamsOperationException {
      // Same conversion as in isValid: UamsOperationException passes through unchanged, and other
      // UamsException types from storage are rewrapped.
      try {
        sess_stor.resetIdleTime(secret, ticket);
      } catch (UamsOperationException e) {
        throw e;
      } catch (UamsException e) {
        throw new UamsOperationException(UamsException.getNestedMessage(e));
      }
    }



    public void refresh(Object secret, String ticket)
        throws UamsSecurityException, UamsOperationException {
       // Refreshing means only resetting idle time; the base helper is not called.
       resetIdleTime(secret, ticket);
    }


 }

}
