package mellano.uamsimpl.shared.credentials;

import mellano.uams.UamsCredential;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * Class UamsDummyCredential is a credential that accepts any credential verification.
 */
public class UamsDummyCredential implements UamsCredential, UamsSerializable, Serializable
{
	/** UamsDummyCredential: serialVersionUID */
	static final long serialVersionUID = -5762145710129761439L;
	
	/**
	 * Don't check anything, always return 0 (success)
	 */
	public int check(UamsCredential cred)
	{
		return 0;
	}

	/**
	 * Always return false
	 * @see mellano.uams.UamsCredential#isExpired()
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

	/** Clone some credential
	 * @see mellano.uams.UamsCredential#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/** return the class name as the credential DN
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
  	System.out.println("This method not implemented yet");
    return 0;
  }
  /**
   * @see mellano.uams.UamsCredential#setExpiration(long)
   */
  public void setExpiration(long expiration)
  {
  	System.out.println("This method not implemented yet");
  }

}
