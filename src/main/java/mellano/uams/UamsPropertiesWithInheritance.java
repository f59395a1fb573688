package mellano.uams;

import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsWHash;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class UamsPropertiesWithInheritance used for puproses of UamsUser, UamsRole and UamsCredential objects properties management.
 * 
<p>The UamsProperties class extends Hashtable class, and allows to operate with names 
   and values represented by java.lang.Object items.
   Arbitrary names and values are allowed for UAMS properties.
   Property names are up to UAMS definitions and must not be set neither duplicated by I&BB.</p>
   
<p>The UamsProperties class is purely designed for internal use by UAMS User, Role and Credential objects. 
   Therefore, UamsProperties should not be a part of and is not an issue of SPI.
   However, in this realisation, UamsProperties is still shipped with SPI classes as a reserved class.</p>  

<p>Nevertheless, it may be necessary to use UamsProperties class object, if it returned by some
   UamsUser, UamsRole or UamsCredential class method.</p>   

<p>Lookups (get, contains, containsKey, containsValue, isEmpty) fall back to the parent;
   all other operations work on the own properties only.</p>   
 */
public class UamsPropertiesWithInheritance extends UamsProperties  {
    
    public static final String PASSWORD = "password";
    

    static final long serialVersionUID = 867246892848650130L;
    
    private UamsProperties m_parent;
    private UamsPropertiesInnerLogic m_innerProp;
    
    /**
     * which parent to inherit ?
     * @param parent 
     * @see setInheritFrom
     */
    public UamsPropertiesWithInheritance(UamsProperties parent){
        m_parent = parent;
        m_innerProp = new UamsPropertiesInnerLogic();
    }
    
    /** 
     * Creates and returns a copy of UamsPropertiesWithInheritance.
     * The UamsPropertiesInnerLogic is cloned; the parent is shared with the copy.
     * 
     * @return Object - clone of current object.
     * @see Object clone.
     */  
    public synchronized Object clone(){
        UamsPropertiesWithInheritance cloned = (UamsPropertiesWithInheritance)super.clone();
        cloned.m_parent = m_parent; 
        cloned.m_innerProp = (UamsPropertiesInnerLogic)m_innerProp.clone(); 
        return cloned;
	}
    
    /**
    * This method will initiate verify in case special verification rules 
    * are needed.
    *
    * @throws UamsVerificationException 
    *
    */
    public void verify() throws UamsVerificationException {
        m_innerProp.verify();
    }

    /**
    * This method will be used by the UAMS runtime, but will be overridden
    * if the  UAMS implementation uses an  different legacy persistent
    * storage.
    *
    * @param out An UamsObjectOutput object to be used from inside the method
    * to serialize itself.
    *
    * @see readExternal.
    *
    * @throws IOException in case the output stream 
    */  
    public void writeExternal(UamsObjectOutput out) throws IOException {
        m_innerProp.writeExternal(out);
    }  
    
    /**
    * This method will be used by the UAMS runtime, but will be overridden
    * if  the  UAMS implementation uses a different legacy persistent
    * storage.
    *
    * @param in An UamsObjectInput object to be used from inside the method 
    * to deserialize itself.
    *
    * @see writeExternal.
    *
    * @throws IOException in case the input stream is in an unexpected state.
    */  
    public Object readExternal(UamsObjectInput in) throws IOException {
        m_innerProp.readExternal(in);
        return this;
    }

    /**
     * Returns a representation of Hashtable in string format.
     * @return String string representation of Hashtable
     */
    public synchronized String toString() {
        return m_innerProp.toString();
    }

    
    /**
     * Clears Hashtable.
     * The parent is not affected by clear.
     */
    public synchronized void clear() {
        m_innerProp.clear();
    }
    
    public synchronized boolean contains(Object value) {
     boolean hasValue = m_innerProp.contains(value);
     if (!hasValue && m_parent != null)
         hasValue = m_parent.contains(value);
     return hasValue;
    }
    
    public synchronized boolean containsKey(Object key) {
        boolean hasKey = m_innerProp.containsKey(key);
        if (!hasKey && m_parent != null)
            hasKey = m_parent.containsKey(key);
        return hasKey;
    }
    
    public boolean containsValue(Object value) {
        boolean hasValue = m_innerProp.containsValue(value);
        if (!hasValue && m_parent != null)
            hasValue = m_parent.containsValue(value);
        return hasValue;
    }
    
    public synchronized Enumeration elements() {
        return m_innerProp.elements();
    }
    
    public Set entrySet() {
        return m_innerProp.entrySet();
    }
    
    public synchronized Object get(Object key) {
        Object value = m_innerProp.get(key);
        if (value == null && m_parent != null)
            value = m_parent.get(key);
        return value;
    }
     
    public synchronized boolean isEmpty() {
        return m_innerProp.isEmpty() && (m_parent == null || m_parent.isEmpty());
    }
    
    public synchronized Enumeration keys() {
        return m_innerProp.keys();
    }
    
    public Set keySet() {
        return m_innerProp.keySet();
    }
    
    public synchronized Object put(Object key, Object value) {
        return m_innerProp.put(key, value);
    }
    
    public synchronized void putAll(Map t) {
        m_innerProp.putAll(t);
    }
    
    public synchronized Object remove(Object key) {
        return m_innerProp.remove(key);
    }
    
    
    public synchronized int size() {
        return m_innerProp.size();
    }
    
    public Collection values() {
        return m_innerProp.values();
    }
    
    /**
     * Which parent to inherit ?
     * @param parent 
     */
    public void setInheritFrom(UamsProperties parent){
        m_parent = parent;
    }
    
    private class UamsPropertiesInnerLogic extends Hashtable implements UamsExternalizable,UamsVerifiable, Serializable,Cloneable {
        
        public UamsPropertiesInnerLogic(){
            super();
        }
        
        public void verify() throws UamsVerificationException {}
    
        
        public synchronized Object clone() {
            return super.clone();
    	}
        /**
        * This method will be used by the UAMS runtime, but will be overridden
        * if the  UAMS implementation uses an  different legacy persistent
        * storage.
        *
        * @param out An UamsObjectOutput object to be used from inside the method
        * to serialize itself.
        *
        * @see readExternal.
        *
        * @throws IOException in case the output stream 
        */  
        public void writeExternal(UamsObjectOutput out) throws IOException {
            UamsWHash writer = new UamsWHash(this);
            writer.writeExternal(out);
        }  
    
        /**
        * This method will be used by the UAMS runtime, but will be overridden
        * if  the  UAMS implementation uses a different legacy persistent
        * storage.
        *
        * @param in An UamsObjectInput object to be used from inside the method 
        * to deserialize itself.
        *
        * @see writeExternal.
        *
        * @throws IOException in case the input stream is in an unexpected state.
        */  
        public Object readExternal(UamsObjectInput in) throws IOException {
            UamsWHash reader = new UamsWHash();

            Hashtable hash = (Hashtable)reader.readExternal(in);
            putAll(hash);

            return this;
        }

        /**
         * Returns a rapresentation of Hashtable in string format.
         * Values of keys ending with password, pass or pwd are masked.
         * @return String string rapresentation of Hashtable
         */
        public synchronized String toString() {
            StringBuffer sb = new StringBuffer("Properties :\n");
            String key, val;

            for (Iterator iter = entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                key = entry.getKey().toString();
                val = entry.getValue().toString();
                if (key.toLowerCase().endsWith(PASSWORD) || key.toLowerCase().endsWith(PASS) || key.toLowerCase().endsWith(PWD)) {
                    StringBuffer newValue = new StringBuffer(val);
                    for (int i=0; i < val.length(); i++) {
                        newValue.setCharAt(i, '*');
                    }
                    val = newValue.toString();
                }
                sb.append("\t").append(key).append("=").append(val).append("\n");
            }
            return sb.toString();
        }
    }
}
