package mellano.uamsimpl.shared.credentials.pwd;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

import java.security.SecureRandom;
import java.util.BitSet;

/**
 * Class PwdGenerator is a utility for a random generation of a regular 
 * password (random sequence of alphanumerical characters and the most 
 * widely supported nonalphanumerical characters).
 * The random generator used is the SecureRandom one.
 * The number of capital, small, numeric and non-alphanumeric characters in the generated password meets the strength 
 * criteria defined by PwdVerifier instance (the one provided on initiation).
 * If the length of the pwd defined by initiating PwdVerifier is found to be less than required by these criteria, 
 * the latter determines the length of the password.
 * The resulting password is also checked against the bad patterns and the user id by the PwdVerifier.
 * The PwdGenerator produces random passwords until a non-rejected one is found.
 * To be used as an initially generated password.
*/
public class PwdGenerator
{
	protected static final String CAP_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	protected static final String LOW_CHARS = "abcdefghijklmnopqrstuvwxyz";
	protected static final String NUM_CHARS = "1234567890";
	
	protected static final String NONALPHA_CHARS = "~!@#$%^&*()_+|=-[]{}'.,:;?<>";
	protected static final String ALGORITHM = "SHA1PRNG";
	
	protected static final String ALL_CHARS = CAP_CHARS + LOW_CHARS + NUM_CHARS;
	
	public final String PN_RANDOM_ALGORITHM_NAME = "pwd.generator.random.algorithm";
	
	protected String DEFAULT_RANDOM_ALGORITHM = ALGORITHM;
	
	PwdVerifier m_verifier;
	int m_length;
    int m_allLength;
	SecureRandom m_rand;

	public PwdGenerator(PwdVerifier pwdVerifier) throws UamsOperationException
	{
		String algorithm = UamsSystem.getProperty(PN_RANDOM_ALGORITHM_NAME, DEFAULT_RANDOM_ALGORITHM);
		try {
			m_rand = SecureRandom.getInstance(algorithm);
		}catch (Exception e ){
			String msg = UamsException.getNestedMessage(" PwdGenerator >> Cann't create random instance .",e);		
      		System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		m_verifier = pwdVerifier;
        int count = m_verifier.m_alph_capital_num + m_verifier.m_alph_lower_num + m_verifier.m_non_alph_num + m_verifier.m_numeric_num;
		m_length = Math.max(count, pwdVerifier.m_length);
		m_allLength = CAP_CHARS.length() + LOW_CHARS.length() + NUM_CHARS.length();
        }

	protected void GeneratePwd(StringBuffer buf, BitSet bitset)
    {
        SetChars(m_verifier.m_alph_capital_num, CAP_CHARS, buf, bitset);
        SetChars(m_verifier.m_alph_lower_num, LOW_CHARS, buf, bitset);
        SetChars(m_verifier.m_numeric_num, NUM_CHARS, buf, bitset);
        SetChars(m_verifier.m_non_alph_num, NONALPHA_CHARS, buf, bitset);
    }
    
    
 	public String generatePwdTemplate(int length){
		String pwd= new String();
		for (int i = 0; i < length; i++){
			pwd += String.valueOf(ALL_CHARS.charAt(Math.abs(NextRandInt(m_allLength))));
		}
		return pwd;
    }

	public String GeneratePassword(UamsUser user)
	{
		StringBuffer password = new StringBuffer(generatePwdTemplate(m_length));
		BitSet bitSet = new BitSet(m_length);
		boolean done;
		String pwd;
		do
		{
			done = false;
			bitSet.xor(bitSet);
			GeneratePwd(password, bitSet);
            pwd = password.toString();
            try
            {
                m_verifier.checkBadPatterns(pwd);
                m_verifier.checkUserId(pwd, user);
                done = true;
            }
            catch (UamsVerificationException e)
            {
            }
        } while (!done);
        
		return pwd;
	}

	protected int NextLocation(BitSet bitSet)
	{
		int loc = NextRandInt(m_length);
		while (bitSet.get(loc) == true)
		{
			loc++;
			loc %= m_length;
		}
		bitSet.set(loc);
		return loc;
	}

	protected int NextRandInt(int len)
    {
        // mask the sign bit, Math.abs(Integer.MIN_VALUE) stays negative
        return ((m_rand.nextInt() & Integer.MAX_VALUE) % len);
    }    


	protected void SetChars(int count, String chars, StringBuffer pwd, BitSet bitSet)
	{
		int len = chars.length();
		while (count-- > 0)
		{
			char ch = chars.charAt(NextRandInt(len));
			pwd.setCharAt(NextLocation(bitSet), ch);
		}
		return;
	}
}
