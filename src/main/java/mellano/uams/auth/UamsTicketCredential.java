package mellano.uams.auth;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;

import java.io.Serializable;

/** Implementation of credential containing an SSO ticket.
  * An object of the class is created by UM Core on receiving
  * a request with security token (ticket). Authentication service
  * can use the object to recover UamsID from the ticket.
  * The object can be also created by a client app, or it can
  * can be obtained from UamsPrincipal.
  * Normally the application uses it for authentication with
  * UamsPrincipal.addCredential() method, instead of regular
  * login by user & password via UamsLoginContext. */
public class UamsTicketCredential implements UamsCredential, Serializable
{
private String m_ticket;

/** Creates credential from ticket string. */
public UamsTicketCredential(String ticket)
  {
  m_ticket = ticket;
  }

/** Returns ticket string. */
public String getTicket()
  { return m_ticket; }

/** Checks another credential against this. Returns 0 if the ticket
  * is valid, otherwise 2. */
public int check(UamsCredential cred)
  {
  try
  {
    // The cred argument is not examined; only this ticket is checked by the shared helper on every
    // call. With the stub helper this always yields 2.
    return UamsAuthentication.getTicketHelper(null).isValid(null, m_ticket)? CHECKED : REJECTED;
  }
  catch (UamsException exc) { throw new Error(UamsException.getNestedMessage(exc)); }
  }
/** Returns true if the credential is expired.
  * Does not support timeouts so returns false if ticket is valid. */
public boolean isExpired()
  {
  try
  {
    // Expiry is the inverse of validity, so any ticket the helper rejects counts as expired.
    return !UamsAuthentication.getTicketHelper(null).isValid(null, m_ticket);
  }
  catch (UamsException exc) { throw new Error(UamsException.getNestedMessage(exc)); }
  }

/** Returns true if the credential is close to expiration date.
  * Does not support timeouts so returns false. */
public boolean isExpiring()
  {
  return false;
  }

/** Returns UamsID string from the ticket. */
public String getDN()
  {
  try {
    // Unlike check and isExpired, a helper exception yields null here instead of an Error.
    return UamsAuthentication.getTicketHelper(null).getPrincipalName(null, m_ticket);
  }
  catch (UamsException exc) {
    return null;
  }
  }

/** Duplicates the object. */
public Object clone()
  {
  // The copy shares the same ticket string reference.
  try { return super.clone(); }
  catch (CloneNotSupportedException ex) {
    String msg = UamsException.getNestedMessage(null, ex);
    throw new InternalError(msg);
  }
  }

/** Returns ticket expiration time - not implemented.
  * Always returns 0. */
public long getExpiration()
  {
  System.out.println("This method not implemented yet");
  return 0;
  }

/** TODO: not implemented yet. */
public void setExpiration(long expiration)
  {
  System.out.println("This method not implemented yet");
  return;
  }

} // end of UamsTicketCredential class
