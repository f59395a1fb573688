/*
 * Prepares the credentials that SumAuthLoginCallback verifies. When cryp.flag is on (default
 * true), it passes the typed password and any "new.password" through getCrypCred and stores the
 * results under "cryp.pwd" and "cryp.new.pwd" in the context properties. A getCrypCred failure
 * ends the step as FAILURE; otherwise it completes.
 */
package mellano.uamsx.sum.login.steps;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.login.LoginCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.sum.utils.SumConfig;

/**
 * This callback is responsible for encrypting user credentials (including new user credentials).
 */
public class SumCryptoLoginCallback implements LoginCallback {

  @Override
  public SecurityLoginResponse login(SecurityLoginContext ctx,
			SecurityLoginInputData data) throws ActivityNotSupportedException {
    //----------------------------------------------------
    // Check encryption
	  //----------------------------------------------------
  	boolean useEncr=SumConfig.getBoolean("cryp.flag",true);
  	if( useEncr==true )
  	{
	  	// get user credentials
    	String cred=new String(data.getPassword());
    	// get encrypted credentials
    	try
    	{
    		// This replaces any earlier cryp.pwd, and the auth step sends it to the service as the
    		// credential.
    		ctx.getProperties().put("cryp.pwd",getCrypCred(data.getUsername(),cred));
    	}
    	catch( OperationException e)
    	{
        ctx.setStatus(SecurityLoginContext.FAILURE);
  	  	return new SecurityLoginResponse(ctx, e);
    	}
    	
    	// get new credentials
	  	Object newCredential = data.getProperty("new.password");
	  	if( newCredential!=null )
	  	{
	  		// The property must hold a char[]; after a successful change, the auth step moves this
	  		// value into cryp.pwd.
	  		String newCredentialStr = new String((char[])newCredential);
	    	// get new encrypted credentials
	    	try
	    	{
	    		ctx.getProperties().put("cryp.new.pwd",getCrypCred(data.getUsername(),newCredentialStr));
	    	}
	    	catch( OperationException e)
	    	{
            ctx.setStatus(SecurityLoginContext.FAILURE);
      	  	return new SecurityLoginResponse(ctx, e);
	    	}
	  	}
  	}
    
  	// Reached with nothing stored when encryption is off, or after both values are stored.
  	ctx.setStatus(SecurityLoginContext.COMPLETE);
  	return new SecurityLoginResponse(ctx);
	}

  @Override
  public boolean logout(String token) throws ActivityNotSupportedException {
  	return true;
  }
  
	private String getCrypCred(String name, String credStr) throws OperationException
	{
		// here we have dummy implementation - it returns same credStr
		return credStr;
	}
	

}
