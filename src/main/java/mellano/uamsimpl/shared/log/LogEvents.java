/*
 * Declares a log event bundle of three string attributes and nine events, with one reporting
 * method for each event except the version event. Each reporting method asks the inherited
 * getEvent for an event by ID with the caller's uid, sets the event's one attribute where it has
 * one, and passes the result to report, which looks up the log service again on each call. The
 * constructor hands both definition arrays and a resource name to the superclass.
 */
package mellano.uamsimpl.shared.log;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLog;
import mellano.uams.log.UamsLogAttributeInfo;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventInfo;

public class LogEvents extends UamsLogEventBundle {

    /**
     * Holds the fully qualified class name, the same string main passes to
     * UamsLogEventBundle.getBundle.
     */
    public static String EVENT_BUNDLE_NAME = LogEvents.class.getName();
    
    // attributes keys
    
    public static final int    ATTR_INFO         = 0;
    /**
     * Attribute indexes 0, 1 and 2 follow the order of the entries in ATTRIBUTE_MAP, where each
     * name is also the entry's third constructor argument.
     */
    public static final String ATTR_INFO_NAME    = "ATTR_INFO";

    public static final int    ATTR_USER         = 1;
    public static final String ATTR_USER_NAME    = "ATTR_USER";

    public static final int    ATTR_SESSION      = 2;
    public static final String ATTR_SESSION_NAME = "ATTR_SESSION";

    // attributes definitions
    
    public static final UamsLogAttributeInfo[] ATTRIBUTE_MAP = {
        new UamsLogAttributeInfo(
            ATTR_INFO_NAME,  ATTR_TYPE_STRING, ATTR_INFO_NAME
        ),
        new UamsLogAttributeInfo(
            ATTR_USER_NAME, ATTR_TYPE_STRING, ATTR_USER_NAME
        ),
        new UamsLogAttributeInfo(
            ATTR_SESSION_NAME, ATTR_TYPE_STRING, ATTR_SESSION_NAME
        )
    };
    
    // events keys

    public static final int    UAMS_VERSION_ID   = 0;
    /**
     * Event IDs run from 0 to 8 in the same order as the entries of EVENT_MAP, and each event's
     * name is also passed as its message.
     */
    public static final String UAMS_VERSION_NAME = "UAMS_VERSION";
    
    public static final int    AUTHENTICATION_SUCCESS_ID    = 1;
    public static final String AUTHENTICATION_SUCCESS_NAME  = "AUTHENTICATION_SUCCESS";

    public static final int    AUTHENTICATION_FAILURE_ID    = 2;
    public static final String AUTHENTICATION_FAILURE_NAME  = "AUTHENTICATION_FAILURE"; 
 
    public static final int    CREDENTIAL_CHANGE_ID       = 3;
    public static final String CREDENTIAL_CHANGE_NAME     = "CREDENTIAL_CHANGE";
    
    public static final int    NEW_USER_ID       = 4;
    public static final String NEW_USER_NAME     = "NEW_USER";
    
    public static final int    SESSION_TIMEOUT_ID   = 5;
    public static final String SESSION_TIMEOUT_NAME = "SESSION_TIMEOUT";
    
    public static final int    BAD_SESSION_IDENTIFIER_ID   = 6;
    public static final String BAD_SESSION_IDENTIFIER_NAME = "BAD_SESSION_IDENTIFIER"; 
    
    public static final int    INVALID_SESSION_ID   = 7;
    public static final String INVALID_SESSION_NAME = "INVALID_SESSION"; 
    
    /**
     * Only this event, CREDENTIAL_CHANGE, NEW_USER and UAMS_VERSION name an attribute in EVENT_MAP
     * through attrMask; the other five pass 0L.
     */
    public static final int    OWNERLESS_SESSION_ID   = 8;
    public static final String OWNERLESS_SESSION_NAME = "OWNERLESS_SESSION"; 
    
    // events definitions

    public static final UamsLogEventInfo[] EVENT_MAP = {
        
        new UamsLogEventInfo(
            UAMS_VERSION_NAME, 
            0, 
            0,
            UAMS_VERSION_NAME, 
            attrMask(ATTR_INFO)                          // param
        ),

        new UamsLogEventInfo(
            AUTHENTICATION_SUCCESS_NAME, 
            0, 
            0, 
            AUTHENTICATION_SUCCESS_NAME,                 // message
            0L
        ),
        
        new UamsLogEventInfo(
            AUTHENTICATION_FAILURE_NAME, 
            0, 
            0, 
            AUTHENTICATION_FAILURE_NAME, 
            0L
        ),
        
        new UamsLogEventInfo(
            CREDENTIAL_CHANGE_NAME, 
            0, 
            0, 
            CREDENTIAL_CHANGE_NAME, 
            attrMask(ATTR_USER)     // user id = attr/param0
        ),

        new UamsLogEventInfo(
            NEW_USER_NAME, 
            0, 
            0, 
            NEW_USER_NAME,
            attrMask(ATTR_USER)     // user id = attr/param0 
        ),
        
        new UamsLogEventInfo(
            SESSION_TIMEOUT_NAME, 
            0, 
            0, 
            SESSION_TIMEOUT_NAME, 
            0L
        ),
        
        new UamsLogEventInfo(
            BAD_SESSION_IDENTIFIER_NAME, 
            0, 
            0, 
            BAD_SESSION_IDENTIFIER_NAME, 
            0L
        ),
        
        new UamsLogEventInfo(
            INVALID_SESSION_NAME, 
            0, 
            0, 
            INVALID_SESSION_NAME, 
            0L
        ),

        new UamsLogEventInfo(
            OWNERLESS_SESSION_NAME, 
            0, 
            0, 
            OWNERLESS_SESSION_NAME, 
            attrMask(ATTR_SESSION)  // session key = attr/param0
        )        
    };

    public LogEvents() {
    
        // Registers the two definition arrays with the superclass, together with the name of a
        // resource in this package.
        super(
            ATTRIBUTE_MAP, 
            EVENT_MAP,
            "mellano.uamsimpl.shared.log.LogEventsRes"
        );
    }
    
    /**
     * Sends the event to the log service UamsLog.getLogService returns.
     */
    protected void report(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException {
        // The service is fetched on each call instead of being kept in a field, and the declared
        // exceptions pass straight to the reporting method's caller.
        UamsLog.getLogService(null).reportEvent(event);
    }

    /**
     * The uid is getEvent's second argument and the last two arguments are null, as in every
     * reporting method here.
     */
    public final void reportAuthenticationSuccessLogEvent(
        String uid
    ) throws UamsIllegalArgumentException, UamsOperationException {
        report(getEvent(AUTHENTICATION_SUCCESS_ID, uid, null, null));
    }
    
    public final void reportAuthenticationFailureLogEvent(
        String uid
    ) throws UamsIllegalArgumentException, UamsOperationException {
        report(getEvent(AUTHENTICATION_FAILURE_ID, uid, null, null));
    }
    
    public final void reportCredentialChangeLogEvent(
        String uid, String user
    ) throws UamsIllegalArgumentException, UamsOperationException {
        // The value setString returns is what report receives, so ATTR_USER is set before the
        // event is sent.
        report(getEvent(CREDENTIAL_CHANGE_ID, uid, null, null).setString(ATTR_USER, user));
    }

    public final void reportNewUserLogEvent(
        String uid, String user
    ) throws UamsIllegalArgumentException, UamsOperationException {
        report(getEvent(NEW_USER_ID, uid, null, null).setString(ATTR_USER, user));
    }

    public final void reportSessionTimeoutLogEvent(
        String uid
    ) throws UamsIllegalArgumentException, UamsOperationException {
        report(getEvent(SESSION_TIMEOUT_ID, uid, null, null));
    }
    
    public final void reportBadSessionIdentifierLogEvent(
        String uid
    ) throws UamsIllegalArgumentException, UamsOperationException {
        report(getEvent(BAD_SESSION_IDENTIFIER_ID, uid, null, null));
    }
    
    public final void reportInvalidSessionLogEvent(
        String uid
    ) throws UamsIllegalArgumentException, UamsOperationException {
        report(getEvent(INVALID_SESSION_ID, uid, null, null));
    }
    
    public final void reportOwnerlessSessionLogEvent(
        String uid, String sid
    ) throws UamsIllegalArgumentException, UamsOperationException {
        // The session key sid goes into ATTR_SESSION, the attribute named for this event in
        // EVENT_MAP.
        report(getEvent(OWNERLESS_SESSION_ID, uid, null, null).setString(ATTR_SESSION, sid));
    }

    /**
     * Reports each event that has a reporting method once, in ID order from 1 to 8.
     */
    public static void main(String[] args) {
        
        try {
            
            System.out.print("Press any key...");
            // Blocks until a byte can be read from standard input; the byte is ignored.
            System.in.read();
            
            String uid  = "UID";
            String user = "USER";
            String session = user+"@CAFEBABE01";
            
            // A ClassCastException from this cast would land in the catch below.
            LogEvents e = (LogEvents)UamsLogEventBundle.getBundle(
                LogEvents.class.getName()
            );
            
            e.reportAuthenticationSuccessLogEvent(uid);
            e.reportAuthenticationFailureLogEvent(uid);
            e.reportCredentialChangeLogEvent(uid, user);
            e.reportNewUserLogEvent(uid, user);
            e.reportSessionTimeoutLogEvent(uid);
            e.reportBadSessionIdentifierLogEvent(uid);
            e.reportInvalidSessionLogEvent(uid);
            e.reportOwnerlessSessionLogEvent(uid, session);
            
        } catch (Exception e) {
            // Any failure only prints a stack trace, and the events after the failing one are not
            // sent.
            e.printStackTrace();
        }
    }
}
