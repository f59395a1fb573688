package mellano.uamsx.login.ejb.basic;

import java.security.GeneralSecurityException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;

import javax.ejb.EJBLocalObject;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Local interface for Enterprise Bean: UamsEjbBasicLoginLocal
 * */
public interface UamsEjbBasicLoginLocal extends EJBLocalObject
{
    /**
     * Logon method
     * @param user user name
     * @param password user password
     * @return String session token
     * @exception LoginException generic security exception
     * @exception FailedLoginException logon failed
     * @exception CredentialExpiredException credentials are expired
     */
    String login( String user, char[] password )
        throws LoginException, FailedLoginException,
               CredentialExpiredException;

    /**
     * Logon method
     * @param user user name
     * @param password user password
     * @param ticket user ticket string
     * @return String session token
     * @exception FailedLoginException logon failed
     * @exception CredentialExpiredException credentials are expired
     * @exception LoginException generic security exception
     */
    String login( String user, char[] password, String ticket )
        throws FailedLoginException,
               CredentialExpiredException,
               LoginException;

    /**
     * Logon method
     * @param user user name
     * @param password user password
     * @param newPassword user new password
     * @param ticket user ticket string
     * @return String session token
     * @exception FailedLoginException logon failed
     * @exception LoginException generic security exception
     * @exception InvalidParameterSpecException parameters are wrong
     */
    String login( String user, char[] password, char[] newPassword, String ticket )
        throws FailedLoginException,
               LoginException,
               InvalidParameterSpecException;

	/**
	 * Logon method
	 * @param user user name
	 * @param password user password
	 * @param newPassword user new password
	 * @param ticket user ticket string
	 * @param extraData custom data for extra logon parameters
	 * @return String session token
	 * @exception FailedLoginException logon failed
	 * @exception LoginException generic security exception
	 * @exception InvalidParameterSpecException custom parameters are wrong
	 */
	String login( String user, char[] password, char[] newPassword, String ticket, String extraData)
		throws
			FailedLoginException,
			LoginException,
			InvalidParameterSpecException;

	/**
	 * Logoff method
	 * @param token session token to logoff
	 * @return boolean true if logoff performed successefully, false - otherwise
	 */
	boolean logout( String token );

	/**
	 * Session validity method
	 * @param token session token to validate
	 * @return boolean true if session is valid, false - otherwise
	 */
	boolean isValid ( String token );

	/**
	 * User profile receiving method
	 * @param token session token
	 * @return Hashtable user profile in table as name-value pairs, if profile is absent the empty table is returned.
	 */
	Hashtable getUserProfile ( String token );

	/**
	 * Get current local session of EJB
	 * @param token session token to bind
	 * @return UamsSessionWrapper wrapped local session
	 * @exception GeneralSecurityException security violation
	 * @see UamsSessionWrapper
	 */
	UamsSessionWrapper getLocalSession(String token)
		throws
			GeneralSecurityException;

}
