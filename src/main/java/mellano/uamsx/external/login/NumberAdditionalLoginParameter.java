package mellano.uamsx.external.login;

/**
 * This Class defines the additional parameter for login
 */
public class NumberAdditionalLoginParameter
	extends StringAdditionalLoginParameter
{

	/**
	 * Both stay 0 when a constructor without a range is used, so an unset range reads as 0..0.
	 */
	protected long m_minValue = 0;
	protected long m_maxValue = 0;

	/**
	 * Constructor
	 * @param name parameter name
	 * @param type parameter type
	 */
	public NumberAdditionalLoginParameter(String name, int type)
	{
		super(name, type);
	}

	/**
	 * Constructor
	 * @param name parameter name
	 * @param type parameter type
	 * @param options parameter options
	 */
	public NumberAdditionalLoginParameter(
		String name,
		int type,
		String[] options)
	{
		super(name, type, options);
	}

	/**
	 * Constructor
	 * @param name parameter name
	 * @param type parameter type
	 * @param minValue parameter minimum value
	 * @param maxValue parameter maximum value
	 */
	public NumberAdditionalLoginParameter(
		String name,
		int type,
		long minValue,
		long maxValue)
	{
		super(name, type);
		// No check that minValue is at most maxValue, and options are null on this path because
		// the two-argument super constructor passes null.
		m_minValue = minValue;
		m_maxValue = maxValue;
	}

	/**
	 * Get parameter minimum value
	 * @return long the parameter minimum value
	 */

	public long getMinValue()
	{
		return m_minValue;
	}
	/**
	 * Get parameter maximum value
	 * @return long the parameter maximum value
	 */

	public long getMaxValue()
	{
		return m_maxValue;
	}
}
