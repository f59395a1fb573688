/*
 * Each ticket operation takes an opaque secret object and the ticket string.
 */
package mellano.uams.auth;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/** Recognises, validates and converts SSO tickets. */
public interface UamsTicketHelper extends UamsService
{
/**
 * isTicket and isValid are separate boolean checks that declare only security and operation
 * exceptions, unlike the methods below, which throw the broader UamsException.
 */
public boolean isTicket(Object secret, String ticket) throws UamsSecurityException, UamsOperationException;
public boolean isValid(Object secret, String ticket) throws UamsSecurityException, UamsOperationException;
public String getPrincipalName(Object secret, String ticket) throws UamsException;
/**
 * wrap and unwrap convert between raw ticket bytes and the String form that the other methods
 * accept.
 */
public String wrap(Object secret, byte[] ticketbytes) throws UamsException;
public byte[] unwrap(Object secret, String ticket) throws UamsException;
public void resetIdleTime(Object secret, String ticket) throws UamsSecurityException, UamsOperationException;
public void refresh(Object secret, String ticket) throws UamsSecurityException, UamsOperationException;
}
