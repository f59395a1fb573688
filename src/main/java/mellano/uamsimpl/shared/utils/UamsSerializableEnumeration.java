/*
 * Snapshots an Enumeration or a UamsEnumeration into a Vector of cloned UamsObjects, reading the
 * whole source at construction. The elements are then replayed through a forward-only cursor. size
 * holds the element count taken while copying, and curr advances by one on each successful next
 * call.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class UamsSerializableEnumeration implements UamsEnumeration, Serializable
{
    Vector m_vec = null;
    int    size  = 0;
    int    curr  = 0;

    public UamsSerializableEnumeration(Enumeration e) throws UamsException
    {
        m_vec = new Vector();
        // A failure while reading, casting to UamsObject or cloning is wrapped into a
        // UamsOperationException carrying the nested message.
        try {
            while(e.hasMoreElements()) {
                UamsObject uo = (UamsObject)e.nextElement();
                m_vec.addElement(uo.clone());
                size++;
            }
        } catch(Exception ex) {
            throw new UamsOperationException(UamsException.getNestedMessage(null,ex));
        }
    }

    public UamsSerializableEnumeration(UamsEnumeration ue) throws UamsException
    {
        m_vec = new Vector();
        try {
            while(ue.hasMore()) {
                UamsObject uo = (UamsObject)ue.next();
                m_vec.addElement(uo.clone());
                size++;
            }
        } catch(Exception ex) {
            throw new UamsOperationException(UamsException.getNestedMessage(null,ex));
        }
    }

    public boolean hasMore()
    {
        // The cursor is never reset, so an instance can be walked only once.
        return (curr < size);
    }

    public Object next()
    {
        // Past the end, next returns null instead of throwing.
        if (curr < size) {
            return m_vec.elementAt(curr++);
        }
        return null;
    }

    public String toString()
    {
        // Elements are joined with ', ', e.g. three elements give 'A, B, C', and an empty snapshot
        // gives ''.
        if (m_vec.size() == 0) return "";
        StringBuffer arrayToString = new StringBuffer();
        for (int i=0; i < m_vec.size()-1; i++)
            arrayToString.append(m_vec.elementAt(i)).append(", ");
        arrayToString.append(m_vec.elementAt(m_vec.size()-1));
        return arrayToString.toString();
    }
}
