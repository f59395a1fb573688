/*
 * Validates and changes user passwords through SUM Tuxedo services reached over Jolt, with service
 * names, the field-name prefix, operator id, transaction mode and the id-or-short-name choice read
 * from SumConfig. Validation runs getSumUser, which calls the system-date service first and then
 * sends that date as RUN_DATE to the user-verification service, and reads two Y/N indicators from
 * its result. A password change goes through setNewCred, which calls the change-password service
 * and turns its indicator fields into an OperationException or a normal return. Every request
 * field except the two pagination fields is named with the configured prefix.
 */
package mellano.uamsx.sum.cred;

import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.cred.CredentialsCallback;
import mellano.uamsx.external.sess.SessionValidationException;
import mellano.uamsx.sum.utils.SumConfig;
import mellano.uamsx.sum.utils.SumDebugLog;

/**
 * Credentials callback implementation which uses SUM for credentials application. 
 */
public class SumCredentialsCallback implements CredentialsCallback {
    /**
     * Property name which turns pagination of the user verification service on or off.
     */
    public static final String PN_USE_PAGINATION = "use.pagination";
    
    /**
     * Tuxedo service arguments - constant for pagination.
     */
    protected int PAGE_SIZE = 50;  

    /**
     * Passed as the fallback to SumConfig.getBoolean for PN_USE_PAGINATION in getSumUser.
     */
    protected boolean DEFAULT_PAGINATION = true;            

    @Override
    public void changePassword(String token, String user, char[] oldPassword, char[] newPassword)
    throws SessionValidationException, SecurityViolationException, IllegalArgumentException, ActivityNotSupportedException, OperationException
    {   
    	try
        {
            // Only the new password and the user key reach the service; the char array is copied
            // into a String first.
            setNewCred(new String(newPassword), user);
        }
        catch (OperationException oe)
        {
            throw oe;
        }
    }


    @Override
    public boolean validatePassword(String token, String user, char[] oldPassword, char[] newPassword)
    throws SessionValidationException, SecurityViolationException, ActivityNotSupportedException, OperationException
    {                 
    	JoltResult gnVerUser = null;
    	try 
    	{          
    		// The old password is the one checked against SUM; a failed call is logged under the
    		// user and rethrown unchanged.
    		gnVerUser = getSumUser(new String(oldPassword), user);
        }
        catch (OperationException e) 
        {
        	SumDebugLog.log(user, e);
			throw e;
		}                   
    	
    	String prefix = SumConfig.getPrefix();    	
        // A missing indicator reads as a space, which is not 'Y', so an absent field counts as
        // invalid.
        byte userValidInd = gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte)' ');
        byte passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte)' ');
        // The user check comes first, so with USERVALIDIND 'Y' and PASSVALIDIND missing the method
        // logs "Password is not valid" and returns false.
        if(userValidInd != (byte)'Y')
        {
            SumDebugLog.log(user, "User is not valid");
            return false;
        }      
        if(passValidInd != (byte)'Y')
        {
            SumDebugLog.log(user, "Password is not valid");
            return false;
        }
        return true;    	
    }

    
    /**
     * Invoke the Tuxedo services to verify the user credentials.
     * @param pwd user password
     * @param name user key
     */
    protected JoltResult getSumUser(String pwd, String name) throws OperationException
    {        

    	
        String sysDate       = null;
        JoltDataSet    input = null;
        JoltResult    result = null;
        
        
        
        /** Get SystemDate */
        
        String gnGtSystDtName = SumConfig.getString("gtsystdt.servicename", "seGtSystDt00");
                        
        // The request dataset is named after the service it is sent to.
        input = new JoltDataSet(gnGtSystDtName);        
        
        String prefix = SumConfig.getPrefix();
        try
        {
            input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
            input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());                                      
            // The system-date call must finish first because its SYSTEM_DATE becomes RUN_DATE of
            // the verification request.
            result = SumConfig.getJoltAccess().callService(gnGtSystDtName, input);
        }
        catch (Exception e)
        {
            // Any failure, including one from building the dataset, is wrapped with the service
            // name, exception class and message.
            OperationException oe = new OperationException("SUM Tuxedo service " + gnGtSystDtName +                                                          
                                                           " thrown an exception: " + 
                                                           e.getClass().getName() +                                                           
                                                           " : " +  e.getMessage());
            SumDebugLog.log(name, e);
            throw oe; 
        }
        
        // If the service returns no SYSTEM_DATE, an empty string is sent as RUN_DATE.
        sysDate = result.getStringDef(prefix+"SYSTEM_DATE", "");
       
        /** GetUser */
        
        
        String id = name + pwd;   
        
        input = new JoltDataSet(id);
        String gnVerUserName = SumConfig.getString("veruser.servicename", "seVerUser00");
        
        try
        {
            input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
            input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());
            input.addString(prefix+"RUN_DATE", sysDate); 
            
            Byte useId; 
            // With "useid" unset, the default true selects the numeric USERID field.
            if(SumConfig.getBoolean("useid", true))
            {
                useId = new Byte((byte)'Y');
            }
            else
            {
                useId = new Byte((byte)'N');
            }
            
            input.addByte(prefix+"USEID", useId);           
            input.addString(prefix+"USERPASSWORD", pwd);
            if(useId.byteValue() == (byte)'Y')
            {
                // A non-numeric name such as "jsmith" makes parseInt throw NumberFormatException,
                // which the catch below turns into an OperationException.
                input.addInt(prefix+"USERID",      Integer.parseInt(name));
            }
            else
            {
                input.addString(prefix+"USER_SHORT_NAME",  name);
            }            
            // When pagination is on, page 0 with PAGE_SIZE entries (50 unless a subclass changes
            // it) is requested; these two field names carry no prefix.
            boolean usePagination = SumConfig.getBoolean(PN_USE_PAGINATION, DEFAULT_PAGINATION);
            int pageNo = 0;
            int pageSize = PAGE_SIZE;
            if (usePagination)
            {
            	input.addInt("PAGE", pageNo);
            	input.addInt("PAGESIZE", pageSize);
            }
            result = SumConfig.getJoltAccess().callService(gnVerUserName, input);
            
            return result;
        }
        catch (Exception e)
        {
            OperationException oe = new OperationException("SUM Tuxedo service " + gnVerUserName +                                                          
                                                           " thrown an exception: " + 
                                                           e.getClass().getName() +                                                           
                                                           " : " +  e.getMessage());
            // The log entry is keyed by the user name, not the service name.
            SumDebugLog.log(name, e);
            throw oe; 
        }
    }
    
    /**
     * Invoke a Tuxedo service to set a new password.
     * @param pwd new password
     * @param user user key
     */
    protected void setNewCred(String pwd, String user) throws OperationException
    {        
        JoltDataSet    input = null;
        JoltResult    result = null;
        
        // "seChgPass00" is used when "chgpass.servicename" is not configured.
        String gnChgPassName = SumConfig.getString("chgpass.servicename", "seChgPass00");
        
        input = new JoltDataSet(gnChgPassName);  
        // The change request is marked non-cacheable before any fields are added.
        input.setCacheable(false);
        
        String prefix = SumConfig.getPrefix();
        try
        {
            input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
            input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());
            
            Byte useId; 
            // Same rule as getSumUser: "useid" true sends USERID as an int, false sends
            // USER_SHORT_NAME as given.
            if(SumConfig.getBoolean("useid", true))
            {
                useId = new Byte((byte)'Y');
            }
            else
            {
                useId = new Byte((byte)'N');
            }
            
            input.addByte(prefix+"USEID", useId);           
            
            SumConfig.getBoolean("cryp.flag", true);       
            
            input.addString(prefix+"USERPASSWORD", pwd);
            if(useId.byteValue() == (byte)'Y')
            {
                // A non-numeric user key fails here and is reported as a service exception by the
                // catch below.
                input.addInt(prefix+"USERID",      Integer.parseInt(user));
            }
            else
            {
                input.addString(prefix+"USER_SHORT_NAME",  user);
            }            
                       
            // The result is checked after the try block, so a failed call never reaches the
            // indicator checks.
            result = SumConfig.getJoltAccess().callService(gnChgPassName, input);
        }
        catch (Exception e)
        {
            OperationException oe = new OperationException("SUM Tuxedo service " + gnChgPassName +                                                          
                                                           " thrown an exception: " + 
                                                           e.getClass().getName() +                                                           
                                                           " : " +  e.getMessage());
            SumDebugLog.log(user, e);
            throw oe; 
        }
                
        // A missing PASSSUCCIND defaults to 'Y', so only an explicit 'N' takes the failure path.
        byte passSuccInd = result.getByteDef(prefix+"PASSSUCCIND", (byte)'Y');
        
        // On failure, PASSEXSTIND, PASSRULEIND and PASSPERIODIND are read in turn, each defaulting
        // to 'Y'; the first one equal to 'Y' ends the chain. For example, 'N', 'Y' gives "The
        // change password is failed: " plus ERRMSG.
        if (passSuccInd  == (byte)'N')
        {
            String msg = result.getStringDef(prefix+"ERRMSG", "");
            byte passExstInd  = result.getByteDef(prefix+"PASSEXSTIND", (byte)'Y');        
            if (passExstInd  != (byte)'Y')
            {
                byte passRuleInd = result.getByteDef(prefix+"PASSRULEIND", (byte)'Y');
                if (passRuleInd  != (byte)'Y')
                {
                    byte passPeriodInd = result.getByteDef(prefix+"PASSPERIODIND", (byte)'Y');
                    
                    if (passPeriodInd != (byte)'Y')
                    {                                             
                        // Reached only when all three indicators are present and not 'Y', so none
                        // of them explains the failure.
                        OperationException oe = new OperationException("Uknown error from CngPass Service");
                        SumDebugLog.log(user, oe);
						throw oe;
                    }                    
                }                
            }                                    
            OperationException oe = new OperationException("The change password is failed: " + msg);
            SumDebugLog.log(user, oe);
            throw oe;
        }
        
        // After a success, PASSEXSTIND must be explicitly something other than 'Y'; a missing
        // field defaults to 'Y' and is reported as reused credentials.
        byte passExstInd  = result.getByteDef(prefix+"PASSEXSTIND", (byte)'Y');        
        if (passExstInd  == (byte)'Y')
        {                       
            OperationException oe = new OperationException("New credentials for user " + user + " were in use before.");
            SumDebugLog.log(user, oe);
			throw oe;
        }        
    }
}
