/*
 * Holds an editable copy of an ACM environment item, with its id, scope, type, description and
 * property set, and moves it to and from an ACMEnvironmentItem. get fills this view from an item
 * and set writes it back. Each rejects other object types with UamsIllegalArgumentException and
 * turns any failure while copying into UamsOperationException after printing its message. The
 * view's name is its envItemID, not the name given to the superclass constructor.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.shared.obj.impl.AbstractPropertiesOwnerImpl;

/**
 * Represents an ACM EnvironmentItem view.
 */
public class ACMEnvItemView extends AbstractPropertiesOwnerImpl implements UamsObjectView
{
	static final long serialVersionUID= 405529411234312041L;
	/**
	 * Starts null even after construction; only setName, setEnvItemID or get assign it.
	 */
	private String envItemID;

	public static final String ENVITEMID= "eiid";
	
    protected String m_scope = null;    
    protected String type = null;
    protected String description;
	    

	/**
	 * The constructor.
	 */
	public ACMEnvItemView() 
	{
		this("");
	}
	
	public ACMEnvItemView(String name)
	{
		super(name);
	}
	
	public String getEnvItemID()
	{
		return envItemID;
	}
	
	public void setEnvItemID(String envItemID)
	{
		this.envItemID= envItemID;
	}
	
	public String getScope() 
	{
		return m_scope;
	}

	public void setScope(String scope) 
	{
		m_scope = scope;
	}
	
    public String getType()
    {
        return type;
    }
     
    public void setType(String type)
    {
      this.type= type;
    }
     
    public String getDescription()
    {
        return description;
    }
     
    public void setDescription(String description)
    {
      this.description= description;
    }

	public UamsObjectSpec getSpec() throws UamsException 
	{
		return null;
	}

	/**
	 * @see mellano.uams.storage.UamsObjectView#get(UamsObject)
	 */
	public UamsObject get(UamsObject obj)
	  throws UamsIllegalArgumentException, UamsOperationException 
	{
		if (obj instanceof ACMEnvironmentItem) 
	    {
	    	ACMEnvironmentItem envItem= (ACMEnvironmentItem) obj;
	    	try 
	    	{
	    		// The item's name becomes envItemID, so getName on this view returns it
	    		// afterwards.
	    		envItemID= envItem.getName();
    			m_scope= envItem.getScope();
	    		type= envItem.getType();
	    			      			    	  		    		  		
	    		// Assigned exactly as getProperties returns it, so this view and the item may hold
	    		// the same property set.
	    		m_properties= envItem.getProperties();
	    		// Read only after m_properties has been replaced; a Description value that is not
	    		// a String fails the cast and surfaces as UamsOperationException.
	    		description= (String)getProperty("Description");
	    		
	    		return this;
	    	} 
	    	catch (Exception e) 
	    	{
		    	// The caught exception is turned into a message by getNestedMessage, printed to
		    	// standard output and rethrown as UamsOperationException built from that message
		    	// alone, so the original exception object is not passed on.
		    	String msg = mellano.uams.UamsException.getNestedMessage( (String)null, e);
		    	System.out.println(msg);
		    	throw new UamsOperationException(msg);
	    	}
	    } 
	    else 
		    throw new UamsIllegalArgumentException("Unexpected object type on " + getClass().getName() + ".get(UamsObject object) method.");
	}

	/**
	 * @see mellano.uams.storage.UamsObjectView#set(UamsObject)
	 */
	public UamsObject set(UamsObject obj)
	  throws UamsIllegalArgumentException, UamsException 
	{
		if (obj instanceof ACMEnvironmentItem) 
		{
	      	ACMEnvironmentItem envItem= (ACMEnvironmentItem) obj;
    		
	      	// verify accepts every view, so set never stops here; any check added to verify would
	      	// block writing before the item is touched.
	      	verify();
	      	try 
	      	{
	    		envItem.setName(envItemID);
		  		envItem.setScope(m_scope);
	    		envItem.setType(type);

	    		// Properties are installed first and Description is set afterwards, so the
	    		// separate description field is the last value written onto the item.
	    		envItem.setProperties(m_properties);
	    		envItem.setProperty("Description", description);

    			return obj;
	     	} 
	      	catch (Exception e) 
	      	{
		      	String msg = mellano.uams.UamsException.getNestedMessage((String)null, e);
		      	System.out.println(msg);
		      	throw new UamsOperationException(msg);
	      	}
	    }
		else 
			throw new UamsIllegalArgumentException("Unexpected object type on " + getClass().getName() + ".set(UamsObject object) method.");
	}

	/**
	 * @see mellano.uams.storage.UamsObjectView#setName(String)
	 */
	public void setName(String name) 
	{
		// Name and envItemID are one value; setName and getName both go through the envItemID
		// accessors.
		setEnvItemID(name);
	}

	/**
	 * @see mellano.uams.storage.UamsObjectView#getName()
	 */
	public String getName() 
	{
		return getEnvItemID();
	}

	/**
	 * @see mellano.uams.UamsVerification#verify()
	 */
	public void verify() throws UamsVerificationException 
	{
	  //we always think it's ok
	}

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        // Formats every field on one line ending in a newline, printing "null" when there is no
        // property set.
        StringBuffer sb= new StringBuffer();
        sb.append("EnvironmentItem{ ").
      	  append(ENVITEMID).append("=").append(envItemID).append(",").
      	  append("Description").append("=").append(description).append(",").
      	  append("Scope").append("=").append(m_scope).append(",").
      	  append("Type").append("=").append(type).append(",").
		  append("Properties").append("=").append(m_properties!=null?m_properties.toString():"null").
      	  append("}\n");
        return sb.toString();
    }	

}
