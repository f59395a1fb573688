/*
 * Builds an ACMEnvironmentItemImpl from a name and a creation spec, copying recognized hashtable
 * entries into the item's properties, scope and type. Only a UamsObjectHashtableSpec contributes
 * values; any other spec, including null, yields an item that carries just its name.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsProperties;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

/**
 * UamsObjectConstructor of ACM default EnvironmentItem.
 */
public class ACMDefEnvItemConstructor implements UamsObjectConstructor
{
  public static final String DESCRIPTION_KEY = "Description";
  public static final String APPLICATION_KEY = "Application";
  public static final String TYPE_KEY= "Type";
  public static final String CONNECTION_NAME_KEY = "ConnectionName";
  
  public static final String HOST_KEY = "Host";
  public static final String PORT_KEY = "Port";

  public UamsObject newObject(String name, UamsObjectSpec spec)
	throws UamsIllegalArgumentException, UamsException 
  {
    // A null, empty or whitespace-only name is rejected before any item is made.
    if ((name == null) || name.trim().equals("")) 
	{
      throw new UamsIllegalArgumentException("Illegal environment item name.");
    }
		
    if ((name == null) || name.trim().equals(""))
        throw new UamsIllegalArgumentException("Illegal user name.");

    ACMEnvironmentItem envItem= new ACMEnvironmentItemImpl(name);
		
    if (spec instanceof UamsObjectHashtableSpec) 
    {
      UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec)spec;
      UamsProperties props= envItem.getProperties();
      // The new item may have no property set yet, so one is created and attached before entries
      // are added to it.
      if (props== null)
      {
        props= new UamsProperties();
        envItem.setProperties(props);
      }
	
      String description= (String)hash.get(DESCRIPTION_KEY);
      if (description!= null)
        props.put(DESCRIPTION_KEY, description);
                
      // Spec keys and stored property keys differ: ConnectionName is stored as "key", Host as
      // "host" and Port as "port", while Description keeps its own name.
      String connection= (String)hash.get(CONNECTION_NAME_KEY);
      if (connection!= null)
        props.put("key", connection);
            
      String host= (String)hash.get(HOST_KEY);
      if (host!= null)
        props.put("host", host);

      String port= (String)hash.get(PORT_KEY);
      if (port!= null)
        props.put("port", port);

      // Application and Type go to dedicated item fields rather than properties; an absent key
      // leaves that field untouched.
      String application= (String)hash.get(APPLICATION_KEY);
      if (application!= null)
        envItem.setScope(application);
                
      String type= (String)hash.get(TYPE_KEY);
      if (type!= null)
        envItem.setType(type);
    }
        
    return envItem;
  }

}
