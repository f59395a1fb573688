/*
 * Holds one initial ticket string and a map of ticket attributes keyed by each attribute's DN, so
 * setting an attribute whose DN is already present replaces the earlier one.
 */
package mellano.uams.invocation.ticket;

import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.ticket.TicketAttributeData;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;

import java.util.HashMap;

public class TicketAttributeDataImpl implements TicketAttributeData{
	private String ticket;
	private HashMap<String, UamsTicketAttribute> attrs = new HashMap<String, UamsTicketAttribute>();
	
	public TicketAttributeDataImpl(String ticket) {
		this.ticket = ticket;
	}
	
	public String getInitTicket() throws UamsOperationException
	{
		return ticket;
	}

	public UamsTicketAttribute get(String key)
			throws UamsOperationException {
		return attrs.get(key);
	}

	public void set(UamsTicketAttribute val)
			throws UamsOperationException {
		attrs.put(val.getDN(), val);
	}

	public void remove(String key) throws UamsOperationException,
			UamsNotImplementedException {
		attrs.remove(key);
	}
	
	public UamsTicketAttribute[] toArray() throws UamsOperationException,
			UamsNotImplementedException {
		// HashMap gives values in no fixed order, so the attribute order written by dataToTicket
		// can vary.
		Object[] objArray = attrs.values().toArray();
		// The array's runtime type is UamsTicketAttributeImpl[], so arraycopy throws
		// ArrayStoreException if any stored attribute is of another UamsTicketAttribute class.
		UamsTicketAttribute[] attrArr = new UamsTicketAttributeImpl[objArray.length];
		System.arraycopy(objArray, 0, attrArr, 0, objArray.length);
		return attrArr;
	}
	
	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		TicketAttributeDataImpl res = (TicketAttributeDataImpl)super.clone();
		// The clone gets its own map, so set or remove on it leaves the original unchanged, but
		// both still share the same attribute objects.
		res.attrs = (HashMap<String, UamsTicketAttribute>)attrs.clone();
		return res;
	}
}
