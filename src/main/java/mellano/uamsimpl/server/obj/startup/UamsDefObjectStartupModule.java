package mellano.uamsimpl.server.obj.startup;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

/**
 * This module makes sure that the specified list of objecs exist in the system
 * and in the configured data manager.
 * if such an object does not exist, it will be created on the the server setup process. 
 *
 */
public class UamsDefObjectStartupModule extends UamsAbstractModule
{

    /**
     * Configuration property:
     * the data.manager property specifies which data manager is used by this 
     * module to access the storage for user.
     */
    public static final String PN_DATA_MANAGER = "data.manager";

    /**
     * Configuration property:
     * the object.factory property specifies the object factory to be used
     * to construct the objects to be added to the DB.   
     */
    public static final String PN_OBJECT_FACTORY = "object.factory";

    
    /**
     * Configuration property:
     * provides a list of objects that must exist in the system.
     * the string is in the format <ClassName>:<ObjectName>   
     * if such an object does not exist, it will be created on the the server setup process. 
     */
    public static final String PN_OBJECT_LIST = "object.list";

    /**
     * Prefix of the configuration properties that hold the object specs.
     */
	public static final String PN_SPEC_LIST_PREFIX = "spec.list."; // e.g.: spec.list.<objName>
    
    /**
     * Configuration property:
     * If this property is set to 'true', than the action of this module starts by
     * removing all relevant objects, before adding the new ones.  
     */
    public static final String PN_TO_DELETE_FIRST = "delete.first";
	
	/**
	 * Default value of the 'delete.first' configuration property.
	 */
	public static final boolean DEFAULT_TO_DELETE_FIRST = false;
	
	
	/**
     * the data manager to be used by this module
     * to access the repository of objects.
     */
    protected UamsDataManager dataManager;
    
    /**
     * The object factory to be used by this module
     * to construct the objects to be added to the DB.   
     */
    protected UamsObjectFactory factory;
    
    /**
     * The string array there is a <i>"object name : object type"</i> 
     * row per the related object.
     */
    protected String objects[] = null;
    
    /**
	 * The configuration property got at init time
	 */
	protected UamsConfigProperties m_props = null;
	
	/**
	 * Holds whether to while activating first delete objects (if exist) and then add them.
	 */
	protected boolean deleteFirst = DEFAULT_TO_DELETE_FIRST;
	
	/**
	 * The user that is performing the operations.
	 */
	protected Object caller = null;
    /**
     * Default constructor
     */
    public UamsDefObjectStartupModule()
    {
    }



	/**
	 * @see mellano.uams.module.UamsAbstractModule#introduce()
	 */
	public UamsModuleDescriptor introduce()
	{
		// No descriptor is supplied for this module.
		return null;
	}


    /**
     * @see mellano.uams.module.UamsCallbackModule#init(UamsModuleManagmentContext, UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
    	throws UamsOperationException
    {
    	// gets the object factory
    	String temp = props.getString(PN_OBJECT_FACTORY, null);
        if(temp == null)
        {
            throw new UamsConfigurationException("object.factory not configured.");
        }
        // The configured value is a name resolved through the context; a null result fails init,
        // so factory is never null once init succeeds.
        this.factory = (UamsObjectFactory)ctx.lookup(temp);
        if(this.factory == null)
        {
            throw new UamsConfigurationException("Object factory " + temp + " not found.");
        }

		temp = props.getString(PN_DATA_MANAGER, null);
        if(temp == null)
        {
            throw new UamsConfigurationException("data.manager not configured.");
        }
        // Same rule as the factory: a name that resolves to nothing fails init.
        this.dataManager = (UamsDataManager)ctx.lookup(temp);
        if(this.dataManager == null)
        {
            throw new UamsConfigurationException("User manager " + temp + " not found.");
        }
        
		// Without object.list, objects stays null and activate does nothing.
		this.objects = props.getStringArray(PN_OBJECT_LIST, null);

		this.deleteFirst = props.getBoolean(PN_TO_DELETE_FIRST, DEFAULT_TO_DELETE_FIRST);
     
        // Kept so activate can read the spec.list.<name> properties of each object.
        this.m_props = props;
        
    }

    /**
     * @see mellano.uams.module.UamsCallbackModule#terminate()
     */
    public void terminate() throws UamsOperationException
    {    
		// clean the managed resources.
		this.dataManager = null;
		this.factory = null;
		this.m_props = null;
    }
    
    /**
	 * @see mellano.uams.module.UamsAbstractModule#getService()
	 */
	public UamsService getService()
	{
		return null;
	}


	/**
	 * @see mellano.uams.module.UamsAbstractModule#activate()
	 */
	public void activate() throws UamsOperationException
	{
		super.activate();
		
		if (this.objects == null)
            return;
        
        for(int i = 0; i < this.objects.length; i++)
        {
            // each object is defined as <type-name> : <object-name>
            // so, its and attempt to add this object must come after separating the two.
            int j = this.objects[i].indexOf(':');
            
            // if its no occurrence of ':', or its located in the beginning, or in the end:
            if(j < 1 || this.objects[i].substring(j + 1).trim().length() == 0)
                continue;   // its invalid syntax.
        
            // Example: "UamsRole : Admin" gives className "UamsRole" and name "Admin". Only the
            // first ':' splits, so the object name may itself contain ':'.
            String className = this.objects[i].substring(0, j).trim();
            String name = this.objects[i].substring(j + 1, this.objects[i].length()).trim();
            int type = -1;
        
            try
            {
                // Any UamsException from here on is rethrown below and stops the loop, so entries
                // after a failing one are not processed.
                type = this.factory.getTypeId(className);
                // creates an object
                
                // extract the object spec (if defined):
				UamsObjectHashtableSpec hashspec = null;
				// The spec is looked up by the name as written in object.list, before the factory
				// can change it at newObject.
				String specs[] = this.m_props.getStringArray(PN_SPEC_LIST_PREFIX + name, null);
				if(specs != null)
				{
					// prepare the input stream from the array.
					StringBuffer buf = new StringBuffer();
					// Each array element becomes one line, so each element is read as one
					// Properties entry, for example "key=value".
					for(int k = 0; k < specs.length; k++)
						buf.append(specs[k] + "\n");
					
					// Load the input stream in order to extract the spec attributes
					Properties props = new Properties();
					try {
						// A read failure is ignored, leaving whatever entries were loaded before
						// it.
						props.load(new StringReader(buf.toString()));
					}
					catch(IOException x)
					{ }
					
					hashspec = new UamsObjectHashtableSpec(props);
				}
                
                // hashspec is null when no spec.list.<name> property exists.
                UamsObject obj = this.factory.newObject(this.caller, name, hashspec, type);
                
             	// get the name again
                 name = obj.getName();
                
                // if object does not exist, add it to the repository.
                UamsObject tmpObj = null;
                try
                {
					// Without delete.first an existing object is kept: getObject either succeeds
					// and the entry is skipped, or throws not-found and the object is added. With
					// delete.first it is removed and added again; a not-found from removeObject is
					// swallowed, so an absent object is still added.
					if(!this.deleteFirst)
					{
						tmpObj = this.dataManager.getObject(this.caller, name, type);
						continue;   // already exists
					}
					else
						this.dataManager.removeObject(this.caller, name, type);
                }
                catch(UamsNotFoundException x)
                { }
          
                if(tmpObj == null)
                	this.dataManager.addObject(this.caller, obj, type);
            }
            catch(UamsException x)
            {
                // Reports the name after newObject, which may differ from the one in object.list.
                throw new UamsOperationException(UamsException.getNestedMessage("Failed to create object " + 
                		className + " with name " + name + " : ", x));
            }

            
        }
	}


    /**
     * Private class that can serve as an <code>InputStream</code> for a <code>Properties</code> object, 
     * it wraps a given StringReader object so it made to delegate its <code>read</code> to it.
     */
	private class StringInputStream extends InputStream
	{
		private StringReader reader;

		/**
		 * StringReader returns -1 at the end of the string, which is also the end-of-stream value
		 * of InputStream, so Properties.load stops there.
		 */
		public StringInputStream(String s)
		{
			reader = new StringReader(s);
		}

		public int read() throws IOException
		{
			return reader.read();
		}
	}
}
