/*
 * Builds ticket info named user id, then '$', then session id. A string is accepted as a ticket
 * when it has a '$' at index 1 or later.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import java.util.Properties;

public class NamedTicketInfoGenerator extends SessionTicketInfoGenerator {
	
	public static char DELIMITER_CHAR = '$';
	
	class NamedTicketInfo implements SessionTicketInfo {
		
		protected String name = null;
		protected String ticketString = null;
		
		public NamedTicketInfo(Properties props) 
		throws InvalidPropertiesSetException {
			String userName = props.getProperty("uid");
			if (userName == null)
				throw new InvalidPropertiesSetException("uid");
			String sessionName = props.getProperty("sid");
			if (sessionName == null)
				throw new InvalidPropertiesSetException("sid");
			// With uid "u1" and sid "AB", the name is "u1$AB".
			name = userName + DELIMITER_CHAR + sessionName;
		}
		
		public NamedTicketInfo(String dat) throws InvalidTicketFormatException {
			name = dat;
			// "u1$AB" passes, while "$AB" fails because the search starts at index 1, so the user
			// part must be at least one character long.
			if (name.indexOf(DELIMITER_CHAR, 1) == -1)
				throw new InvalidTicketFormatException();
		}
		
		public String getName() {
			return name;
		}
		
		public byte[] toByteArray() {
			return name.getBytes();
		}
	}
	
	public boolean isValidTicketString(String ticket) { 
		// Uses the same test as the string constructor, so any string accepted here also builds
		// without InvalidTicketFormatException.
		return ticket.indexOf(DELIMITER_CHAR, 1) > -1;
	}

	public SessionTicketInfo getInstance(String ticket) throws InvalidTicketFormatException {
		return new NamedTicketInfo(ticket);
	}

	public SessionTicketInfo getInstance(Properties props) throws InvalidPropertiesSetException {
		return new NamedTicketInfo(props);
	}
	
}
