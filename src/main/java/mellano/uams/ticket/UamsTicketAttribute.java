/*
 * Declares a multi-valued, cloneable ticket attribute with a DN string: get returns one value,
 * getAll enumerates them all, and add or set by index change them.
 */
package mellano.uams.ticket;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsIllegalArgumentException;

/** A named list of values carried in a ticket. */
public interface UamsTicketAttribute extends Cloneable
{
public String getDN();
public Object get();
public UamsEnumeration getAll();
public void add(Object attrVal) throws UamsIllegalArgumentException;
public void set(int ix, Object attrVal) throws UamsIllegalArgumentException;
public Object clone() throws CloneNotSupportedException;
}
