/*
 * Answers every ticket query as if no ticket service existed: nothing counts as a ticket or as
 * valid, lookups and conversions return null, and idle-time updates do nothing. With this helper
 * in place, UamsTicketCredential rejects every ticket and reports it expired.
 */
package mellano.uams.auth;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;

/** The stub implementation of TicketHelper interface
  * running without authentication service */
class TicketHelperStub implements UamsTicketHelper
{
public boolean isTicket(Object secret, String ticket) { return false; }
public boolean isValid(Object secret, String ticket) { return false; }
public String getPrincipalName(Object secret, String ticket) { return null; }
public String wrap(Object secret, byte[] ticketbytes) { return null; }
public byte[] unwrap(Object secret, String ticket) { return null; }
public void resetIdleTime(Object secret, String ticket)
  throws UamsSecurityException, UamsOperationException {}
/**
 * Refresh delegates to resetIdleTime, so overriding that one method also changes refresh.
 */
public void refresh(Object secret, String ticket) 
  throws UamsSecurityException, UamsOperationException
  { resetIdleTime(secret, ticket); }
}
