package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsEnumeration;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;
import java.util.Vector;

/**
 * UamsEnumeration over the elements of a Vector.
 */
public class UamsVectorEnumeration implements UamsEnumeration, Serializable, UamsSerializable
{
    Vector m_vec = null;
    int    curr  = 0;

    /** For the UAMS object stream, which fills the fields. */
    public UamsVectorEnumeration()
    {
    }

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
