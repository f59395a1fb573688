package mellano.uamsimpl.server.obj.startup;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsDataManager;

/**
 * This module removes the specified list of objects
 * from the configured data manager on the server setup process.
 * Objects that do not exist are ignored.
 *
 */
public class UamsDelObjectStartupModule extends UamsAbstractModule
{

    /**
     * Configuration property:
     * the data.manager property specifies which data manager is used by this 
     * module to access the storage for user.
     */
    public static final String PN_DATA_MANAGER = "data.manager";


    /**
     * Configuration property:
     * provides a list of objects to be removed from the system.
     * the string is in the format <ClassName>:<ObjectName>   
     */
    public static final String PN_OBJECT_LIST = "object.list";

    
    /**
     * the data manager to be used by this module
     * to access the repository of objects.
     */
    protected UamsDataManager dataManager;
    
    /**
     * The string array there is a <i>"object name : object type"</i> 
     * row per the related object.
     */
    protected String objects[] = null;
    
    /**
     * Default constructor
     */
    public UamsDelObjectStartupModule()
    {
    }



	/**
	 * @see mellano.uams.module.UamsAbstractModule#introduce()
	 */
	public UamsModuleDescriptor introduce()
	{
		return null;
	}


    /**
     * @see mellano.uams.module.UamsCallbackModule#init(UamsModuleManagmentContext, UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
    	throws UamsOperationException
    {
	    String temp = props.getString(PN_DATA_MANAGER, null);
        if(temp == null)
        {
            throw new UamsConfigurationException("data.manager not configured.");
        }
        // The configured value is a name resolved through the context; an unresolved name fails
        // init rather than activate.
        this.dataManager = (UamsDataManager)ctx.lookup(temp);
        if(this.dataManager == null)
        {
            throw new UamsConfigurationException("User manager " + temp + " not found.");
        }

        // Without object.list, objects stays null and activate does nothing.
        this.objects = props.getStringArray(PN_OBJECT_LIST, null);
        
    }

    /**
     * @see mellano.uams.module.UamsCallbackModule#terminate()
     */
    public void terminate() throws UamsOperationException
    {    
		// clean the managed resources.
		this.dataManager = null;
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
            // so, its and attempt to remove this object must come after separating the two.
            int j = this.objects[i].indexOf(':');
            
            // if its no occurrence of ':', or its located in the beginning, or in the end:
            if(j < 1 || j >= this.objects[i].length() - 1)
                continue;   // its invalid syntax.
        
            // Example: "UamsRole:Admin" gives className "UamsRole" and name "Admin"; only the
            // first ':' splits.
            String className = this.objects[i].substring(0, j).trim();
            String name = this.objects[i].substring(j + 1, this.objects[i].length()).trim();
            int type = -1;
        
            // A UamsNotFoundException from getTypeId or removeObject is swallowed, so an unknown
            // type or an absent object just moves on to the next entry.
            try
            {
                // The type id comes from the data manager, since this module has no object
                // factory.
                type = this.dataManager.getTypeId(className);
                
                // remove the object, if exists:
                this.dataManager.removeObject(null, name, type);
                
            }
            catch(UamsNotFoundException x)
            { }
            catch(UamsException x)
            {
                // Any other failure stops the loop; the remaining entries are not removed.
                throw new UamsOperationException(UamsException.getNestedMessage("Failed to delete object " + 
                		className + " with name " + name + " : ", x));
            }
        }
	}

}
