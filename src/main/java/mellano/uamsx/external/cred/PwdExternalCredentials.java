package mellano.uamsx.external.cred;

/**
 * This class holds the validation result when validation is done using the credentials.
 * This class contains the information for the Username and Password
 */
public final class PwdExternalCredentials
{
	String m_username = null;
    char[] m_password = null;
    
    /**
     * This constructor creates an instance of the class with the given parameters.
     * @param username username 
     * @param password password
     */
    public PwdExternalCredentials( String username, char[] password )
    {
    	// Both values are stored as given, with no null check and no copy, so getPassword returns
    	// the same array the caller passed in.
    	m_username = username;
        m_password = password;
    }

    /**
     * This method returns the username 
     * @return String representing the user
     */
    public String getUsername() 
    {
    	return m_username; 
    }

    /**
     * This method returns the password provided by the user. 
     * @return character array representing the password 
     */
    public char[] getPassword() 
    { 
    	return m_password; 
    }
}
