/*
 * Raised when a ticket string lacks the structure a generator expects, with an optional message.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import mellano.uams.UamsException;

public class InvalidTicketFormatException extends UamsException {
	
	public InvalidTicketFormatException() {
	}
	
	public InvalidTicketFormatException(String msg) {
		super(msg);
	}
}
