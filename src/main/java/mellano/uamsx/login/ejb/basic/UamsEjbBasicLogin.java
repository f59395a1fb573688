package mellano.uamsx.login.ejb.basic;

import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;

import javax.ejb.EJBObject;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Remote interface for Enterprise Bean: UamsEjbBasicLogin
 * */
public interface UamsEjbBasicLogin
    extends EJBObject
{
    /**
     * Logon method
     * @param user - user name
     * @param password - password
     * @return String - session token
     */
    String login( String user, char[] password )
        throws RemoteException, LoginException,
               FailedLoginException,
               CredentialExpiredException;

    /**
     * Logon method
     * @param user - user name
     * @param password - password
     * @param ticket - ticket string
     * @return String - session token
     */
    String login( String user, char[] password, String ticket )
        throws RemoteException,
               FailedLoginException,
               CredentialExpiredException,
               LoginException;

    /**
     * Logon method
     * @param user - user name
     * @param password - password
     * @param newPassword - new password
     * @param ticket - ticket string
     * @return String - session token
     */
    String login( String user, char[] password, char[] newPassword, String ticket )
        throws RemoteException,
               FailedLoginException,
               LoginException,
               InvalidParameterSpecException;

    /**
     * Logon method
     * @param user - user name
     * @param password - password
     * @param newPassword - new password
     * @param ticket - ticket string
     * @param extraData - extra data string
     * @return String - session token
     */
    String login( String user, char[] password, char[] newPassword, String ticket, String extraData )
        throws RemoteException,
               FailedLoginException,
               LoginException,
               InvalidParameterSpecException;
	
    /**
     * Logoff method
     * @param token - session token to logoff
     * @return boolean - true if logoff performed successefully, false - otherwise
     */
    boolean logout( String token )
        throws RemoteException;

	/**
	 * Session validity method
	 * @param token - token session token to validate
	 * @return boolean - true if session is valid, false - otherwise
	 * */
	boolean isValid ( String token )
		throws RemoteException;
	/**
	 * User profile receiving method
	 * @param token - token session token
	 * @return Hashtable - user profile in table as name-value pairs, if profile is absent the empty table is returned.
	 * Note!!! write methods are may not be applied to the result table
	 * */
	Hashtable getUserProfile ( String token )
		throws RemoteException;
	
	/**
	 * Get current local session ID of EJB
	 * @param token - token session token to bind
	 * @return UamsSessionWrapper - wrapped local session Id
	 */
	UamsSessionWrapper getLocalSession(String token)
		throws RemoteException, GeneralSecurityException;
}
