/*
 * Enforces a password policy held in its fields: a length range, a minimum count per character
 * class, banned substrings, an optional regular expression, exclusion of the user name, a password
 * history, and a limit on runs of identical characters. Each check is a separate public method
 * that throws UamsVerificationException at the first rule broken and returns normally otherwise.
 * The caller decides which checks to run and in what order. The short constructor sets no upper
 * length, turns off the run check and leaves the regular expression null, so checkRegexpPatterns
 * passes every password.
 */
package mellano.uamsimpl.shared.credentials.pwd;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

import java.util.BitSet;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PwdVerifier
{
    /**
     * Inclusive bounds used by checkLength; the short constructor sets the upper one to
     * Integer.MAX_VALUE, so only the minimum applies.
     */
    int m_length = 0;
    int m_maxLength = 0;
    /**
     * Minimum counts per character class enforced by countCharTypes; a value of zero switches that
     * class's check off.
     */
    int m_alph_lower_num = 0;
    int m_alph_capital_num = 0;
    int m_numeric_num = 0;
    int m_non_alph_num = 0;
    boolean m_idCheck;
	/**
	 * Length of a run of identical characters that is rejected; a value of 0 or 1 switches
	 * checkConsecutiveChars off.
	 */
	int m_check_consec_chars;
    /**
     * Banned words looked up by a trimmed, lower-cased substring, so only keys stored in lower
     * case can ever match.
     */
    HashMap m_map = null;
    /**
     * Bit i is set when some banned word has length i; checkBadPatterns only scans substrings of
     * lengths whose bit is set.
     */
    BitSet m_lengths = null;
    String m_pwdRegexpPattern = null;

    /**
     * Stores the policy as given, without checking that the minimum is below the maximum or that
     * counts are non-negative.
     */
    public PwdVerifier (int length, int maxLength, int lowAlpha, int capAlpha,
                        int numeric, int nonAlpha,
                        boolean userid, int consecchars,
						BitSet lengthSet, HashMap map, String pwdRegexpPattern)
    {
        m_length = length;
        m_maxLength = maxLength;
        m_alph_lower_num = lowAlpha;
        m_alph_capital_num = capAlpha;
        m_numeric_num = numeric;
        m_non_alph_num = nonAlpha;
        m_idCheck = userid;
		m_check_consec_chars = consecchars;
        m_lengths = lengthSet;
        m_map = map;
        m_pwdRegexpPattern = pwdRegexpPattern;
    }

    public PwdVerifier (int length, int lowAlpha, int capAlpha,
                        int numeric, int nonAlpha,
                        boolean userid,
						BitSet lengthSet, HashMap map)
    {
        m_length = length;
        m_maxLength = Integer.MAX_VALUE;
        m_alph_lower_num = lowAlpha;
        m_alph_capital_num = capAlpha;
        m_numeric_num = numeric;
        m_non_alph_num = nonAlpha;
        m_idCheck = userid;
		m_check_consec_chars = 0;
        m_lengths = lengthSet;
        m_map = map;
    }

    /**
     * Checks if password length is okay
     */
    public void checkLength(String pwd) throws UamsVerificationException
    {
        // Both bounds are inclusive: with a minimum of 8 and a maximum of 16, a 7-character
        // password fails and a 16-character one passes.
        int pwdLength = pwd.length();
        if (pwdLength < m_length)
            throw new UamsVerificationException("Password verification error: " + 
              "Password should contain at least " + m_length + " characters.");
        if (pwdLength > m_maxLength)
            throw new UamsVerificationException("Password verification error: " + 
              "Password should contain not more than " + m_maxLength + " characters.");

    }

    /**
     * counts number of charachters in each category
     */
    public void countCharTypes(String pwd) throws UamsVerificationException
    {
        int lower_alphabetic = 0;
        int capital_alphabetic = 0;
        int numeric = 0;
        int non_alphanumeric = 0;
        char ch;
        for (int i = 0; i < pwd.length(); i++)
        {
            ch = pwd.charAt(i);
            // A letter that is neither lower nor upper case is not a digit either, so it falls
            // through and counts as non-alphanumeric; for example, "aB3$" counts one in each
            // class.
            if (Character.isLetter(ch) && Character.isLowerCase(ch))
                lower_alphabetic++;
            else if (Character.isLetter(ch) && Character.isUpperCase(ch))
                capital_alphabetic++;
            else if (Character.isDigit(ch))
                numeric++;
            else
                non_alphanumeric++;
        }
        if ((lower_alphabetic < m_alph_lower_num) && m_alph_lower_num != 0)
            throw new UamsVerificationException("Password verification error: " + 
              "Password should contain at least " + m_alph_lower_num +
              " lower alphabetic characters.");
        if ((capital_alphabetic < m_alph_capital_num) &&
            m_alph_capital_num != 0)
            throw new UamsVerificationException("Password verification error: " + 
              "Password should contain at least " + m_alph_capital_num +
              " capital alphabetic characters.");
        if ((numeric < m_numeric_num) && m_numeric_num != 0)
            throw new UamsVerificationException("Password verification error: " + 
              "Password should contain at least " + m_numeric_num +
              " numeric characters.");
        if ((non_alphanumeric < m_non_alph_num) && m_non_alph_num != 0)
            throw new UamsVerificationException("Password verification error: " + 
              "Password should contain at least " + m_non_alph_num +
              " non alphanumeric characters.");
    }

    /**
     * Checks if there are no substrings in list of bad words etc
     */
    public void checkBadPatterns(String pwd) throws UamsVerificationException
    {
        int size = pwd.length();
        int j = 0 ;
        String tempStr = null;
        // Every window of every flagged length is tried. With "pass" banned (bit 4 set), "xpass1"
        // gives the windows "xpas" and then "pass", and the second one throws.
        for (int i = 1; i <= size; i++)
        {
            if (m_lengths.get(i)) //if length exists
            {
                for (j = 0; j + i <= size; j++)
                {
                    tempStr = pwd.substring(j, j + i);
                    // The trim lets a window with spaces at its edges match a shorter word, but
                    // only if the window's own length bit is set; the message quotes the untrimmed
                    // window.
                    if (m_map.get(tempStr.trim().toLowerCase()) != null)
                    {
                       throw new UamsVerificationException(
                       "Password verification error: " + 
                       "Password should not contain  : " + tempStr);
                    }
                } //for(j
            } //if length
        } //for(i
    } //checkBadPatterns

    /**
     * Checks that the password matches the configured regular expression
     */
    public void checkRegexpPatterns(String pwd) throws UamsVerificationException {
        boolean matches = false;
        if (m_pwdRegexpPattern != null) {
            try {
                // Pattern.matches requires the whole password to match, so "[a-z]+" rejects
                // "abc1". The pattern is compiled again on every call.
                matches = Pattern.matches(m_pwdRegexpPattern, pwd);
            } catch (PatternSyntaxException pse) {
                throw new UamsVerificationException("PwdVerifier >>> " + ":" + "The Password Regular-Expresion pattern is illegal:" + m_pwdRegexpPattern);
            }
            if (!matches) {
                throw new UamsVerificationException("PwdVerifier >>> " + ":" + "Password should be composed of the regular expresion pattern.");
            }
        }
    }

     /**
     * Checks if the password contains user id
     */
    public void checkUserId(String pwd, UamsUser user)
            throws UamsVerificationException
    {
        // Case-insensitive containment: with user "Bob", the password "myBOB1" is rejected.
        if (m_idCheck && (pwd.toLowerCase().indexOf(user.getName().toLowerCase()) != -1))
            throw new UamsVerificationException(
              "Password verification error: " + 
              "Password should not contain user id .");
    }

     /**
     * Checks password histroy
     */
    public void checkPasswordHistory(PasswordHistory passHist,
                                     UamsPasswordCredential cred,
                                     UamsUser user)
        throws UamsVerificationException, UamsOperationException
    {
        // The hash of the user name is the salt, so the same password stored for two users is
        // salted differently.
        int salt = user.getName().hashCode();
        passHist.checkPassword(cred, salt);
        // Adding only after checkPassword returns means a rejected password is never recorded in
        // the history.
        passHist.addPassword(cred, salt);
    }

    public void checkConsecutiveChars(String pwd) throws UamsVerificationException {

		//no need to check
		if(m_check_consec_chars <= 1) {
			return;
		}

        // For an empty or one-character password, len is -1 or 0 and the loop never runs.
        int len = pwd.length() - 1;
		int numOfChars = 1;
		for(int i = 0; i < len; ++i) {
			if(pwd.charAt(i) == pwd.charAt(i+1)) {
				++numOfChars;
				// The run counter starts at 1 for the first character. With a limit of 3, "aab"
				// passes, but "aaab" reaches 3 at the second equal pair and throws.
				if(numOfChars == m_check_consec_chars)
					throw new UamsVerificationException(
                        "Password verification error: " + 
                        "Password should not contain " + m_check_consec_chars + 
                        " identical consecutive characters");
			} else {
				numOfChars = 1;
			}
		}
	}
}
