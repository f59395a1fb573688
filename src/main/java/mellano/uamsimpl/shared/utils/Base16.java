package mellano.uamsimpl.shared.utils;

/**
 * The Base16 is used to translate bytes into hexdecimal characters and vice
 * versa.
 */
public class Base16
{

	/**
	 * must contain 16 chars.
	 */
	private static String ALPHABET = "0123456789ABCDEF";

	/**
	 * Translate the array of bytes into string of hex chars. Each byte is
	 * represented by two hex chars.
	 */
	public static String encode(byte[] data)
	{
		StringBuffer sb = new StringBuffer(data.length * 2);

		for (int i = 0; i < data.length; i++)
		{
			int val = data[i];
			// Only the low four bits of each shift are used, so sign extension of a negative byte
			// does no harm: byte -1 encodes as "FF".
			sb.append(ALPHABET.charAt((val >> 4) & 0xf)).append(ALPHABET
			    .charAt(val & 0xf));
		}
		return sb.toString();
	}

	/**
	 * Translates string of hex charactes into array of bytes.
	 * Returns null if the string is not a valid hex string.
	 */
	public static byte[] decode(String str)
	{
		str = str.trim();
		int length = str.length();

		byte[] buf = new byte[str.length() / 2];
		int hi, low;
		int i = 0;
		int j = 0;
		// Lowercase digits stop the loop, and an odd length leaves j one short; both give null,
		// e.g. "ABC". An empty string gives an empty array.
		while (j < length - 1)
		{
			hi = ALPHABET.indexOf(str.charAt(j++));
			low = ALPHABET.indexOf(str.charAt(j++));

			if ((hi == -1) || (low == -1))
			{
				// something wrong with the string
				return null;
			}
			buf[i++] = (byte) (hi << 4 ^ low);
		}

		if (j == length) { return buf; }

		return null;
	}
}
