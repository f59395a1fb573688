/*
 * Base for the object log handlers. init looks up the log service and the event bundle and lets
 * the subclass set its type code. Each add, remove or set callback then takes the user, ticket and
 * client host from the session and reports one event. Subclasses supply the change mask through
 * bringHistory. When no log service is configured every callback returns without doing anything,
 * the get and list callbacks never report, and any failure while reporting is rethrown as a
 * UamsOperationException carrying the nested message.
 */
package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRolePlayer;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.UamsSessionHelper;
import mellano.uamsimpl.shared.log.UamsEvents;

import java.util.Enumeration;
import java.util.HashSet;

/**
 * The implementation of UAMS objects logging service
 */
public abstract class LogObjectHandlerImpl implements LogObjectHandler {
  
  /**
   * Configuration key naming the log service to look up in the module context; if it is absent,
   * logService stays null and logging is off.
   */
  protected static final String PN_LOG_SERVICE = "log.service";
  protected UamsEvents logEvents = null;
  protected UamsLogService logService = null;
  /**
   * Short type code written into each event; null until init calls setObjectType.
   */
  protected String objectType = null;

  /**
   * Until this runs, logService is null and every callback is a no-op, and objectType stays unset.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    String logServiceName = props.getString(PN_LOG_SERVICE, null);
    if (logServiceName != null) {
      logService = (UamsLogService)ctx.lookup(logServiceName);
    }
    logEvents = (UamsEvents)UamsLogEventBundle.getBundle (UamsEvents.class.getName());
    setObjectType();
  }

  /**
   * Add events pass a null old object to bringHistory, so the key handler, for instance, yields 0
   * here.
   */
  public void logAddObjectSuccess(Object session, UamsObject object) throws UamsOperationException {
	  if (logService != null) {
		  String userId = "N/A";
		  String ticket = null;
		  long objHistory = bringHistory(object, null);
		  // A UamsSession gives the ticket (its name) and the user name; a bare String is taken as
		  // the ticket with user N/A; a null or other session leaves both as N/A.
		  if (session != null) {
			  if (session instanceof UamsSession) {
				  UamsSession sess = (UamsSession) session;
				  ticket = sess.getName();
				  userId = sess.getUserName();
			  } else if (session instanceof String) {
				  ticket = (String) session;
			  }
		  }
		  try {
			  String clientHost = "N/A";
			  // The client host is looked up only from a real ticket; without one, ticket and host
			  // are both logged as N/A.
			  if (ticket != null)
				  clientHost = UamsSessionHelper.getClientHost(ticket);
			  else
				  ticket = "N/A";
			  logEvents.reportOBJECT_ADD_SUCCESSEvent(
					  userId, ticket, "UAMS",
					  objHistory, objectType, object.getName(), clientHost,
					  logService
			  );
		  } catch (Exception e) {
			  // Failures from the host lookup or the report, including getName on a null object,
			  // reach callers only as UamsOperationException.
			  throw new UamsOperationException(UamsException.getNestedMessage(e));
		  }
	  }
  }

  /**
   * Same flow as logAddObjectSuccess with the failure event; reason is not written to the log.
   */
  public void logAddObjectFailure(Object session, UamsObject object, Object reason) throws UamsOperationException {
	  if (logService != null) {
		  String userId = "N/A";
		  String ticket = null;
		  long objHistory = bringHistory(object, null);
		  if (session != null) {
			  if (session instanceof UamsSession) {
				  UamsSession sess = (UamsSession) session;
				  ticket = sess.getName();
				  userId = sess.getUserName();
			  } else if (session instanceof String) {
				  ticket = (String) session;
			  }
		  }
		  try {
			  String clientHost = "N/A";
			  if (ticket != null)
				  clientHost = UamsSessionHelper.getClientHost(ticket);
			  else
				  ticket = "N/A";
			  logEvents.reportOBJECT_ADD_FAILUREEvent(
					  userId, ticket, "UAMS",
					  objHistory, objectType, object.getName(),	clientHost,
					  logService
			  );
		  } catch (Exception e) {
			  throw new UamsOperationException(UamsException.getNestedMessage(e));
		  }
	  }
  }
  
  /**
   * Only the name is known on removal, so bringHistory gets two nulls and the mask is whatever the
   * subclass returns for that, 0 in the key and namespace handlers.
   */
  public void logRemoveObjectSuccess(Object session, String name)
    throws UamsOperationException {
    if (logService != null) {
      String userId = "N/A";
      String ticket = null;
      long objHistory = bringHistory(null, null);
      if (session != null) {
        if (session instanceof UamsSession) {
          UamsSession sess = (UamsSession) session;
          ticket = sess.getName();
          userId = sess.getUserName();
        } else if (session instanceof String) {
          ticket = (String) session;
        }
      }
      try {
        String clientHost = "N/A";
        if (ticket != null)
          clientHost = UamsSessionHelper.getClientHost(ticket);
        else
          ticket = "N/A";
        logEvents.reportOBJECT_REMOVE_SUCCESSEvent(
          userId, ticket, "UAMS",
          objHistory, objectType, name, clientHost,
          logService
        );
      } catch (Exception e) {
        throw new UamsOperationException(UamsException.getNestedMessage(e));
      }
    }
  }

  /**
   * Same flow as logRemoveObjectSuccess with the failure event; reason is not logged.
   */
  public void logRemoveObjectFailure(Object session, String name, Object reason)
    throws UamsOperationException {
    if (logService != null) {
      String userId = "N/A";
      String ticket = null;
      long objHistory = bringHistory(null, null);
      if (session != null) {
        if (session instanceof UamsSession) {
          UamsSession sess = (UamsSession) session;
          ticket = sess.getName();
          userId = sess.getUserName();
        } else if (session instanceof String) {
          ticket = (String) session;
        }
      }
      try {
        String clientHost = "N/A";
        if (ticket != null)
          clientHost = UamsSessionHelper.getClientHost(ticket);
        else
          ticket = "N/A";
        logEvents.reportOBJECT_REMOVE_FAILUREEvent(
          userId, ticket, "UAMS",
          objHistory, objectType, name,	clientHost,
          logService
        );
      } catch (Exception e) {
        throw new UamsOperationException(UamsException.getNestedMessage(e));
      }
    }
  }

  /**
   * Single reads are not logged.
   */
  public void logGetObjectSuccess(Object session, String name) throws UamsOperationException {}

  public void logGetObjectFailure(Object session, String name, Object reason) throws UamsOperationException {}

  /**
   * Set callbacks are the only ones giving bringHistory both versions, so only they can carry a
   * non-zero key change mask; the event is named after the new object.
   */
  public void logSetObjectSuccess(Object session, UamsObject newObject, UamsObject oldObject)
    throws UamsOperationException {
    if (logService != null) {
      String userId = "N/A";
      String ticket = null;
      long objHistory = bringHistory(newObject, oldObject);
      if (session != null) {
        if (session instanceof UamsSession) {
          UamsSession sess = (UamsSession) session;
          ticket = sess.getName();
          userId = sess.getUserName();
        } else if (session instanceof String) {
          ticket = (String) session;
        }
      }
      try {
        String clientHost = "N/A";
        if (ticket != null)
          clientHost = UamsSessionHelper.getClientHost(ticket);
        else
          ticket = "N/A";
        logEvents.reportOBJECT_SET_SUCCESSEvent(
          userId, ticket, "UAMS",
          objHistory, objectType, newObject.getName(), clientHost,
          logService
        );
      } catch (Exception e) {
        throw new UamsOperationException(UamsException.getNestedMessage(e));
      }
    }
  }

  /**
   * Failure counterpart of logSetObjectSuccess; the mask still describes the attempted change, and
   * reason is not logged.
   */
  public void logSetObjectFailure(Object session, UamsObject newObject, UamsObject oldObject, Object reason)
    throws UamsOperationException {
    if (logService != null) {
      String userId = "N/A";
      String ticket = null;
      long objHistory = bringHistory(newObject, oldObject);
      if (session != null) {
        if (session instanceof UamsSession) {
          UamsSession sess = (UamsSession) session;
          ticket = sess.getName();
          userId = sess.getUserName();
        } else if (session instanceof String) {
          ticket = (String) session;
        }
      }
      try {
        String clientHost = "N/A";
        if (ticket != null)
          clientHost = UamsSessionHelper.getClientHost(ticket);
        else
          ticket = "N/A";
        logEvents.reportOBJECT_SET_FAILUREEvent(
          userId, ticket, "UAMS",
          objHistory, objectType, newObject.getName(), clientHost,
          logService
        );
      } catch (Exception e) {
        throw new UamsOperationException(UamsException.getNestedMessage(e));
      }
    }
  }

  /**
   * Searches and name listings are not logged.
   */
  public void logGetObjectsSuccess(Object session, String filter, long max) throws UamsOperationException {}

  public void logGetObjectsFailure(Object session, String filter, long max, Object reason) throws UamsOperationException {}

  public void logGetNamesSuccess(Object session, String filter, long max) throws UamsOperationException {}

  public void logGetNamesFailure(Object session, String filter, long max, Object reason) throws UamsOperationException {}

  /**
   * Must accept null for either argument, since add and remove pass null.
   */
  protected abstract long bringHistory(UamsObject newObject, UamsObject oldObject);

  /**
   * Must assign objectType; init calls it.
   */
  protected abstract void setObjectType();

  /**
   * True when the role sets differ: every old role must appear among the new ones and the counts
   * must match. Example: new {A, B} and old {A} pass the membership check, but 1 != 2, so true.
   * Duplicate old roles raise the count, so old {A, A} against new {A} also counts as a change.
   * Membership uses the roles' equals and hashCode, and the first missing old role ends the scan.
   */
  public boolean rolesUpdated(UamsRolePlayer newRolePlayer, UamsRolePlayer oldRolePlayer) {
    Enumeration newRoles = newRolePlayer.getRoles();
    Enumeration oldRoles = oldRolePlayer.getRoles();
    HashSet hs = new HashSet();
    while (newRoles.hasMoreElements()) {
      hs.add(newRoles.nextElement());
    }
    int oldRolesSize = 0;
    while (oldRoles.hasMoreElements()) {
      oldRolesSize++;
      if(!hs.contains(oldRoles.nextElement())) {
        return true;
      }
    }
    if(oldRolesSize != hs.size()){
      return true;
    }
    return false;
  }
}
