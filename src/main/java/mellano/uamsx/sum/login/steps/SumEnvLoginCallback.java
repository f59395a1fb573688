package mellano.uamsx.sum.login.steps;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.login.AdditionalLoginData;
import mellano.uamsx.external.login.AdditionalLoginDataImpl;
import mellano.uamsx.external.login.AdditionalLoginParameter;
import mellano.uamsx.external.login.LoginCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.login.StringAdditionalLoginParameter;
import mellano.uamsx.sum.utils.SumConfig;

import java.util.Map;

/**
 * This callback loads the environment arraya, validates the selected environment is present,
 * and loads the appropriate SUM role.
 */
public class SumEnvLoginCallback implements LoginCallback {

	/**
	 * property name to handle situation when there are no environments. 
	 * if set to "true" the operation fails, otherwise it does not fail. 
	 */
	public static final String PN_FAIL_ON_NOENV = "failon.noenv";
	
	/**
	 * Default indicates that operation should fail in case of no available 
	 * enviromnents
	 */
	public static final boolean DEFAULT_FAIL_ON_NOENV = true;
	
	public static final String KEY_LOGIN_ENVIRONMENT="environment";
	
  /**
	 * Property name for using the default user's environment
	 */
	public static final String PN_USE_DEFAULT_ENV="use.default";
	
	/**
	 * Default value for using the default user's environment
	 */
	public static final boolean DEFAULT_USE_DEFAULT_ENV=true;

	/**
	 * Property name for default user's environment
	 */
	public static final String PN_DEFAULT_ENV="default.sec.profile";

	
	/**
	 * Property name for clean user roles
	 */
	public static final String PN_CLEAN_ROLES="clean.roles";

	/**
	 * Default value for clean user roles
	 */
	public static final boolean DEFAULT_CLEAN_ROLES=true;
	
	public static final String ENV_KEY = "Env";

  @Override
  public SecurityLoginResponse login(SecurityLoginContext ctx,
			SecurityLoginInputData data) throws ActivityNotSupportedException {

  	// get env_role_arr
  	String[][] env_role_arr=(String[][])ctx.getProperties().get("login.envrole.arr");
  	
  	if( env_role_arr==null )
  	{
  		// Without an array from the authentication step, roles are emptied only when "clean.roles"
  		// is on (the default).
  		boolean cleanRoles=SumConfig.getBoolean(PN_CLEAN_ROLES, DEFAULT_CLEAN_ROLES);
  		if( cleanRoles==true )
  			// no roles
  			ctx.setRolesList(new String[0]);
  	}
  	
  	boolean failOnNoEnv=SumConfig.getBoolean(PN_FAIL_ON_NOENV, DEFAULT_FAIL_ON_NOENV);
  	// If there are no available environment  
  	if( env_role_arr==null || env_role_arr[0]==null||env_role_arr[0].length==0 )
  	{
  		if( failOnNoEnv==true)
  		{
  			ctx.setStatus(SecurityLoginContext.REJECTED);
  			ctx.setErrorMessage("No environments available");
  			return new SecurityLoginResponse(ctx);
  		}
  		else
  		{
  	  	ctx.getProperties().remove("login.envrole.arr");
  			return new SecurityLoginResponse(ctx);
  		}
  	}

  	String env=null;
  	// get what env user selected
  	Map props = data.getProperties();
  	if( props!=null )
  	{
  		env=(String)props.get(KEY_LOGIN_ENVIRONMENT);
  	}

  	// get if to use default env
  	boolean useDefaultEnv = SumConfig.getBoolean(PN_USE_DEFAULT_ENV, DEFAULT_USE_DEFAULT_ENV);
  	// get default env
  	String defaultEnv = SumConfig.getString(PN_DEFAULT_ENV, null);

  	// if there is no env by user and we set use of default i.e exists
  	if( env==null && useDefaultEnv==true && defaultEnv!=null )
  	{
  		env=defaultEnv;
  		if( props!=null )
  			props.put(KEY_LOGIN_ENVIRONMENT,env);
  			
  	}
  	
  	
  	// A blank environment does not fail. The response offers the codes from row 0 for the user to
  	// choose from.
  	if( env==null || env.trim().equals("") )
  	{
  		// prepare additional login data
  		
    	String[] envs=new String[env_role_arr[0].length];
    	
      	for( int i=0; i<env_role_arr[0].length; i++ )
      	{
    	  	envs[i]=env_role_arr[0][i];
      	}
      	
      	
      	AdditionalLoginParameter params[] = new AdditionalLoginParameter[1];
      	params[0] = new StringAdditionalLoginParameter( KEY_LOGIN_ENVIRONMENT,
  			                                 6, 
  			                                 envs );
  		AdditionalLoginData additional_data = new AdditionalLoginDataImpl("Login environment should be chosen.", params);
  		 		  		 		 
  		 ctx.setStatus(SecurityLoginContext.CONTINUE_NEEDED);
    	SecurityLoginResponse response=new SecurityLoginResponse(ctx, additional_data);
    	return response;
  	}
  	
  	String role=null;
  	
  	// The first matching code wins, so a duplicated environment always yields its first role.
  	for( int i=0; i<env_role_arr[0].length; i++ )
  	{
  		if( env.equals(env_role_arr[0][i]))
  		{
  			role=env_role_arr[1][i];
  			break;
  		}
  	}
  	
  	// An unknown environment fails by default. With failing off, the response returns with roles
  	// and status unchanged.
  	if( role==null )
  	{
  		if( failOnNoEnv==true)
  		{
  			ctx.setStatus(SecurityLoginContext.REJECTED);
  			ctx.setErrorMessage("Invalid environment : "+env);
  			return new SecurityLoginResponse(ctx);
  		}
  		else
  		{
    		return new SecurityLoginResponse(ctx);
    	}
  	} 	
  	// Exactly one role is granted, the one paired with the chosen environment, and the choice is
  	// kept in both profile and properties.
  	ctx.setRolesList(new String[]{role});
  	ctx.getUserProfile().put(ENV_KEY,env);
  	ctx.getProperties().put("sum.login.env", env);
  	ctx.getProperties().put("login.envrole.arr",env_role_arr);
  	ctx.setStatus(SecurityLoginContext.COMPLETE);
  	return new SecurityLoginResponse(ctx);
  }

  @Override
  public boolean logout(String token) throws ActivityNotSupportedException {
  	return true;
  }
  
}
