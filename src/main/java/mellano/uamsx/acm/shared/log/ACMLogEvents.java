/*
 * Bundle of the two logical environment log events, success and failure, each with the same two
 * string attributes. The static attribute and event tables are passed to the superclass
 * constructor. Each report method first asks UamsLog whether the event is loggable. Only then does
 * it resolve the UamsLog service index and build the event, filling the attributes by position
 * before reporting it.
 */
package mellano.uamsx.acm.shared.log;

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

public class ACMLogEvents
extends UamsLogEventBundle
{

/**
 * Static and shared by all instances; -1 means not yet resolved, and the first report that passes
 * the loggable check fills it in.
 */
public static int logSrvID = -1; // UamsLog service index
public static final String logSrvName = "UamsLog";


// Attribute IDs of the ACM log events

public static final int ATTR_LENVIRONMENT_ID = 0; // String LENVIRONMENT
/**
 * Each name's position in ATTRIBUTE_MAP matches its ID, so setString(0, …) fills LENVIRONMENT and
 * setString(1, …) fills RESOURCE_ID.
 */
public static final String ATTR_LENVIRONMENT_NAME = "LENVIRONMENT";
public static final int ATTR_RESOURCE_ID_ID = 1; // String RESOURCE_ID
public static final String ATTR_RESOURCE_ID_NAME = "RESOURCE_ID";

public static final UamsLogAttributeInfo[] ATTRIBUTE_MAP = new UamsLogAttributeInfo[]
    {   
    new UamsLogAttributeInfo(ATTR_LENVIRONMENT_NAME, (byte) 8, "Logical environment"),
    new UamsLogAttributeInfo(ATTR_RESOURCE_ID_NAME, (byte) 8, "null")
    };

/**
 * This ID is also the index of the event's entry in EVENT_MAP.
 */
public static final int EVENT_LOGIC_ENV_SET_SUCCESS_ID = 0;
/**
 * Logical environment set successfully
 */
public static final String EVENT_LOGIC_ENV_SET_SUCCESS_NAME = "LOGIC_ENV_SET_SUCCESS";

/**
 * Reports the LOGIC_ENV_SET_SUCCESS event.
 * @param uid Event correlation id
 * @param data0 Logical environment
 * @param data1 Resource id
 */
public void reportLOGIC_ENV_SET_SUCCESSEvent(String uid,
                                                       String data0,
                                                       String data1)
throws UamsIllegalArgumentException,
UamsOperationException,
UamsNotFoundException,
UamsSecurityException
{
    // These first two numbers match the success entry in EVENT_MAP; when the event is not
    // loggable, nothing is built or reported.
    if (UamsLog.isLoggable(8, 8, EVENT_LOGIC_ENV_SET_SUCCESS_ID, this))
    {
        if (logSrvID < 0)
        {
            // The index is checked again inside the lock because another thread may have set it
            // while this one waited.
            synchronized (this)
            {
                if (logSrvID < 0)
                {
                    logSrvID = UamsSystem.getServiceIndex(null, logSrvName);  
                }
            }
        }
      ((UamsLogService)UamsSystem.getService(null,logSrvID)).reportEvent(
     getEvent(EVENT_LOGIC_ENV_SET_SUCCESS_ID, uid, null, null)
      .setString(0, data0)
      .setString(1, data1)
    );
    }     
}
/**
 * The failure event has index 1 in EVENT_MAP.
 */
public static final int EVENT_LOGIC_ENV_SET_FAILURE_ID = 1;
/**
 * Logical environment set failed
 */
public static final String EVENT_LOGIC_ENV_SET_FAILURE_NAME = "LOGIC_ENV_SET_FAILURE";

/**
 * Reports the LOGIC_ENV_SET_FAILURE event.
 * @param uid Event correlation id
 * @param data0 Logical environment
 * @param data1 Resource id
 */
public void reportLOGIC_ENV_SET_FAILUREEvent(String uid,
                                                       String data0,
                                                       String data1)
throws UamsIllegalArgumentException,
UamsOperationException,
UamsNotFoundException,
UamsSecurityException
{
    // The numbers passed here match the failure entry in EVENT_MAP, so the logging check and the
    // table must be kept in step.
    if (UamsLog.isLoggable(
        16, 
        4, 
        EVENT_LOGIC_ENV_SET_FAILURE_ID, this))
    {
        if (logSrvID < 0)
        {
            synchronized (this)
            {
                if (logSrvID < 0)
                {
                    logSrvID = UamsSystem.getServiceIndex(null, logSrvName);  
                }
            }
        }
      ((UamsLogService)UamsSystem.getService(null,logSrvID)).reportEvent(
     getEvent(EVENT_LOGIC_ENV_SET_FAILURE_ID, uid, null, null)
      .setString(0, data0)
      .setString(1, data1)
    );
    }     
}
/**
 * The order follows the event IDs 0 and 1, and each entry's attribute mask ORs together the masks
 * of both attribute IDs.
 */
public static final UamsLogEventInfo[] EVENT_MAP = new UamsLogEventInfo[]
    {   
    new UamsLogEventInfo(
        EVENT_LOGIC_ENV_SET_SUCCESS_NAME,
        8, 
        8, 
        EVENT_LOGIC_ENV_SET_SUCCESS_NAME, 
        attrMask(ATTR_LENVIRONMENT_ID) | attrMask(ATTR_RESOURCE_ID_ID)),

    new UamsLogEventInfo(
        EVENT_LOGIC_ENV_SET_FAILURE_NAME,
        16, 
        4, 
        EVENT_LOGIC_ENV_SET_FAILURE_NAME, 
        attrMask(ATTR_LENVIRONMENT_ID) | attrMask(ATTR_RESOURCE_ID_ID))
    };

public ACMLogEvents()
{
    // Registers both tables and the resource bundle name with UamsLogEventBundle.
    super(ATTRIBUTE_MAP, EVENT_MAP, "ACMLogEvents_res");
}

}
