package mellano.uamsimpl.shared.credentials;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * DigestCredential - this is a generic password credential for passwords which
 * are already digested. this class can be used to create a UamsPasswordCredential, if the password supplied is plain text, it first gets digested
 * and then compared against the given in the establish point. this class can also
 * be given already digested passwords, this being the case the client is responsible
 * of using the standard digest defined, in order for validation to work.
 */
public class DigestCredential  implements UamsExpirableCredential
{
	/**
  * DigestCredential: serialVersionUID
  */
 static final long serialVersionUID = -2975419891486827188L;

	public static final String PN_DIGEST_ALGORITHM	= "policy.digest.algorithm";
	
	/**
	 * Default digest algorithm
	 */
	public static final String DEFAULT_DIGEST_ALGORITHM = "SHA";
	
	/**
	 * User defined digest algorithm
	 */
	protected static String m_digestAlgorithm = DEFAULT_DIGEST_ALGORITHM;
	
	/**
	 * The real digest
	 */
	protected byte[] m_digest;
	
	/**
	 *  this is the salt used in the hash operation.
	 */
	protected transient int m_salt = 0;
	
	/**
	 * The expiration data.
	 */
    protected long m_expiration = 0;

	static
	{
		m_digestAlgorithm = UamsSystem.getProperty(PN_DIGEST_ALGORITHM, DEFAULT_DIGEST_ALGORITHM);
	}
    
	//-------------------------------------------------------------------------
	
	public DigestCredential() throws UamsOperationException
	{
	}
	
	public DigestCredential(String password) throws UamsOperationException
	{
		this(new UamsPasswordCredential(password));
	}
	
	public DigestCredential(String password, long expiration) throws UamsOperationException
	{
		this(new UamsPasswordCredential(password, expiration));
	}
	
	/**
	 * This constructor receive an array of bytes that was already digested and
	 * encoded. the salt is taken from the first 4 bytes of the digest.
	 * @param hashedPassword the digested password.
	 */
	public DigestCredential(byte[] hashedPassword)
	{
		this(hashedPassword, 0);
		generateSalt(); 
	}
	
	/**
	 * This constructor receive an array of bytes that was already digested and
	 * encoded. the rest of the data should be provided as well.
	 * @param hashedPassword the digested password.
	 * @param salt the salt to use when checking
	 */
	public DigestCredential(byte[] hashedPassword, int salt)
	{
		m_salt = salt;
		UamsPasswordCredential pc = new UamsPasswordCredential("dummy");
		
		m_digest = hashedPassword;
		m_expiration = pc.getExpiration();
	}
	
	/**
	 * This constructor receive an array of bytes that was already digested and
	 * encoded. the rest of the data should be provided as well.
	 * @param hashedPassword the digested password.
	 * @param expiration the expiration time
	 */
	public DigestCredential(byte[] hashedPassword, long expiration)
	{
		this(hashedPassword, expiration, 0);
		generateSalt();
	}
	
	/**
	 * This constructor receive an array of bytes that was already digested and
	 * encoded. the rest of the data should be provided as well.
	 * @param hashedPassword the digested password.
	 * @param expiration the expiration time
	 * @param salt the salt to use when checking
	 */
	public DigestCredential(byte[] hashedPassword, long expiration, int salt)
	{
		m_digest = hashedPassword;
		m_expiration = expiration;
		m_salt = salt;
	}
	
	/**
	 * This constructor receives the plain password in form of UamsPasswordCredential
	 * and digests it.
	 * @param password the plain password
	 */
	public DigestCredential(UamsPasswordCredential password) throws UamsOperationException
	{
		this(password, (new SecureRandom()).nextInt());
	}
	
	/**
	 * This constructor receives the plain password in form of UamsPasswordCredential
	 * and digests it.
	 * @param password the plain password
	 * @param salt the salt to use
	 */
	public DigestCredential(UamsPasswordCredential password, int salt) throws UamsOperationException
	{
		m_salt = salt;
		m_digest = hashPassword(password.getPassword());
		m_expiration = password.getExpiration();
	}

	private void generateSalt()
	{
		//RUN ON THE FOUR FIRST VALUES OF THE HASH AND GET THEIR INT VALUE
		m_salt = ((m_digest[0] & 0xFF) << 24)
			| ((m_digest[1] & 0xFF) << 16)
			| ((m_digest[2] & 0xFF) << 8)
			| ((m_digest[3] & 0xFF));
		
	}
	
	private byte[] hashPassword(String password) throws UamsOperationException
	{
		try 
		{
			MessageDigest md = MessageDigest.getInstance(m_digestAlgorithm);
			
			//UPDATE THE DIGEST WITH THE SALT
			md.update((byte)(m_salt >> 24));
			md.update((byte)(m_salt >> 16));
			md.update((byte)(m_salt >> 8));
			md.update((byte)m_salt);
			
			//UPDATE THE DIGEST WITH THE PASSWORD
			for (int i = 0; i < password.length(); i++)
			{
				char ch = password.charAt(i);
				
				md.update((byte)ch);
				md.update((byte)(ch >> 8));
			}
			
			//COMPLETE THE DIGEST
			byte[] digest = md.digest();
			//SET THE SALT AS THE FIRST 4 BYTES OF THE FINAL HASH.
			byte[] ret = new byte[digest.length + 4];
			ret[0] = (byte)((m_salt >> 24) & 0xFF);
			ret[1] = (byte)((m_salt >> 16) & 0xFF);
			ret[2] = (byte)((m_salt >> 8) & 0xFF);
			ret[3] = (byte)(m_salt & 0xFF);
			System.arraycopy(digest, 0, ret, 4, digest.length);
			
			return ret;
		}
		catch (Exception e)
		{
			String msg = UamsException.getNestedMessage("Couldn't make digest of password ", e);
	    	System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}
	
	/**
	 * If the password for this server credential is the same as the password in the
	 * user credential, return 0 (or 1 if this credential has expired),
	 * else return 2.
	 * @param cred the user credential to compare.
	 * @return 0 if the user credential contains the same password as the password
	 * of this class and it hasn't expired yet, 1 if it matches but has expired,
	 * otherwise 2 (failure).
	 */
	public int check(UamsCredential cred)
	{
		int result = 2;

		if (! (cred instanceof UamsPasswordCredential))
		{
			result = 2;
		}
		else
		{
			try 
			{
				UamsPasswordCredential pc	= (UamsPasswordCredential)cred;
				String password		= pc.getPassword();
				
				if ((password == null) || (password.trim().length() == 0))
				{
					result = 2;
				}
				else
				{
					byte[] digest = hashPassword(password);
					
					if (comparePasswords(m_digest, digest))
					{
						result = isExpired() ? 1 : 0;
					}
					else
					{
						result = 2;
					}
					
				}
			} 
			catch (UamsOperationException e) 
			{
				System.out.println("Digest creation error");
				e.printStackTrace();
				result = 2;
			}
		}
		return result;
	}

	/**
	 * Check if the password has expired as of the current time. 
	 * If zero, never expires.
	 * @return boolean Password has expired.
	 */
	public boolean isExpired()
	{
		return (m_expiration != 0 && m_expiration < System.currentTimeMillis());
	}

	/**
	 * checks if the credential is about to expire
	 */
	public boolean isExpiring()
	{
		long current = System.currentTimeMillis();
		return (	m_expiration != 0 && 
					m_expiration >= current &&
					m_expiration < current + UamsPasswordCredential.getPasswordExpiringTime());
	}

	/**
	 * compares two passwords - password comparison
	 * @param pw1 first password to compare
	 * @param pw2 second password to compare
	 * @return true iff the two passwords are equals, otherwise false.
	 */
	private boolean comparePasswords(byte[] pw1, byte[] pw2)
	{
		if (pw1.length != pw2.length)
		{
			return false;
		}
		else
		{
			for (int i = 0; i < pw1.length; i++)
			{
				if (pw1[i] != pw2[i])
				{
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * get the hashed password as it was given in the constructor. this password
	 * can be later shown or saved, and still can be recreated with another instance
	 * of this class using the constructor with 2 argument.
	 * @return a byte[] array that represents the password
	 */
	public byte[] getHashedPassword()
	{
		return m_digest;
	}
	
	/**
	 * Get the password expiration date / time.
	 * @return long UTC time of the expiration. If 0, never expires.
	 */
	public long getExpiration()
	{
		return m_expiration;
	}

	/**
	 * set the expiration date / time.
	 * @param expiration
	 */
	public void setExpiration(long expiration)
	{	
		m_expiration = expiration;
	}

	/**
	 * Clone this credential using the same password and expiration date / time.
	 * @return Object of this credential.
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return new DigestCredential(m_digest, m_expiration, m_salt);
	}

	/**
	 * Return null. Digest credentials are not tight to any DN.
	 * @return String null
	 */
	public String getDN()
	{
		return null;
	}

	/**
	 * Cpompare between two credentials, the digest of both passwords, and the 
	 * expiration date / time should match. 
	 * @param obj the second credential to match.
	 * @return true iff the two credential have the same password and expiration date / time.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DigestCredential))
		{
			return false;
		}
		DigestCredential dc = (DigestCredential) obj;
		return comparePasswords(m_digest, dc.m_digest) &&
				m_expiration == dc.m_expiration;
	}
	
	public int hashCode()
	{
		// Use only some of the digest bytes
		int val = 0;
		int step = (m_digest.length < 16 ? 1 : (m_digest.length / 8));
		for (int i = 0; i < m_digest.length; i += step)
			val += m_digest[i];
		return val;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
	  out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	  in.defaultReadObject();
	  
	  // the salt is transient, restore it from the first 4 bytes of the digest
	  m_salt = (((m_digest[0] & 0xFF) << 24)
		| ((m_digest[1] & 0xFF) << 16)
		| ((m_digest[2] & 0xFF) << 8)
		| ((m_digest[3] & 0xFF)));
	}

	/**
	 * @return the salt used in the hash operation
	 */
	public int getSalt()
	{
		return m_salt;
	}
	
}
