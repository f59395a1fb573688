package mellano.uamsx.external.login;

/**
 * This Class defines the additional parameter for login.
 */

public class StringAdditionalLoginParameter
	implements AdditionalLoginParameter
{

	/**
	 * The no-argument constructor leaves name and options null and type 0.
	 */
	protected String m_name = null;
	protected String[] m_options = null;
	protected int m_type = 0;

    /**
     * Constructor
     */
    public StringAdditionalLoginParameter(){}
	
    /**
     * Constructor
     * @param name parameter name
     * @param type parameter type
     */
	public StringAdditionalLoginParameter(String name, int type)
	{
		// Options are null here, not an empty array, so callers of getOptions must allow for null.
		this(name, type, null);
	}

    /**
     * Constructor
     * @param name parameter name
     * @param type parameter type
     * @param options parameter options
     */
	public StringAdditionalLoginParameter(
		String name,
		int type,
		String[] options)
	{
		m_name = name;
		m_options = options;
		// Type has no setter, so it is fixed once constructed; name and options can still be
		// changed.
		m_type = type;
	}

    /**
     * Get parameter key
     * @return String parameter key
     */
	public String getName()
	{
		return m_name;
	}

    /**
     * Get parameter possible options
     * @return String[] possible values
     */
	public String[] getOptions()
	{
		// Returns the stored array itself, not a copy.
		return m_options;
	}

    /**
     * Get parameter type
     * @return int parameter type
     */
	public int getType()
	{
		return m_type;
	}

    /**
     * Set parameter name
     * @param name parameter name to set
     */
	public void setName(String name)
	{
		m_name = name;
	}

    /**
     * Set parameter options
     * @param options parameter options
     */

	public void setOptions(String[] options)
	{
		m_options = options;
	}

}
