package mellano.uams.cred.external;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;

import java.io.Serializable;

/** Implementation of credential containing a token.
  * An object of the class is created by UM Core on receiving
  * a request with token. Authentication service
  * can use the given token to authenticate user.
  * The object can be also created by a client app, or it can
  * can be obtained from UamsPrincipal.
  * Normally the application uses it for authentication with
  * UamsPrincipal.addCredential() method, instead of regular
  * login by user & password via UamsLoginContext. */
public class UamsTokenCredential implements UamsCredential, Serializable
{
  
  /**
   * Fixed serial version keeps stored forms readable across builds; change it only when the
   * serialized fields become incompatible.
   */
  private static final long serialVersionUID = -818640229528859947L;
 
  private String m_token;
  /**
   * Zero until setExpiration is called; isExpired and isExpiring never consult this value.
   */
  private long m_expiration = 0;


  /** Creates credential from token string and user name.
   * The user name is not stored. */
  public UamsTokenCredential(String token, String userName)
    {
      m_token = token;
    }

  /** Returns token string. */
  public String getToken()
    {
    return m_token;
    }

  /** Checks another credential against this. Always returns 0. */
  public int check(UamsCredential cred)
    {
    // Any credential passes, including null, since neither the argument nor the token is examined.
    return CHECKED;
    }

  /** Returns true if the credential is expired.
    * Does not support timeouts so returns false. */
  public boolean isExpired()
    {
    return false;
    }

  /** Returns true if the credential is close to expiration date.
    * Does not support timeouts so returns false. */
  public boolean isExpiring()
    {
    return false;
    }

  /** Not supported; returns null. */
  public String getDN()
    {
    return null;
    }
  
  /** Duplicates the object. */
  public Object clone()
    {
    try { 
      // The copy shares the token string and carries the same expiration.
      return super.clone(); 
    }
    catch (CloneNotSupportedException ex) {
      String msg = UamsException.getNestedMessage(null, ex);
      throw new InternalError(msg);
    }
    }
  

  /** Returns credential expiration time. */
  public long getExpiration()
  {
    return m_expiration;
  }

  /** Sets credential expiration time. */
  public void setExpiration(long expiration)
  {
    m_expiration = expiration;
    return;
  }
  
  

}
