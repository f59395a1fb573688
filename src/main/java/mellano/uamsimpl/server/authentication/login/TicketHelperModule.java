/*
 * Answers ticket questions by looking each ticket up as a session in a session control service.
 * init resolves the required session control service and an optional log service from
 * configuration. The session lookups read those fields, so init must run before the service is
 * used, and terminate clears them. createService hands out the logging variant. That variant
 * reports idle, expired and missing tickets as events when a log service is configured, and it
 * resets a ticket's idle time each time the ticket validates.
 */
package mellano.uamsimpl.server.authentication.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.sessionctrl.UamsSessionExpiredException;
import mellano.uams.sessionctrl.UamsSessionIdleTimeoutException;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;
import mellano.uamsimpl.shared.utils.PrefixAdder;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Properties;

/**
 * Ticket helper for UAMS tickets
 *
 * Configuration parameters:
 *   sess_ctrl.service: UamsSessionCtrlService service
 *
 *   log.service : UamsLogService name (optional)
 */
public class TicketHelperModule extends UamsAbstractModule {
 /**
 * Session Control service name
 */
 public static final String PN_SESSION_CTRL_SERVICE = "sess_ctrl.service";

 /**
 * log service name, optional
 */
 public static final String PN_LOG_SERVICE = "log.service";

 /**
  * Fallback used when sess_ctrl.service is absent; because it is null, init fails unless that
  * property is set.
  */
 protected String DEFAULT_SESSION_CTRL_SERVICE = null;

 /**
  * Passed as the secret on the session lookups and on the refresh inside the logging isValid, in
  * place of the caller's secret; nothing in this class assigns it, so it stays null.
  */
 protected Object m_secret = null;

 protected UamsSessionCtrlService sessCtrl = null;

 protected UamsEvents logEvents = null;
 /**
  * Stays null unless log.service names a service; while it is null, event reports are skipped and
  * only debug traces are written.
  */
 protected UamsLogService logService = null;

 @Override
 public UamsModuleDescriptor introduce() {
  return null;
 }

 @Override
 public void init(UamsModuleManagmentContext mc, UamsConfigProperties props) throws UamsOperationException {
  super.init(mc, props);
  // Lookup required services
  String sessCtrlName = props.getString(PN_SESSION_CTRL_SERVICE,
					DEFAULT_SESSION_CTRL_SERVICE);
  // A missing name is a configuration error, kept apart from the lookup failure below, which is an
  // operation error.
  if (sessCtrlName==null) {
   throw new UamsConfigurationException("Not configured: "+PN_SESSION_CTRL_SERVICE);
  }
  // The looked-up object is cast directly, so a service of another type fails here with
  // ClassCastException rather than a Uams exception.
  sessCtrl = (UamsSessionCtrlService)mc.lookup(sessCtrlName);
  if (sessCtrl==null) {
   throw new UamsOperationException("SessCtrl service not found: "+sessCtrlName);
  }
  String tmp_serviceName = props.getString(PN_LOG_SERVICE, null);
  if (tmp_serviceName!=null) {
   logService = (UamsLogService)mc.lookup(tmp_serviceName);
  }
  // The event bundle is loaded whatever the log configuration; it is used only when logService is
  // set.
  logEvents = (UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName());
 }

 /**
  * Drops the references taken in init; session lookups made after this find sessCtrl null.
  */
 public void terminate() throws UamsOperationException {
  sessCtrl = null;
  logService = null;
  logEvents = null;
 }

 /**
  * Callers of isValid therefore get event reporting and an idle-time reset, not just the base
  * check.
  */
 protected UamsService createService() {
  return new LoggingTHelperService();
 }

 /**
  * Base behaviour: a ticket is a length-bounded, prefixed string whose session exists and
  * verifies; isTicket ignores the secret argument, and the session lookups use m_secret.
  */
 protected class THelperService implements UamsTicketHelper {

  public boolean isTicket(Object secret, String ticket) {
 // Check ticket length :
   if (FieldLengthValidator.checkStrMaxLen(ticket)) return false;

   // A shape check only: no session is consulted, so a well-formed but unknown ticket still
   // returns true.
   return PrefixAdder.hasValidPrefix(ticket);
  }

  public boolean isValid(Object secret, String ticket) {

   // Malformed strings are rejected without contacting session control.
   if (!isTicket(secret, ticket)) return false;

   boolean validRes = false;
   // Check that ticket exists and is not idle.
   try {
    UamsSession session = sessCtrl.getSession(m_secret,
					      ticket);
    // verify throws on a failing session. A verification failure gives a plain false, and any
    // other exception, including a NullPointerException from a null session, also gives false but
    // goes to the debug log.
    session.verify();
    validRes = true;
   } catch (UamsVerificationException ve) {
    validRes = false;
   } catch (Exception e) {
    DebugLog.log("TicketHelper", e);
    validRes = false;
   }

   return validRes;
  }

  public String getPrincipalName(Object secret, String ticket) throws UamsException {

   UamsSession session = null;

   // Unlike isTicket, a too-long string is an error here, and the prefix is not checked.
   if (FieldLengthValidator.checkStrMaxLen(ticket)) throw new UamsVerificationException("Ticket string is too long.");

   try {
    session = sessCtrl.getSession(m_secret, ticket);
    return session.getUserName();
   } catch (UamsException e) {
    DebugLog.log("TicketHelper", e);
    throw e;
   }
  }

  public String wrap(Object secret, byte[] ticketbytes) throws UamsException {
   // Byte wrapping is unsupported; wrap and unwrap both always throw UamsNotImplementedException.
   throw new UamsNotImplementedException();
  }

  public byte[] unwrap(Object secret, String ticket)
    throws UamsException
  {
   throw new UamsNotImplementedException();
  }

  public void resetIdleTime(Object secret, String ticket)
    throws UamsSecurityException, UamsOperationException
  {
   try {
    // Uses the caller's secret, unlike the lookups above.
    sessCtrl.resetIdleTime(secret, ticket);
   } catch (UamsOperationException e) {
    // Operation errors pass through as they are; any other UamsException becomes an
    // UamsOperationException that carries only its nested message.
    throw e;
   } catch (UamsException e) {
    throw new UamsOperationException(UamsException.getNestedMessage(e));
   }
  }

  public void refresh(Object secret, String ticket)
    throws UamsSecurityException, UamsOperationException
  {
   // Refreshing a ticket only resets its idle time.
   resetIdleTime(secret, ticket);
  }
 }

 /**
  * Changes only isValid, adding a null-session check, event reporting and an idle-time reset on
  * success; the other methods are inherited as they are.
  */
 protected class LoggingTHelperService extends THelperService {
  protected LoggingTHelperService() {
  }

  public boolean isValid(Object secret, String ticket) {
   if (!isTicket(secret, ticket)) return false;

   boolean validRes = false;
   // Stays N/A when getSession throws, so a not-found event reports no user name.
   String uid = "N/A";
   // Check that ticket exists and is not idle.
   try {
    UamsSession session = sessCtrl.getSession(m_secret,
					      ticket);
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "Checking for null session object");
    // A null session yields false without any event, unlike the exception cases below.
    if (session == null) {
     DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "Null session object returned. isValid will return false.");
     return false;
    }
    else
     DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE, "Valid session object returned");
    uid = session.getUserName();
    try {
     // Idle timeout and expiry are caught here to report distinct events; any other exception from
     // verify reaches the outer catches and yields false.
     session.verify();
    }
    catch(UamsSessionIdleTimeoutException e) {
     //ticket is idle, log the event too
     Properties params = new Properties();
     params.put("ticket", ticket);
     params.put("username", uid);
     params.put("return", new Boolean(false));
     params.put("return", new Boolean(false));
     // The exception message is recorded under times.
     params.put("times", e.getMessage());
     DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, "Ticket " + ticket + " is idled", params);
     //log the event
     if(logService != null)
     {
      //frame the invoker (caller) id
      String callerId = "N/A";
      String caller = "N/A";
      // A session secret supplies both caller name and caller user name; any other non-null secret
      // supplies only its toString as caller, leaving callerId N/A; a null secret leaves both N/A.
      if(secret != null)
      {
       if(secret instanceof UamsSession)
       {
	UamsSession ss = (UamsSession)secret;
	caller = ss.getName();
	callerId = ss.getUserName();
       }
       else
       {
	caller = secret.toString();
       }
      }
      // The event is sent only when a log service is configured; the method returns false either
      // way.
      logEvents.reportTICKET_IDLE_TIMEOUTEvent(callerId, caller, "UAMS", ticket, uid, logService);
     }
     return false;
    }
    catch(UamsSessionExpiredException e)
    {
     Properties params = new Properties();
     params.put("ticket", ticket);
     params.put("username", uid);
     params.put("return", new Boolean(false));
     params.put("times", e.getMessage());
     DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, "Ticket " + ticket + " is expired", params);
     //log the event
     if(logService != null)
     {
      //frame the invoker (caller) id
      String callerId = "N/A";
      String caller = "N/A";
      if(secret != null)
      {
       if(secret instanceof UamsSession)
       {
	UamsSession ss = (UamsSession)secret;
	caller = ss.getName();
	callerId = ss.getUserName();
       }
       else
       {
	caller = secret.toString();
       }
      }
      logEvents.reportTICKET_EXPIREDEvent(callerId, caller, "UAMS", ticket, uid, logService);
     }
     return false;
    }
    // Reached only after verify succeeds, so a valid check also resets the idle time using
    // m_secret; if that throws, the catch-all below turns the result into false.
    refresh(m_secret, ticket);
    validRes = true;
   } catch(UamsNotFoundException notFound)
   {
    // A missing session becomes a not-found event when logging is configured, with a false result.
    Properties params = new Properties();
    params.put("ticket", ticket);
    params.put("username", uid);
    params.put("return", new Boolean(false));
    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, "Ticket " + ticket + " was not found", params);
    //log the event
    if(logService != null)
    {
     //frame the invoker (caller) id
     String callerId = "N/A";
     String caller = "N/A";
     if(secret != null)
     {
      if(secret instanceof UamsSession)
      {
       UamsSession ss = (UamsSession)secret;
       caller = ss.getName();
       callerId = ss.getUserName();
      }
      else
      {
       caller = secret.toString();
      }
     }
     logEvents.reportTICKET_SESS_NOT_FOUNDEvent(callerId, caller, "UAMS", ticket, uid, logService);
    }
    return false;
   } catch (Exception e) {
    // Any other failure is written to the trace log only, with no event, and yields false.
    validRes = false;
    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, e);
   }
   return validRes;
  }
 }
}
