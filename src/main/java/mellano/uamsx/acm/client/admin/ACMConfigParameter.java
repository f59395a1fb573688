package mellano.uamsx.acm.client.admin;

import mellano.uams.UamsIllegalArgumentException;

/**
 * An ACM configuration parameter. Types: 0 string, 1 string array, 2 int, 3 int array, 4 boolean.
 */
public interface ACMConfigParameter
{
	public String getName();
	public String getGroup();
	public String getDescription();
	public String getDefaultValue();
	public String getKey();
	public String getValue();
	public void setValue(String val) throws UamsIllegalArgumentException;
	public int getType();
	public int getIntMinValue();
	public int getIntMaxValue();
	public String[] getValidValues();
	public void resetToDefault();
}
