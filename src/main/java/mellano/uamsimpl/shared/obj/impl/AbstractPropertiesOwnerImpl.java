package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsVerificationException;

/**
 * abstract <code>UamsPropertiesOwner</code>.
 */

public abstract class AbstractPropertiesOwnerImpl extends UamsPrincipalImpl implements UamsPropertiesOwner, UamsObject 
{
	/** serialVersionUID */
	static final long serialVersionUID = 4023545262405787982L;

	/**
	 * properties.
	 */
	protected UamsProperties m_properties = null;
	
	
	public AbstractPropertiesOwnerImpl()
	{
	}
	
	/**
	 * Constructor with initial name.
	 * @param name initial name.
	 */
	public AbstractPropertiesOwnerImpl( String name )
	{
		super(name);
	}
	
	/**
	 * Set internal name (only by administrator)
	 */
	public void setName( String name )
	{
		// The name is set as given and is only checked later, by verify().
		m_name = name;
	}   
	
    /**
     * method of interface {@link mellano.uams.UamsObject} 
	 * perform verification of correctness of object contents.
     * @throws UamsVerificationException if object initialized incorrectly.
     */
    public void verify()
    throws UamsVerificationException
    {
        // The name must be non-null and not blank. Properties are verified only when present, so a
        // null property object passes.
        if(m_name == null || m_name.trim().equals(""))
        {
            throw new UamsVerificationException("Illegal object name");
        }
		if (m_properties != null )
		    m_properties.verify();
    }	
   
	/**
	 *  string representation.
	 */
	 public String toString()
	 {
		 return super.toString() +
				"properties = " +
				((m_properties!=null)?m_properties.toString():"null") + 
				"\n";
	 }	
	 
    public Object clone() throws CloneNotSupportedException
    {        
        // The copy gets a clone of the properties rather than this object's reference. A null
        // property object stays null.
        AbstractPropertiesOwnerImpl that = (AbstractPropertiesOwnerImpl)super.clone();  
		that.setProperties( m_properties!=null?(UamsProperties)m_properties.clone():null );
		return that;
    }		   
	      
	/**
	 * method of interface {@link mellano.uams.UamsPropertiesOwner} 
	 * return property object.
	 * @return properties.
	 */
	public UamsProperties getProperties()                                 
	{
		return m_properties;
	}	

	/**
	 * method of interface {@link mellano.uams.UamsPropertiesOwner} 
	 * set property object.
	 */
	public void setProperties( UamsProperties props )
	{
	    // Stores the reference as given, and null is allowed.
	    m_properties = props;
	}		
	
	/**
	 * method of interface {@link mellano.uams.UamsPropertiesOwner} 
	 * get property by key.
	 * @param key key of property
	 * @return property value if exists, otherwise returns null.
	 */	
	public Object getProperty(String key)
	{
		return (m_properties != null)?m_properties.get(key):null;
	}    		
	
	/**
	 * method of interface {@link mellano.uams.UamsPropertiesOwner} 
	 * getProperty by key with default.
	 * @param key key of property
	 * @param defaultValue value returned when the property is absent
	 * @return property value if exists, otherwise return defaultValue.
	 */		
	public Object getProperty( String key, Object defaultValue )
	{
	    Object value = getProperty( key );
	    // A key that is absent, or whose properties object does not exist yet, yields the default.
	    return (value != null) ? value : defaultValue;
	}    		
	
	/**
	 * method of interface {@link mellano.uams.UamsPropertiesOwner} 
	 * set property by key.
	 * @param key key of property
	 * @param val object value to be set
	 * @return <code>true</code> if ok
	 */	    
	public boolean setProperty(String key, Object val)
	{
		// The properties object is created on the first set, so getProperties() can return null
		// until then.
		if (m_properties == null)
			m_properties = new UamsProperties();
		m_properties.put( key, val );
		return true;
	}    		

	/**
	 * remove property by key.
	 * @param key key of property
	 * @return previous value
	 */	
	public Object removeProperty(String key)
	{
	    // With no properties object this returns null, the same result as an absent key.
	    if (m_properties == null) return null;
	    return m_properties.remove(key);
	}	
    
}
