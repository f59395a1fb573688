/*
 * Interface for an initial ticket together with attributes that are stored and removed by key;
 * remove and toArray may throw UamsNotImplementedException, and clone is public so that copies can
 * be taken.
 */
package mellano.uamsimpl.shared.ticket;

import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.ticket.UamsTicketAttribute;

/**
 * The initial ticket of an attribute ticket with its attributes, keyed by DN.
 */
public interface TicketAttributeData extends Cloneable
{
	public String getInitTicket() throws UamsOperationException;

	public UamsTicketAttribute get(String key) throws UamsOperationException;

	public void set(UamsTicketAttribute val) throws UamsOperationException;

	public void remove(String key) throws UamsOperationException, UamsNotImplementedException;

	public UamsTicketAttribute[] toArray() throws UamsOperationException, UamsNotImplementedException;

	public Object clone() throws CloneNotSupportedException;
}
