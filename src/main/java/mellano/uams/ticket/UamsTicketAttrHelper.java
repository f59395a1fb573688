/*
 * Declares work on the attributes of a ticket string: read one by key, read all, set and remove in
 * one call, and fetch an initial ticket. setAttributes takes the attributes to set and the keys to
 * remove together and returns a String.
 */
package mellano.uams.ticket;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;

/** Reads and sets the attributes carried by a ticket. */
public interface UamsTicketAttrHelper
{
/**
 * Each method declares UamsNotImplementedException, so a helper may leave any of them unsupported.
 */
public String getInitTicket(Object session, String tkt)
  throws UamsSecurityException, UamsOperationException, UamsNotImplementedException;
public String setAttributes(Object session, String tkt, UamsTicketAttribute[] setAttr, String[] removeKeys)
  throws UamsSecurityException, UamsIllegalArgumentException, UamsOperationException, UamsNotImplementedException;
public UamsTicketAttribute getAttribute(Object session, String tkt, String key)
  throws UamsSecurityException, UamsOperationException, UamsNotImplementedException;
public UamsTicketAttribute[] getAttributes(Object session, String tkt)
  throws UamsSecurityException, UamsOperationException, UamsNotImplementedException;
}
