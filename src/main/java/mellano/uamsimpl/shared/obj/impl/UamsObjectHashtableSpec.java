/*
 * Wraps a Hashtable as a Map and UamsObjectSpec, passing every call to it. Mutating and lookup
 * methods also lock the wrapper. The set and collection methods return the table's own live views.
 */
package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.storage.UamsObjectSpec;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
  * Simplest <code>UamsobjectSpec</code> implementation, a wrapper for Hashtable of atributes values
  * @see UamsObjectSpec
  */
public class UamsObjectHashtableSpec implements Map, UamsObjectSpec, UamsSerializable, Serializable
{
    static final long serialVersionUID = 6203298229191125941L;
    protected Hashtable m_hash;
    
    public UamsObjectHashtableSpec()
    {
        m_hash = new Hashtable();
    }
    
    /**
     * The given table is kept, not copied, so the caller and this spec share one table.
     */
    public UamsObjectHashtableSpec(Hashtable hashtable)
    {
        m_hash = hashtable;
    }

    public int size()
    {
        return m_hash.size();
    }       

    public boolean isEmpty()
    {
        return m_hash.isEmpty();
    }       

    public boolean containsValue(Object value)
    {
        return m_hash.containsValue(value);    
    }
        
    public synchronized boolean containsKey(Object key)
    {
        return m_hash.containsKey(key);
    }
    
    public synchronized Object get(Object key)
    {
        return m_hash.get(key);
    }
    
    public synchronized Object put(Object key, Object value)
    {
        return m_hash.put(key, value);
    }
    
    public synchronized Object remove(Object key)
    {
        return m_hash.remove(key);
    }
    
    public synchronized void putAll(Map t) 
    {
		m_hash.putAll(t);
	}
	
    public synchronized void clear() 
    {
		m_hash.clear();
	}
	
    /**
     * Copies the table with Hashtable.clone, so the copy has its own mappings but shares the key
     * and value objects.
     */
    public synchronized Object clone() 
    {
        return new UamsObjectHashtableSpec((Hashtable)m_hash.clone());
	}
	
    /**
     * Changes made through this view, such as removal, act on the backing table.
     */
    public Set keySet()
    {
		return m_hash.keySet();
	}
	
    public Set entrySet()
    {
		return m_hash.entrySet();
	}
	
    public Collection values()
    {
		return m_hash.values();
	}
}
