package mellano.uamsx.external.login;

import mellano.uamsx.external.io.SecuritySerializable;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents the security login context
 * Calls the operation with this object that holds
 * all the necessary fields that the interceptor must use
 * in the login operation. <BR /><BR /> This object is used
 * to maintain the state between the call to login and the
 * call to complete ( if a callback is needed ) and must
 * be allowed to pass through all the interceptors that were
 * defined by the implementations so that they can also
 * maintain their state with it.
 */
public final class SecurityLoginContext
	implements Serializable, SecuritySerializable
{
	static final long serialVersionUID = -188826398546863446L;

    /**
     * The login was successful and the session was created
     */
    public static final int COMPLETE = 1;
    /**
     * Continue is required to complete the login process
     */
    public static final int CONTINUE_NEEDED = 2;
    /**
     * The login has failed, no further actions can be made,
     * even the CallbackHandler cannot be invoked
     */
    public static final int FAILURE = 3;
    /**
     * The Security Layer has rejected the login operation
     */
    public static final int REJECTED = 4;

    /**
     * Starts at 0, which is none of COMPLETE, CONTINUE_NEEDED, FAILURE or REJECTED, until
     * setStatus is called.
     */
    private int m_status = 0;
    private String m_session = null;
    /**
     * Profile, error and roles stay null until their setters run. When the context is serialized,
     * the profile map's contents must be serializable too.
     */
    private Map m_profile = null;
    private String m_error = null;
    private Hashtable m_properties = null;
    private String[] m_rolesList = null;

    /**
     * Constructor of the class
     */
    public SecurityLoginContext()
    {
    	// Created once and never replaced, since there is no setter, so getProperties never
    	// returns null. Being a Hashtable, it rejects null keys and values.
    	m_properties = new Hashtable();
    }

    /**
     * Sets the status of the login operation. One of COMPLETE,
     * CONTINUE_NEEDED, FAILURE, REJECTED.
     */
    public void setStatus( int status )
    {
        // Any int is accepted; nothing restricts it to the four constants.
        m_status = status;
    }

    /**
     * Gets the current status of the login operation
     */
    public int getStatus()
    {
        return m_status;
    }

    /**
     * Sets the native ( the one that is used by the Security
     * Layer inside JAZN ) session token that is used
     * internally to restore the context from a remote
     * invocation. Note that by this method it is not
     * implied how does the API pass this token from client
     * to server and back.
     */
    public void setNativeToken( String token )
    {
        m_session = token;
    }

    /**
     * Gets the native ( the one that is used by the Security
     * Layer inside JAZN ) session token that is used
     * internally to restore the context from a remote
     * invocation. Note that by this method it is not
     * implied how does the API pass this token from client
     * to server and back.
     */
    public String getNativeToken()
    {
        return m_session;
    }

    /**
     * Sets User's profile in the form of Map. This method is one of
     * the mechanisms to pass the User's profile information between
     * the client and the server in the remote environment.
     */
    public void setUserProfile( Map profile )
    {
        // The map is stored by reference, not copied.
        m_profile = profile;
    }

    /**
     * Gets User's profile in the form of Map. This method is one of
     * the mechanisms to pass the User's profile information between
     * the client and the server in the remote environment.
     */
    public Map getUserProfile()
    {
        return m_profile;
    }

    /**
     * Gets a human readable error message describing the reasons of the
     * login failure if status is FAILURE. This method can be used in case
     * of login/logout methods. This message is used for log writing and
     * it is not intended to be shown to the end user.
     *
     * @return An not localized text message describing the failures of the
     *         login operation
     */
    public String getErrorMessage()
    {
        return m_error;
    }

    /**
     * Gets a human readable error message describing the reasons of the
     * login failure if status is FAILURE. This method can be used in case
     * of login/logout methods. This message is used for log writing and
     * it is not intended to be shown to the end user.
     *
     * @param L localization context
     * @return An not localized text message describing the failures of the
     *         login operation
     */
    public String getErrorMessage( Locale L )
    {
    	String message = null;
    	
        // The locale is ignored; the result equals getErrorMessage() and is null if no message was
        // set.
        message = getErrorMessage();    	
    	return message;
    }
        
    /**
     * Sets the informational message that describes the error condition occured in
     * login process.
     *
     * @param errMessage An informational message describing the error
     */
    public void setErrorMessage( String errMessage )
    {
        m_error = errMessage;
    }

    /**
     * Gets the properties Map that serves as additional communication channel
     * between the login callbacks at different stages of authentication
     * @return Properties map
     */
    public Map getProperties()
    {
        // This is the live internal table, shared by every login step that receives this context.
        // SumSecurityCallback reads "login.username", "client.host" and "sum.login.env" from it
        // for its log lines.
        return m_properties;
    }

    /**
     * Sets the roles list of the user
     * @param rolesList The roles list of the user
     */
    public void setRolesList( String[] rolesList )
    {
        // Stored as given, so later changes to the caller's array show through getRolesList.
        m_rolesList = rolesList;
    }

    /**
     * Gets the roles list of the user
     * @return The roles list of the user
     */
    public String[] getRolesList()
    {
        return m_rolesList;
    }
}
