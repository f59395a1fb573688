package mellano.uamsx.acm.shared.obj;

import mellano.uamsimpl.shared.obj.impl.AbstractPropertiesOwnerImpl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements an ACM Environment.
 */
public class ACMEnvironmentImpl extends AbstractPropertiesOwnerImpl
	implements ACMEnvironment
{
    /** Selects serializability of this class */
	static final long serialVersionUID = -9219819450399973361L;

    /**
     * Item names in insertion order with no duplicates; addEnvItem and setEnvItems keep that rule.
     */
    protected Vector m_envItems= null;
    
	/**
	 * The constructor.
	 * @param name The environment name.
	 */
    public ACMEnvironmentImpl(String name)
	{
		super(name);
		m_envItems= new Vector();
	}

   /**
    * Checks equality
    * @param another other object we are checking with.
    * @return true when two objects are the same.
    */
    public boolean equals(Object another)
    {
        // Only another ACMEnvironmentImpl can be equal; the base class decides the rest, and the
        // item lists are not compared.
        if( !(another instanceof ACMEnvironmentImpl) )    	
            return false;
        return super.equals(another);
    }   

	public void addEnvItem(String envItem)
	{
		if (!m_envItems.contains(envItem))
			m_envItems.addElement(envItem);
	}

	public void removeEnvItem(String envItem)
	{
		m_envItems.removeElement(envItem);		
	}

	public boolean containsEnvItem(String envItem)
	{
		return m_envItems.contains(envItem);
	}

	public String[] getEnvItems()
	{
	  String[] items= new String[m_envItems.size()];
	  Enumeration elements= m_envItems.elements();
		        
	  // Copies into a new array each call, so callers cannot change the list through it.
	  for (int i= 0; i < items.length && elements.hasMoreElements(); i++)
        items[i]= (String)elements.nextElement();
		        
	  return items;
	}

	public void setEnvItems(String[] envItems)
	{
	  // The list is cleared first, so a null array leaves it empty before the
	  // NullPointerException; duplicates in the array are dropped.
	  m_envItems.clear();
	  for (int i= 0; i < envItems.length; i++)
	    addEnvItem(envItems[i]);
	}
}
