package mellano.uamsimpl.shared.credentials;

import mellano.uams.UamsCredential;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;

/**
 * DigestCredential - this is a generic password credential for passwords which
 * are already digested. this class can be used to create a UamsPasswordCredential, if the password supplied is plain text, it first gets digested
 * and then compared against the given in the establish point. this class can also
 * be given already digested passwords, this being the case the client is responsible
 * of using the standard digest defined, in order for validation to work.
 */
public class UamsDigestCredential  implements UamsExpirableCredential
{
	/**
	 * DigestCredential: serialVersionUID
	 */
	static final long serialVersionUID = 3724779038861412183L;
	
	/**
	 * The real digest
	 */
	protected String digest;

	/**
	 * The expiration data.
	 */
    protected long expiration = 0;
    
	/**
	 * The crypto resource used by the digest
	 */
    protected String cryptoResource;

	/**
	 * The digest algorithm used in the digest operations
	 */
	protected String digestAlgorithm;

	/**
	 * The digest provider used in the digest operations
	 */
	protected String digestProvider;
	
	//-------------------------------------------------------------------------
	
	public UamsDigestCredential() throws UamsOperationException
	{
	}
	
	/**
	 * This constructor receive the digest string, the crypto resource used to create
	 * the digest and the expiration date
	 * @param digest
	 * @param cryptoResource "algorithm" or "provider.algorithm"
	 * @param expiration the expiration time
	 */
	public UamsDigestCredential(String digest, String cryptoResource, long expiration)
	{
		this.digest = digest;
		this.expiration = expiration;
		this.cryptoResource = cryptoResource;
		
		String[] temp = cryptoResource.split("\\.");
		if (temp.length == 1) {
			digestAlgorithm = temp[0];
			digestProvider = null;
		} else 
		if (temp.length == 2) {
			digestAlgorithm = temp[1];
			digestProvider = temp[0];
		}
		
	}

	/**
	 * This constructor receive the digest string and the crypto resource used to create
	 * the digest; the expiration date is the default one of a UamsPasswordCredential
	 * @param digest
	 * @param cryptoResource
	 */
	public UamsDigestCredential(String digest, String cryptoResource)
	{
		this(digest, cryptoResource,  (new UamsPasswordCredential("dummy")).getExpiration());
	}
	
	/**
	 * Validates this UamsDigestCredential against a received digest
	 * 
	 * @param cred the received digest as UamsDigestCredential
	 * @return 0 iff there's a match between the two digests (1 if this credential
	 * has expired), otherwise 2
	 */
	public int check(UamsCredential cred)
	{
		int result = 2;

		if (! (cred instanceof UamsDigestCredential))
		{
			result = 2;
		}
		else
		{
			UamsDigestCredential pc	= (UamsDigestCredential)cred;
			String digest = pc.getDigest();
				
			if ((digest == null) || (digest.trim().length() == 0))
			{
				result = 2;
			}
			else
			{
				if (this.equals(cred))
				{
					result = isExpired() ? 1 : 0;
				}
				else
				{
					result = 2;
				}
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
		return (expiration != 0 && expiration < System.currentTimeMillis());
	}

	/**
	 * checks if the credential is about to expire
	 */
	public boolean isExpiring()
	{
		long current = System.currentTimeMillis();
		return (	expiration != 0 && 
					expiration >= current &&
					expiration < current + UamsPasswordCredential.getPasswordExpiringTime());
	}

	/**
	 * get the digest.
	 * @return a String representation of the digest
	 */
	public String getDigest()
	{
		return digest;
	}
	
	/**
	 * Get the password expiration date / time.
	 * @return long UTC time of the expiration. If 0, never expires.
	 */
	public long getExpiration()
	{
		return expiration;
	}

	/**
	 * set the expiration date / time.
	 * @param expiration
	 */
	public void setExpiration(long expiration)
	{	
		this.expiration = expiration;
	}

	/**
	 * Clone this credential using the same password and expiration date / time.
	 * @return Object of this credential.
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return new UamsDigestCredential(digest, cryptoResource, expiration);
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
	 * Return the crypto resource used by the digest
	 * @return String
	 */
	public String getCryptoResource() {
		return cryptoResource;
	}

	/**
	 * Cpompare between two credentials, the crypto resource and the digest 
	 * of both should match. 
	 * @param obj the second credential to match.
	 * @return true iff the two credential have the same crypto resource and digest.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof UamsDigestCredential))
		{
			return false;
		}
		UamsDigestCredential dc = (UamsDigestCredential) obj;
		
		if (dc.cryptoResource == null) {
			if (cryptoResource != null) {
				return false;
			}
		} else 
		if (cryptoResource == null) {
			return false;
		} else 
		if (! dc.cryptoResource.equals(cryptoResource)) {
			return false;
		}
		if ((digest == null) && (dc.digest != null)) {
			return false;
		}
		if ((digest != null) && (dc.digest == null)) {
			return false;
		}
		if ((digest == null) && (dc.digest == null)) {
			return true;
		}
		
		return digest.equals(dc.digest);
	}

	/** Returns a hash code consistent with {@link #equals(Object)}. */
	public int hashCode()
	{
		return digest == null ? 0 : digest.hashCode();
	}
	
	/**
	 * @return the digest algorithm
	 */
	protected String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @return the digest provider, or null if none was given
	 */
	protected String getDigestProvider() {
		return digestProvider;
	}
	
}
