package mellano.uamsx.sum;

import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.jolt.JoltAccessServiceImpl;
import mellano.uamsimpl.shared.utils.jolt.WlJoltAccessServiceImpl;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.cred.CredentialsCallback;
import mellano.uamsx.external.login.LoginCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;
import mellano.uamsx.sum.cred.SumCredentialsCallback;
import mellano.uamsx.sum.log.SumMessageLog;
import mellano.uamsx.sum.utils.SumConfig;
import mellano.uamsx.sum.utils.SumDebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * This class implements the SecurityCallback interface for Simple User Management
 */
public class SumSecurityCallback implements SecurityCallback
{
	public static final String m_name = "SUM";
	public static final String PN_LOGIN_CAlLBACKS = "login.callbacks";
	public static final String PN_JOLT_ACCESS_CLASSNAME = "jolt.access.classname";
	public static final String PN_PASSWORD_CHANGE_CALLBACK = "password.change.callback";
	/**
	 * Looked up in the directory named by the mellano.system.home system property, or in the
	 * working directory when that property is unset.
	 */
	public static final String PN_PROPERTIES_FILE_NAME = "sum_config.properties";
	public static final String PN_MELLANO_SYSTEM_HOME = "mellano.system.home";
	public static final String DEFAULT_JOLT_ACCESS_CLASSNAME = JoltAccessServiceImpl.class.getName();
	public static final String WL_JOLT_ACCESS_CLASSNAME = WlJoltAccessServiceImpl.class.getName();
	
	/**
	 * Order matters: login runs these steps in array order and stops at the first one whose status
	 * is not COMPLETE, and logout uses the same order.
	 */
	public static final String[] DEFAULT_LOGIN_CAlLBACKS =
		{
			"mellano.uamsx.sum.login.steps.SumCryptoLoginCallback",
			"mellano.uamsx.sum.login.steps.SumAuthLoginCallback",
			"mellano.uamsx.sum.login.steps.SumEnvLoginCallback",
			"mellano.uamsx.sum.login.steps.SumProfileLoginCallback" };
	/**
	 * The LoginCallback instances
	 */
	protected LoginCallback[] m_loginCallbacks; 

	/**
	 * This method initializes the different Callback
	 * classes with the corresponding parameters.
	 * @param name Callback name
	 * @param props Callback Properties
	 */
	public void init( String name, Properties props ) 
    	throws OperationException
	{
		// File values are merged into props with putAll, so a key present in both takes the file's
		// value. props must not be null, because it is written here and read in getSumJoltAccess.
		Map properties = getSumConfigProperties( );
		if( properties != null )
		{
			props.putAll( properties );
		}
		// Built from the merged props before SumConfig.init, because init takes the access service
		// as an argument.
		JoltAccessService joltAccess = getSumJoltAccess( props );
		SumConfig.init( props, joltAccess );
		// Read only after SumConfig.init, since getStringArray reads from SumConfig.
		String[] callbackNames = SumConfig.getStringArray( PN_LOGIN_CAlLBACKS, DEFAULT_LOGIN_CAlLBACKS );
		m_loginCallbacks = new LoginCallback[ callbackNames.length ];
		for ( int i = 0; i < callbackNames.length; i++ )
		{
		  try
		  {
			// Each step is created through its no-argument constructor. A missing class, a failed
			// constructor or a class that is not a LoginCallback all end init here, and the
			// message carries only the class name.
			m_loginCallbacks[ i ] = ( LoginCallback ) Class.forName( callbackNames[ i ]).newInstance( );  
		  }
		  catch( Exception e )
		  {
		    throw new OperationException( "Unable to instantiate SUM login callback step: " + callbackNames[ i ] );  
		  }
		}
		// activity mask bit for password change
		if( checkSupportedActivities( 16L ) )
		{
			// The password callback is installed only when the activity mask allows this bit.
			// changePassword and validatePassword both call SumConfig.getPasswordCallback(), which
			// is set nowhere else in this class.
			String pwdCallback = SumConfig.getString( PN_PASSWORD_CHANGE_CALLBACK, SumCredentialsCallback.class.getName() ); 
			try
			{
				CredentialsCallback passwordCallback = ( CredentialsCallback ) Class.forName( pwdCallback ).newInstance(); 
				SumConfig.setPasswordCallback( passwordCallback );
			}
			catch ( Exception e )
			{
				throw new OperationException( "Unable to instantiate SUM password callback : " + pwdCallback );	
			}
		}
		// Set up last, so any exception above leaves the debug log uninitialised. The missing-file
		// message is written only after this call.
		SumDebugLog.init();
		// Null means the file was absent or unreadable. Init still succeeds, using only the props
		// passed in.
		if( properties == null )
		{
			SumDebugLog.log( "N/A", "SUM properties file doesn't exist or can not be read" );
		}
	}
	
	/**
	 * This method initializes the original JoltAccess implementation.
	 * @param props which include the different properties 
	 * @return JoltAccessService it returns the JoltAccessService.
	 */
	protected JoltAccessService getSumJoltAccess( Properties props )
		throws OperationException
	{
		JoltAccessService joltAccess = null;
		// Uses Hashtable.get, so defaults of a Properties object are not consulted, and a
		// non-String value throws ClassCastException.
		String name = ( String ) props.get( PN_JOLT_ACCESS_CLASSNAME );
		if( name == null )
		{
			name = DEFAULT_JOLT_ACCESS_CLASSNAME;	
		}
		// Trimmed so that trailing spaces in the properties file still match the built-in class
		// names.
		name = name.trim();
		if( name.equals( DEFAULT_JOLT_ACCESS_CLASSNAME ) )
		{
			// For the default class, the pool is configured from props and its connections are
			// opened now. A failure to connect fails init, and the original cause is dropped.
			JoltConnectionPool joltConnectionPool = new JoltConnectionPool();
			joltConnectionPool.init( props );
			try
			{
			    joltConnectionPool.createConnections();
			}
			catch( UamsOperationException e )
			{
				throw new OperationException( "Unable to create connections to the Jolt pool" );
			}
			joltAccess = new JoltAccessServiceImpl( joltConnectionPool );
			return joltAccess;
		}
		else
		if( name.equals( WL_JOLT_ACCESS_CLASSNAME ) )
		{
			// The Wl variant needs "pool.name"; without it, init fails instead of falling back to
			// the default pool.
			String key = "pool.name";
			String poolName = ( String ) props.get( key );
			if( poolName == null )
			{
				throw new OperationException( "WL Jolt Pool Name is not configured: " + key );
			}
			joltAccess = new WlJoltAccessServiceImpl( poolName );
			return joltAccess;
		}
		try
		{
			// Any other name is loaded reflectively through its no-argument constructor and
			// receives none of props.
			joltAccess = ( JoltAccessService ) Class.forName( name ).newInstance();
		}
		catch ( Exception e )
		{
			throw new OperationException( "Unable to instantiate Jolt access class: " + name );	
		}
		return joltAccess;
	}
	
	/**
	 * This method initializes the properties of the Loaded Class to be used for configuration.
	 * @return Map it returns the properties map.
	 */
	protected Map getSumConfigProperties(  )
		throws OperationException
	{
		Properties properties = new Properties();
		String secHome = System.getProperty( PN_MELLANO_SYSTEM_HOME );
		File sumProps;
		if( secHome != null )
		{
			sumProps = new File( secHome, PN_PROPERTIES_FILE_NAME );
		}
		else
		{
			sumProps = new File( PN_PROPERTIES_FILE_NAME );
		}
		// Returns null rather than an empty Properties when the file is missing or unreadable,
		// which init relies on to log a debug message. An IOException while reading fails init.
		if( sumProps.exists() && sumProps.canRead() )
		{
			// try-with-resources closes the stream whether load succeeds or throws.
			try ( FileInputStream in = new FileInputStream( sumProps ) )
			{
				properties.load( in );
			}
			catch ( IOException e )
			{
				throw new OperationException( "Failed to read SUM properties file: " + e.getMessage() );	
			}
		}
		else
		{
			properties = null;
		}
		return properties;
	}
	
	/**
	 * Interface to terminate the callback. This method is invoked once all the method calls have ended and
	 * the callback is no longer needed. This will prevent the security layer from releasing
	 * resources prematurely and/or it will allow the implementations to clean up resources used.
	 * @exception OperationException this exception reports that the terminate action failed.
	 */
	public void terminate( )
		throws OperationException
	{
		// Configuration is shut down before the debug log.
		SumConfig.terminate( );
		SumDebugLog.terminate();
	}

	/**
	 * Method which checks if the supplied Activities/Callbacks are supported by the implementation 
	 * set of supported Activities are specified by the corresponding implementations to this 
	 * activity mask.
	 * @param activity indicates the activities to be supported
	 * @return boolean it returns true if the activities are supported, false otherwise.
	 */
	public boolean checkSupportedActivities( long activity )
	{
		// True only if every bit in activity is enabled in SumConfig. For example, with an enabled
		// mask of 0x1F, 16 & ~0x1F = 0 gives true. With 0x0F, 16 & ~0x0F = 16 gives false. An
		// activity of 0 is always supported.
		return ( activity & ~ SumConfig.getActivities( ) ) == 0;
	}
	
	/**
	 * This method binds a session to the EJB server.
	 * It is usually implemented to perform a signon with the EJB server.
	 * @param session the security session
	 * @param target the ticket
	 * @return String the String representation of a signon cookie generated from the signon
	 * @exception SessionValidationException this exception reports that the signon failed
	 * @exception OperationException this exception reports that the bind operation failed
	 */
	public String bind( String session, String target )
		throws SessionValidationException, OperationException
	{
		// Always null; this callback produces no signon cookie.
		return null;
	}
	
	/**
	 * This method returns the native session managed by the authentication provider.
	 * It returns an object that can be casted based on the type of authentication mechanism used.
	 * @param session the security session
	 * @return Object the representation of the session, null if the native session is not available
	 * @exception SessionValidationException this exception reports that the signon failed
	 * @exception OperationException this exception reports that the getSessionObject action failed
	 */
	public Object getSessionObject( String session )
		throws SessionValidationException, OperationException
	{
		// Always null, meaning no native session is available.
		return null;
	}
	
	/**
	 * This method returns the user name associated with a session.
	 * @param session the security session
	 * @return String the user name included in the session
	 * @exception SessionValidationException this exception reports that the signon failed
	 * @exception OperationException this exception reports that the getSessionObject action failed
	 */
	public String getUserName( String session )
		throws SessionValidationException, OperationException
	{
		// Always null; the session string is not inspected.
		return null;
	}

    /**
     * Checks if the cached token is still valid. Implementation is left to the
     * specific provider but by default this should return true.
     * @param token The cached token that is being checked.
     * @return true if the token is currently valid
     * @throws OperationException If an unrecoverable error occurs.
     */
    public boolean isTokenValid( String token )
        throws OperationException
    {
		// Every token, including null, is reported valid.
		return true;
    }
	/**
	 * Interface to signon to the system. Receives username from {@link SecurityLoginInputData#getUsername()}
	 * and password from {@link SecurityLoginInputData#getPassword()}
	 * returns status indicating if all required data has been gathered
	 * and if the user has logged on or not.
	 * @param ctx The login context object. 
	 * @param ls The input data object. 
	 * @return SecurityLoginResponse the wrapped response. 
	 * @exception ActivityNotSupportedException this exception reports that the login activity is not supported
	 */	
	public SecurityLoginResponse login( SecurityLoginContext ctx, SecurityLoginInputData ls )
		throws ActivityNotSupportedException
	{
		// Returned unchanged only when there are no steps; in that case the login is logged as
		// COMPLETE whatever the context status is.
		SecurityLoginResponse response = new SecurityLoginResponse( ctx );
		// The log reads the user name and client host from the context; the login input carries them.
		if ( ls.getUsername() != null )
			ctx.getProperties().put( "login.username", ls.getUsername() );
		if ( ls.getProperties() != null && ls.getProperty( "client.host" ) != null )
			ctx.getProperties().put( "client.host", ls.getProperty( "client.host" ) );
		String userName = ( String ) ctx.getProperties().get( "login.username" );
		for( int i = 0; i < m_loginCallbacks.length; i++ )
		{
			// Each step's response replaces the previous one, and the status is taken from that
			// response's context, not from ctx.
			response = m_loginCallbacks[ i ].login( ctx, ls );
			if ( response.getLoginContext().getStatus() != SecurityLoginContext.COMPLETE )
			{
				// Any status other than COMPLETE, including CONTINUE_NEEDED, is logged as FAILED
				// and skips the remaining steps.
				writeSumLog( ctx.getProperties(), null, "Login for user <" + userName + "> FAILED" );
				return response;
			}
		}
		writeSumLog( ctx.getProperties(), null, "Login for user <" + userName + "> COMPLETE" );
		return response;
	}

	/**
	 * This method writes the sum log file.
	 * @param props contains the Sum properties
	 * @param token session token, used as the user name when no properties are given
	 * @param logMessage Message to be added to the log
	 */
	protected void writeSumLog( Map props, String token, String logMessage )
	{
		// Nothing is written when SUM logging is disabled in SumConfig.
		if( !SumConfig.writeSumLog() )
		{
			return;
		}
		String userHost = "";
		String userName = "";
		String env = "";
		if( props != null )
		{
			// With props, a missing host or user name is passed on as null, while a missing env
			// becomes a single space. Without props, host and env stay empty and the token stands
			// in for the user name.
			userHost = ( String) props.get( "client.host" );
			userName = ( String ) props.get( "login.username" );
			env = ( String ) props.get( "sum.login.env" );
			if (env == null)
			{
				env = " ";
			}
		}
		else
		{
			userName = token;
		}
		SumMessageLog.logMessage( userHost, userName, env, logMessage );
	}
	
	/**
	 * Interface to logout a session. This will initiate the session
	 * invalidation and perform the necessary cleanups
	 * @param token String representation of the security session
	 * @exception ActivityNotSupportedException this exception reports that the login activity is not supported
	 */
	public boolean logout( String token )
		throws ActivityNotSupportedException
	{
		// With no steps this stays true. Otherwise the first step that returns false ends the
		// loop, and later steps are not called.
		boolean logout = true;
		for( int i = 0; i < m_loginCallbacks.length; i++ )
		{
			logout = m_loginCallbacks[ i ].logout( token );
			if( logout == false )
			{
				// Props are null here, so writeSumLog logs the token as the user name.
				writeSumLog( null, token, "Logout for SUM session <" + token + "> FAILED" );
				return logout;
			}
				
		}
		writeSumLog( null, token, "Logout for SUM session <" + token+ "> COMPLETE" );
		return logout;
	}

	/**
	 * Interface to verify authorization decisions.
	 * @param session String representation of the security session
	 * @param perm permission
	 * @param userData user data (applicationInsText,useCaseInsId, classInstanceId, instanceName,
	 * instanceStructId, instanceChildStructId, actionId )
	 * @return NO_DECISION - indicating that you have no idea, YES - that the resource is accessible, 
	 * NO - that it's not and RESTRICT that the requested resource is accessible, but not in 
	 * unrestricted mode
	 * @exception SessionValidationException is thrown as an indication that the session token was invalid
	 * @exception ActivityNotSupportedException this exception reports that the authorization activity is not supported
	 * @exception OperationException this exception reports that the getAuthzDecision action failed
	 */
	public AuthorizationResult getAuthzDecision( String session, String perm, Map userData )
		throws
			SessionValidationException,
			ActivityNotSupportedException,
			OperationException
	{
		// Always thrown; authorization is never supported, whatever the activity mask says.
		throw new ActivityNotSupportedException 
			( "SUM Security callback does not support authorization activity" );
	}

    /**
     * The interface method is used to change authentication the password in user's credentials
	 * @param sessionToken String representation of the security session
	 * @param userName user name
	 * @param oldPassword old password
     * @param newPassword user's new password
     * @exception SessionValidationException this exception reports that the signon failed
     * @exception ActivityNotSupportedException this exception reports that the changePassword 
     * activity is not supported
     * @exception SecurityViolationException Security violation during the operation
     * @exception OperationException this exception reports that the changePassword action failed
     */
    public void changePassword
		(
			String sessionToken,
			String userName,
			char[] oldPassword,
			char[] newPassword
		)
				throws
					SessionValidationException,
					SecurityViolationException,
					IllegalArgumentException,
					ActivityNotSupportedException,
					OperationException
    {
		// Depends on the password callback that init installs only when activity bit 16 is
		// supported.
		SumConfig.getPasswordCallback().changePassword
		( 
			sessionToken, 
			userName,  
			oldPassword, 
			newPassword 
		);
    }

    /**
     * The interface method is used to validate the old and new passwords 
     * against defined password policies.
	 * @param sessionToken String representation of the security session
	 * @param userName user name
	 * @param oldPassword old password
     * @param newPassword user's new password
     * @exception SessionValidationException this exception reports that the signon failed
     * @exception ActivityNotSupportedException this exception reports that the validatePassword activity is not supported
     * @exception SecurityViolationException Security violation during the operation
     * @exception OperationException this exception reports that the validatePassword action failed
     * @return boolean true if the old password passes all validations of the new password false if the old password 
     * does not pass some of the validations.
     */
    public boolean validatePassword
		(
			String sessionToken,
			String userName,
			char[] oldPassword,
			char[] newPassword
		)
				throws
					SessionValidationException,
					SecurityViolationException,
					ActivityNotSupportedException,
					OperationException
    {
		// Uses the same password callback as changePassword and returns its verdict unchanged.
		return SumConfig.getPasswordCallback().validatePassword
			( 
				sessionToken, 
				userName,  
				oldPassword, 
				newPassword 
			);
    }

	/**
	 * Interface to get the user's profile as a map object.
	 * @param session String representation of the security session
	 * @return Map a user attributes table
	 * @exception SessionValidationException this exception reports that the signon failed
	 * @exception ActivityNotSupportedException this exception reports that the profile activity is not supported
	 * @exception OperationException this exception reports that the getUserProfile action failed
	 */
	public Map getUserProfile( String session )
		throws
			SessionValidationException,
			ActivityNotSupportedException,
			OperationException
	{
		// Always thrown; profiles are never served by this callback.
		throw new ActivityNotSupportedException 
			( "SUM Security callback does not support profile activity" );
	}
	
	/**
	 * This method refreshs a session by resetting the timeout; it does nothing here.
	 * @param session String representation of the security session
	 * @exception SessionValidationException this exception reports that the signon failed
	 * @exception ActivityNotSupportedException this exception reports that the activity is not supported
	 * @exception OperationException this exception reports that the refreshSession action failed
	 */
	public void refreshSession( String session )
		throws
			SessionValidationException,
			ActivityNotSupportedException,
			OperationException
	{
	}
}
