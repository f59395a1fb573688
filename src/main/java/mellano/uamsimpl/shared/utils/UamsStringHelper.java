package mellano.uamsimpl.shared.utils;

/**
 * String helpers.
 */
public class UamsStringHelper
{
	/** Splits str at any of the delimiter characters, trimming the parts; null gives an empty array. */
	public static String[] getStringArray(String str, String delim)
	{
		return (str == null) ? new String[0] : StringParseHelper.parseStringArray(str, delim);
	}

	/** Pads str with spaces on the right up to len characters. */
	public static String rightPad(String str, int len)
	{
		StringBuffer sb = new StringBuffer(str == null ? "" : str);
		while (sb.length() < len)
			sb.append(' ');
		return sb.toString();
	}
}
