/*
 * Ticket helper for credential tickets: it tags tickets with its own type id, parses ticket bytes
 * into CredTicketInfo, and refreshes a ticket by resetting its idle time.
 */
package mellano.uamsimpl.server.authentication.cred;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.server.authentication.templates.TicketHelperBase;
import mellano.uamsimpl.server.authentication.templates.TicketInfoBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class CredTicketHelperImpl extends  TicketHelperBase
   implements UamsTicketHelper {
    public CredTicketHelperImpl() {
        m_ticketTypeId = "A";
    }

    protected TicketInfoBase createTicketInfo(byte[] ticketbytes) {
   	try {
    	// Bytes that cannot be parsed yield null instead of an exception.
    	return new CredTicketInfo().init(new ByteArrayInputStream(ticketbytes));
    	} catch (IOException e) {
    		return null;
    	}
    }
    /**
     * Refreshes the ticket by resetting its idle time.
     */

    public void refresh(Object secret, String ticket ) 
       throws UamsSecurityException, UamsOperationException {
        resetIdleTime(secret, ticket);
    }

}
