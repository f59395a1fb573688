package mellano.uamsx.external.login;

import java.util.Locale;

/**
 * This class holds the additional login data parameters
 */
public class AdditionalLoginDataImpl implements AdditionalLoginData
{
	/**
	 * Thrown away and rebuilt by no method here; the instance is immutable apart from the shared
	 * parameter array.
	 */
	static final long serialVersionUID = 7459781647873859084L;
	
	protected String m_message;
	protected AdditionalLoginParameter[] m_additionalLoginParams;

	/**
	 * constructor
	 * @param message Message
	 * @param additionalLoginParams Additional Parameters
	 */
	public AdditionalLoginDataImpl(
		String message,
		AdditionalLoginParameter[] additionalLoginParams)
	{
		m_message = message;
		// The array is kept by reference, so both getParameters overloads return the caller's
		// array and changes made through either side are shared.
		m_additionalLoginParams = additionalLoginParams;
	}

	/**
	 * This method returns message string 
	 * @return String representing the message string
	 */
	public String getMessage()
	{
		return m_message;
	}
	
	/**
	 * This method returns message string 
	 * @param locale Locale to used 
	 * @return String representing the message string
	 */
	public String getMessage(  Locale locale )
	{
		// The locale is ignored; every locale gets the same message as getMessage().
		return m_message;
	}
	
	/**
	 * This method returns Addition Login Parameters. 
	 * @return  AdditionalLoginParameter representing the Login Parameter
	 */
	public AdditionalLoginParameter[] getParameters()
	{
		return m_additionalLoginParams;
	}
	
	/**
	 * This method returns Addition Login Parameters. 
	 * @param locale Locale to used 
	 * @return  AdditionalLoginParameter representing the Login Parameter
	 */
	public AdditionalLoginParameter[] getParameters(  Locale locale )
	{
		// The locale is ignored here too; the same array is returned for every locale.
		return m_additionalLoginParams;
	}
}
