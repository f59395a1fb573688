package mellano.uams.invocation.ticket;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.ticket.TicketAttributeData;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;
import mellano.uamsimpl.shared.utils.UamsStringHelper;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Static helpers for plain tickets (TICKET_PREFIX, one partition digit, optional domain and "-")
 * and for the extended "EXT<...>" form that carries attributes. Domain state is static and shared
 * by every caller in the JVM.
 */
public class ASMTicketUtils {

	private static final String EXT_TICKET_PREFIX = "EXT";
	
	private static String DOMAIN_DELIMITER = "-";
	private static String TICKET_PREFIX = "Tksmau";
	private static int partitionNumLength = 1; // hardcoded
	private static int domainNameMaxLen = 16; // hardcoded
	
	private static String domainName = "";
	/**
	 * Read once at class load from DOMAIN_NAMES, so later property changes are not seen.
	 */
	private static String[] externalDomains = getConfiguredDomains();

	/**
	 * Converts the ticket AttributeData to the extended ticket format
	 * @param session A session object 
	 * @param data Attribute data
	 * @return The extended ticket string
	 * @throws UamsOperationException UAMS general failure
	 */
	public static String dataToTicket(Object session, TicketAttributeData data)
		throws UamsOperationException {
		try {
			// Layout is EXT<init;dn=v1:v2;...>. Example: init "TksmauX" with "role" holding a and
			// b gives "EXT<TksmauX;role=a:b;>". An attribute with no values is written as
			// "role=;".
			StringBuffer sb = new StringBuffer("EXT<");
			
			UamsTicketAttribute[] attrs = data.toArray();
		   
			// The initial ticket must come first, because ticketToData reads it as the first field
			// after "<".
			sb.append(data.getInitTicket()).append(";");
			for (int i=0; i<attrs.length; i++) {
				UamsTicketAttribute ta = attrs[i];
				sb.append(ta.getDN()).append("=");
				UamsEnumeration en = ta.getAll();
				if (en.hasMore()) {
					sb.append((String) en.next());
					while (en.hasMore()) 
						sb.append(":").append((String) en.next());
				}
				sb.append(";");
			}
			sb.append(">");
	
			return sb.toString();
		} catch (UamsOperationException e) {
			throw e;
		} catch (Exception e) {
			throw new UamsOperationException(UamsException.getNestedMessage(e));
		}
	}
	
	public static TicketAttributeData ticketToData(Object session, String ticket) 
		throws UamsOperationException {
			return ticketToData(session, ticket, false);
	}

	/**
	 * Tests weather the specified ticket potential is extended.
	 * @param ticket The value to be test
	 * @return True is the ticket corresponds to the extended ticket format
	 */
	public static boolean isPotentialExtendedTicket(String ticket) {
		// Only the prefix is checked, so a malformed ticket starting with "EXT" fails later in
		// ticketToData. A null ticket throws NullPointerException.
		return ticket.startsWith(EXT_TICKET_PREFIX);
	}
	
	/**
	 * Convert the ticket to the TicketAttributeData version of the extended ticket.
	 * @param session A session object
	 * @param ticket The extended ticket representation  
	 * @param ticketOnly If true, only the initial ticket is parsed, without attributes
	 * @return The TicketAttributeData object representing the specified ticket
	 * @exception UamsOperationException the ticket is invalid or it
	 * can't be converted into the TicketAttributeData object 
	 */
	public static TicketAttributeData ticketToData(Object session, String ticket, boolean ticketOnly)
	throws UamsOperationException {
		try {
			if (ticket.startsWith(EXT_TICKET_PREFIX)) { 
				StringTokenizer st = new StringTokenizer(ticket);
				
				// Consumes "EXT". The next call, with "<;>", skips "<" and returns the initial
				// ticket.
				st.nextToken("<");
				String token = st.nextToken("<;>");
				TicketAttributeData data = new TicketAttributeDataImpl(token);
				if (ticketOnly) {
					return data;
				}
					
				// The first token after the initial ticket is either an attribute or ">" when
				// there are none, so the body must run before hasMoreTokens is tested.
				do {
					token = st.nextToken(";");
					if (token.charAt(0) == '>') {
						break;
					}
					
					StringTokenizer ast = new StringTokenizer(token, "=");
					UamsTicketAttribute attr = new UamsTicketAttributeImpl(ast.nextToken());
					while (ast.hasMoreTokens()) {
						// The name was read with "=" only. Values are then split on "=" and ":",
						// so "role=a:b" yields values a and b.
						attr.add(ast.nextToken("=:"));
					}
					data.set(attr);
				} while (st.hasMoreTokens());
				
				return data;
			}
			else if (isTicket(ticket)) {
				return new TicketAttributeDataImpl(ticket);
			} else {
				throw new UamsOperationException(300008, new String[]{ticket});
			}
		} catch (Exception e) {
			throw new UamsOperationException(UamsException.getNestedMessage(e));
		}
	}
	
	public static boolean isTicket (String ticket) {
		return (FieldLengthValidator.isValidLengthString(ticket) && hasValidPrefix(ticket));
	}
	
	/**
	 * Only the initial ticket is parsed. Attributes in an extended ticket are skipped.
	 */
	public static String getInitTicket(Object session, 
			String ticket) throws UamsSecurityException, UamsOperationException {
		return ASMTicketUtils.ticketToData(session, ticket, true).getInitTicket();
	}
	
	public static String addPrefix (String ticket) {
		return TICKET_PREFIX + ticket ;
	}
	
	public static boolean hasValidPrefix (String ticket) {
		return ticket != null && ticket.startsWith(TICKET_PREFIX) ;
	}
	
	public static void setDomainName(String domainNameArg) throws UamsOperationException{
		String tmp = new String(domainNameArg);
		// Allows 1 to domainNameMaxLen (16) characters. On a mismatch the previous domain stays. A
		// null argument fails earlier, at the copy, with NullPointerException.
		if(!domainNameArg.matches("[A-Za-z0-9_]{1," + domainNameMaxLen + "}")){
			throw new UamsOperationException("The original domain name (" + domainNameArg 
				+ ") is not valid, should be according to [A-Za-z0-9_]{1," + 
				+ domainNameMaxLen + "}.");
		}
		domainName = tmp;
	}
 
	public static String addDomainName(String ticket) {
		ticket = domainName + DOMAIN_DELIMITER + ticket ;
		return ticket ;
	}

	public static boolean isDomainOwner (String ticket) throws UamsOperationException {
		String ticketDomainName = getTicketOwnerDomainName (ticket) ;
		
		// A ticket with no recognised domain yields "", which matches only while no domain has
		// been set.
		return domainName.equalsIgnoreCase(ticketDomainName) ;
	}
	
	public static String getLocalDomainName() {
		return domainName;
	}
	
	public static String getTicketOwnerDomainName(String ticket) throws UamsOperationException{
		if (!isTicket(ticket)) {
			throw new UamsOperationException(300008, new String[]{ticket});
		}

		// get start index
		int beginIndex = TICKET_PREFIX.length() + partitionNumLength;
		
		// get end index
		int endIndex = ticket.indexOf(DOMAIN_DELIMITER);
		// No "-", a "-" before the domain start, or a span longer than domainNameMaxLen+1 (17)
		// characters, is treated as no domain.
		if (endIndex == -1 || endIndex < beginIndex || endIndex - beginIndex > domainNameMaxLen+1){
			endIndex = beginIndex;
		}
		if (beginIndex > ticket.length()) {
			return "";
		}
		
		String domainOwner = null;
		// get domain owner name
		domainOwner = ticket.substring(beginIndex, endIndex);

		if (domainOwner.length() == 0) {
			return domainOwner;
		}
		// verify that the domain owner exist
		for (String name : externalDomains) {
			if (name.equalsIgnoreCase(domainOwner)){
				return domainOwner;
			}
		}
		return "";
	}
	
	
	public static String addPartition(String ticket, long expiration) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(expiration);

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in GMT, so the partition is always one
		// digit, matching partitionNumLength.
		int day = c.get(Calendar.DAY_OF_WEEK);
		
		return Integer.toString(day) + ticket;
	}
	
	private static String[] getConfiguredDomains() {
		String configuredDomains = UamsSystem.getProperty("DOMAIN_NAMES", null); // e.g. "com,com2,com3,com4" (alphabetical order is not needed)
		
		return UamsStringHelper.getStringArray(configuredDomains, ",");
	}
}
