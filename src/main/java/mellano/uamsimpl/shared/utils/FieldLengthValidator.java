package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uamsimpl.shared.constant.UamsConstants;

public class FieldLengthValidator
{

	/**
	 * constructor
	 */
	public FieldLengthValidator()
	{
	}

	/**
	 * Check that string field is not too long (at most 2000 chars).
	 *
	 * @return            true or false
	 */
	public static boolean isValidLengthString(String str)
	{
		// Null counts as valid; only the length is checked.
		boolean res = true;

		if (str != null && str.length() > UamsConstants.MAX_STRING_LENGTH) 
		{
			res = false;
		}
		
		return res;
	}

	/**
	 * Returns true if the string is longer than 2000 chars.
	 */
	public static boolean checkStrMaxLen(String str)
	{
		// Inverse of isValidLengthString: null gives false, meaning no error.
		boolean errorFlag = false;

		if ((str != null) && (str.length() > UamsConstants.MAX_STRING_LENGTH))
		{
			errorFlag = true;
		}
		return errorFlag;
	}
	
	/**
	 * Throws if the value is null or longer than 2000 chars.
	 *
	 * @throws UamsIllegalArgumentException
	 */
	public static void verifyStringParameter(String name, String value) throws UamsIllegalArgumentException
	{
		// Null and over-length values get different error codes, each with the parameter name as
		// argument.
		if (value == null)
			throw new UamsIllegalArgumentException(1700002, new String[]{name});
		else if (value.length() > UamsConstants.MAX_STRING_LENGTH)
			throw new UamsIllegalArgumentException(1700005, new String[]
			{ name });
	}
		
}
