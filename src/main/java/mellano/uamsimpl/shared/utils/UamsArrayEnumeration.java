package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsEnumeration;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * UamsEnumeration over the elements of an array.
 */
public class UamsArrayEnumeration implements UamsEnumeration, Serializable, UamsSerializable
{
    Object[] m_arr = null;
    int      curr  = 0;

    /** For the UAMS object stream, which fills the fields. */
    public UamsArrayEnumeration()
    {
    }

    public UamsArrayEnumeration(Object[] arr)
    {
        m_arr = (arr != null) ? arr : new Object[0];
    }

    public boolean hasMore()
    {
        return (curr < m_arr.length);
    }

    public Object next()
    {
        if (curr < m_arr.length) {
            return m_arr[curr++];
        }
        return null;
    }
}
