/*
 * Defines a fixed catalogue of audit and debug log events and one pair of reporter methods for
 * each event, which builds an event record and sends it. Each event has an integer ID, a name, two
 * numeric settings and a set of attached attributes. Every reporter first calls UamsLog.isLoggable
 * with the same two numbers its EVENT_MAP entry holds, and returns at once if the answer is no.
 * The variant without a service argument then resolves the "UamsLog" service through UamsSystem,
 * caching the index in a static field that all instances share; the variant with a service
 * argument sends to the caller's service instead. The record comes from the inherited getEvent,
 * has its string attributes set by ID, and is passed to reportEvent.
 */
package mellano.uamsimpl.shared.log;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLog;
import mellano.uams.log.UamsLogAttributeInfo;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventInfo;
import mellano.uams.log.UamsLogService;

/**
 * Subclass of UamsLogEventBundle that gives its base the two catalogues below in the constructor
 * and adds one typed reporter pair per EVENT_MAP entry, so a caller supplies plain strings and
 * never sets attribute IDs itself.
 */
public class Events extends UamsLogEventBundle {
  /**
   * Cached index of the log service inside UamsSystem, where -1 means not looked up yet. It is
   * static, so a lookup made through any instance serves every instance. In this class it is
   * written only inside the double-checked blocks of the reporters without a service argument. If
   * getServiceIndex ever yields a negative value, the field stays negative and the next such call
   * looks the service up again.
   */
  public static int logSrvID = -1;
  /**
   * Service name that UamsSystem.getServiceIndex receives each time a reporter finds logSrvID
   * still negative.
   */
  public static final String logSrvName = "UamsLog";
  
  // Attributes
  
  public static final int ATTR_LOG_SID_ID = 0;
  /**
   * Attribute IDs 0 to 7 equal the positions of their entries in ATTRIBUTE_MAP, and each _NAME
   * constant is the first argument of that entry. Reporters set attribute values by these IDs, so
   * an ID and its map position have to move together; appending a new attribute with ID 8 keeps
   * every existing pairing intact.
   */
  public static final String ATTR_LOG_SID_NAME = "LOG_SID";
  /**
   * CLIENT_HOST (1) and ACCESS_HOST (2) are set only by the LOGIN_FAILURE and LOGIN_SUCCESS
   * reporters. Those reporters take the hosts in the order access host first, then client host,
   * which is the reverse of the ID order here.
   */
  public static final int ATTR_CLIENT_HOST_ID = 1;
  public static final String ATTR_CLIENT_HOST_NAME = "CLIENT_HOST";
  public static final int ATTR_ACCESS_HOST_ID = 2;
  public static final String ATTR_ACCESS_HOST_NAME = "ACCESS_HOST";
  /**
   * RESOURCE_ID appears in more event masks than any other attribute, 16 of the 37 entries in
   * EVENT_MAP. Every reporter with a resource_id parameter copies that parameter into this
   * attribute.
   */
  public static final int ATTR_RESOURCE_ID_ID = 3;
  public static final String ATTR_RESOURCE_ID_NAME = "RESOURCE_ID";
  /**
   * ATTR_SESSION is set only by the OWNERLESS_SESSION reporters, from their attr_session
   * parameter, matching the only mask that includes ID 4.
   */
  public static final int ATTR_ATTR_SESSION_ID = 4;
  public static final String ATTR_ATTR_SESSION_NAME = "ATTR_SESSION";
  /**
   * ATTR_USER is set by the CREDENTIAL_CHANGE and NEW_USER reporters from their attr_user
   * parameter, the two masks that include ID 5.
   */
  public static final int ATTR_ATTR_USER_ID = 5;
  public static final String ATTR_ATTR_USER_NAME = "ATTR_USER";
  public static final int ATTR_ATTR_INFO_ID = 6;
  public static final String ATTR_ATTR_INFO_NAME = "ATTR_INFO";
  /**
   * DEBUG_MSG is set only by the DEBUG_MESSAGE reporters, from attr_debug_msg.
   */
  public static final int ATTR_DEBUG_MSG_ID = 7;
  public static final String ATTR_DEBUG_MSG_NAME = "DEBUG_MSG";

  /**
   * Attribute catalogue given to the base constructor, with one entry per attribute in ID order:
   * the name, a type constant inherited from the base type, and a description. LOG_SID is the only
   * entry typed ATTR_TYPE_LONG. All the others are string-typed, and the reporters fill them with
   * setString. Entry order is the ID order, so a new attribute goes at the end.
   */
  public static final UamsLogAttributeInfo[] ATTRIBUTE_MAP = {
      new UamsLogAttributeInfo(ATTR_LOG_SID_NAME, ATTR_TYPE_LONG, "Logical Session Identifier"),
      new UamsLogAttributeInfo(ATTR_CLIENT_HOST_NAME, ATTR_TYPE_STRING, "Client Host"),
      new UamsLogAttributeInfo(ATTR_ACCESS_HOST_NAME, ATTR_TYPE_STRING, "Access Host"),
      new UamsLogAttributeInfo(ATTR_RESOURCE_ID_NAME, ATTR_TYPE_STRING, "Resource Identificator"),
      new UamsLogAttributeInfo(ATTR_ATTR_SESSION_NAME, ATTR_TYPE_STRING, "null"),
      new UamsLogAttributeInfo(ATTR_ATTR_USER_NAME, ATTR_TYPE_STRING, "null"),
      new UamsLogAttributeInfo(ATTR_ATTR_INFO_NAME, ATTR_TYPE_STRING, "null"),
      new UamsLogAttributeInfo(ATTR_DEBUG_MSG_NAME, ATTR_TYPE_STRING, "null"),
  };
  
  // Events
  
  public static final int EVENT_SET_OBJECT_FAILURE_ID = 0;
  /**
   * Event IDs 0 to 36 each equal the position of their entry in EVENT_MAP. Each ID is paired with
   * a _NAME constant that serves as both the first and the fourth argument of that entry and
   * appears inside the reporter method names. IDs follow table order rather than success/failure
   * pairs; for example, SET_OBJECT_FAILURE is 0 while SET_OBJECT_SUCCESS is 20.
   */
  public static final String EVENT_SET_OBJECT_FAILURE_NAME = "SET_OBJECT_FAILURE";
  public static final int EVENT_REMOVE_OBJECT_FAILURE_ID = 1;
  public static final String EVENT_REMOVE_OBJECT_FAILURE_NAME = "REMOVE_OBJECT_FAILURE";
  public static final int EVENT_GET_OBJECT_SUCCESS_ID = 2;
  public static final String EVENT_GET_OBJECT_SUCCESS_NAME = "GET_OBJECT_SUCCESS";
  public static final int EVENT_ADD_OBJECT_FAILURE_ID = 3;
  public static final String EVENT_ADD_OBJECT_FAILURE_NAME = "ADD_OBJECT_FAILURE";
  public static final int EVENT_ADD_OBJECT_SUCCESS_ID = 4;
  public static final String EVENT_ADD_OBJECT_SUCCESS_NAME = "ADD_OBJECT_SUCCESS";
  public static final int EVENT_ENUM_OBJECT_SUCCESS_ID = 5;
  public static final String EVENT_ENUM_OBJECT_SUCCESS_NAME = "ENUM_OBJECT_SUCCESS";
  public static final int EVENT_ENUM_NAMES_SUCCESS_ID = 6;
  public static final String EVENT_ENUM_NAMES_SUCCESS_NAME = "ENUM_NAMES_SUCCESS";
  public static final int EVENT_ENUM_NAMES_FAILURE_ID = 7;
  public static final String EVENT_ENUM_NAMES_FAILURE_NAME = "ENUM_NAMES_FAILURE";
  public static final int EVENT_LOGIN_FAILURE_ID = 8;
  public static final String EVENT_LOGIN_FAILURE_NAME = "LOGIN_FAILURE";
  public static final int EVENT_CREDENTIAL_RESET_SUCCESS_ID = 9;
  public static final String EVENT_CREDENTIAL_RESET_SUCCESS_NAME = "CREDENTIAL_RESET_SUCCESS";
  /**
   * EVENT_INVALID_SESSION_ID_ID is 10 and belongs to the event named INVALID_SESSION_ID. Keep it
   * distinct from EVENT_INVALID_SESSION_ID further down, which is 33 and belongs to a different
   * event.
   */
  public static final int EVENT_INVALID_SESSION_ID_ID = 10;
  public static final String EVENT_INVALID_SESSION_ID_NAME = "INVALID_SESSION_ID";
  public static final int EVENT_SYSTEM_STARTUP_SUCCESS_ID = 11;
  public static final String EVENT_SYSTEM_STARTUP_SUCCESS_NAME = "SYSTEM_STARTUP_SUCCESS";
  public static final int EVENT_SYSTEM_STARTUP_FAILURE_ID = 12;
  public static final String EVENT_SYSTEM_STARTUP_FAILURE_NAME = "SYSTEM_STARTUP_FAILURE";
  public static final int EVENT_SYSTEM_SHUTDOWN_SUCCESS_ID = 13;
  public static final String EVENT_SYSTEM_SHUTDOWN_SUCCESS_NAME = "SYSTEM_SHUTDOWN_SUCCESS";
  public static final int EVENT_SYSTEM_SHUTDOWN_FAILURE_ID = 14;
  public static final String EVENT_SYSTEM_SHUTDOWN_FAILURE_NAME = "SYSTEM_SHUTDOWN_FAILURE";
  public static final int EVENT_CREDENTIAL_RESET_FAILURE_ID = 15;
  public static final String EVENT_CREDENTIAL_RESET_FAILURE_NAME = "CREDENTIAL_RESET_FAILURE";
  public static final int EVENT_ENUM_OBJECT_FAILURE_ID = 16;
  public static final String EVENT_ENUM_OBJECT_FAILURE_NAME = "ENUM_OBJECT_FAILURE";
  public static final int EVENT_GET_OBJECT_FAILURE_ID = 17;
  public static final String EVENT_GET_OBJECT_FAILURE_NAME = "GET_OBJECT_FAILURE";
  public static final int EVENT_LOGIN_SUCCESS_ID = 18;
  public static final String EVENT_LOGIN_SUCCESS_NAME = "LOGIN_SUCCESS";
  public static final int EVENT_REMOVE_OBJECT_SUCCESS_ID = 19;
  public static final String EVENT_REMOVE_OBJECT_SUCCESS_NAME = "REMOVE_OBJECT_SUCCESS";
  public static final int EVENT_SET_OBJECT_SUCCESS_ID = 20;
  public static final String EVENT_SET_OBJECT_SUCCESS_NAME = "SET_OBJECT_SUCCESS";
  public static final int EVENT_USER_ACCOUNT_LOCK_ID = 21;
  public static final String EVENT_USER_ACCOUNT_LOCK_NAME = "USER_ACCOUNT_LOCK";
  public static final int EVENT_REMOTE_DISCONNECT_ID = 22;
  public static final String EVENT_REMOTE_DISCONNECT_NAME = "REMOTE_DISCONNECT";
  public static final int EVENT_REMOTE_CONNECT_ID = 23;
  public static final String EVENT_REMOTE_CONNECT_NAME = "REMOTE_CONNECT";
  public static final int EVENT_LOGOUT_ID = 24;
  public static final String EVENT_LOGOUT_NAME = "LOGOUT";
  public static final int EVENT_EXPIRED_SESSION_USED_ID = 25;
  public static final String EVENT_EXPIRED_SESSION_USED_NAME = "EXPIRED_SESSION_USED";
  public static final int EVENT_SESSION_TERMINATION_ID = 26;
  public static final String EVENT_SESSION_TERMINATION_NAME = "SESSION_TERMINATION";
  public static final int EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_ID = 27;
  public static final String EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_NAME = "CREDENTIAL_AUTHENTICATION_FAILURE";
  public static final int EVENT_AUTHENTICATION_SUCCESS_ID = 28;
  public static final String EVENT_AUTHENTICATION_SUCCESS_NAME = "AUTHENTICATION_SUCCESS";
  public static final int EVENT_AUTHENTICATION_FAILURE_ID = 29;
  public static final String EVENT_AUTHENTICATION_FAILURE_NAME = "AUTHENTICATION_FAILURE";
  public static final int EVENT_CREDENTIAL_CHANGE_ID = 30;
  public static final String EVENT_CREDENTIAL_CHANGE_NAME = "CREDENTIAL_CHANGE";
  // "NEW_USER", attributes: "ATTR_USER"
  public static final int EVENT_NEW_USER_ID = 31;
  public static final String EVENT_NEW_USER_NAME = "NEW_USER";

  /**
   * SESSION_TIMEOUT, INVALID_SESSION, OWNERLESS_SESSION and BAD_SESSION_IDENTIFIER (IDs 32 to 35)
   * share the second number 32, both in EVENT_MAP and in their isLoggable calls.
   */
  public static final int EVENT_SESSION_TIMEOUT_ID = 32;
  public static final String EVENT_SESSION_TIMEOUT_NAME = "SESSION_TIMEOUT";

  /**
   * Holds 33, the ID of the event named INVALID_SESSION; the _ID suffix comes from the naming
   * pattern. The event named INVALID_SESSION_ID uses EVENT_INVALID_SESSION_ID_ID (10) instead, and
   * the INVALID_SESSION reporters use this constant.
   */
  public static final int EVENT_INVALID_SESSION_ID = 33;
  public static final String EVENT_INVALID_SESSION_NAME = "INVALID_SESSION";
  public static final int EVENT_OWNERLESS_SESSION_ID = 34;
  public static final String EVENT_OWNERLESS_SESSION_NAME = "OWNERLESS_SESSION";

  public static final int EVENT_BAD_SESSION_IDENTIFIER_ID = 35;
  public static final String EVENT_BAD_SESSION_IDENTIFIER_NAME = "BAD_SESSION_IDENTIFIER";

  // "DEBUG_MESSAGE", attributes: "DEBUG_MSG"
  public static final int EVENT_DEBUG_MESSAGE_ID = 36;
  /**
   * DEBUG_MESSAGE is the last ID. A new event appended after it would take ID 37 and would need
   * its entry at position 37, at the end of EVENT_MAP.
   */
  public static final String EVENT_DEBUG_MESSAGE_NAME = "DEBUG_MESSAGE";

  /**
   * Event catalogue given to the base constructor; entry N describes event ID N. Each entry holds
   * the name, two numbers, the name again, and a long mask that ORs attrMask of each attribute the
   * event carries, or 0L when it carries none. Both reporters of an event copy the two numbers
   * literally into isLoggable. For example, LOGIN_FAILURE is (16, 64) here and isLoggable(16, 64,
   * EVENT_LOGIN_FAILURE_ID, this) in its reporters, so changing one side alone makes the filter
   * and the table disagree. Each reporter sets exactly the attributes in its event's mask.
   */
  public static final UamsLogEventInfo EVENT_MAP[] = {
      new UamsLogEventInfo(EVENT_SET_OBJECT_FAILURE_NAME, 16, 1024, EVENT_SET_OBJECT_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_REMOVE_OBJECT_FAILURE_NAME, 16, 1024, EVENT_REMOVE_OBJECT_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_GET_OBJECT_SUCCESS_NAME, 8, 1024, EVENT_GET_OBJECT_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_ADD_OBJECT_FAILURE_NAME, 16, 1024, EVENT_ADD_OBJECT_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_ADD_OBJECT_SUCCESS_NAME, 8, 1024, EVENT_ADD_OBJECT_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_ENUM_OBJECT_SUCCESS_NAME, 8, 1024, EVENT_ENUM_OBJECT_SUCCESS_NAME, 0L),
      new UamsLogEventInfo(EVENT_ENUM_NAMES_SUCCESS_NAME, 16, 1024, EVENT_ENUM_NAMES_SUCCESS_NAME, 0L),
      new UamsLogEventInfo(EVENT_ENUM_NAMES_FAILURE_NAME, 16, 1024, EVENT_ENUM_NAMES_FAILURE_NAME, 0L),
      new UamsLogEventInfo(EVENT_LOGIN_FAILURE_NAME, 16, 64, EVENT_LOGIN_FAILURE_NAME, attrMask(ATTR_ACCESS_HOST_ID) | attrMask(ATTR_CLIENT_HOST_ID)),
      new UamsLogEventInfo(EVENT_CREDENTIAL_RESET_SUCCESS_NAME, 8, 512, EVENT_CREDENTIAL_RESET_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_INVALID_SESSION_ID_NAME, 16, 4, EVENT_INVALID_SESSION_ID_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_SYSTEM_STARTUP_SUCCESS_NAME, 8, 1, EVENT_SYSTEM_STARTUP_SUCCESS_NAME, 0L),
      new UamsLogEventInfo(EVENT_SYSTEM_STARTUP_FAILURE_NAME, 16, 1, EVENT_SYSTEM_STARTUP_FAILURE_NAME, 0L),
      new UamsLogEventInfo(EVENT_SYSTEM_SHUTDOWN_SUCCESS_NAME, 8, 1, EVENT_SYSTEM_SHUTDOWN_SUCCESS_NAME, 0L),
      new UamsLogEventInfo(EVENT_SYSTEM_SHUTDOWN_FAILURE_NAME, 16, 1, EVENT_SYSTEM_SHUTDOWN_FAILURE_NAME, 0L),
      new UamsLogEventInfo(EVENT_CREDENTIAL_RESET_FAILURE_NAME, 16, 512, EVENT_CREDENTIAL_RESET_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_ENUM_OBJECT_FAILURE_NAME, 16, 1024, EVENT_ENUM_OBJECT_FAILURE_NAME, 0L),
      new UamsLogEventInfo(EVENT_GET_OBJECT_FAILURE_NAME, 16, 1024, EVENT_GET_OBJECT_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_LOGIN_SUCCESS_NAME, 8, 64, EVENT_LOGIN_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_ACCESS_HOST_ID) | attrMask(ATTR_CLIENT_HOST_ID)),
      new UamsLogEventInfo(EVENT_REMOVE_OBJECT_SUCCESS_NAME, 8, 1024, EVENT_REMOVE_OBJECT_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_SET_OBJECT_SUCCESS_NAME, 8, 1024, EVENT_SET_OBJECT_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_USER_ACCOUNT_LOCK_NAME, 8, 64, EVENT_USER_ACCOUNT_LOCK_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_REMOTE_DISCONNECT_NAME, 4, 1, EVENT_REMOTE_DISCONNECT_NAME, 0L),
      new UamsLogEventInfo(EVENT_REMOTE_CONNECT_NAME, 4, 1, EVENT_REMOTE_CONNECT_NAME, 0L),
      new UamsLogEventInfo(EVENT_LOGOUT_NAME, 8, 64, EVENT_LOGOUT_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_EXPIRED_SESSION_USED_NAME, 16, 4, EVENT_EXPIRED_SESSION_USED_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_SESSION_TERMINATION_NAME, 8, 4, EVENT_SESSION_TERMINATION_NAME, attrMask(ATTR_RESOURCE_ID_ID)),
      new UamsLogEventInfo(EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_NAME, 16, 4, EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_NAME, 0L),
      new UamsLogEventInfo(EVENT_AUTHENTICATION_SUCCESS_NAME, 8, 4, EVENT_AUTHENTICATION_SUCCESS_NAME, 0L),
      new UamsLogEventInfo(EVENT_AUTHENTICATION_FAILURE_NAME, 16, 4, EVENT_AUTHENTICATION_FAILURE_NAME, 0L),
      new UamsLogEventInfo(EVENT_CREDENTIAL_CHANGE_NAME, 8, 1024, EVENT_CREDENTIAL_CHANGE_NAME, attrMask(ATTR_ATTR_USER_ID)),
      // "NEW_USER", attributes: "ATTR_USER"
      new UamsLogEventInfo(EVENT_NEW_USER_NAME, 8, 1024, EVENT_NEW_USER_NAME, attrMask(ATTR_ATTR_USER_ID)),
      new UamsLogEventInfo(EVENT_SESSION_TIMEOUT_NAME, 8, 32, EVENT_SESSION_TIMEOUT_NAME, 0L),
      new UamsLogEventInfo(EVENT_INVALID_SESSION_NAME, 16, 32, EVENT_INVALID_SESSION_NAME, 0L),
      new UamsLogEventInfo(EVENT_OWNERLESS_SESSION_NAME, 16, 32, EVENT_OWNERLESS_SESSION_NAME, attrMask(ATTR_ATTR_SESSION_ID)),
      new UamsLogEventInfo(EVENT_BAD_SESSION_IDENTIFIER_NAME, 16, 32, EVENT_BAD_SESSION_IDENTIFIER_NAME, 0L),
      // "DEBUG_MESSAGE", attributes: "DEBUG_MSG"
      new UamsLogEventInfo(EVENT_DEBUG_MESSAGE_NAME, 4096, 1, EVENT_DEBUG_MESSAGE_NAME, attrMask(ATTR_DEBUG_MSG_ID)),
  };
  
  /**
   * Passes ATTRIBUTE_MAP, EVENT_MAP and the string "Events_res" to UamsLogEventBundle. The
   * inherited getEvent that every reporter calls works on this bundle, and each isLoggable check
   * receives it as its last argument.
   */
  public Events() {
    super(ATTRIBUTE_MAP, EVENT_MAP, "Events_res");
  }
  
  // Event methods
  
  public void reportSET_OBJECT_FAILUREEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_SET_OBJECT_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      // Entered only while the cached index is still negative. Once a lookup has stored a
      // non-negative index, later calls skip both this block and the lock.
      synchronized (this) {
        // Tested again under the lock, so a thread that waited while another thread did the lookup
        // sees the stored index and does not call getServiceIndex a second time.
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    // The service object is fetched by index on every call; only the name-to-index lookup is
    // cached between calls. The cast requires the service at that index to be a UamsLogService,
    // and otherwise a ClassCastException ends the call before anything is sent.
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SET_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Same work as the two-argument SET_OBJECT_FAILURE reporter, but sends to the caller's logSrv
   * and never reads or writes logSrvID, so no lookup or lock is involved. logSrv has to be
   * non-null whenever the event passes the (16, 1024) filter, because reportEvent is called on it
   * directly.
   */
  public void reportSET_OBJECT_FAILUREEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_SET_OBJECT_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SET_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports REMOVE_OBJECT_FAILURE (ID 1) with resource_id stored as RESOURCE_ID, filtering on (16,
   * 1024) from entry 1. After the filter passes, it resolves the cached service index if needed,
   * builds the event from uid and two nulls, sets the attribute, and sends it. Checked exceptions
   * from the lookup or from reportEvent are not caught here.
   */
  public void reportREMOVE_OBJECT_FAILUREEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_REMOVE_OBJECT_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOVE_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Variant of REMOVE_OBJECT_FAILURE that uses a caller-supplied service. It keeps the same (16,
   * 1024) filter and the single RESOURCE_ID attribute, and does no index lookup.
   */
  public void reportREMOVE_OBJECT_FAILUREEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_REMOVE_OBJECT_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOVE_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports GET_OBJECT_SUCCESS (ID 2) under filter (8, 1024). setString is chained onto the
   * getEvent result, and the value that chain returns is what reportEvent receives, so the
   * attribute is set before sending.
   */
  public void reportGET_OBJECT_SUCCESSEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_GET_OBJECT_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_GET_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Sends GET_OBJECT_SUCCESS to the given service under the same (8, 1024) filter, carrying
   * resource_id as RESOURCE_ID.
   */
  public void reportGET_OBJECT_SUCCESSEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_GET_OBJECT_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_GET_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports ADD_OBJECT_FAILURE (ID 3) under filter (16, 1024). When the filter rejects the event,
   * the method returns before touching logSrvID, so a disabled event never triggers the service
   * lookup.
   */
  public void reportADD_OBJECT_FAILUREEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ADD_OBJECT_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_ADD_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * ADD_OBJECT_FAILURE sent to the caller's service, with filter (16, 1024) and resource_id as
   * RESOURCE_ID.
   */
  public void reportADD_OBJECT_FAILUREEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ADD_OBJECT_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_ADD_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports ADD_OBJECT_SUCCESS (ID 4) under filter (8, 1024), the same numbers its EVENT_MAP entry
   * holds, carrying only RESOURCE_ID.
   */
  public void reportADD_OBJECT_SUCCESSEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_ADD_OBJECT_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_ADD_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * ADD_OBJECT_SUCCESS sent to the given service; apart from the missing lookup, it behaves like
   * the two-argument form.
   */
  public void reportADD_OBJECT_SUCCESSEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_ADD_OBJECT_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_ADD_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports ENUM_OBJECT_SUCCESS (ID 5) under filter (8, 1024). Its mask is 0L, so the event
   * returned by getEvent is sent without setting any attribute, and uid is the only caller data in
   * it.
   */
  public void reportENUM_OBJECT_SUCCESSEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_ENUM_OBJECT_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_OBJECT_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * ENUM_OBJECT_SUCCESS sent to the caller's service under filter (8, 1024), with no attributes
   * set.
   */
  public void reportENUM_OBJECT_SUCCESSEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_ENUM_OBJECT_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_OBJECT_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * Reports ENUM_NAMES_SUCCESS (ID 6). Its EVENT_MAP entry holds 16 as the first number, unlike
   * most success events there, which hold 8, and this isLoggable call uses the same 16, so the
   * filter matches the table.
   */
  public void reportENUM_NAMES_SUCCESSEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ENUM_NAMES_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_NAMES_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * ENUM_NAMES_SUCCESS sent to the given service under filter (16, 1024), with no attributes.
   */
  public void reportENUM_NAMES_SUCCESSEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ENUM_NAMES_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_NAMES_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * Reports ENUM_NAMES_FAILURE (ID 7) under filter (16, 1024). Its mask is 0L, so only uid reaches
   * getEvent.
   */
  public void reportENUM_NAMES_FAILUREEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ENUM_NAMES_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_NAMES_FAILURE_ID, uid, null, null));
  }
  
  /**
   * ENUM_NAMES_FAILURE sent to the caller's service, with no attributes and no index lookup.
   */
  public void reportENUM_NAMES_FAILUREEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ENUM_NAMES_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_NAMES_FAILURE_ID, uid, null, null));
  }
  
  /**
   * Reports LOGIN_FAILURE (ID 8) under filter (16, 64), setting ACCESS_HOST and then CLIENT_HOST
   * in one chain; these are the two attributes its mask ORs together. The arguments go by
   * position, so swapping access_host and client_host at a call site swaps the two attributes in
   * the record.
   */
  public void reportLOGIN_FAILUREEvent(String uid, String access_host, String client_host) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 64, EVENT_LOGIN_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_LOGIN_FAILURE_ID, uid, null, null).setString(ATTR_ACCESS_HOST_ID, access_host).setString(ATTR_CLIENT_HOST_ID, client_host));
  }
  
  /**
   * LOGIN_FAILURE sent to the given service, with the same (16, 64) filter and the same two host
   * attributes in the same parameter order.
   */
  public void reportLOGIN_FAILUREEvent(String uid, String access_host, String client_host, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 64, EVENT_LOGIN_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_LOGIN_FAILURE_ID, uid, null, null).setString(ATTR_ACCESS_HOST_ID, access_host).setString(ATTR_CLIENT_HOST_ID, client_host));
  }
  
  /**
   * Reports CREDENTIAL_RESET_SUCCESS (ID 9) under filter (8, 512). Only the two credential-reset
   * events use the second number 512, and this one carries resource_id as RESOURCE_ID.
   */
  public void reportCREDENTIAL_RESET_SUCCESSEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 512, EVENT_CREDENTIAL_RESET_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_RESET_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * CREDENTIAL_RESET_SUCCESS sent to the caller's service, with filter (8, 512) and RESOURCE_ID
   * set.
   */
  public void reportCREDENTIAL_RESET_SUCCESSEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 512, EVENT_CREDENTIAL_RESET_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_RESET_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports the event named INVALID_SESSION_ID (ID 10, from EVENT_INVALID_SESSION_ID_ID) under
   * filter (16, 4), with resource_id as RESOURCE_ID. This is not the same event as INVALID_SESSION
   * (ID 33) further down.
   */
  public void reportINVALID_SESSION_IDEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_INVALID_SESSION_ID_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_INVALID_SESSION_ID_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * INVALID_SESSION_ID sent to the given service under filter (16, 4), using ID 10 rather than 33.
   */
  public void reportINVALID_SESSION_IDEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_INVALID_SESSION_ID_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_INVALID_SESSION_ID_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports SYSTEM_STARTUP_SUCCESS (ID 11) under filter (8, 1). It carries no attributes, so only
   * uid reaches getEvent. On the first loggable call from any instance, this reporter also
   * triggers the service index lookup.
   */
  public void reportSYSTEM_STARTUP_SUCCESSEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1, EVENT_SYSTEM_STARTUP_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_STARTUP_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * SYSTEM_STARTUP_SUCCESS sent to the caller's service under filter (8, 1); no attributes are set
   * and logSrvID is left untouched.
   */
  public void reportSYSTEM_STARTUP_SUCCESSEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1, EVENT_SYSTEM_STARTUP_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_STARTUP_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * Reports SYSTEM_STARTUP_FAILURE (ID 12) under filter (16, 1), with no attributes. If the
   * UamsLog service cannot be found, the lookup's exception propagates out of this reporter to the
   * caller.
   */
  public void reportSYSTEM_STARTUP_FAILUREEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1, EVENT_SYSTEM_STARTUP_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_STARTUP_FAILURE_ID, uid, null, null));
  }
  
  /**
   * SYSTEM_STARTUP_FAILURE sent to the given service under filter (16, 1), with no attributes.
   */
  public void reportSYSTEM_STARTUP_FAILUREEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1, EVENT_SYSTEM_STARTUP_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_STARTUP_FAILURE_ID, uid, null, null));
  }
  
  /**
   * Reports SYSTEM_SHUTDOWN_SUCCESS (ID 13) under filter (8, 1), with no attributes. Once the
   * index is cached, the service is still fetched by index through UamsSystem on every call.
   */
  public void reportSYSTEM_SHUTDOWN_SUCCESSEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1, EVENT_SYSTEM_SHUTDOWN_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_SHUTDOWN_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * SYSTEM_SHUTDOWN_SUCCESS sent to the caller's service under filter (8, 1), which avoids any
   * UamsSystem lookup.
   */
  public void reportSYSTEM_SHUTDOWN_SUCCESSEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1, EVENT_SYSTEM_SHUTDOWN_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_SHUTDOWN_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * Reports SYSTEM_SHUTDOWN_FAILURE (ID 14) under filter (16, 1), with no attributes; the filter
   * runs before the service is fetched.
   */
  public void reportSYSTEM_SHUTDOWN_FAILUREEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1, EVENT_SYSTEM_SHUTDOWN_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_SHUTDOWN_FAILURE_ID, uid, null, null));
  }
  
  /**
   * SYSTEM_SHUTDOWN_FAILURE sent to the given service under filter (16, 1), with no attributes.
   */
  public void reportSYSTEM_SHUTDOWN_FAILUREEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1, EVENT_SYSTEM_SHUTDOWN_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SYSTEM_SHUTDOWN_FAILURE_ID, uid, null, null));
  }
  
  /**
   * Reports CREDENTIAL_RESET_FAILURE (ID 15) under filter (16, 512), the failure counterpart of ID
   * 9, with resource_id as RESOURCE_ID.
   */
  public void reportCREDENTIAL_RESET_FAILUREEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 512, EVENT_CREDENTIAL_RESET_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_RESET_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * CREDENTIAL_RESET_FAILURE sent to the caller's service, with filter (16, 512) and RESOURCE_ID
   * set.
   */
  public void reportCREDENTIAL_RESET_FAILUREEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 512, EVENT_CREDENTIAL_RESET_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_RESET_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports ENUM_OBJECT_FAILURE (ID 16) under filter (16, 1024). Like ID 5, its mask is 0L, so no
   * attribute is set.
   */
  public void reportENUM_OBJECT_FAILUREEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ENUM_OBJECT_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_OBJECT_FAILURE_ID, uid, null, null));
  }
  
  /**
   * ENUM_OBJECT_FAILURE sent to the given service under filter (16, 1024), with no attributes.
   */
  public void reportENUM_OBJECT_FAILUREEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_ENUM_OBJECT_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_ENUM_OBJECT_FAILURE_ID, uid, null, null));
  }
  
  /**
   * Reports GET_OBJECT_FAILURE (ID 17) under filter (16, 1024), the failure counterpart of ID 2,
   * with resource_id as RESOURCE_ID.
   */
  public void reportGET_OBJECT_FAILUREEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_GET_OBJECT_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_GET_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * GET_OBJECT_FAILURE sent to the caller's service, with the same filter and attribute and no
   * index lookup.
   */
  public void reportGET_OBJECT_FAILUREEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 1024, EVENT_GET_OBJECT_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_GET_OBJECT_FAILURE_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports LOGIN_SUCCESS (ID 18) under filter (8, 64). It is the only reporter that passes a
   * non-null third argument to getEvent, namely resource_id. It also sets resource_id as
   * RESOURCE_ID, then ACCESS_HOST and CLIENT_HOST, which are the three attributes its mask ORs
   * together.
   */
  public void reportLOGIN_SUCCESSEvent(String uid, String resource_id, String access_host, String client_host) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 64, EVENT_LOGIN_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_LOGIN_SUCCESS_ID, uid, resource_id, null).setString(ATTR_RESOURCE_ID_ID, resource_id)
        .setString(ATTR_ACCESS_HOST_ID, access_host).setString(ATTR_CLIENT_HOST_ID, client_host));
  }
  
  /**
   * LOGIN_SUCCESS sent to the given service under filter (8, 64). As in the four-argument form,
   * resource_id goes both to getEvent and into RESOURCE_ID, and the two host attributes follow.
   */
  public void reportLOGIN_SUCCESSEvent(String uid, String resource_id, String access_host, String client_host, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 64, EVENT_LOGIN_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_LOGIN_SUCCESS_ID, uid, resource_id, null).setString(ATTR_RESOURCE_ID_ID, resource_id)
        .setString(ATTR_ACCESS_HOST_ID, access_host).setString(ATTR_CLIENT_HOST_ID, client_host));
  }
  
  /**
   * Reports REMOVE_OBJECT_SUCCESS (ID 19) under filter (8, 1024), the success counterpart of ID 1,
   * with resource_id as RESOURCE_ID.
   */
  public void reportREMOVE_OBJECT_SUCCESSEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_REMOVE_OBJECT_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOVE_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * REMOVE_OBJECT_SUCCESS sent to the caller's service, with filter (8, 1024) and RESOURCE_ID set.
   */
  public void reportREMOVE_OBJECT_SUCCESSEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_REMOVE_OBJECT_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOVE_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports SET_OBJECT_SUCCESS (ID 20) under filter (8, 1024), the success counterpart of ID 0,
   * carrying only RESOURCE_ID.
   */
  public void reportSET_OBJECT_SUCCESSEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_SET_OBJECT_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SET_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * SET_OBJECT_SUCCESS sent to the given service under filter (8, 1024), with no index lookup.
   */
  public void reportSET_OBJECT_SUCCESSEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_SET_OBJECT_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SET_OBJECT_SUCCESS_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports USER_ACCOUNT_LOCK (ID 21) under filter (8, 64), the same second number the login and
   * logout events use, with resource_id as RESOURCE_ID.
   */
  public void reportUSER_ACCOUNT_LOCKEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 64, EVENT_USER_ACCOUNT_LOCK_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_USER_ACCOUNT_LOCK_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * USER_ACCOUNT_LOCK sent to the caller's service, with filter (8, 64) and RESOURCE_ID set.
   */
  public void reportUSER_ACCOUNT_LOCKEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 64, EVENT_USER_ACCOUNT_LOCK_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_USER_ACCOUNT_LOCK_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports REMOTE_DISCONNECT (ID 22) under filter (4, 1). Only the two remote events use 4 as the
   * first number, and neither carries attributes.
   */
  public void reportREMOTE_DISCONNECTEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(4, 1, EVENT_REMOTE_DISCONNECT_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOTE_DISCONNECT_ID, uid, null, null));
  }
  
  /**
   * REMOTE_DISCONNECT sent to the given service under filter (4, 1), with no attributes.
   */
  public void reportREMOTE_DISCONNECTEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(4, 1, EVENT_REMOTE_DISCONNECT_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOTE_DISCONNECT_ID, uid, null, null));
  }
  
  /**
   * Reports REMOTE_CONNECT (ID 23) under filter (4, 1), with no attributes. Its ID sits directly
   * after REMOTE_DISCONNECT in both the constants and EVENT_MAP.
   */
  public void reportREMOTE_CONNECTEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(4, 1, EVENT_REMOTE_CONNECT_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOTE_CONNECT_ID, uid, null, null));
  }
  
  /**
   * REMOTE_CONNECT sent to the caller's service under filter (4, 1), with no attributes.
   */
  public void reportREMOTE_CONNECTEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(4, 1, EVENT_REMOTE_CONNECT_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_REMOTE_CONNECT_ID, uid, null, null));
  }
  
  /**
   * Reports LOGOUT (ID 24) under filter (8, 64), with resource_id as RESOURCE_ID. Unlike
   * LOGIN_SUCCESS, it passes null rather than resource_id as the third argument to getEvent.
   */
  public void reportLOGOUTEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 64, EVENT_LOGOUT_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_LOGOUT_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * LOGOUT sent to the given service, with filter (8, 64) and only RESOURCE_ID set.
   */
  public void reportLOGOUTEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 64, EVENT_LOGOUT_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_LOGOUT_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports EXPIRED_SESSION_USED (ID 25) under filter (16, 4), with resource_id as RESOURCE_ID.
   */
  public void reportEXPIRED_SESSION_USEDEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_EXPIRED_SESSION_USED_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_EXPIRED_SESSION_USED_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * EXPIRED_SESSION_USED sent to the caller's service, with filter (16, 4) and RESOURCE_ID set.
   */
  public void reportEXPIRED_SESSION_USEDEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_EXPIRED_SESSION_USED_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_EXPIRED_SESSION_USED_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports SESSION_TERMINATION (ID 26) under filter (8, 4), with resource_id as RESOURCE_ID.
   */
  public void reportSESSION_TERMINATIONEvent(String uid, String resource_id) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 4, EVENT_SESSION_TERMINATION_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SESSION_TERMINATION_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * SESSION_TERMINATION sent to the given service under filter (8, 4), with no index lookup.
   */
  public void reportSESSION_TERMINATIONEvent(String uid, String resource_id, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 4, EVENT_SESSION_TERMINATION_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SESSION_TERMINATION_ID, uid, null, null).setString(ATTR_RESOURCE_ID_ID, resource_id));
  }
  
  /**
   * Reports CREDENTIAL_AUTHENTICATION_FAILURE (ID 27) under filter (16, 4). Its mask is 0L, so uid
   * is the only caller data.
   */
  public void reportCREDENTIAL_AUTHENTICATION_FAILUREEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_ID, uid, null, null));
  }
  
  /**
   * CREDENTIAL_AUTHENTICATION_FAILURE sent to the caller's service under filter (16, 4), with no
   * attributes.
   */
  public void reportCREDENTIAL_AUTHENTICATION_FAILUREEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_AUTHENTICATION_FAILURE_ID, uid, null, null));
  }
  
  /**
   * Reports AUTHENTICATION_SUCCESS (ID 28) under filter (8, 4), with no attributes.
   */
  public void reportAUTHENTICATION_SUCCESSEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 4, EVENT_AUTHENTICATION_SUCCESS_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_AUTHENTICATION_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * AUTHENTICATION_SUCCESS sent to the given service under filter (8, 4), with no attributes.
   */
  public void reportAUTHENTICATION_SUCCESSEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 4, EVENT_AUTHENTICATION_SUCCESS_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_AUTHENTICATION_SUCCESS_ID, uid, null, null));
  }
  
  /**
   * Reports AUTHENTICATION_FAILURE (ID 29) under filter (16, 4), with no attributes; it is a
   * separate event from CREDENTIAL_AUTHENTICATION_FAILURE (ID 27).
   */
  public void reportAUTHENTICATION_FAILUREEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_AUTHENTICATION_FAILURE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_AUTHENTICATION_FAILURE_ID, uid, null, null));
  }
  
  /**
   * AUTHENTICATION_FAILURE sent to the caller's service under filter (16, 4), with no attributes.
   */
  public void reportAUTHENTICATION_FAILUREEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 4, EVENT_AUTHENTICATION_FAILURE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_AUTHENTICATION_FAILURE_ID, uid, null, null));
  }
  
  /**
   * Reports CREDENTIAL_CHANGE (ID 30) under filter (8, 1024). It stores attr_user as ATTR_USER (ID
   * 5) rather than RESOURCE_ID, matching its mask.
   */
  public void reportCREDENTIAL_CHANGEEvent(String uid, String attr_user) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_CREDENTIAL_CHANGE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_CHANGE_ID, uid, null, null).setString(ATTR_ATTR_USER_ID, attr_user));
  }
  
  /**
   * CREDENTIAL_CHANGE sent to the given service, with filter (8, 1024) and attr_user as ATTR_USER.
   */
  public void reportCREDENTIAL_CHANGEEvent(String uid, String attr_user, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_CREDENTIAL_CHANGE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_CREDENTIAL_CHANGE_ID, uid, null, null).setString(ATTR_ATTR_USER_ID, attr_user));
  }

  /**
   * Reports NEW_USER (ID 31) under filter (8, 1024), storing attr_user as ATTR_USER exactly as
   * CREDENTIAL_CHANGE does.
   */
  public void reportNEW_USEREvent(String uid, String attr_user) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_NEW_USER_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_NEW_USER_ID, uid, null, null).setString(ATTR_ATTR_USER_ID, attr_user));
  }

  /**
   * NEW_USER sent to the caller's service, with filter (8, 1024) and ATTR_USER set.
   */
  public void reportNEW_USEREvent(String uid, String attr_user, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 1024, EVENT_NEW_USER_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_NEW_USER_ID, uid, null, null).setString(ATTR_ATTR_USER_ID, attr_user));
  }
  
  /**
   * Reports SESSION_TIMEOUT (ID 32) under filter (8, 32), with no attributes.
   */
  public void reportSESSION_TIMEOUTEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 32, EVENT_SESSION_TIMEOUT_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_SESSION_TIMEOUT_ID, uid, null, null));
  }

  /**
   * SESSION_TIMEOUT sent to the given service under filter (8, 32), with no attributes.
   */
  public void reportSESSION_TIMEOUTEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(8, 32, EVENT_SESSION_TIMEOUT_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_SESSION_TIMEOUT_ID, uid, null, null));
  }
  
  /**
   * Reports the event named INVALID_SESSION, whose ID 33 sits in the constant
   * EVENT_INVALID_SESSION_ID, under filter (16, 32). It has no attributes, unlike the
   * INVALID_SESSION_ID event (ID 10), which carries RESOURCE_ID.
   */
  public void reportINVALID_SESSIONEvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 32, EVENT_INVALID_SESSION_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_INVALID_SESSION_ID, uid, null, null));
  }

  /**
   * INVALID_SESSION sent to the caller's service under filter (16, 32), using ID 33.
   */
  public void reportINVALID_SESSIONEvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 32, EVENT_INVALID_SESSION_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_INVALID_SESSION_ID, uid, null, null));
  }

  /**
   * Reports OWNERLESS_SESSION (ID 34) under filter (16, 32). This is the only event whose mask
   * holds ATTR_SESSION, and attr_session is stored there.
   */
  public void reportOWNERLESS_SESSIONEvent(String uid, String attr_session) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 32, EVENT_OWNERLESS_SESSION_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_OWNERLESS_SESSION_ID, uid, null, null).setString(ATTR_ATTR_SESSION_ID, attr_session));
  }

  /**
   * OWNERLESS_SESSION sent to the given service, with filter (16, 32) and attr_session as
   * ATTR_SESSION.
   */
  public void reportOWNERLESS_SESSIONEvent(String uid, String attr_session, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 32, EVENT_OWNERLESS_SESSION_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_OWNERLESS_SESSION_ID, uid, null, null).setString(ATTR_ATTR_SESSION_ID, attr_session));
  }

  /**
   * Reports BAD_SESSION_IDENTIFIER (ID 35) under filter (16, 32), with no attributes.
   */
  public void reportBAD_SESSION_IDENTIFIEREvent(String uid) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 32, EVENT_BAD_SESSION_IDENTIFIER_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_BAD_SESSION_IDENTIFIER_ID, uid, null, null));
  }

  /**
   * BAD_SESSION_IDENTIFIER sent to the caller's service under filter (16, 32), with no attributes.
   */
  public void reportBAD_SESSION_IDENTIFIEREvent(String uid, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(16, 32, EVENT_BAD_SESSION_IDENTIFIER_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_BAD_SESSION_IDENTIFIER_ID, uid, null, null));
  }

  /**
   * Reports DEBUG_MESSAGE (ID 36) under filter (4096, 1), the only first number of 4096 in
   * EVENT_MAP. The message text is stored as DEBUG_MSG. As with every reporter, the text is not
   * read at all when the filter rejects the event.
   */
  public void reportDEBUG_MESSAGEEvent(String uid, String attr_debug_msg) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(4096, 1, EVENT_DEBUG_MESSAGE_ID, this))
      return;
    // get
    if (logSrvID < 0) {
      synchronized (this) {
        if (logSrvID < 0)
          logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
      }
    }
    UamsLogService logSrv = (UamsLogService) UamsSystem.getService(null, logSrvID);
    // send
    logSrv.reportEvent(getEvent(EVENT_DEBUG_MESSAGE_ID, uid, null, null).setString(ATTR_DEBUG_MSG_ID, attr_debug_msg));
  }

  /**
   * DEBUG_MESSAGE sent to the given service under filter (4096, 1), with attr_debug_msg as
   * DEBUG_MSG and no index lookup.
   */
  public void reportDEBUG_MESSAGEEvent(String uid, String attr_debug_msg, UamsLogService logSrv) throws UamsIllegalArgumentException, UamsOperationException, UamsNotFoundException, UamsSecurityException {
    // opt
    if (!UamsLog.isLoggable(4096, 1, EVENT_DEBUG_MESSAGE_ID, this))
      return;
    // send
    logSrv.reportEvent(getEvent(EVENT_DEBUG_MESSAGE_ID, uid, null, null).setString(ATTR_DEBUG_MSG_ID, attr_debug_msg));
  }

}
