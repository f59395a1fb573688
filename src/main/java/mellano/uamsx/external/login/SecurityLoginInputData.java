package mellano.uamsx.external.login;

import mellano.uamsx.external.io.SecuritySerializable;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class represents the data needed for users to sign on
 */
public final class SecurityLoginInputData
	implements Serializable, SecuritySerializable
{

    private String m_user;
    private char[] m_password;
    private String m_ticket;
    private Map    m_data;

    /**
     * Constructor of the class
     *
     * @param user The username used for authentication
     * @param password the password used for authentication
     */
    public SecurityLoginInputData( String user, char[] password )
    {
        // The shorter constructors supply a fresh empty Hashtable, so the property methods work
        // without extra data. There, null property names or values make put throw
        // NullPointerException.
        this( user, password, null, new Hashtable() );
    }

    /**
     * Constructor of the class
     *
     * @param user The username used for authentication
     * @param password the password used for authentication
     * @param ticket Logon ticket ( can be null )
     */
    public SecurityLoginInputData( String user, char[] password,
                                   String ticket )
    {
        this( user, password, ticket, new Hashtable() );
    }

    /**
     * Constructor of the class
     *
     * @param user The username used for authentication
     * @param password the password used for authentication
     * @param ticket Logon ticket ( can be null )
     * @param extraData a Map of data provided to the login
     */
    public SecurityLoginInputData( String user, char[] password,
                                   String ticket, Map extraData )
    {
        m_user = user;
        m_password = password;
        m_ticket = ticket;
        // Stored as given. If extraData is null, getProperty, setProperty and removeProperty throw
        // NullPointerException.
        m_data = extraData;
    }

    /**
     * Getter of user name
     *
     * @return The user name
     */
    public String getUsername()
    {
        return m_user;
    }

    /**
     * A getter of the user password
     *
     * @return The password
     */
    public char[] getPassword()
    {
        return m_password;
    }

    /**
     * A getter of the ticket data
     *
     * @return The ticket
     */
    public String getTicket()
    {
        return m_ticket;
    }

    /**
     * Returns additional data that security layer may store
     * inside it for later use
     *
     * @param property Your property id
     */

    public Object getProperty( String property )
    {
        // Returns null for an absent key.
        return m_data.get( property );
    }

    /**
     * Sets additional data that security layer may store
     * inside it for later use
     *
     * @param property Your property id
     * @param value The value to store
     */
    public Object setProperty( String property, Serializable value )
    {
        // Returns the previous value for the key, or null if there was none.
        return m_data.put( property, value );
    }

    /**
     * Removes additional data from this object
     *
     * @param property The property id to remove
     */
    public Object removeProperty( String property )
    {
        return m_data.remove( property );
    }

    /**
     * Gets the map representing all additional
     * properties of this object
     *
     * @return A map containing additional properties
     *         of this object
     */
    public Map getProperties()
    {
        // The live map, so changes made through it are seen by the property methods and the
        // reverse.
        return m_data;
    }

}
