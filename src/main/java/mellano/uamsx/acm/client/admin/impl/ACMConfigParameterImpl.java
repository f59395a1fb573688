/*
 * Holds one configuration parameter's metadata and its current value as a string, and validates
 * new values according to the numeric type code given at construction. Integer types are checked
 * against the minimum and maximum bounds, booleans are normalised to true or false, and strings
 * and string arrays are accepted as given.
 */
package mellano.uamsx.acm.client.admin.impl;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uamsx.acm.client.admin.ACMConfigParameter;

import java.util.StringTokenizer;

/**
 * Implementation of the <code>ACMConfigParameter</code> interface.
 */
public class ACMConfigParameterImpl implements ACMConfigParameter
{
	/**
	 * Type code as produced by the admin module's parseType; setValue rejects any code outside 0
	 * to 4.
	 */
	protected int type;
	protected int minVal;
	protected int maxVal;
	protected String name;
	protected String group;
	protected String description;
	protected String key;
	/**
	 * Null until setValue or resetToDefault is first called.
	 */
	protected String val;
	protected String defVal;
	protected String[] valSet;
	
	/**
	 * Paired by index with falseStringValues; setValue checks both lists at each index, so the two
	 * must stay the same length.
	 */
	public static final String trueStringValues[] = {"true", "yes", "y", "1", Boolean.TRUE.toString()}; 
	public static final String falseStringValues[] = {"false", "no", "n", "0", Boolean.FALSE.toString()};
	
	public ACMConfigParameterImpl(String name, String group,
								  String description,
								  int type,
								  String key,
								  String defVal,
								  int minVal,
								  int maxVal,
								  String valSet[])
	{
		this.type = type;
		this.minVal = minVal;
		this.maxVal = maxVal;
		this.name = name;
		this.group = group;
		this.description = description;
		this.key = key;
		this.defVal = defVal;
		this.valSet = valSet;
	}
    public String getName()
    {
        return name;
    }
    public String getGroup()
    {
    	return group;
    }
    public String getDescription()
	{
        return description;
	}
    public String getDefaultValue()
	{
        return defVal;
	}
    public String getKey()
	{
        return key;
	}
    public String getValue()
	{
        return val;
	}
    public void setValue(String val) throws UamsIllegalArgumentException
	{
        if (val == null)
            throw new UamsIllegalArgumentException("Can not set null value.");
        // A rejected value throws before assignment, so the previous value stays in place.
        switch (type)
        {
            case 0: // string
                this.val = val;
                break;
            case 1: // string array
                this.val = val;
                break;
            case 2: // int
                checkInt(val);
                this.val = val.trim();
                break;
            case 3: // int array, comma separated
                // Each comma-separated item is trimmed and range-checked, but the original string
                // is stored, e.g. "1, 5" with bounds 1 to 10 is stored as "1, 5"; an empty string
                // has no items and is accepted.
                StringTokenizer st = new StringTokenizer(val, ",");
                while (st.hasMoreTokens())
                {
                    String temp = st.nextToken().trim();
                    checkInt(temp);
                }
                this.val = val;
                break;
            // Accepted words are matched ignoring case and stored as "true" or "false". Any other
            // word is rejected and leaves the current value unchanged.
            case 4: // boolean
                // For example, YES becomes true and 0 becomes false.
                for (int i = 0; i < trueStringValues.length; i++)
                {
                    if (trueStringValues[i].equalsIgnoreCase(val))
                    {
                        this.val = Boolean.TRUE.toString();
                        return;
                    }
                    if (falseStringValues[i].equalsIgnoreCase(val))
                    {
                        this.val = Boolean.FALSE.toString();
                        return;
                    }
                }
                throw new UamsIllegalArgumentException("Can not set " + val +
                        " as a boolean value.");
            default:
                throw new UamsIllegalArgumentException("Unknown parameter type.");
        }
	}

    /**
     * Parses the text as given and enforces minVal and maxVal inclusively, e.g. with bounds 1 to
     * 10 the value 10 passes and 11 fails; non-numeric text is reported as a type error.
     */
    private void checkInt(String val) throws UamsIllegalArgumentException
    {
        try
        {
            int i = Integer.parseInt(val);
            if (i < minVal || i > maxVal)
                throw new UamsIllegalArgumentException("Integer value of " + val +
                        " is out of allowed range.");
        }
        catch (NumberFormatException e)
        {
            throw new UamsIllegalArgumentException("Can not set " + val +
                    " as an integer value.");
        }
    }
    public int getType()
    {
        return type;
    }
    public int getIntMinValue()
    {
        return minVal;
    }
    public int getIntMaxValue()
    {
        return maxVal;
    }
    public String[] getValidValues()
    {
        return valSet;
    }
    /**
     * Restores the default without running the type checks in setValue.
     */
    public void resetToDefault()
    {
        val = defVal;
    }
}
