/*
 * Implements the ticket-attribute module with a text encoding of the form
 * EXT<initTicket;dn=v1:v2;dn2=v;>. Attribute data keeps the initial ticket plus a DN-keyed map of
 * attributes. dataToTicket writes that format and ticketToData parses it back with a
 * StringTokenizer whose delimiters change between fields. A string without the EXT< prefix is
 * accepted as a bare ticket only if the configured helper recognises it. Validity, principal and
 * idle-time calls unwrap a prefixed ticket to its initial ticket, then ask the helper.
 */
package mellano.uamsimpl.shared.ticket;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 *This class encodes the ticket attributes in a String like this:
 *EXT&lt;initTicket;dn1=val1:val2;dn2=val1;&gt;
 */ 

public class TicketAttrHelperImpl extends AbstractTicketAttrHelperModule {
	
    /**
     * The prefix for tickets that are created to hold the attributes information
     */
    public static final String TICKET_PREFIX = "EXT<";
    
    /**
     * Holds the initial ticket and the attributes keyed by DN, so setting an attribute with an
     * existing DN replaces the old one.
     */
    static class TicketAttributeDataImpl implements TicketAttributeData {

		protected String ticket;
		protected HashMap attrs = new HashMap();

		TicketAttributeDataImpl(String ticket) {
			this.ticket = ticket;
		}

		public String getInitTicket() throws UamsOperationException {
			return ticket;
		}

		public UamsTicketAttribute get(String key)
				throws UamsOperationException {
			return (UamsTicketAttribute) attrs.get(key);
		}

		public void set(UamsTicketAttribute val) throws UamsOperationException {
			attrs.put(val.getDN(), val);
		}

		public void remove(String key) throws UamsOperationException, UamsNotImplementedException {
			attrs.remove(key);
		}

		public UamsTicketAttribute[] toArray() 
		throws UamsOperationException, UamsNotImplementedException {
			// The order of the resulting array follows HashMap iteration, not the order attributes
			// were set.
			Object[] objArray = attrs.values().toArray();
			// The array's runtime type is UamsTicketAttributeImpl[], so arraycopy throws
			// ArrayStoreException if any stored attribute is another implementation.
			UamsTicketAttribute[] attrArr = new UamsTicketAttributeImpl[ objArray.length ];
			System.arraycopy( objArray, 0, attrArr, 0, objArray.length );
			return attrArr;
		}

		public Object clone() throws CloneNotSupportedException {
			TicketAttributeDataImpl res = (TicketAttributeDataImpl) super
					.clone();
			// The map is copied, but the attribute objects in it are shared with the original.
			res.attrs = (HashMap)attrs.clone();
			return res;
		}

	}

	protected String dataToTicket(Object session, TicketAttributeData data)
			throws UamsOperationException {
		try {
			// Example: init ticket "ticket" with key1 holding val11 and val12 encodes to
			// EXT<ticket;key1=val11:val12;>.
			StringBuffer sb = new StringBuffer(TICKET_PREFIX);
			UamsTicketAttribute[] attrs = data.toArray(); 
			sb.append(data.getInitTicket()).append(";");
	
			for (int i = 0; i < attrs.length; i++) {
				UamsTicketAttribute ta = attrs[i];
				sb.append(ta.getDN()).append("=");
				UamsEnumeration en = ta.getAll();
				// An attribute with no values is written as "dn=;".
				if (en.hasMore()) {
					sb.append((String)en.next());
					while(en.hasMore()){
						sb.append(":").append((String)en.next());
					}
				}
				sb.append(";");
			}
			sb.append(">");
			return sb.toString();
		} catch (UamsOperationException e) {
			throw e;
		} catch (Exception e) {
			throw new UamsOperationException(UamsException
					.getNestedMessage(e));
		}
	}
	
	protected TicketAttributeData ticketToData(Object session,
			String ticket) throws UamsOperationException {
		try{
			if (ticket.startsWith(TICKET_PREFIX))
			{
				// For EXT<ticket;key1=val11:val12;>, nextToken("<") gives EXT, and then
				// nextToken("<;>") gives ticket. The loop's nextToken(";") then gives
				// key1=val11:val12 and finally ">". The init ticket must not contain '<', ';' or
				// '>', and DNs and values must not contain ';', '=' or ':'.
				StringTokenizer st = new StringTokenizer(ticket);
				String token = st.nextToken("<");
				token = st.nextToken("<;>");

				TicketAttributeData data = new TicketAttributeDataImpl(token);
				for (;;) {
					token = st.nextToken(";");
					// The closing ">" token ends the attribute list.
					if (token.charAt(0) == '>') {
						break;
					}
					StringTokenizer ast = new StringTokenizer(token, "=");
					UamsTicketAttribute attr = new UamsTicketAttributeImpl(ast.nextToken());
					while (ast.hasMoreTokens()) {
						// After the DN, the delimiters switch to '=' and ':' so each value between
						// them becomes one value of the attribute.
						attr.add(ast.nextToken("=:"));
					}
					data.set(attr);
					// Also stops if the string ends without a closing ">".
					if (!st.hasMoreTokens()) {
						break;
					}
				}
				return data;			
			}
			else
			{
				// A bare string is accepted only if the helper calls it a ticket; it becomes data
				// with no attributes.
				if (!tktHelper.isTicket(ticket, ticket)) 
				{
					throw new UamsOperationException("Invalid ticket: " + ticket);
				}
				return new TicketAttributeDataImpl(ticket);
			}
		}catch (Exception e) {
			// Every failure, including a parse error, a null ticket or the invalid-ticket error
			// above, is rethrown as a UamsOperationException carrying the nested message.
			throw new UamsOperationException(UamsException
					.getNestedMessage(e));
		}		
	}

	protected boolean onIsTicket(Object session, String ticket)
			throws UamsSecurityException, UamsOperationException {
		if (ticket == null) {
			return false;
		}
		if (!ticket.startsWith(TICKET_PREFIX))
		{
			return tktHelper.isTicket(session, ticket);
		}
		TicketAttributeData data = getTicketData(session, ticket);
		// For a prefixed ticket, the answer is the helper's verdict on the embedded initial
		// ticket.
		return tktHelper.isTicket(null, data.getInitTicket());
	}

	protected boolean traceOnIsTicket(Object session, String ticket)
	throws UamsSecurityException, UamsOperationException {
		if (ticket == null) {
			// Without stack tracing, a null ticket returns false silently; toTraceStack is
			// inherited.
			if (!toTraceStack)
				return false;
			
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, 
					"The received ticket is null. The validation result is " + false, true, "null", "N/A" ,null);
			return false;
		}
		if (!ticket.startsWith(TICKET_PREFIX))
		{
			return tktHelper.isTicket(session, ticket);
		}
		TicketAttributeData data = getTicketData(session, ticket);
		return tktHelper.isTicket(null, data.getInitTicket());
	}

	
	protected boolean onIsValid(Object session, String ticket)
			throws UamsSecurityException, UamsOperationException {
		if (ticket == null) {
			return false;
		}
		// Only the embedded initial ticket is checked for validity; the attributes play no part.
		if (ticket.startsWith(TICKET_PREFIX)){
			TicketAttributeData data = getTicketData(session, ticket);
			ticket = data.getInitTicket();
		}
		return tktHelper.isValid(null, ticket);
	}

	
	protected boolean traceOnIsValid(Object session, String ticket)
	throws UamsSecurityException, UamsOperationException {
		if (ticket == null) {
			if (!toTraceStack)
				return false;
			
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, 
					"The received ticket is null. The validation result is " + false, true, "null", "N/A" ,null);
			return false;
		}
		if (ticket.startsWith(TICKET_PREFIX)) {
			TicketAttributeData data = getTicketData(session, ticket);
			ticket = data.getInitTicket();
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, 
				"the original ticket was extracted");
		}
		boolean retValue = tktHelper.isValid(null, ticket);
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, 
				"The validation result is " + retValue);
		return retValue;
	}


	/**
	 * A null ticket yields null rather than an error.
	 */
	protected String onGetPrincipalName(Object session, String ticket)
			throws UamsSecurityException, UamsOperationException {
		if (ticket == null) {
			return null;
		}
		if (ticket.startsWith(TICKET_PREFIX)) {
			ticket = getTicketData(session, ticket).getInitTicket();
		}
		try {
			return tktHelper.getPrincipalName(session, ticket);
		} catch (UamsSecurityException e) {
			throw e;
		} catch (UamsOperationException e) {
			throw e;
		} catch (UamsException e) {
			// Other UamsExceptions, such as UamsNotImplementedException from the dummy helper, are
			// narrowed to UamsOperationException.
			throw new UamsOperationException(UamsException
					.getNestedMessage(e));
		}
	}

	
	protected void onResetIdleTime(Object session, String ticket)
	throws UamsSecurityException, UamsOperationException {
		
		// The ticket must be non-null here, since there is no null check before startsWith.
		if (ticket.startsWith(TICKET_PREFIX)){
			TicketAttributeData data = getTicketData(session, ticket);
			ticket = data.getInitTicket();
		}
		tktHelper.resetIdleTime(null, ticket);

	}

	/**
	 * Round-trip check: encode, decode and re-encode must give the same string. It works without
	 * init because prefixed tickets never reach the helper or the cache.
	 */
	public static void main(String[] args) {
		try {
			TicketAttrHelperImpl h = new TicketAttrHelperImpl();
			TicketAttributeData data = new TicketAttributeDataImpl("ticket");
			UamsTicketAttribute a1 = new UamsTicketAttributeImpl("key1");
			a1.add("val11");
			a1.add("val12");
			data.set(a1);
			UamsTicketAttribute a2 = new UamsTicketAttributeImpl("key2");
			a2.add("val21");
			a2.add("val22");
			data.set(a2);
			String t = h.dataToTicket(null, data);
			data = h.ticketToData(null, t);
			String t2 = h.dataToTicket(null, data);
			if (t.equals(t2)) {
				System.out.println("OK!");
			} else {
				System.out.println("Problem");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
