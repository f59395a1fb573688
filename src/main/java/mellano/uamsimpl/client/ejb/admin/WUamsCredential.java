/*
 * Wraps another UamsCredential and passes most calls straight to it. The wrapper adds two things:
 * getExpiration reads the expiry from the two credential types known to carry one, and equals
 * unwraps another wrapper before comparing.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uamsimpl.shared.credentials.DigestCredential;

class WUamsCredential implements UamsCredential
{
  /**
   * Returned as 0 for wrapped credentials that have no expiry of their own.
   */
  public static long NEVER_EXPIRED = 0;
  
  protected UamsCredential m_cred = null;
  
  /**
   * A null cred is stored as given; then every delegating method except getExpiration throws
   * NullPointerException.
   */
  public WUamsCredential(UamsCredential cred)
  {
    m_cred = cred;
  }

  public long getExpiration()
  {
    if (m_cred instanceof UamsPasswordCredential)
    {
      return ((UamsPasswordCredential) m_cred).getExpiration();
    }
    if (m_cred instanceof DigestCredential)
    {
      return ((DigestCredential) m_cred).getExpiration();
    }
    return NEVER_EXPIRED;
  }
  
  public void setExpiration(long expiration)
  {
    System.out.println("This method not implemented yet");
  }

  public int check(UamsCredential cred)
  {
    return m_cred.check(cred);
  }

  public boolean isExpired()
  {
    return m_cred.isExpired();
  }

  public boolean isExpiring()
  {
    return m_cred.isExpiring();
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Returns the wrapped credential's clone, not a new wrapper.
    return m_cred.clone();
  }

  public String getDN()
  {
    return m_cred.getDN();
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof WUamsCredential)
    {
      // Unwrapping makes two wrappers around equal credentials compare equal, and hashCode below
      // delegates in the same way to stay consistent.
      obj = ((WUamsCredential) obj).m_cred;
    }
    return m_cred.equals(obj);
  }

  public int hashCode()
  {
    return m_cred.hashCode();
  }

}
