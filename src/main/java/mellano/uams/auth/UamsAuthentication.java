package mellano.uams.auth;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;

/** The class is used to initialize and access implementations
  * of authentication interfaces. It is used by authentication
  * implementers, not by the applications. */
public class UamsAuthentication
{
/**
 * Property naming the class to load when UamsSystem has no registered service; without it the stub
 * class is used.
 */
protected static final String PN_AUTH_SERVICE_CLASS =
             "authentication.service.class";
protected static final String DEFAULT_AUTH_SERVICE_CLASS =
             "mellano.uams.auth.AuthenticationServiceStub";
protected static final String PN_TICKET_HELPER_CLASS =
             "authentication.tickethelper.class";
protected static final String DEFAULT_TICKET_HELPER_CLASS =
             "mellano.uams.auth.TicketHelperStub";

protected static volatile UamsAuthenticationService m_service;
protected static volatile UamsTicketHelper m_ticketHelper;

/** Returns Authentication service implementation.
  * @param secret a reference to UM Security Module,
  *    required by the service, can be null.
  * @exception Error if access to the service failed. */
public static final UamsAuthenticationService getAuthenticationService(Object secret)
{
  // Checked once outside the lock and again inside it, so only one instance is assigned even when
  // first calls race. The secret is passed on only while loading; later calls ignore it.
  if (m_service == null)
  {
    synchronized(UamsAuthentication.class)
    {
      if (m_service == null)
      {
        try
        {
          // A registered service takes priority; the configured class is instantiated by
          // reflection only when none is found, and needs an accessible no-argument constructor.
          try {
              m_service = (UamsAuthenticationService)(UamsSystem.getService(
                          secret, "UamsAuthentication"));
          }
          catch (UamsNotFoundException exc) {
              m_service = (UamsAuthenticationService)
                Class.forName(UamsSystem.getProperty(PN_AUTH_SERVICE_CLASS,
                              DEFAULT_AUTH_SERVICE_CLASS)).newInstance();
          }
        }
        catch (Exception ex)
        {
          // Any lookup, loading or cast failure becomes an Error, and m_service stays null, so a
          // later call tries loading again.
          String msg =
              UamsException.getNestedMessage(
              "Failed to load authentication service.", ex);
          throw new Error(msg);
        }
      }
    }
  }
  return m_service;
}

/** Returns TicketHelper service implementation.
  * @param secret a reference to UM Security Module, required by service, can be null.
  * @exception Error if access to the service failed. */
public static final UamsTicketHelper getTicketHelper(Object secret)
{
  // Same lazy loading, fallback and retry-after-failure rules as getAuthenticationService, under
  // the same class lock.
  if (m_ticketHelper == null)
  {
    synchronized(UamsAuthentication.class)
    {
      if (m_ticketHelper == null)
      {
        try
        {
          try {
            m_ticketHelper = (UamsTicketHelper)(UamsSystem.getService(
                             secret, "UamsTicketHelper"));
          }
          catch (UamsNotFoundException exc) {
            m_ticketHelper = (UamsTicketHelper)
                 Class.forName(UamsSystem.getProperty(PN_TICKET_HELPER_CLASS,
                               DEFAULT_TICKET_HELPER_CLASS)).newInstance();
          }
        }
        catch (Exception ex)
        {
          String msg =
            UamsException.getNestedMessage(
            "Failed to load TicketHelper service.", ex);
          throw new Error(msg);
        }
      }
    }
  }
  return m_ticketHelper;
}

} // end of UamsAuthentication class
