package mellano.uamsimpl.shared.credentials;

import mellano.uams.UamsCredential;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * UamsRejectCredential is a credential that rejects any credential verification. 
 */
public class UamsRejectCredential implements UamsCredential, UamsSerializable, Serializable
{
	/**
	 * UamsRejectCredential: serialVersionUID
	 */
	static final long serialVersionUID = 8499137500637679851L;
	
	private long m_expiration = 0;
	/**
	 * Return failure on any check.
	 * @param cred A credential to check against
	 * @return int 2 (failure)
	 */
	public int check(UamsCredential cred)
	{
		return 2;
	}

	/**
	 * Return false.
	 * @see mellano.uams.UamsCredential#isExpired()
	 * @return false
	 */
	public boolean isExpired()
	{
		return false;
	}

  /**
   * @see mellano.uams.UamsCredential#isExpiring()
   */
  public boolean isExpiring()
  {
    return false;
  }

	/**
	 * Clone this credential.
	 * @return UamsRejectCredential
	 * @see mellano.uams.UamsCredential#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Return the name of this credential implementation class.
	 * @return String UamsRejectCredential class name.
	 * @see mellano.uams.UamsCredential#getDN()
	 */
	public String getDN()
	{
		return this.getClass().getName();
	}

	/**
	 * @see mellano.uams.UamsCredential#getExpiration()
	 */
	public long getExpiration()
	{
		return m_expiration;
	}
	/**
	 * @see mellano.uams.UamsCredential#setExpiration(long)
	 */
	public void setExpiration(long expiration)
	{
		m_expiration = expiration;
	}
}
