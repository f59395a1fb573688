/*
 * Implements a ticket attribute as a DN plus an ordered Vector of String values. Reads at a bad
 * index return null and removals at a bad index are ignored, while writes at a bad index and
 * non-String values raise UamsIllegalArgumentException. equals and hashCode compare DNs
 * case-insensitively and values in order.
 */
package mellano.uamsimpl.shared.ticket;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;

import java.util.Enumeration;
import java.util.Vector;

public class UamsTicketAttributeImpl implements UamsTicketAttribute {
    protected String dn;
    /**
     * Holds only Strings, since every add and set path rejects other types.
     */
    protected Vector values = new Vector();

    public UamsTicketAttributeImpl(String dn) {
        this.dn = dn;
    }

    public String getDN() {
        return dn;
    }

    /**
     * First value, or null when the list is empty.
     */
    public Object get() {
        try {
            return values.get(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Replaces the first value, or adds it when there is none.
     */
    public void set(Object attrVal) throws UamsIllegalArgumentException {
        if (size() == 0) {
            add(attrVal);
        } else {
            set(0,attrVal);
        }
    }

    public UamsEnumeration getAll() {
        // Enumerates a snapshot array, so later changes to the values don't affect an enumeration
        // already handed out.
        return new UamsArrayEnumeration(values.toArray());
    }

    public int size() {
        return values.size();
    }

    public boolean contains(Object attrVal) {
        return values.contains(attrVal);
    }

    public void add(Object attrVal) throws UamsIllegalArgumentException {
        if (!(attrVal instanceof String)) {
            throw new UamsIllegalArgumentException("Only string values are supported");
        }
        values.add(attrVal);
    }

    public void remove(Object attrVal) {
        values.remove(attrVal);
    }

    public void clear() {
        values.clear();
    }

    public Object get(int ix) {
        try {
            return values.get(ix);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * An index out of range is ignored.
     */
    public void remove(int ix) {
        try {
            values.remove(ix);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    public void add(int ix, Object attrVal) throws UamsIllegalArgumentException {
        if (!(attrVal instanceof String)) {
            throw new UamsIllegalArgumentException("Only string values are supported");
        }
        if (ix < 0) {
            throw new UamsIllegalArgumentException("The index must be a value greater than or equal to zero.");
        }
        // An index past the end appends: with two values, ix 5 puts the value at index 2.
        if (ix > size()) {
            values.add(attrVal);
        } else {
            values.add(ix, attrVal);
        }
    }


    /**
     *
     * @see mellano.uams.ticket.UamsTicketAttribute#set(int, java.lang.Object)
     */
    public void set(int ix, Object attrVal) throws UamsIllegalArgumentException {
        if (!(attrVal instanceof String)) {
            throw new UamsIllegalArgumentException("Only string values are supported");
        }
        try {
            values.set(ix, attrVal);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new UamsIllegalArgumentException("The index must be a value greater than or equal to 0 and less than the current size of the attribute values list.");
        }
    }

    public Object clone() throws CloneNotSupportedException {
        UamsTicketAttributeImpl o = (UamsTicketAttributeImpl)super.clone();
        o.dn = dn;
        // The Vector is copied, but the value Strings are shared, which is harmless since Strings
        // are immutable.
        o.values = (Vector)values.clone();
        return o;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("UamsTicketAttributeImpl{");
        sb.append("dn:").append(dn).append(",values");
        for (Enumeration en = values.elements(); en.hasMoreElements();) {
            sb.append(":").append(en.nextElement());
        }
        sb.append('}');
        return sb.toString();
    }

    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        if (!(another instanceof UamsTicketAttributeImpl)) {
            return false;
        }
        UamsTicketAttributeImpl anotherAttr = (UamsTicketAttributeImpl)another;
        // DN comparison ignores case; values must match in the same order.
        if (!dn.equalsIgnoreCase(anotherAttr.dn)) {
            return false;
        }
        return values.equals(anotherAttr.values);
    }

    public int hashCode() {
        int h = 0;
        for (int i = 0; i < dn.length(); i++) {
            // Lowercasing the uppercased character makes DNs that differ only in case hash alike,
            // so the hash stays consistent with equalsIgnoreCase in equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(dn.charAt(i)));
        }
        return h ^ values.hashCode();
    }
}
