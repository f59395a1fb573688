package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsEnumeration;

import java.io.Serializable;
import java.util.Vector;

/**
 * UamsEnumeration over the elements of a Vector.
 */
public class UamsVectorEnumeration implements UamsEnumeration, Serializable
{
    Vector m_vec = null;
    int    curr  = 0;

    public UamsVectorEnumeration(Vector vec)
    {
        m_vec = (vec != null) ? vec : new Vector();
    }

    public boolean hasMore()
    {
        return (curr < m_vec.size());
    }

    public Object next()
    {
        if (curr < m_vec.size()) {
            return m_vec.elementAt(curr++);
        }
        return null;
    }
}
