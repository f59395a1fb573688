/*
 * Defines the catalogue of audit events and their attributes, and gives each event methods that
 * build an event record and send it to the log service. ATTRIBUTE_MAP and EVENT_MAP describe the
 * 19 attributes and 51 events, and the constructor passes both tables to UamsLogEventBundle. Each
 * event has a short overload that finds the service through UamsSystem, caching its index in the
 * shared static logSrvID, and then calls an overload that takes the service. That overload calls
 * getEvent with the event id and the table's numeric pair, fills attributes with typed setters and
 * calls reportEvent. A UamsException is logged to DebugLog and never rethrown.
 */
package mellano.uamsimpl.shared.log;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogAttributeInfo;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventInfo;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * The class declares no instance fields: the tables and the cached service index are all static,
 * so every instance reports through the same state. The synchronized blocks in the short overloads
 * lock the instance, while logSrvID is static, so the lock only orders threads that use the same
 * UamsEvents object.
 */
public class UamsEvents extends UamsLogEventBundle
{
  /**
   * Index of the log service in UamsSystem, looked up from logSrvName by the first short report
   * overload that finds it negative; -1 marks it as not yet resolved. Any negative value triggers
   * a lookup, so if the lookup itself returns a negative index, the next call simply tries again.
   * Overloads that receive a UamsLogService never read this field.
   */
  public static int logSrvID = -1;
  /**
   * Name given to UamsSystem.getServiceIndex when logSrvID is still negative; changing it changes
   * which service every short report overload resolves.
   */
  public static final String logSrvName = "UamsLog";

  /**
   * Attribute ids run from 0 to 18, and each one equals the position of its row in ATTRIBUTE_MAP:
   * USER_ID is 0 and is the first row, SWITCHED_TO_CONN_POOL is 18 and is the last. The same ids
   * are passed to attrMask in EVENT_MAP and to the setters in the report methods, so an id and its
   * table row must be moved together.
   */
  public static final int ATTR_USER_ID_ID = 0;
  /**
   * Each *_NAME string is the name given to UamsLogAttributeInfo in the row that matches the id;
   * id and name are tied together only by table order, never by a lookup in this class.
   */
  public static final String ATTR_USER_ID_NAME = "USER_ID";

  public static final int ATTR_CLIENT_HOST_ID = 1;
  public static final String ATTR_CLIENT_HOST_NAME = "CLIENT_HOST";

  public static final int ATTR_ACCESS_HOST_ID = 2;
  public static final String ATTR_ACCESS_HOST_NAME = "ACCESS_HOST";

  public static final int ATTR_RESOURCE_ID_ID = 3;
  public static final String ATTR_RESOURCE_ID_NAME = "RESOURCE_ID";

  public static final int ATTR_SCOPE_ID_ID = 4;
  public static final String ATTR_SCOPE_ID_NAME = "SCOPE_ID";

  /**
   * ATTRIBUTE_MAP types USER_STATUS as ATTR_TYPE_LONG, and every report method that carries it
   * takes a long userStatus and writes it with setLong.
   */
  public static final int ATTR_USER_STATUS_ID = 5;
  public static final String ATTR_USER_STATUS_NAME = "USER_STATUS";

  public static final int ATTR_OBJ_TYPE_ID = 6;
  public static final String ATTR_OBJ_TYPE_NAME = "OBJ_TYPE";

  /**
   * OBJ_HISTORY is the other long attribute; the ADMIN_*, USER_* and OBJECT_* report methods take
   * it as a long objHistory and write it with setLong.
   */
  public static final int ATTR_OBJ_HISTORY_ID = 7;
  public static final String ATTR_OBJ_HISTORY_NAME = "OBJ_HISTORY";

  /**
   * AUTHZ_DIRECTION is the only attribute typed ATTR_TYPE_INT; the four AUTHZ_ACCESS_* report
   * methods take it as an int and write it with setInt, while all their other attributes are
   * strings.
   */
  public static final int ATTR_AUTHZ_DIRECTION_ID = 8;
  public static final String ATTR_AUTHZ_DIRECTION_NAME = "AUTHZ_DIRECTION";

  public static final int ATTR_AUTHZ_ACTION_ID = 9;
  public static final String ATTR_AUTHZ_ACTION_NAME = "AUTHZ_ACTION";

  public static final int ATTR_AUTHZ_FIRED_RULE_ID = 10;
  public static final String ATTR_AUTHZ_FIRED_RULE_NAME = "AUTHZ_FIRED_RULE";

  public static final int ATTR_AUTHZ_OWNER_RULE_ID = 11;
  public static final String ATTR_AUTHZ_OWNER_RULE_NAME = "AUTHZ_OWNER_RULE";

  public static final int ATTR_AUTHZ_POLICY_ID = 12;
  public static final String ATTR_AUTHZ_POLICY_NAME = "AUTHZ_POLICY";

  public static final int ATTR_DEBUG_MSG_ID = 13;
  public static final String ATTR_DEBUG_MSG_NAME = "DEBUG_MSG";

  public static final int ATTR_DEBUG_STACK_ID = 14;
  public static final String ATTR_DEBUG_STACK_NAME = "DEBUG_STACK";

  /**
   * DEBUG_PARAMS is the only attribute typed ATTR_TYPE_OBJECT and is written with setObject. Its
   * table description mentions a Hashtable, but the report method accepts any Object and nothing
   * here checks the type.
   */
  public static final int ATTR_DEBUG_PARAMS_ID = 15;
  public static final String ATTR_DEBUG_PARAMS_NAME = "DEBUG_PARAMS";

  /**
   * ERROR_MESSAGE appears only in the AUDIT_REPORT_FAILURE mask and is set only by that event's
   * report method.
   */
  public static final int ATTR_ERROR_MESSAGE_ID = 16;
  public static final String ATTR_ERROR_MESSAGE_NAME = "ERROR_MESSAGE";

  public static final int ATTR_PREVIOUS_CONN_POOL_ID = 17;
  public static final String ATTR_PREVIOUS_CONN_POOL_NAME = "PREVIOUS_CONN_POOL";

  public static final int ATTR_SWITCHED_TO_CONN_POOL_ID = 18;
  public static final String ATTR_SWITCHED_TO_CONN_POOL_NAME = "SWITCHED_TO_CONN_POOL";

  /**
   * Attribute table handed to the base constructor. Row k describes the attribute whose ATTR_*_ID
   * is k, and gives its name constant, a value type from the base class (string, long, int or
   * object) and a description text. The setter a report method uses for an attribute matches the
   * type given here; for example, row 8, AUTHZ_DIRECTION, is INT and is filled with setInt. As a
   * static initializer it is built during class initialisation, before any constructor runs.
   */
  public static final UamsLogAttributeInfo ATTRIBUTE_MAP[] =
  {
    new UamsLogAttributeInfo(ATTR_USER_ID_NAME, ATTR_TYPE_STRING, "User Id"),

    new UamsLogAttributeInfo(ATTR_CLIENT_HOST_NAME, ATTR_TYPE_STRING, "Client host"),

    new UamsLogAttributeInfo(ATTR_ACCESS_HOST_NAME, ATTR_TYPE_STRING, "Access host"),

    new UamsLogAttributeInfo(ATTR_RESOURCE_ID_NAME, ATTR_TYPE_STRING, "Resource identifier"),

    new UamsLogAttributeInfo(ATTR_SCOPE_ID_NAME, ATTR_TYPE_STRING, "Application id or other scope id"),

    new UamsLogAttributeInfo(ATTR_USER_STATUS_NAME, ATTR_TYPE_LONG, "User status for rejected login event"),

    new UamsLogAttributeInfo(ATTR_OBJ_TYPE_NAME, ATTR_TYPE_STRING, "Object type that was changed"),

    new UamsLogAttributeInfo(ATTR_OBJ_HISTORY_NAME, ATTR_TYPE_LONG, "Identify what changes were performed on the object"),

    new UamsLogAttributeInfo(ATTR_AUTHZ_DIRECTION_NAME, ATTR_TYPE_INT, "Authorization direction"),

    new UamsLogAttributeInfo(ATTR_AUTHZ_ACTION_NAME, ATTR_TYPE_STRING, "Authorization action"),

    new UamsLogAttributeInfo(ATTR_AUTHZ_FIRED_RULE_NAME, ATTR_TYPE_STRING, "Rule that fired the result"),

    new UamsLogAttributeInfo(ATTR_AUTHZ_OWNER_RULE_NAME, ATTR_TYPE_STRING, "Rule that was owner of adjudication strategy"),

    new UamsLogAttributeInfo(ATTR_AUTHZ_POLICY_NAME, ATTR_TYPE_STRING, "Authorization policy"),

    new UamsLogAttributeInfo(ATTR_DEBUG_MSG_NAME, ATTR_TYPE_STRING, "Debug message string"),

    new UamsLogAttributeInfo(ATTR_DEBUG_STACK_NAME, ATTR_TYPE_STRING, "Debug exception or thread stack"),

    new UamsLogAttributeInfo(ATTR_DEBUG_PARAMS_NAME, ATTR_TYPE_OBJECT, "Hashtable to hold all debug parameters"),

    new UamsLogAttributeInfo(ATTR_ERROR_MESSAGE_NAME, ATTR_TYPE_STRING, "Error message string."),

    new UamsLogAttributeInfo(ATTR_PREVIOUS_CONN_POOL_NAME, ATTR_TYPE_STRING, "The connection pool before performing the switch"),

    new UamsLogAttributeInfo(ATTR_SWITCHED_TO_CONN_POOL_NAME, ATTR_TYPE_STRING, "The switched to connection pool")

  };

  /**
   * Event ids run from 0 to 50, and each one equals the position of its row in EVENT_MAP:
   * LOGIN_SUCCESS is 0 and is the first row, MANUAL_CONN_POOL_SWITCH_FAILED is 50 and is the last.
   * Report methods pass these ids as the first argument of getEvent, so a new event needs both a
   * constant with the next id and a row appended at the matching position.
   */
  public static final int EVENT_LOGIN_SUCCESS_ID = 0;
  public static final String EVENT_LOGIN_SUCCESS_NAME = "LOGIN_SUCCESS";

  /**
   * LOGIN_FAILURE has the same six-attribute mask as LOGIN_SUCCESS; only its first number in
   * EVENT_MAP, 64 instead of 128, differs.
   */
  public static final int EVENT_LOGIN_FAILURE_ID = 1;
  public static final String EVENT_LOGIN_FAILURE_NAME = "LOGIN_FAILURE";

  public static final int EVENT_LOGOUT_ID = 2;
  public static final String EVENT_LOGOUT_NAME = "LOGOUT";

  /**
   * TICKET_EXPIRED, TICKET_IDLE_TIMEOUT and TICKET_SESS_NOT_FOUND share the pair 128, 4 and the
   * resource-plus-user mask, so only the id and name tell them apart in the log.
   */
  public static final int EVENT_TICKET_EXPIRED_ID = 3;
  public static final String EVENT_TICKET_EXPIRED_NAME = "TICKET_EXPIRED";

  public static final int EVENT_TICKET_IDLE_TIMEOUT_ID = 4;
  public static final String EVENT_TICKET_IDLE_TIMEOUT_NAME = "TICKET_IDLE_TIMEOUT";

  public static final int EVENT_TICKET_SESS_NOT_FOUND_ID = 5;
  public static final String EVENT_TICKET_SESS_NOT_FOUND_NAME = "TICKET_SESS_NOT_FOUND";

  public static final int EVENT_AUTHZ_ACCESS_GRANT_ID = 6;
  public static final String EVENT_AUTHZ_ACCESS_GRANT_NAME = "AUTHZ_ACCESS_GRANT";

  /**
   * AUTHZ_ACCESS_DENY uses 256 as its first number, where GRANT and INDIFFERENT use 512; all three
   * share the second number 8 and the same seven-attribute mask.
   */
  public static final int EVENT_AUTHZ_ACCESS_DENY_ID = 7;
  public static final String EVENT_AUTHZ_ACCESS_DENY_NAME = "AUTHZ_ACCESS_DENY";

  public static final int EVENT_AUTHZ_ACCESS_INDIFFERENT_ID = 8;
  public static final String EVENT_AUTHZ_ACCESS_INDIFFERENT_NAME = "AUTHZ_ACCESS_INDIFFERENT";

  /**
   * SESSIONS_CLEANED, AUDIT_START, AUDIT_END and the six MM_* events carry no attributes: their
   * rows pass 0L as the mask, and their report methods send the bare event from getEvent.
   */
  public static final int EVENT_SESSIONS_CLEANED_ID = 9;
  public static final String EVENT_SESSIONS_CLEANED_NAME = "SESSIONS_CLEANED";

  public static final int EVENT_AUDIT_START_ID = 10;
  public static final String EVENT_AUDIT_START_NAME = "AUDIT_START";

  public static final int EVENT_AUDIT_END_ID = 11;
  public static final String EVENT_AUDIT_END_NAME = "AUDIT_END";

  /**
   * The three ADMIN_*_OBJECT events, CONFIG_VAR_VALUE_SET and both MANUAL_CONN_POOL_SWITCH events
   * all use the pair 128, 128 in EVENT_MAP and in getEvent.
   */
  public static final int EVENT_ADMIN_ADD_OBJECT_ID = 12;
  public static final String EVENT_ADMIN_ADD_OBJECT_NAME = "ADMIN_ADD_OBJECT";

  public static final int EVENT_ADMIN_SET_OBJECT_ID = 13;
  public static final String EVENT_ADMIN_SET_OBJECT_NAME = "ADMIN_SET_OBJECT";

  public static final int EVENT_ADMIN_REMOVE_OBJECT_ID = 14;
  public static final String EVENT_ADMIN_REMOVE_OBJECT_NAME = "ADMIN_REMOVE_OBJECT";

  public static final int EVENT_MESSAGE_SENT_ID = 15;
  public static final String EVENT_MESSAGE_SENT_NAME = "MESSAGE_SENT";

  public static final int EVENT_MESSAGE_RECEIVED_ID = 16;
  public static final String EVENT_MESSAGE_RECEIVED_NAME = "MESSAGE_RECEIVED";

  public static final int EVENT_MM_STARTED_ID = 17;
  public static final String EVENT_MM_STARTED_NAME = "MM_STARTED";

  public static final int EVENT_MM_STOPPED_ID = 18;
  public static final String EVENT_MM_STOPPED_NAME = "MM_STOPPED";

  public static final int EVENT_MM_ACTIVATED_ID = 19;
  public static final String EVENT_MM_ACTIVATED_NAME = "MM_ACTIVATED";

  public static final int EVENT_MM_DEACTIVATED_ID = 20;
  public static final String EVENT_MM_DEACTIVATED_NAME = "MM_DEACTIVATED";

  public static final int EVENT_MM_SERVICE_ACTIVATED_ID = 21;
  public static final String EVENT_MM_SERVICE_ACTIVATED_NAME = "MM_SERVICE_ACTIVATED";

  public static final int EVENT_MM_SERVICE_DEACTIVATED_ID = 22;
  public static final String EVENT_MM_SERVICE_DEACTIVATED_NAME = "MM_SERVICE_DEACTIVATED";

  /**
   * The six USER_* events share the second number 2048. Their first number is 128 except for
   * USER_REMOVE_FAILURE and USER_SET_FAILURE, which use 256, while USER_ADD_FAILURE keeps 128.
   */
  public static final int EVENT_USER_ADD_SUCCESS_ID = 23;
  public static final String EVENT_USER_ADD_SUCCESS_NAME = "USER_ADD_SUCCESS";

  public static final int EVENT_USER_ADD_FAILURE_ID = 24;
  public static final String EVENT_USER_ADD_FAILURE_NAME = "USER_ADD_FAILURE";

  public static final int EVENT_USER_REMOVE_SUCCESS_ID = 25;
  public static final String EVENT_USER_REMOVE_SUCCESS_NAME = "USER_REMOVE_SUCCESS";

  public static final int EVENT_USER_REMOVE_FAILURE_ID = 26;
  public static final String EVENT_USER_REMOVE_FAILURE_NAME = "USER_REMOVE_FAILURE";

  public static final int EVENT_USER_SET_SUCCESS_ID = 27;
  public static final String EVENT_USER_SET_SUCCESS_NAME = "USER_SET_SUCCESS";

  public static final int EVENT_USER_SET_FAILURE_ID = 28;
  public static final String EVENT_USER_SET_FAILURE_NAME = "USER_SET_FAILURE";

  /**
   * The six OBJECT_* events share the second number 1024; the success events use 512 as the first
   * number and the failure events use 1024.
   */
  public static final int EVENT_OBJECT_ADD_SUCCESS_ID = 29;
  public static final String EVENT_OBJECT_ADD_SUCCESS_NAME = "OBJECT_ADD_SUCCESS";

  public static final int EVENT_OBJECT_ADD_FAILURE_ID = 30;
  public static final String EVENT_OBJECT_ADD_FAILURE_NAME = "OBJECT_ADD_FAILURE";

  public static final int EVENT_OBJECT_REMOVE_SUCCESS_ID = 31;
  public static final String EVENT_OBJECT_REMOVE_SUCCESS_NAME = "OBJECT_REMOVE_SUCCESS";

  public static final int EVENT_OBJECT_REMOVE_FAILURE_ID = 32;
  public static final String EVENT_OBJECT_REMOVE_FAILURE_NAME = "OBJECT_REMOVE_FAILURE";

  public static final int EVENT_OBJECT_SET_SUCCESS_ID = 33;
  public static final String EVENT_OBJECT_SET_SUCCESS_NAME = "OBJECT_SET_SUCCESS";

  public static final int EVENT_OBJECT_SET_FAILURE_ID = 34;
  public static final String EVENT_OBJECT_SET_FAILURE_NAME = "OBJECT_SET_FAILURE";

  public static final int EVENT_CONFIG_VAR_VALUE_SET_ID = 35;
  public static final String EVENT_CONFIG_VAR_VALUE_SET_NAME = "CONFIG_VAR_VALUE_SET";

  public static final int EVENT_CRED_CHANGE_CRED_FAILURE_ID = 36;
  public static final String EVENT_CRED_CHANGE_CRED_FAILURE_NAME = "CRED_CHANGE_CRED_FAILURE";

  public static final int EVENT_CRED_CHANGE_CRED_SUCCESS_ID = 37;
  public static final String EVENT_CRED_CHANGE_CRED_SUCCESS_NAME = "CRED_CHANGE_CRED_SUCCESS";

  /**
   * DEBUG_MESSAGE has the pair 32, 4096, which no other event uses, and is the only event whose
   * mask includes the object-typed DEBUG_PARAMS attribute.
   */
  public static final int EVENT_DEBUG_MESSAGE_ID = 38;
  public static final String EVENT_DEBUG_MESSAGE_NAME = "DEBUG_MESSAGE";

  /**
   * The four CRYPTO_* events share the second number 524288 and carry only RESOURCE_ID; the
   * encrypt and decrypt success events use 1024 and the two failure events use 128.
   */
  public static final int EVENT_CRYPTO_ENCRYPT_SUCCESS_ID = 39;
  public static final String EVENT_CRYPTO_ENCRYPT_SUCCESS_NAME = "CRYPTO_ENCRYPT_SUCCESS";

  public static final int EVENT_CRYPTO_ENCRYPT_FAILURE_ID = 40;
  public static final String EVENT_CRYPTO_ENCRYPT_FAILURE_NAME = "CRYPTO_ENCRYPT_FAILURE";

  public static final int EVENT_CRYPTO_DECRYPT_SUCCESS_ID = 41;
  public static final String EVENT_CRYPTO_DECRYPT_SUCCESS_NAME = "CRYPTO_DECRYPT_SUCCESS";

  public static final int EVENT_CRYPTO_DECRYPT_FAILURE_ID = 42;
  public static final String EVENT_CRYPTO_DECRYPT_FAILURE_NAME = "CRYPTO_DECRYPT_FAILURE";

  /**
   * AUDIT_REPORT_FAILURE uses the pair 2, 16, sharing the second number with AUDIT_START and
   * AUDIT_END, and it is the only event that carries ERROR_MESSAGE.
   */
  public static final int EVENT_AUDIT_REPORT_FAILURE_ID = 43;
  public static final String EVENT_AUDIT_REPORT_FAILURE_NAME = "AUDIT_REPORT_FAILURE";

  /**
   * The four SESSION_ATTR_* events share the pair 128, 2 with SESSIONS_CLEANED, but unlike it they
   * carry resource id, scope id and user id.
   */
  public static final int EVENT_SESSION_ATTR_SET_SUCCESS_ID = 44;
  public static final String EVENT_SESSION_ATTR_SET_SUCCESS_NAME = "SESSION_ATTR_SET_SUCCESS";

  public static final int EVENT_SESSION_ATTR_SET_FAILURE_ID = 45;
  public static final String EVENT_SESSION_ATTR_SET_FAILURE_NAME = "SESSION_ATTR_SET_FAILURE";

  public static final int EVENT_SESSION_ATTR_REMOVE_SUCCESS_ID = 46;
  public static final String EVENT_SESSION_ATTR_REMOVE_SUCCESS_NAME = "SESSION_ATTR_REMOVE_SUCCESS";

  public static final int EVENT_SESSION_ATTR_REMOVE_FAILURE_ID = 47;
  public static final String EVENT_SESSION_ATTR_REMOVE_FAILURE_NAME = "SESSION_ATTR_REMOVE_FAILURE";

  /**
   * AUTHZ_ACCESS_DENY_I has exactly the row of AUTHZ_ACCESS_DENY, with the pair 256, 8 and the
   * same seven attributes; only its id and name differ.
   */
  public static final int EVENT_AUTHZ_ACCESS_DENY_I_ID = 48;
  public static final String EVENT_AUTHZ_ACCESS_DENY_I_NAME = "AUTHZ_ACCESS_DENY_I";

  public static final int EVENT_MANUAL_CONN_POOL_SWITCH_SUCCESS_ID = 49;
  public static final String EVENT_MANUAL_CONN_POOL_SWITCH_SUCCESS_NAME = "MANUAL_CONN_POOL_SWITCH_SUCCESS";

  public static final int EVENT_MANUAL_CONN_POOL_SWITCH_FAILED_ID = 50;
  public static final String EVENT_MANUAL_CONN_POOL_SWITCH_FAILED_NAME = "MANUAL_CONN_POOL_SWITCH_FAILED";

  /**
   * Event table handed to the base constructor, one row per event id in id order. Each row gives
   * the event name, passed as both first and fourth argument, then two numbers, then a long made
   * by OR-ing attrMask of each attribute the event carries. The two numbers are repeated literally
   * as the last arguments of getEvent in that event's report method; for example, LOGIN_FAILURE
   * has 64, 1 here and in its getEvent call, so a change in one place needs the same change in the
   * other. attrMask is called in a static initializer, so it must be static.
   */
  public static final UamsLogEventInfo EVENT_MAP[] =
  {
    new UamsLogEventInfo(EVENT_LOGIN_SUCCESS_NAME, 128, 1, EVENT_LOGIN_SUCCESS_NAME, attrMask(ATTR_ACCESS_HOST_ID) | attrMask(ATTR_CLIENT_HOST_ID) | attrMask(ATTR_SCOPE_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_LOGIN_FAILURE_NAME, 64, 1, EVENT_LOGIN_FAILURE_NAME, attrMask(ATTR_ACCESS_HOST_ID) | attrMask(ATTR_CLIENT_HOST_ID) | attrMask(ATTR_SCOPE_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_LOGOUT_NAME, 128, 1, EVENT_LOGOUT_NAME, attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_TICKET_EXPIRED_NAME, 128, 4, EVENT_TICKET_EXPIRED_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_TICKET_IDLE_TIMEOUT_NAME, 128, 4, EVENT_TICKET_IDLE_TIMEOUT_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_TICKET_SESS_NOT_FOUND_NAME, 128, 4, EVENT_TICKET_SESS_NOT_FOUND_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_AUTHZ_ACCESS_GRANT_NAME, 512, 8, EVENT_AUTHZ_ACCESS_GRANT_NAME, attrMask(ATTR_AUTHZ_ACTION_ID) | attrMask(ATTR_AUTHZ_DIRECTION_ID) | attrMask(ATTR_AUTHZ_FIRED_RULE_ID) | attrMask(ATTR_AUTHZ_OWNER_RULE_ID) | attrMask(ATTR_AUTHZ_POLICY_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_AUTHZ_ACCESS_DENY_NAME, 256, 8, EVENT_AUTHZ_ACCESS_DENY_NAME, attrMask(ATTR_AUTHZ_ACTION_ID) | attrMask(ATTR_AUTHZ_DIRECTION_ID) | attrMask(ATTR_AUTHZ_FIRED_RULE_ID) | attrMask(ATTR_AUTHZ_OWNER_RULE_ID) | attrMask(ATTR_AUTHZ_POLICY_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_AUTHZ_ACCESS_INDIFFERENT_NAME, 512, 8, EVENT_AUTHZ_ACCESS_INDIFFERENT_NAME, attrMask(ATTR_AUTHZ_ACTION_ID) | attrMask(ATTR_AUTHZ_DIRECTION_ID) | attrMask(ATTR_AUTHZ_FIRED_RULE_ID) | attrMask(ATTR_AUTHZ_OWNER_RULE_ID) | attrMask(ATTR_AUTHZ_POLICY_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_SESSIONS_CLEANED_NAME, 128, 2, EVENT_SESSIONS_CLEANED_NAME, 0L),

    new UamsLogEventInfo(EVENT_AUDIT_START_NAME, 512, 16, EVENT_AUDIT_START_NAME, 0L),

    new UamsLogEventInfo(EVENT_AUDIT_END_NAME, 512, 16, EVENT_AUDIT_END_NAME, 0L),

    new UamsLogEventInfo(EVENT_ADMIN_ADD_OBJECT_NAME, 128, 128, EVENT_ADMIN_ADD_OBJECT_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_OBJ_HISTORY_ID)),

    new UamsLogEventInfo(EVENT_ADMIN_SET_OBJECT_NAME, 128, 128, EVENT_ADMIN_SET_OBJECT_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_ADMIN_REMOVE_OBJECT_NAME, 128, 128, EVENT_ADMIN_REMOVE_OBJECT_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_MESSAGE_SENT_NAME, 512, 256, EVENT_MESSAGE_SENT_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_MESSAGE_RECEIVED_NAME, 512, 256, EVENT_MESSAGE_RECEIVED_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_MM_STARTED_NAME, 256, 512, EVENT_MM_STARTED_NAME, 0L),

    new UamsLogEventInfo(EVENT_MM_STOPPED_NAME, 256, 512, EVENT_MM_STOPPED_NAME, 0L),

    new UamsLogEventInfo(EVENT_MM_ACTIVATED_NAME, 256, 512, EVENT_MM_ACTIVATED_NAME, 0L),

    new UamsLogEventInfo(EVENT_MM_DEACTIVATED_NAME, 256, 512, EVENT_MM_DEACTIVATED_NAME, 0L),

    new UamsLogEventInfo(EVENT_MM_SERVICE_ACTIVATED_NAME, 256, 512, EVENT_MM_SERVICE_ACTIVATED_NAME, 0L),

    new UamsLogEventInfo(EVENT_MM_SERVICE_DEACTIVATED_NAME, 256, 512, EVENT_MM_SERVICE_DEACTIVATED_NAME, 0L),

    new UamsLogEventInfo(EVENT_USER_ADD_SUCCESS_NAME, 128, 2048, EVENT_USER_ADD_SUCCESS_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_USER_ADD_FAILURE_NAME, 128, 2048, EVENT_USER_ADD_FAILURE_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_USER_REMOVE_SUCCESS_NAME, 128, 2048, EVENT_USER_REMOVE_SUCCESS_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_USER_REMOVE_FAILURE_NAME, 256, 2048, EVENT_USER_REMOVE_FAILURE_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_USER_SET_SUCCESS_NAME, 128, 2048, EVENT_USER_SET_SUCCESS_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_USER_SET_FAILURE_NAME, 256, 2048, EVENT_USER_SET_FAILURE_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_USER_STATUS_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_OBJECT_ADD_SUCCESS_NAME, 512, 1024, EVENT_OBJECT_ADD_SUCCESS_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_OBJECT_ADD_FAILURE_NAME, 1024, 1024, EVENT_OBJECT_ADD_FAILURE_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_OBJECT_REMOVE_SUCCESS_NAME, 512, 1024, EVENT_OBJECT_REMOVE_SUCCESS_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_OBJECT_REMOVE_FAILURE_NAME, 1024, 1024, EVENT_OBJECT_REMOVE_FAILURE_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_OBJECT_SET_SUCCESS_NAME, 512, 1024, EVENT_OBJECT_SET_SUCCESS_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_OBJECT_SET_FAILURE_NAME, 1024, 1024, EVENT_OBJECT_SET_FAILURE_NAME, attrMask(ATTR_OBJ_HISTORY_ID) | attrMask(ATTR_OBJ_TYPE_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_CONFIG_VAR_VALUE_SET_NAME, 128, 128, EVENT_CONFIG_VAR_VALUE_SET_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_CRED_CHANGE_CRED_FAILURE_NAME, 512, 64, EVENT_CRED_CHANGE_CRED_FAILURE_NAME, attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_CRED_CHANGE_CRED_SUCCESS_NAME, 128, 64, EVENT_CRED_CHANGE_CRED_SUCCESS_NAME, attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_DEBUG_MESSAGE_NAME, 32, 4096, EVENT_DEBUG_MESSAGE_NAME, attrMask(ATTR_DEBUG_MSG_ID) | attrMask(ATTR_DEBUG_STACK_ID) | attrMask(ATTR_DEBUG_PARAMS_ID)),

    new UamsLogEventInfo(EVENT_CRYPTO_ENCRYPT_SUCCESS_NAME, 1024, 524288, EVENT_CRYPTO_ENCRYPT_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_CRYPTO_ENCRYPT_FAILURE_NAME, 128, 524288, EVENT_CRYPTO_ENCRYPT_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_CRYPTO_DECRYPT_SUCCESS_NAME, 1024, 524288, EVENT_CRYPTO_DECRYPT_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_CRYPTO_DECRYPT_FAILURE_NAME, 128, 524288, EVENT_CRYPTO_DECRYPT_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(EVENT_AUDIT_REPORT_FAILURE_NAME, 2, 16, EVENT_AUDIT_REPORT_FAILURE_NAME, attrMask(ATTR_ERROR_MESSAGE_ID)),

    new UamsLogEventInfo(EVENT_SESSION_ATTR_SET_SUCCESS_NAME, 128, 2, EVENT_SESSION_ATTR_SET_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_SCOPE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_SESSION_ATTR_SET_FAILURE_NAME, 128, 2, EVENT_SESSION_ATTR_SET_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_SCOPE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_SESSION_ATTR_REMOVE_SUCCESS_NAME, 128, 2, EVENT_SESSION_ATTR_REMOVE_SUCCESS_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_SCOPE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_SESSION_ATTR_REMOVE_FAILURE_NAME, 128, 2, EVENT_SESSION_ATTR_REMOVE_FAILURE_NAME, attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_SCOPE_ID_ID) | attrMask(ATTR_USER_ID_ID)),

    new UamsLogEventInfo(EVENT_AUTHZ_ACCESS_DENY_I_NAME, 256, 8, EVENT_AUTHZ_ACCESS_DENY_I_NAME, attrMask(ATTR_AUTHZ_ACTION_ID) | attrMask(ATTR_AUTHZ_DIRECTION_ID) | attrMask(ATTR_AUTHZ_FIRED_RULE_ID) | attrMask(ATTR_AUTHZ_OWNER_RULE_ID) | attrMask(ATTR_AUTHZ_POLICY_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_MANUAL_CONN_POOL_SWITCH_SUCCESS_NAME, 128, 128, EVENT_MANUAL_CONN_POOL_SWITCH_SUCCESS_NAME, attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_ACCESS_HOST_ID) | attrMask(ATTR_CLIENT_HOST_ID)),

    new UamsLogEventInfo(EVENT_MANUAL_CONN_POOL_SWITCH_FAILED_NAME, 128, 128, EVENT_MANUAL_CONN_POOL_SWITCH_FAILED_NAME, attrMask(ATTR_USER_ID_ID) | attrMask(ATTR_RESOURCE_ID_ID) | attrMask(ATTR_CLIENT_HOST_ID) | attrMask(ATTR_ACCESS_HOST_ID))

  };

  /**
   * Short form of the full LOGIN_SUCCESS report. It resolves the log service and passes all nine
   * arguments unchanged to the overload that takes the service. Callers that already hold a
   * UamsLogService can call that overload directly and skip the lookup.
   */
  public void reportLOGIN_SUCCESSEvent(String uid, String ticket, String system, String accessHost, String clientHost, String scopeId, long userStatus, String userId, String resourceId)
  {
    // The called overload catches its own UamsException, so an exception that reaches this handler
    // comes from the index or service lookup rather than from reportEvent.
    try {
      // Double-checked lazy resolution. The unlocked test keeps later calls lock-free once the
      // index is known, and the second test inside the block stops a thread that waited on the
      // same lock from looking the service up again after another thread has stored the index.
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      // Only the index is cached; the service object is fetched again on every call. The cast
      // expects a UamsLogService at that index, and a ClassCastException is not a UamsException,
      // so it would reach the caller.
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      // The explicit overload does the actual event building; keeping the lookup separate lets
      // both forms produce identical LOGIN_SUCCESS records.
      reportLOGIN_SUCCESSEvent(uid, ticket, system, accessHost, clientHost, scopeId, userStatus, userId, resourceId, logService);
    } catch(UamsException se) {
      // Each failure produces two DebugLog entries, first a fixed message naming the event and
      // then the exception, both at S_UAMS_ERROR under F_UAMS_AUDIT_SERVICE. Nothing is rethrown,
      // so the caller cannot tell that the event was lost.
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends LOGIN_SUCCESS with all six attributes in its mask: access host, client host, scope id,
   * user status, user id and resource id. uid, ticket and system go straight to getEvent together
   * with the event id and the table's pair 128, 1.
   */
  public void reportLOGIN_SUCCESSEvent(
      String uid,
      String ticket,
      String system,
      String accessHost,
      String clientHost,
      String scopeId,
      long userStatus,
      String userId,
      String resourceId,
      UamsLogService logService)
  {
    try {
      // Each setter returns an object on which the chain continues, so the event is filled and
      // passed to reportEvent in one expression. A null logService makes this line throw
      // NullPointerException, which the UamsException handler does not catch.
      logService.reportEvent(getEvent(EVENT_LOGIN_SUCCESS_ID, uid, ticket, system, 128, 1).setString(ATTR_ACCESS_HOST_ID, accessHost).setString(ATTR_CLIENT_HOST_ID, clientHost).setString(ATTR_SCOPE_ID_ID, scopeId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_USER_ID_ID, userId).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      // A UamsException from getEvent, from any setter or from reportEvent is logged here and
      // swallowed, the same way the short form handles a failed lookup.
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Lookup-and-delegate form of the full LOGIN_FAILURE report. Because logSrvID is shared,
   * whichever short report overload runs first resolves the index for all the others.
   */
  public void reportLOGIN_FAILUREEvent(String uid, String ticket, String system, String accessHost, String clientHost, String scopeId, long userStatus, String userId, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      // Forwards to the nine-argument explicit overload, so this path fills RESOURCE_ID as well as
      // the five other login attributes.
      reportLOGIN_FAILUREEvent(uid, ticket, system, accessHost, clientHost, scopeId, userStatus, userId, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Builds the same attribute set as the full LOGIN_SUCCESS report; only the event id and the
   * first number of the pair (64 instead of 128) differ, matching the LOGIN_FAILURE row of
   * EVENT_MAP.
   */
  public void reportLOGIN_FAILUREEvent(
      String uid,
      String ticket,
      String system,
      String accessHost,
      String clientHost,
      String scopeId,
      long userStatus,
      String userId,
      String resourceId,
      UamsLogService logService)
  {
    try {
      // ATTRIBUTE_MAP describes USER_STATUS as the status for a rejected login, and this event
      // writes it through setLong, just as the success event does with its own userStatus.
      logService.reportEvent(getEvent(EVENT_LOGIN_FAILURE_ID, uid, ticket, system, 64, 1).setString(ATTR_ACCESS_HOST_ID, accessHost).setString(ATTR_CLIENT_HOST_ID, clientHost).setString(ATTR_SCOPE_ID_ID, scopeId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_USER_ID_ID, userId).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Eight-argument LOGIN_SUCCESS form without a resource id. It forwards an empty string as
   * resourceId to the nine-argument short form, so the event still gets a RESOURCE_ID setter call
   * and goes through the shared service lookup.
   */
  public void reportLOGIN_SUCCESSEvent(String uid, String ticket, String system, String accessHost, String clientHost, String scopeId, long userStatus, String userId) {
    reportLOGIN_SUCCESSEvent(uid, ticket, system, accessHost, clientHost, scopeId, userStatus, userId, "");
  }

  /**
   * Explicit-service LOGIN_SUCCESS without a resource id. It sets the other five attributes and
   * makes no setter call for RESOURCE_ID, while the eight-argument short form sets that attribute
   * to an empty string by going through the nine-argument chain.
   */
  public void reportLOGIN_SUCCESSEvent(String uid, String ticket, String system, String accessHost, String clientHost, String scopeId, long userStatus, String userId, UamsLogService logService)
  {
    try {
      // Same pair 128, 1 and same setter order as the full form, with the resource id step left
      // out.
      logService.reportEvent(getEvent(EVENT_LOGIN_SUCCESS_ID, uid, ticket, system, 128, 1).setString(ATTR_ACCESS_HOST_ID, accessHost).setString(ATTR_CLIENT_HOST_ID, clientHost).setString(ATTR_SCOPE_ID_ID, scopeId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Eight-argument LOGIN_FAILURE short form. It delegates to the eight-argument explicit overload,
   * so unlike its LOGIN_SUCCESS counterpart this path makes no RESOURCE_ID setter call at all
   * rather than passing an empty string.
   */
  public void reportLOGIN_FAILUREEvent(String uid, String ticket, String system, String accessHost, String clientHost, String scopeId, long userStatus, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportLOGIN_FAILUREEvent(uid, ticket, system, accessHost, clientHost, scopeId, userStatus, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends LOGIN_FAILURE with access host, client host, scope id, user status and user id, using
   * the same pair 64, 1 as the full form; RESOURCE_ID gets no setter call.
   */
  public void reportLOGIN_FAILUREEvent(String uid, String ticket, String system, String accessHost, String clientHost, String scopeId, long userStatus, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_LOGIN_FAILURE_ID, uid, ticket, system, 64, 1).setString(ATTR_ACCESS_HOST_ID, accessHost).setString(ATTR_CLIENT_HOST_ID, clientHost).setString(ATTR_SCOPE_ID_ID, scopeId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGIN_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short LOGOUT form. Its parameters come in the order userId then clientHost, which is also the
   * order in which the explicit overload sets them.
   */
  public void reportLOGOUTEvent(String uid, String ticket, String system, String userId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportLOGOUTEvent(uid, ticket, system, userId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGOUT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * LOGOUT carries only user id and client host, the two attributes in its mask, and uses the pair
   * 128, 1, the same pair as LOGIN_SUCCESS.
   */
  public void reportLOGOUTEvent(String uid, String ticket, String system, String userId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_LOGOUT_ID, uid, ticket, system, 128, 1).setString(ATTR_USER_ID_ID, userId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report LOGOUT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short TICKET_EXPIRED form: resourceId comes before userId, and both are strings, so swapped
   * arguments would compile without complaint.
   */
  public void reportTICKET_EXPIREDEvent(String uid, String ticket, String system, String resourceId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportTICKET_EXPIREDEvent(uid, ticket, system, resourceId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report TICKET_EXPIRED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends TICKET_EXPIRED with resource id and user id and the pair 128, 4 from its table row.
   */
  public void reportTICKET_EXPIREDEvent(String uid, String ticket, String system, String resourceId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_TICKET_EXPIRED_ID, uid, ticket, system, 128, 4).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report TICKET_EXPIRED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short TICKET_IDLE_TIMEOUT form. It has the same signature shape as the TICKET_EXPIRED form and
   * shares the static service index with it.
   */
  public void reportTICKET_IDLE_TIMEOUTEvent(String uid, String ticket, String system, String resourceId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportTICKET_IDLE_TIMEOUTEvent(uid, ticket, system, resourceId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report TICKET_IDLE_TIMEOUT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same two attributes and pair as TICKET_EXPIRED; EVENT_TICKET_IDLE_TIMEOUT_ID is the only
   * difference in the record.
   */
  public void reportTICKET_IDLE_TIMEOUTEvent(String uid, String ticket, String system, String resourceId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_TICKET_IDLE_TIMEOUT_ID, uid, ticket, system, 128, 4).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report TICKET_IDLE_TIMEOUT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short TICKET_SESS_NOT_FOUND form; a failed lookup is logged under this event's name and the
   * event is dropped.
   */
  public void reportTICKET_SESS_NOT_FOUNDEvent(String uid, String ticket, String system, String resourceId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportTICKET_SESS_NOT_FOUNDEvent(uid, ticket, system, resourceId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report TICKET_SESS_NOT_FOUND event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * The third ticket event with the pair 128, 4 and the resource-plus-user attributes.
   */
  public void reportTICKET_SESS_NOT_FOUNDEvent(String uid, String ticket, String system, String resourceId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_TICKET_SESS_NOT_FOUND_ID, uid, ticket, system, 128, 4).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report TICKET_SESS_NOT_FOUND event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUTHZ_ACCESS_GRANT form. It takes the ten data arguments of the authorization events,
   * with authzDirection as the only int, and forwards them after the service lookup.
   */
  public void reportAUTHZ_ACCESS_GRANTEvent(String uid, String ticket, String system, String authzAction, int authzDirection, String authzFiredRule, String authzOwnerRule, String authzPolicy, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      // The arguments are passed through in declaration order. Four of the authorization strings
      // sit next to each other, so their order has to match the explicit overload's signature.
      reportAUTHZ_ACCESS_GRANTEvent(uid, ticket, system, authzAction, authzDirection, authzFiredRule, authzOwnerRule, authzPolicy, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_GRANT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends AUTHZ_ACCESS_GRANT with all seven attributes of its mask: action, direction, fired rule,
   * owner rule, policy, resource id and client host. The pair is 512, 8.
   */
  public void reportAUTHZ_ACCESS_GRANTEvent(
      String uid,
      String ticket,
      String system,
      String authzAction,
      int authzDirection,
      String authzFiredRule,
      String authzOwnerRule,
      String authzPolicy,
      String resourceId,
      String clientHost,
      UamsLogService logService)
  {
    try {
      // setInt is used for the direction because ATTRIBUTE_MAP types AUTHZ_DIRECTION as INT; every
      // other attribute in this chain is written with setString.
      logService.reportEvent(getEvent(EVENT_AUTHZ_ACCESS_GRANT_ID, uid, ticket, system, 512, 8).setString(ATTR_AUTHZ_ACTION_ID, authzAction).setInt(ATTR_AUTHZ_DIRECTION_ID, authzDirection).setString(ATTR_AUTHZ_FIRED_RULE_ID, authzFiredRule).setString(ATTR_AUTHZ_OWNER_RULE_ID, authzOwnerRule).setString(ATTR_AUTHZ_POLICY_ID, authzPolicy).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_GRANT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUTHZ_ACCESS_DENY form, with the same parameters as the GRANT form.
   */
  public void reportAUTHZ_ACCESS_DENYEvent(String uid, String ticket, String system, String authzAction, int authzDirection, String authzFiredRule, String authzOwnerRule, String authzPolicy, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportAUTHZ_ACCESS_DENYEvent(uid, ticket, system, authzAction, authzDirection, authzFiredRule, authzOwnerRule, authzPolicy, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_DENY event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same attributes as GRANT, but the first number is 256 instead of 512, matching the DENY row of
   * EVENT_MAP.
   */
  public void reportAUTHZ_ACCESS_DENYEvent(
      String uid,
      String ticket,
      String system,
      String authzAction,
      int authzDirection,
      String authzFiredRule,
      String authzOwnerRule,
      String authzPolicy,
      String resourceId,
      String clientHost,
      UamsLogService logService)
  {
    try {
      // A change to this pair has to be repeated in the AUTHZ_ACCESS_DENY row of EVENT_MAP, which
      // holds the same 256, 8.
      logService.reportEvent(getEvent(EVENT_AUTHZ_ACCESS_DENY_ID, uid, ticket, system, 256, 8).setString(ATTR_AUTHZ_ACTION_ID, authzAction).setInt(ATTR_AUTHZ_DIRECTION_ID, authzDirection).setString(ATTR_AUTHZ_FIRED_RULE_ID, authzFiredRule).setString(ATTR_AUTHZ_OWNER_RULE_ID, authzOwnerRule).setString(ATTR_AUTHZ_POLICY_ID, authzPolicy).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_DENY event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUTHZ_ACCESS_INDIFFERENT form, for the third authorization result next to grant and
   * deny.
   */
  public void reportAUTHZ_ACCESS_INDIFFERENTEvent(String uid, String ticket, String system, String authzAction, int authzDirection, String authzFiredRule, String authzOwnerRule, String authzPolicy, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportAUTHZ_ACCESS_INDIFFERENTEvent(uid, ticket, system, authzAction, authzDirection, authzFiredRule, authzOwnerRule, authzPolicy, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_INDIFFERENT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same seven attributes and the same pair 512, 8 as GRANT; only the event id separates the two
   * records.
   */
  public void reportAUTHZ_ACCESS_INDIFFERENTEvent(
      String uid,
      String ticket,
      String system,
      String authzAction,
      int authzDirection,
      String authzFiredRule,
      String authzOwnerRule,
      String authzPolicy,
      String resourceId,
      String clientHost,
      UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_AUTHZ_ACCESS_INDIFFERENT_ID, uid, ticket, system, 512, 8).setString(ATTR_AUTHZ_ACTION_ID, authzAction).setInt(ATTR_AUTHZ_DIRECTION_ID, authzDirection).setString(ATTR_AUTHZ_FIRED_RULE_ID, authzFiredRule).setString(ATTR_AUTHZ_OWNER_RULE_ID, authzOwnerRule).setString(ATTR_AUTHZ_POLICY_ID, authzPolicy).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_INDIFFERENT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short SESSIONS_CLEANED form, which takes only the three arguments common to every event.
   */
  public void reportSESSIONS_CLEANEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportSESSIONS_CLEANEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSIONS_CLEANED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * An event with an empty mask (0L in EVENT_MAP): the object from getEvent goes to reportEvent
   * with no setters. The pair 128, 2 is also used by the four SESSION_ATTR_* events.
   */
  public void reportSESSIONS_CLEANEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_SESSIONS_CLEANED_ID, uid, ticket, system, 128, 2));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSIONS_CLEANED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUDIT_START form, with no event-specific arguments.
   */
  public void reportAUDIT_STARTEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportAUDIT_STARTEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUDIT_START event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the bare AUDIT_START event with the pair 512, 16; AUDIT_END uses the same pair.
   */
  public void reportAUDIT_STARTEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_AUDIT_START_ID, uid, ticket, system, 512, 16));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUDIT_START event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUDIT_END form, paired with AUDIT_START.
   */
  public void reportAUDIT_ENDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportAUDIT_ENDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUDIT_END event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the bare AUDIT_END event. Only the event id differs from AUDIT_START.
   */
  public void reportAUDIT_ENDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_AUDIT_END_ID, uid, ticket, system, 512, 16));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUDIT_END event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short ADMIN_ADD_OBJECT form. Its arguments come as resourceId, objType, objHistory, while the
   * ADMIN_SET and ADMIN_REMOVE forms take objHistory, objType, resourceId. Since resourceId and
   * objType are both strings, a swap between them compiles silently.
   */
  public void reportADMIN_ADD_OBJECTEvent(String uid, String ticket, String system, String resourceId, String objType, long objHistory)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportADMIN_ADD_OBJECTEvent(uid, ticket, system, resourceId, objType, objHistory, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report ADMIN_ADD_OBJECT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends ADMIN_ADD_OBJECT with resource id, object type and the long object history, and the pair
   * 128, 128.
   */
  public void reportADMIN_ADD_OBJECTEvent(String uid, String ticket, String system, String resourceId, String objType, long objHistory, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_ADMIN_ADD_OBJECT_ID, uid, ticket, system, 128, 128).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_OBJ_TYPE_ID, objType).setLong(ATTR_OBJ_HISTORY_ID, objHistory));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report ADMIN_ADD_OBJECT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short ADMIN_SET_OBJECT form, whose arguments come in the order history, type, resource.
   */
  public void reportADMIN_SET_OBJECTEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportADMIN_SET_OBJECTEvent(uid, ticket, system, objHistory, objType, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report ADMIN_SET_OBJECT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends ADMIN_SET_OBJECT with the same three attributes as ADMIN_ADD_OBJECT, set in reverse
   * order, and the same pair 128, 128.
   */
  public void reportADMIN_SET_OBJECTEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_ADMIN_SET_OBJECT_ID, uid, ticket, system, 128, 128).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report ADMIN_SET_OBJECT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short ADMIN_REMOVE_OBJECT form, with the same argument order as ADMIN_SET_OBJECT.
   */
  public void reportADMIN_REMOVE_OBJECTEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportADMIN_REMOVE_OBJECTEvent(uid, ticket, system, objHistory, objType, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report ADMIN_REMOVE_OBJECT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Third admin object event: same attributes and pair as the other two, with its own event id.
   */
  public void reportADMIN_REMOVE_OBJECTEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_ADMIN_REMOVE_OBJECT_ID, uid, ticket, system, 128, 128).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report ADMIN_REMOVE_OBJECT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MESSAGE_SENT form; the resource id is its only event-specific argument.
   */
  public void reportMESSAGE_SENTEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMESSAGE_SENTEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MESSAGE_SENT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * MESSAGE_SENT carries only RESOURCE_ID and uses the pair 512, 256, which it shares with
   * MESSAGE_RECEIVED.
   */
  public void reportMESSAGE_SENTEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MESSAGE_SENT_ID, uid, ticket, system, 512, 256).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MESSAGE_SENT event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MESSAGE_RECEIVED form, the counterpart of MESSAGE_SENT.
   */
  public void reportMESSAGE_RECEIVEDEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMESSAGE_RECEIVEDEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MESSAGE_RECEIVED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same single attribute and same pair as MESSAGE_SENT.
   */
  public void reportMESSAGE_RECEIVEDEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MESSAGE_RECEIVED_ID, uid, ticket, system, 512, 256).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MESSAGE_RECEIVED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MM_STARTED form. The six MM_* events all take only uid, ticket and system.
   */
  public void reportMM_STARTEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMM_STARTEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_STARTED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the bare MM_STARTED event with the pair 256, 512, used by all six MM_* events.
   */
  public void reportMM_STARTEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MM_STARTED_ID, uid, ticket, system, 256, 512));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_STARTED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MM_STOPPED form.
   */
  public void reportMM_STOPPEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMM_STOPPEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_STOPPED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Bare MM_STOPPED event with the shared MM pair.
   */
  public void reportMM_STOPPEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MM_STOPPED_ID, uid, ticket, system, 256, 512));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_STOPPED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MM_ACTIVATED form.
   */
  public void reportMM_ACTIVATEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMM_ACTIVATEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_ACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Bare MM_ACTIVATED event; its table row has an empty mask, so no setters are called.
   */
  public void reportMM_ACTIVATEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MM_ACTIVATED_ID, uid, ticket, system, 256, 512));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_ACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MM_DEACTIVATED form.
   */
  public void reportMM_DEACTIVATEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMM_DEACTIVATEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_DEACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Bare MM_DEACTIVATED event, pair 256, 512.
   */
  public void reportMM_DEACTIVATEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MM_DEACTIVATED_ID, uid, ticket, system, 256, 512));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_DEACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MM_SERVICE_ACTIVATED form.
   */
  public void reportMM_SERVICE_ACTIVATEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMM_SERVICE_ACTIVATEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_SERVICE_ACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Bare MM_SERVICE_ACTIVATED event; only the id separates it from the other MM events.
   */
  public void reportMM_SERVICE_ACTIVATEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MM_SERVICE_ACTIVATED_ID, uid, ticket, system, 256, 512));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_SERVICE_ACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MM_SERVICE_DEACTIVATED form, the last of the attribute-free events.
   */
  public void reportMM_SERVICE_DEACTIVATEDEvent(String uid, String ticket, String system)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMM_SERVICE_DEACTIVATEDEvent(uid, ticket, system, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_SERVICE_DEACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Bare MM_SERVICE_DEACTIVATED event with the shared MM pair.
   */
  public void reportMM_SERVICE_DEACTIVATEDEvent(String uid, String ticket, String system, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MM_SERVICE_DEACTIVATED_ID, uid, ticket, system, 256, 512));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MM_SERVICE_DEACTIVATED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short USER_ADD_SUCCESS form. The arguments are objHistory, objType, userId, userStatus and
   * clientHost; the two longs sit apart, so passing them in the wrong places still compiles.
   */
  public void reportUSER_ADD_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportUSER_ADD_SUCCESSEvent(uid, ticket, system, objHistory, objType, userId, userStatus, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_ADD_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends USER_ADD_SUCCESS with the five attributes of its mask, writing history and status with
   * setLong as ATTRIBUTE_MAP types them; the pair is 128, 2048.
   */
  public void reportUSER_ADD_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_USER_ADD_SUCCESS_ID, uid, ticket, system, 128, 2048).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_USER_ID_ID, userId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_ADD_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short USER_ADD_FAILURE form, with the same arguments as the success form.
   */
  public void reportUSER_ADD_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportUSER_ADD_FAILUREEvent(uid, ticket, system, objHistory, objType, userId, userStatus, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_ADD_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same attributes as USER_ADD_SUCCESS and the same first number 128, unlike the remove and set
   * failures, which use 256.
   */
  public void reportUSER_ADD_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_USER_ADD_FAILURE_ID, uid, ticket, system, 128, 2048).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_USER_ID_ID, userId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_ADD_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short USER_REMOVE_SUCCESS form.
   */
  public void reportUSER_REMOVE_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportUSER_REMOVE_SUCCESSEvent(uid, ticket, system, objHistory, objType, userId, userStatus, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_REMOVE_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends USER_REMOVE_SUCCESS with history, type, user id, status and client host, and the pair
   * 128, 2048.
   */
  public void reportUSER_REMOVE_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_USER_REMOVE_SUCCESS_ID, uid, ticket, system, 128, 2048).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_USER_ID_ID, userId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_REMOVE_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short USER_REMOVE_FAILURE form.
   */
  public void reportUSER_REMOVE_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportUSER_REMOVE_FAILUREEvent(uid, ticket, system, objHistory, objType, userId, userStatus, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_REMOVE_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same attributes as the remove success, but with 256 as the first number, matching the
   * USER_REMOVE_FAILURE row of EVENT_MAP.
   */
  public void reportUSER_REMOVE_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_USER_REMOVE_FAILURE_ID, uid, ticket, system, 256, 2048).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_USER_ID_ID, userId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_REMOVE_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short USER_SET_SUCCESS form. It is the only USER_* form with a resourceId, placed between
   * userStatus and clientHost.
   */
  public void reportUSER_SET_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportUSER_SET_SUCCESSEvent(uid, ticket, system, objHistory, objType, userId, userStatus, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_SET_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends six attributes, the five common to user events plus RESOURCE_ID, which the
   * USER_SET_SUCCESS mask alone among user events includes. The pair is 128, 2048.
   */
  public void reportUSER_SET_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_USER_SET_SUCCESS_ID, uid, ticket, system, 128, 2048).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_USER_ID_ID, userId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_SET_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short USER_SET_FAILURE form. Unlike the success form it takes no resource id.
   */
  public void reportUSER_SET_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportUSER_SET_FAILUREEvent(uid, ticket, system, objHistory, objType, userId, userStatus, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_SET_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Five user attributes with the pair 256, 2048; no RESOURCE_ID is set, in line with this event's
   * mask.
   */
  public void reportUSER_SET_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String userId, long userStatus, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_USER_SET_FAILURE_ID, uid, ticket, system, 256, 2048).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_USER_ID_ID, userId).setLong(ATTR_USER_STATUS_ID, userStatus).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report USER_SET_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short OBJECT_ADD_SUCCESS form. The arguments come as objHistory, objType, resourceId and
   * clientHost, the same order for all six OBJECT_* events.
   */
  public void reportOBJECT_ADD_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportOBJECT_ADD_SUCCESSEvent(uid, ticket, system, objHistory, objType, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_ADD_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends OBJECT_ADD_SUCCESS with history, type, resource id and client host, and the pair 512,
   * 1024.
   */
  public void reportOBJECT_ADD_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_OBJECT_ADD_SUCCESS_ID, uid, ticket, system, 512, 1024).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_ADD_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short OBJECT_ADD_FAILURE form.
   */
  public void reportOBJECT_ADD_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportOBJECT_ADD_FAILUREEvent(uid, ticket, system, objHistory, objType, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_ADD_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same four attributes as the success event, with the pair 1024, 1024 used by every OBJECT_*
   * failure.
   */
  public void reportOBJECT_ADD_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_OBJECT_ADD_FAILURE_ID, uid, ticket, system, 1024, 1024).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_ADD_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short OBJECT_REMOVE_SUCCESS form.
   */
  public void reportOBJECT_REMOVE_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportOBJECT_REMOVE_SUCCESSEvent(uid, ticket, system, objHistory, objType, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_REMOVE_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Success pair 512, 1024 with the four object attributes.
   */
  public void reportOBJECT_REMOVE_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_OBJECT_REMOVE_SUCCESS_ID, uid, ticket, system, 512, 1024).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_REMOVE_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short OBJECT_REMOVE_FAILURE form.
   */
  public void reportOBJECT_REMOVE_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportOBJECT_REMOVE_FAILUREEvent(uid, ticket, system, objHistory, objType, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_REMOVE_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Failure pair 1024, 1024; apart from the id and the first number, the record is the same as the
   * remove success.
   */
  public void reportOBJECT_REMOVE_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_OBJECT_REMOVE_FAILURE_ID, uid, ticket, system, 1024, 1024).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_REMOVE_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short OBJECT_SET_SUCCESS form.
   */
  public void reportOBJECT_SET_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportOBJECT_SET_SUCCESSEvent(uid, ticket, system, objHistory, objType, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_SET_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends OBJECT_SET_SUCCESS with the four object attributes and the pair 512, 1024.
   */
  public void reportOBJECT_SET_SUCCESSEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_OBJECT_SET_SUCCESS_ID, uid, ticket, system, 512, 1024).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_SET_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short OBJECT_SET_FAILURE form, the last of the object events.
   */
  public void reportOBJECT_SET_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportOBJECT_SET_FAILUREEvent(uid, ticket, system, objHistory, objType, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_SET_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Failure pair 1024, 1024 with history, type, resource id and client host.
   */
  public void reportOBJECT_SET_FAILUREEvent(String uid, String ticket, String system, long objHistory, String objType, String resourceId, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_OBJECT_SET_FAILURE_ID, uid, ticket, system, 1024, 1024).setLong(ATTR_OBJ_HISTORY_ID, objHistory).setString(ATTR_OBJ_TYPE_ID, objType).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report OBJECT_SET_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CONFIG_VAR_VALUE_SET form, taking only a resource id.
   */
  public void reportCONFIG_VAR_VALUE_SETEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCONFIG_VAR_VALUE_SETEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CONFIG_VAR_VALUE_SET event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends CONFIG_VAR_VALUE_SET with RESOURCE_ID and the pair 128, 128, the same pair as the admin
   * object events.
   */
  public void reportCONFIG_VAR_VALUE_SETEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CONFIG_VAR_VALUE_SET_ID, uid, ticket, system, 128, 128).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CONFIG_VAR_VALUE_SET event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CRED_CHANGE_CRED_FAILURE form, taking only the user id.
   */
  public void reportCRED_CHANGE_CRED_FAILUREEvent(String uid, String ticket, String system, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCRED_CHANGE_CRED_FAILUREEvent(uid, ticket, system, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRED_CHANGE_CRED_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends CRED_CHANGE_CRED_FAILURE with USER_ID and the pair 512, 64; the success event uses 128
   * as its first number.
   */
  public void reportCRED_CHANGE_CRED_FAILUREEvent(String uid, String ticket, String system, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CRED_CHANGE_CRED_FAILURE_ID, uid, ticket, system, 512, 64).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRED_CHANGE_CRED_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CRED_CHANGE_CRED_SUCCESS form.
   */
  public void reportCRED_CHANGE_CRED_SUCCESSEvent(String uid, String ticket, String system, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCRED_CHANGE_CRED_SUCCESSEvent(uid, ticket, system, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRED_CHANGE_CRED_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends CRED_CHANGE_CRED_SUCCESS with USER_ID and the pair 128, 64.
   */
  public void reportCRED_CHANGE_CRED_SUCCESSEvent(String uid, String ticket, String system, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CRED_CHANGE_CRED_SUCCESS_ID, uid, ticket, system, 128, 64).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRED_CHANGE_CRED_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short DEBUG_MESSAGE form. debugParams is typed Object and is passed through untouched; nothing
   * checks what it holds.
   */
  public void reportDEBUG_MESSAGEEvent(String uid, String ticket, String system, String debugMsg, String debugStack, Object debugParams)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportDEBUG_MESSAGEEvent(uid, ticket, system, debugMsg, debugStack, debugParams, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report DEBUG_MESSAGE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends DEBUG_MESSAGE with message and stack as strings and the parameters through setObject,
   * the one object-typed attribute, using the pair 32, 4096.
   */
  public void reportDEBUG_MESSAGEEvent(String uid, String ticket, String system, String debugMsg, String debugStack, Object debugParams, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_DEBUG_MESSAGE_ID, uid, ticket, system, 32, 4096).setString(ATTR_DEBUG_MSG_ID, debugMsg).setString(ATTR_DEBUG_STACK_ID, debugStack).setObject(ATTR_DEBUG_PARAMS_ID, debugParams));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report DEBUG_MESSAGE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CRYPTO_ENCRYPT_SUCCESS form, taking only a resource id.
   */
  public void reportCRYPTO_ENCRYPT_SUCCESSEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCRYPTO_ENCRYPT_SUCCESSEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_ENCRYPT_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends CRYPTO_ENCRYPT_SUCCESS with RESOURCE_ID and the pair 1024, 524288.
   */
  public void reportCRYPTO_ENCRYPT_SUCCESSEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CRYPTO_ENCRYPT_SUCCESS_ID, uid, ticket, system, 1024, 524288).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_ENCRYPT_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CRYPTO_ENCRYPT_FAILURE form.
   */
  public void reportCRYPTO_ENCRYPT_FAILUREEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCRYPTO_ENCRYPT_FAILUREEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_ENCRYPT_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * The failure uses 128 as its first number instead of the success event's 1024, and the same
   * second number, 524288.
   */
  public void reportCRYPTO_ENCRYPT_FAILUREEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CRYPTO_ENCRYPT_FAILURE_ID, uid, ticket, system, 128, 524288).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_ENCRYPT_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CRYPTO_DECRYPT_SUCCESS form.
   */
  public void reportCRYPTO_DECRYPT_SUCCESSEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCRYPTO_DECRYPT_SUCCESSEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_DECRYPT_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same pair as the encrypt success, 1024, 524288, with only RESOURCE_ID set.
   */
  public void reportCRYPTO_DECRYPT_SUCCESSEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CRYPTO_DECRYPT_SUCCESS_ID, uid, ticket, system, 1024, 524288).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_DECRYPT_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short CRYPTO_DECRYPT_FAILURE form.
   */
  public void reportCRYPTO_DECRYPT_FAILUREEvent(String uid, String ticket, String system, String resourceId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportCRYPTO_DECRYPT_FAILUREEvent(uid, ticket, system, resourceId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_DECRYPT_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Decrypt failure: pair 128, 524288 and the single RESOURCE_ID attribute.
   */
  public void reportCRYPTO_DECRYPT_FAILUREEvent(String uid, String ticket, String system, String resourceId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_CRYPTO_DECRYPT_FAILURE_ID, uid, ticket, system, 128, 524288).setString(ATTR_RESOURCE_ID_ID, resourceId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report CRYPTO_DECRYPT_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUDIT_REPORT_FAILURE form, taking an error message string.
   */
  public void reportAUDIT_REPORT_FAILUREEvent(String uid, String ticket, String system, String errorMessage)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      // This event goes through the same log service whose failures it may describe, so if that
      // service is unavailable the message ends up only in the DebugLog entries below.
      reportAUDIT_REPORT_FAILUREEvent(uid, ticket, system, errorMessage, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUDIT_REPORT_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends AUDIT_REPORT_FAILURE with ERROR_MESSAGE and the pair 2, 16; no other event uses 2 as its
   * first number.
   */
  public void reportAUDIT_REPORT_FAILUREEvent(String uid, String ticket, String system, String errorMessage, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_AUDIT_REPORT_FAILURE_ID, uid, ticket, system, 2, 16).setString(ATTR_ERROR_MESSAGE_ID, errorMessage));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUDIT_REPORT_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short SESSION_ATTR_SET_SUCCESS form. The arguments resourceId, scopeId and userId are all
   * strings, in the order the explicit overload sets them.
   */
  public void reportSESSION_ATTR_SET_SUCCESSEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportSESSION_ATTR_SET_SUCCESSEvent(uid, ticket, system, resourceId, scopeId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_SET_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the three session attributes with the pair 128, 2, which all four SESSION_ATTR_* events
   * share.
   */
  public void reportSESSION_ATTR_SET_SUCCESSEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_SESSION_ATTR_SET_SUCCESS_ID, uid, ticket, system, 128, 2).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_SCOPE_ID_ID, scopeId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_SET_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short SESSION_ATTR_SET_FAILURE form.
   */
  public void reportSESSION_ATTR_SET_FAILUREEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportSESSION_ATTR_SET_FAILUREEvent(uid, ticket, system, resourceId, scopeId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_SET_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Same three attributes and pair as the set success; only the event id differs.
   */
  public void reportSESSION_ATTR_SET_FAILUREEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_SESSION_ATTR_SET_FAILURE_ID, uid, ticket, system, 128, 2).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_SCOPE_ID_ID, scopeId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_SET_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short SESSION_ATTR_REMOVE_SUCCESS form.
   */
  public void reportSESSION_ATTR_REMOVE_SUCCESSEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportSESSION_ATTR_REMOVE_SUCCESSEvent(uid, ticket, system, resourceId, scopeId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_REMOVE_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the remove success with resource id, scope id and user id.
   */
  public void reportSESSION_ATTR_REMOVE_SUCCESSEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_SESSION_ATTR_REMOVE_SUCCESS_ID, uid, ticket, system, 128, 2).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_SCOPE_ID_ID, scopeId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_REMOVE_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short SESSION_ATTR_REMOVE_FAILURE form.
   */
  public void reportSESSION_ATTR_REMOVE_FAILUREEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportSESSION_ATTR_REMOVE_FAILUREEvent(uid, ticket, system, resourceId, scopeId, userId, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_REMOVE_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Last of the session attribute events, with the pair 128, 2 and the same three attributes.
   */
  public void reportSESSION_ATTR_REMOVE_FAILUREEvent(String uid, String ticket, String system, String resourceId, String scopeId, String userId, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_SESSION_ATTR_REMOVE_FAILURE_ID, uid, ticket, system, 128, 2).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_SCOPE_ID_ID, scopeId).setString(ATTR_USER_ID_ID, userId));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report SESSION_ATTR_REMOVE_FAILURE event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short AUTHZ_ACCESS_DENY_I form, with parameters identical to the AUTHZ_ACCESS_DENY form.
   */
  public void reportAUTHZ_ACCESS_DENY_IEvent(String uid, String ticket, String system, String authzAction, int authzDirection, String authzFiredRule, String authzOwnerRule, String authzPolicy, String resourceId, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportAUTHZ_ACCESS_DENY_IEvent(uid, ticket, system, authzAction, authzDirection, authzFiredRule, authzOwnerRule, authzPolicy, resourceId, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_DENY_I event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Builds the same record as AUTHZ_ACCESS_DENY, with seven attributes and the pair 256, 8, under
   * its own event id.
   */
  public void reportAUTHZ_ACCESS_DENY_IEvent(
      String uid,
      String ticket,
      String system,
      String authzAction,
      int authzDirection,
      String authzFiredRule,
      String authzOwnerRule,
      String authzPolicy,
      String resourceId,
      String clientHost,
      UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_AUTHZ_ACCESS_DENY_I_ID, uid, ticket, system, 256, 8).setString(ATTR_AUTHZ_ACTION_ID, authzAction).setInt(ATTR_AUTHZ_DIRECTION_ID, authzDirection).setString(ATTR_AUTHZ_FIRED_RULE_ID, authzFiredRule).setString(ATTR_AUTHZ_OWNER_RULE_ID, authzOwnerRule).setString(ATTR_AUTHZ_POLICY_ID, authzPolicy).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report AUTHZ_ACCESS_DENY_I event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MANUAL_CONN_POOL_SWITCH_SUCCESS form. It takes accessHost before clientHost, the reverse
   * of the FAILED form; both are strings, so a caller written for one order compiles against the
   * other.
   */
  public void reportMANUAL_CONN_POOL_SWITCH_SUCCESSEvent(String uid, String ticket, String system, String userId, String resourceId, String accessHost, String clientHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMANUAL_CONN_POOL_SWITCH_SUCCESSEvent(uid, ticket, system, userId, resourceId, accessHost, clientHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MANUAL_CONN_POOL_SWITCH_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the switch success with user id, resource id, access host and client host, and the pair
   * 128, 128.
   */
  public void reportMANUAL_CONN_POOL_SWITCH_SUCCESSEvent(String uid, String ticket, String system, String userId, String resourceId, String accessHost, String clientHost, UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MANUAL_CONN_POOL_SWITCH_SUCCESS_ID, uid, ticket, system, 128, 128).setString(ATTR_USER_ID_ID, userId).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_ACCESS_HOST_ID, accessHost).setString(ATTR_CLIENT_HOST_ID, clientHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MANUAL_CONN_POOL_SWITCH_SUCCESS event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Short MANUAL_CONN_POOL_SWITCH_FAILED form, taking clientHost before accessHost and forwarding
   * them in that order.
   */
  public void reportMANUAL_CONN_POOL_SWITCH_FAILEDEvent(String uid, String ticket, String system, String userId, String resourceId, String clientHost, String accessHost)
  {
    try {
      if (logSrvID < 0) {
        synchronized(this) {
          if (logSrvID < 0)
            logSrvID = UamsSystem.getServiceIndex(null, logSrvName);
        }
      }
      UamsLogService logService = (UamsLogService)UamsSystem.getService(null, logSrvID);
      reportMANUAL_CONN_POOL_SWITCH_FAILEDEvent(uid, ticket, system, userId, resourceId, clientHost, accessHost, logService);
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MANUAL_CONN_POOL_SWITCH_FAILED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Sends the switch failure with the same four attributes and pair as the success, setting client
   * host before access host to match its parameter order.
   */
  public void reportMANUAL_CONN_POOL_SWITCH_FAILEDEvent(
      String uid,
      String ticket,
      String system,
      String userId,
      String resourceId,
      String clientHost,
      String accessHost,
      UamsLogService logService)
  {
    try {
      logService.reportEvent(getEvent(EVENT_MANUAL_CONN_POOL_SWITCH_FAILED_ID, uid, ticket, system, 128, 128).setString(ATTR_USER_ID_ID, userId).setString(ATTR_RESOURCE_ID_ID, resourceId).setString(ATTR_CLIENT_HOST_ID, clientHost).setString(ATTR_ACCESS_HOST_ID, accessHost));
    } catch(UamsException se) {
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Failed to report MANUAL_CONN_POOL_SWITCH_FAILED event.");
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, se);
    }
  }

  /**
   * Hands both tables and a fixed string to UamsLogEventBundle. By the time it runs, class
   * initialisation has already built the static arrays. It leaves logSrvID alone, so a new
   * instance keeps whatever index earlier calls on any instance resolved.
   */
  public UamsEvents()
  {
    super(ATTRIBUTE_MAP, EVENT_MAP, "UamsEvents_res");
  }
}
