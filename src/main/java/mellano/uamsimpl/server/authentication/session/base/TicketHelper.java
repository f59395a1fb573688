/*
 * Implements the ticket helper by forwarding to a delegate helper whose class comes from the
 * session.helper.class property, while tying validity and idle time to the session-control
 * service. isValid needs the delegate to accept the ticket and a session of that name to exist and
 * pass verify. Ticket tests, name lookup and wrap/unwrap go straight to the delegate, while
 * resetIdleTime and refresh act only on the session.
 */
package mellano.uamsimpl.server.authentication.session.base;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

public class TicketHelper implements UamsTicketHelper {
	
	public static final String PN_DELEGATE_HELPER = "session.helper.class";
	
	protected static String DEFAULT_DELEGATE_HELPER = "mellano.uamsimpl.server.authentication.cred.CredTicketHelperImpl";
	
	protected UamsTicketHelper delegateHelper = null;
	protected UamsSessionCtrlService sessionService = null;
	protected Object m_secret = null;
	
	/**
	 * Constructor
	 */
	public TicketHelper() throws UamsException {
		sessionService = UamsSessionCtrl.getSessionCtrlService();
		
		String delegatedHelperName = UamsSystem.getProperty(PN_DELEGATE_HELPER, DEFAULT_DELEGATE_HELPER);
		if (delegatedHelperName == null) {
			String msg = "Delegated helper is not defined";
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		try {
			// The helper class needs a public no-argument constructor; any load, instantiation or
			// cast failure is printed and rethrown as UamsOperationException.
			Class cl = Class.forName(delegatedHelperName);
			delegateHelper = (UamsTicketHelper)cl.newInstance();
		}
		catch (Exception e) {
			String msg = UamsException.getNestedMessage("Failed to get delegated helper " + 
			        delegatedHelperName + " : ", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}

	/**
	 * True if the ticket is actually ticket
	 * @param ticket The ticket to be examined
	 */
	public boolean isTicket(Object secret, String ticket)  
	throws UamsSecurityException, UamsOperationException {
		return delegateHelper.isTicket(secret, ticket);
	}
	
	/**
	 * True if the ticket is valid ticket
	 * @param ticket The ticket to be examined 	 
	 */
	public boolean isValid(Object secret, String ticket)  
	throws UamsSecurityException, UamsOperationException {
		boolean validRes = false;
		// Any exception, including a missing session or a failed verify, is turned into false
		// rather than propagated; the session is looked up with a null secret, not the caller's.
		try {
			if (!delegateHelper.isValid(secret, ticket))
				return false;
				
			UamsSession session = sessionService.getSession(null, ticket);
			session.verify();
			validRes = true;
		}
		catch (Exception e) {
			validRes = false;
		}
		return validRes;
	}

	public String getPrincipalName(Object secret, String ticket) throws UamsException {
		return delegateHelper.getPrincipalName(secret, ticket);		
	}

	/**
	 * Converts internal ticket representation into String ticket 
	 */
	public String wrap(Object secret, byte[] ticketbytes) throws UamsException {
		return delegateHelper.wrap(secret, ticketbytes);		
	}
	
	/**
	 * Converts String ticket into internal ticket representation
	 */
	public byte[] unwrap(Object secret, String ticket) throws UamsException {
		return delegateHelper.unwrap(secret, ticket);		
	}

	/**
	 * Reset idle time of the specified ticket 
	 * @param ticket The ticket to be reset idle time 	 
	 */
	public void resetIdleTime(Object secret, String ticket)  
	throws UamsSecurityException, UamsOperationException {
		// UamsOperationException passes through unchanged; any other UamsException subtype is
		// rewrapped into UamsOperationException carrying its nested message.
		try {
			sessionService.resetIdleTime(secret, ticket);
		}
		catch (UamsOperationException e) {
			throw e;
		}
		catch (UamsException e) {
			throw new UamsOperationException(UamsException.getNestedMessage(e));
		}
	}

	/**
	 * Refreshing means only resetting the session's idle time.
	 */
	public void refresh(Object secret, String ticket)  
	throws UamsSecurityException, UamsOperationException {
		resetIdleTime(secret, ticket);
	}
}
