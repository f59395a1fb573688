package mellano.uamsx.sum.login.steps;

import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.login.LoginCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.sum.utils.SumConfig;
import mellano.uamsx.sum.utils.SumDebugLog;

import java.util.Map;

/**
 * Implement a LoginCallback for auditing the logins: tells SUM that the user logged in.
 */
public class SumAccountLoginCallback implements LoginCallback
{       
    @Override
    public SecurityLoginResponse login(SecurityLoginContext ctx,
		SecurityLoginInputData data)
		throws ActivityNotSupportedException {
		String name = data.getUsername();
		try {
			loginBack(name, ctx.getProperties(), data);
		}
		catch (OperationException e) {
			SumDebugLog.log(name, e);			
			ctx.setStatus(SecurityLoginContext.FAILURE);
			return new SecurityLoginResponse(ctx, e);
		}
	
		ctx.setStatus(SecurityLoginContext.COMPLETE);
	    
		return new SecurityLoginResponse(ctx);
	}
    
    @Override
    public boolean logout(String token) throws ActivityNotSupportedException
    {
        return true;
    }                                  
    
    /**
     * Invokes the Jolt service to tell SUM that the user logged in.
     * @param name
     * @throws OperationException
     */
    protected void loginBack(String name, Map props, SecurityLoginInputData data) throws OperationException
    {
        JoltDataSet    input = null;        
        String gnLoginBackName = SumConfig.getString(
                "loginback.servicename", "seLoginBack00");
        
        int userId = Integer.parseInt((String) props.get("login.userid"));        
        
        try
        {
        	String prefix = SumConfig.getPrefix();
        	input = new JoltDataSet(gnLoginBackName);
            input.setCacheable(false);
            
            input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
            input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());
            
            input.addInt(prefix+"UI_USER_ID", userId);             
                                   
            if(!getUseUserId(props, data)) //if the short name is used instead of the user id
            {
                input.addString(prefix+"USER_SHORT_NAME", name); //add short name parameter to the jolt input dataset coming to jolt 
            }  

            SumConfig.getJoltAccess().callService(gnLoginBackName, input);
            
        }
        catch (Exception e)
        {
            OperationException oe = new OperationException("SUM Tuxedo service " + gnLoginBackName +                                                          
                                                           " thrown an exception: " + 
                                                           e.getClass().getName() +                                                           
                                                           " : " +  e.getMessage());
            SumDebugLog.log(name, e);
            throw oe; 
        }        
    }
    
    /**
     * Retrieves if the jolt service calls for this user have to use userID or userShortName.
     */
    
    private boolean getUseUserId(Map props, SecurityLoginInputData data)
    {        
        Object useIdProperty = null;
        //1. checks the login input data
        useIdProperty = data.getProperty("sec.use.user.id");
        if(useIdProperty != null) 
        {
            byte secParamUseId = ((Byte) useIdProperty).byteValue();
            if(secParamUseId == (byte)'Y') return true;
            else return false;            
        }
        else
        {
            //2. checks the login context properties
            useIdProperty = props.get("sec.use.user.id");
            if(useIdProperty != null) 
            {
                byte secParamUseId = ((Byte) useIdProperty).byteValue();
                if(secParamUseId == (byte)'Y') return true;
                else return false;           
                    
            }
            //3. finally checks the useid configuration parameter
            return SumConfig.getBoolean("useid", true);
        }
    }
    
}
