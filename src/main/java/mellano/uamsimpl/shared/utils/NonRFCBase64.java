package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsIllegalArgumentException;

import java.util.Base64;

/**
 * Base64 text of binary data on one line, without the line breaks and the '=' padding of the RFCs,
 * so that it can stand as a value in key=value lists (PropertiesFormatter).
 */
public class NonRFCBase64
{
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().withoutPadding().encodeToString(data);
	}

	public static byte[] decode(String str) throws UamsIllegalArgumentException
	{
		try {
			return Base64.getMimeDecoder().decode(str);
		} catch (IllegalArgumentException e) {
			throw new UamsIllegalArgumentException("Invalid base64 data: " + e.getMessage());
		}
	}
}
