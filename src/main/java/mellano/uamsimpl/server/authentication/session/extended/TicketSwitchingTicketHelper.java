/*
 * Extends the session-backed ticket helper for tickets that are session names. A string counts as
 * a ticket if the info generator or the delegate accepts it. Validity depends only on the session
 * existing and passing verify, and the principal comes from the session's user, with the delegate
 * as fallback. wrap and unwrap convert between bytes and string in the default charset without the
 * delegate.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.authentication.session.base.TicketHelper;

public class TicketSwitchingTicketHelper extends TicketHelper {

	protected SessionTicketInfoGenerator infoGen = null;
	
	public TicketSwitchingTicketHelper() throws UamsException {
		super();
		infoGen = SessionTicketInfoGenerator.getGenerator();
	}

	public boolean isTicket(Object secret, String ticket)  
	throws UamsOperationException, UamsSecurityException {
		// null is never a ticket; the generator is asked first and the delegate only when the
		// generator rejects the string.
		return ticket == null ? false : infoGen.isValidTicketString(ticket) || super.isTicket(secret, ticket);
	}

	public boolean isValid(Object secret, String ticket) {
		try {
			// Unlike the base class, the delegate is not consulted and the caller's secret is
			// passed to getSession; any exception yields false.
			UamsSession session = sessionService.getSession(secret, ticket);
			session.verify();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getPrincipalName(Object secret, String ticket) throws UamsException {
		String uName = null;
		try {
			UamsSession session = null;
			// If the lookup or the user name fails, for example when no session exists, the
			// delegate resolves the ticket in its own format.
			session = sessionService.getSession(null, ticket);
			uName = session.getUserName();
		}
		catch (Exception e) {
			uName = super.getPrincipalName(secret, ticket);
		}
		return uName;
	}

	/**
	 * Converts internal ticket representation into String ticket 
	 */
	public String wrap(Object secret, byte[] ticketbytes) throws UamsException {
		return new String(ticketbytes);
	}
	
	/**
	 * Converts String ticket into internal ticket representation
	 */
	public byte[] unwrap(Object secret, String ticket) throws UamsException {
		return ticket.getBytes();
	}
}
