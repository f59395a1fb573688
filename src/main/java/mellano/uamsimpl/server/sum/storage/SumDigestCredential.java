/*
 * Adapts a DigestCredential to the SumCredential type by holding one and forwarding checks, expiry
 * queries, DN, equality and hashing to it. Each constructor only picks the matching
 * DigestCredential constructor, so the hashing and salting rules live there. The class itself adds
 * only a Base16 text form of the hashed password.
 */
package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uamsimpl.shared.credentials.DigestCredential;
import mellano.uamsimpl.shared.utils.Base16;

/**
  * SUM credential based on a password digest.
  */
public class SumDigestCredential  implements SumCredential
{
  /**
   * The wrapped digest that all behaviour is delegated to. Every constructor assigns it, and clone
   * replaces it in the copy with m_digest.clone().
   */
  protected DigestCredential  m_digest = null;
  
  public SumDigestCredential(String password)
	throws UamsOperationException
  {
	 m_digest = new DigestCredential(password);
  }

  public SumDigestCredential(UamsPasswordCredential passCred,
		int salt) throws UamsOperationException
  {
	m_digest = new DigestCredential(passCred, salt);
  }

  public SumDigestCredential(UamsPasswordCredential passCred)
	throws UamsOperationException
  {
	m_digest = new DigestCredential(passCred);
  }
  
  public SumDigestCredential(byte[] hash, long expiration,
		int salt)throws UamsOperationException
  {
	m_digest = new DigestCredential(hash, expiration, salt);
  }
  
  public SumDigestCredential(byte[] hash, long expiration)
	throws UamsOperationException
  {
	m_digest = new DigestCredential(hash, expiration);
  }
  
  public SumDigestCredential(byte[] hash, int salt)
	throws UamsOperationException
  {
	m_digest = new DigestCredential(hash, salt);
  }

  public SumDigestCredential(byte[] hash)
	throws UamsOperationException
  {
	m_digest = new DigestCredential(hash);
  }

  public SumDigestCredential(String password, long expiration)
	throws UamsOperationException
  {
	m_digest = new DigestCredential(password, expiration);
  }

  public int check(UamsCredential cred)
  {
	return m_digest.check(cred);
  }  
  
  public boolean isExpired()
  {
	return m_digest.isExpired();
  }

  public boolean isExpiring()
  {
	return m_digest.isExpiring();
  }

  public Object clone()
  {
	try
	{
	  SumDigestCredential obj = (SumDigestCredential)super.clone();
	  // Without this step the copy would hold the same DigestCredential reference as the original,
	  // because super.clone copies fields shallowly.
	  obj.m_digest = (DigestCredential)m_digest.clone();
	  return obj;
	}
	catch(CloneNotSupportedException e)
	{
	  throw new InternalError();
	}
  }

  public String getDN()
  {
	return m_digest.getDN();
  }

  /**
   * Matches any SumDigestCredential, subclasses included, and compares only the wrapped digests.
   * hashCode below delegates the same way, which keeps the two consistent.
   */
  public boolean equals(Object obj)
  {
	if(!(obj instanceof SumDigestCredential))
	  return false;
	SumDigestCredential duc = (SumDigestCredential)obj;
	return m_digest.equals(duc.m_digest);
  }

  public int hashCode()
  {
	return m_digest.hashCode();
  }

  @Override
  public String getCredentialString()
  {
    // Gives the Base16 text of the hashed password. DgstSumCredFactory.getInstance decodes it with
    // Base16.decode and passes the result to the hash constructor, so the two must stay in step.
    return Base16.encode(m_digest.getHashedPassword());
  }

  @Override
  public long getExpiration() {
    return m_digest.getExpiration();
  }

  @Override
  public void setExpiration(long expiration) 
  {
    System.out.println("This method is not implemented yet");
  } 
  
}
