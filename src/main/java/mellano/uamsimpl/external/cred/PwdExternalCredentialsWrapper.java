package mellano.uamsimpl.external.cred;

import mellano.uams.cred.external.UamsPwdExternalCredentials;
import mellano.uamsx.external.cred.PwdExternalCredentials;

/**
 * Stores the credentials that the UAMS is able to share with the external
 * parties. The credentials are expressed as a user-name and a password. 
 * This class represents the external credential in the runtime layer.
 */
public class PwdExternalCredentialsWrapper
              implements    UamsPwdExternalCredentials {

  /**
   * Both fields stay null when the wrapper is built from a null source.
   */
  String m_username = null;
  char[] m_password = null;

 /**
  * Creates new wrapper for the external credential.
  */
  public  PwdExternalCredentialsWrapper(PwdExternalCredentials pwdExtCred) {
    if(pwdExtCred != null) { 
      m_username = pwdExtCred.getUsername();
      // The array is kept as received and returned as is by getPassword. This class makes no copy
      // of it.
      m_password = pwdExtCred.getPassword();
    }
    else {
      m_username = null;
      m_password = null;
    }
  }

 /**
  * Returns a user name of the credentials.
  */
  public String getUsername() {
    return m_username;
  }

 /**
  * Returns a password for this credentials.
  */
  public char[] getPassword() {
    return m_password;
  }

}
