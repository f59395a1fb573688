package mellano.uams;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Common utilities used by several UAMS services.
 * 
 * The utilities are: Random password generator it randomly selects characters
 * from a legal set until the length is met. User name generator it creates a
 * user name from two words, using a seed to vary the result.
 */
public class UamsUtils {

	/** the set of chars legal when generating randomly */
	protected static final String LEGAL_CHARS = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "abcdefghijklmnopqrstuvwxyz"; 

	/**
	 * 62 characters: digits, upper and lower case letters.
	 */
	private static final int LEGAL_CHARS_LEN = LEGAL_CHARS.length();

	/** possible delimiters for names */
	protected static final String[] DELIMITERS = { "", "_", "-", "#" };

	/** how many bits we need to represent all delimiters */
	private static final int DELIMITER_BITS = (int) (Math.log((double) DELIMITERS.length) / Math.log(2.0F));

	/** max number of identical names to try */
	protected static final int MAX_IDENTICAL_NAMES = 100;

	/**
	 * Generates a random password with the legal characters and of a given length.
	 * 
	 * @param length the number of characters to generate.
	 * 
	 * @return the randomly generated password.
	 */
	public static String generatePassword(int length) {
		// Each character is drawn uniformly from the 62; a length of 0 or less gives an empty
		// string.
		Random rand = new SecureRandom();

		String pwd = new String();
		for (int i = 0; i < length; ++i)
			pwd += String.valueOf(LEGAL_CHARS.charAt(rand.nextInt(LEGAL_CHARS_LEN)));

		return pwd;
	}

	/**
	 * Generates a name from two words. The low bits of the seed select the
	 * delimiter and which word is truncated and which comes first; the rest of
	 * the seed determines how many characters of the truncated word are used.
	 * If the name would exceed the max length, the words are shortened and a
	 * numeric suffix taken from the seed is appended.
	 * 
	 * @param words      a String array consisting of 2 names
	 * @param seed       the algorithm seed which is used to generate the name
	 * @param maxLength  the max length allowed
	 * @return a pseudo-name based upon the above algorithm, or null if none fits
	 */
	public static String generateUserName(String[] words, int seed, int maxLength) {
		String userName = new String();

		// Needs at least two non-empty words; only the first two take part.
		if (words.length < 2 || "".equals(words[0]) || "".equals(words[1]))
			return null;

		// work with a copy of words, don't want to ruin the original.
		String[] name = new String[words.length];
		System.arraycopy(words, 0, name, 0, words.length);

		int strBits = 1;
		// prepare to work with mask method:
		int base = 1 << (strBits << 1) + DELIMITER_BITS; // maxVal of seed
		// For seed 37: seed becomes 53, value 5, delimiter 1 ("_"), word 0 truncated and placed
		// first, 53 / 16 = 3 characters.
		seed += base;

		int value = seed % base;
		int delimiterIdx = value & mask(DELIMITER_BITS, 0);
		int truncatedWordIdx = 1 - ((value & mask(strBits, strBits + DELIMITER_BITS)) >> DELIMITER_BITS);
		int firstWordIdx = (value & mask(strBits, strBits * 2 + DELIMITER_BITS))
				>> (DELIMITER_BITS + strBits);
		String firstWord = new String(name[firstWordIdx]);
		String truncatedWord = new String(name[truncatedWordIdx]);

		int numOfChars = (seed / base);

		// could happen, if both words are of the same length
		if ((numOfChars == truncatedWord.length())
				&& (numOfChars == Math.max(numOfChars, name[1 - truncatedWordIdx].length()))) {
			// make some room
			truncatedWord += "1";
			numOfChars++;
		}

		// E.g. "john"/"smith" with seed 37: 5 + 1 + 3 = 9, giving "joh_smith" when it fits.
		int estimatedLen = name[1 - truncatedWordIdx].length() + DELIMITERS[delimiterIdx].length() + numOfChars;
		if (estimatedLen > maxLength) {
			// number of digits in the numeric suffix
			int numbers;
			// Digits in the original seed; seeds below 10 count as 1, which also keeps 0 out of
			// the logarithm.
			if ((seed < base + 10))
				numbers = 1;
			else
				numbers = (int) Math.log10(seed - base) + 1;
			// Characters of the truncated word that fit beside the suffix; for maxLength 8 in the
			// example, 8 - (9 + 2) + 3 = 0.
			int needed = maxLength - (estimatedLen + numbers) + numOfChars;

			if (truncatedWordIdx == firstWordIdx && needed <= 0) {
				// the suffix replaces the other word
				name[1 - truncatedWordIdx] = String.valueOf(seed - base);
				int diff = maxLength - numbers - DELIMITERS[delimiterIdx].length();

				if (truncatedWord.length() > diff) {
					if (diff >= 0)
						truncatedWord = truncatedWord.substring(0, diff);
					else {
						// no room left for the truncated word at all
						if (name[1 - truncatedWordIdx].length() + diff >= 0)
							return name[1 - truncatedWordIdx];
						else
							return null;
					}
				}
			} else if (needed < 0) {
				// shorten the other word and use the suffix alone
				int diff = name[1 - truncatedWordIdx].length() + needed;
				if (diff < 0)
					return null;
				name[1 - truncatedWordIdx] = name[1 - truncatedWordIdx].substring(0, diff);

				truncatedWord = String.valueOf(seed - base);
			} else {
				// Cut to the room left, followed by the original seed as a suffix.
				truncatedWord = concat(truncatedWord, needed) + String.valueOf(seed - base);
			}
		} else {
			// concat repeats a word that is shorter than requested.
			truncatedWord = concat(truncatedWord, numOfChars);
		}

		// now we got the elements ready
		// the trimmed word (truncated+number)
		// the other word (base)
		// the delimiter
		if (firstWordIdx == truncatedWordIdx) {
			userName = truncatedWord;
			userName += DELIMITERS[delimiterIdx];
			userName += name[1 - truncatedWordIdx];
		} else {
			userName = name[1 - truncatedWordIdx];
			userName += DELIMITERS[delimiterIdx];
			userName += truncatedWord;
		}

		// clean up
		firstWord = null;
		truncatedWord = null;
		name = null;

		return userName;
	}

	/**
	 * Concatenates @size chars from the word. will use inner concatenations until
	 * the word is big enough; and then it'll return its first @size chars.
	 * 
	 * @param word the word to concat
	 * @param size the number of chars concatenate
	 * @return the repeated word cut to size chars, or "" for an empty word
	 */
	static String concat(String word, int size) {
		// E.g. concat("ab", 5) gives "ababa".
		String result = null;
		if (word == null || word.length() == 0)
			return "";
		else if (size > word.length())
			result = word + concat(word, size - word.length());
		else
			result = word.substring(0, size);

		return result;
	}

	/**
	 * Construct a bit mask
	 * 
	 * @param howManyBits how many bits are set in the mask
	 * @param fromWhere   the mask is shifted left by fromWhere - 1 (or 0 if 0)
	 * @return the mask created.
	 */
	private static int mask(int howManyBits, int fromWhere) {
		// fromWhere is a 1-based bit position: mask(2, 0) is 3, mask(1, 3) is 4.
		return ((1 << howManyBits) - 1) << ((fromWhere == 0) ? 0 : fromWhere - 1);
	}
}
