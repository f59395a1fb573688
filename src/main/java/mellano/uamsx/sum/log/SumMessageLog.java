package mellano.uamsx.sum.log;

import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsx.sum.utils.SumConfig;
import mellano.uamsx.sum.utils.SumDebugLog;

/**
 * Class that implements the audit functionality - sends the audit messages to Sum.
 */
public class SumMessageLog {
    
    /**
     * Determines the deletion indicator.
     */
    public static final String PN_DELETE_INDICATOR = "delete.indicator";
    public static final boolean DEFAULT_DELETE_INDICATOR = false;
    
    /**
     * The severity level of the SUM audit message.
     */
    public static final String PN_EVENT_SEVERITY = "event.severity";
    public static final short DEFAULT_EVENT_SEVERITY = 2;
    
    /**
     * Logs the actions in the Sum by calling the SUM audit service using Jolt.
     * Failures are only written to the debug log.
     * @param userHost Name of the host on which the user has logged in.
     * @param name affected user
     * @param env affected environment
     * @param msg audit message
     */
    public static void logMessage(String userHost, String name, String env, String msg)
    {       
        if (!SumConfig.writeSumLog())
        {
        	return;
        }
        
        JoltDataSet    input = null;
        JoltResult    result = null;
        
        /* Note: the severity level - default is 2 */
        short severity = (short)SumConfig.getInt("event.severity", 2);
        String gnInsrtLog = SumConfig.getString("insrtlog.servicename", "gnInsrtLog00");
                        
        try
        {
        	input = new JoltDataSet(gnInsrtLog);
            input.setCacheable(false);
            
            String prefix = SumConfig.getPrefix();
            input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
            input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());
            input.addString(prefix+"EFFECTED_USER_ID",  name);       
            
            String applicationId = SumConfig.getString("appid", "UAMS");
            input.addString(prefix+"APPLICATION_ID", applicationId);
            input.addString(prefix+"APPLICATION_NAME", applicationId);
            input.addString(prefix+"COMPUTER_LOCATION", userHost); // Client machine name
            input.addString(prefix+"EFFECTED_ENVIRONMENT", env);
            input.addString(prefix+"EFFECTED_PROFILE_ID", "****"); // Use it as a dummy ID          
            input.addString(prefix+"EVENT_DESCRIPTION",  msg);
            input.addShort(prefix+"EVENT_SEVERITY", severity);
            Byte delInd;
            if (SumConfig.getBoolean(PN_DELETE_INDICATOR, DEFAULT_DELETE_INDICATOR))
            {
            	delInd = new Byte((byte)'Y');
            }
            else
            {
            	delInd = new Byte((byte)'N');            	
            }
            input.addByte(prefix+"DELETE_INDICATOR", delInd);            
            
            result = SumConfig.getJoltAccess().callService(gnInsrtLog, input);
        }
        catch (Exception e)
        {            
            SumDebugLog.log(name, "Failed to audit the following message: " + msg);
            SumDebugLog.log(name, e);
        }
    }
}
