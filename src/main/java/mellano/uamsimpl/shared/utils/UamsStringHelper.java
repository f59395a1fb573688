package mellano.uamsimpl.shared.utils;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class UamsStringHelper
{
	/** Splits str at any of the delimiter characters, trimming the parts; null gives an empty array. */
	public static String[] getStringArray(String str, String delim)
	{
		if (str == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(str, delim);
		String[] res = new String[st.countTokens()];
		for (int i = 0; i < res.length; i++)
			res[i] = st.nextToken().trim();
		return res;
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
