/*
 * Builds an environment item from a name and, when the spec is a UamsObjectHashtableSpec, from the
 * spec's entries. Application becomes the item's scope, Type becomes its type, and every other
 * entry, key included, is copied into the item's properties. Each recognised key is removed from
 * the spec after use so the copy loop does not store it a second time, which means the caller's
 * spec is changed.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsProperties;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.util.Iterator;

public class ACMXmlEnvItemConstructor
    implements UamsObjectConstructor
{

    public static final String NAME_KEY = "name";
    public static final String DESCRIPTION_KEY = "Description";
    public static final String APPLICATION_KEY = "Application";
    public static final String TYPE_KEY = "Type";
    public static final String CONNECTION_NAME_KEY = "key";

    public ACMXmlEnvItemConstructor()
    {
    }

    public UamsObject newObject(String name, UamsObjectSpec spec)
        throws UamsIllegalArgumentException, UamsException
    {
        if(name == null || name.trim().equals(""))
            throw new UamsIllegalArgumentException("Illegal environment item name.");
        if(name == null || name.trim().equals(""))
            throw new UamsIllegalArgumentException("Illegal user name.");
        ACMEnvironmentItemImpl envItem = new ACMEnvironmentItemImpl(name);
        // With any other spec, or null, the item is returned with only its name set.
        if(spec instanceof UamsObjectHashtableSpec)
        {
            UamsObjectHashtableSpec hashSpec = (UamsObjectHashtableSpec)spec;
            UamsProperties properties = envItem.getProperties();
            // Starts from the item's own properties when it has any, so entries already there are
            // kept unless the spec supplies the same key.
            if(properties == null)
                properties = new UamsProperties();
            String application = (String)hashSpec.get("Application");
            if(application != null)
            {
                envItem.setScope(application);
                hashSpec.remove("Application");
            }
            String type = (String)hashSpec.get("Type");
            if(type != null)
            {
                envItem.setType(type);
                hashSpec.remove("Type");
            }
            String connection = (String)hashSpec.get("key");
            if(connection != null)
            {
                properties.put("key", connection);
                hashSpec.remove("key");
            }
            Iterator keysIterator = hashSpec.keySet().iterator();
            Iterator valuesIterator = hashSpec.values().iterator();
            // Pairs keys and values by position, so it relies on keySet() and values() iterating
            // in the same order; each value is cast to String.
            while(keysIterator.hasNext() && valuesIterator.hasNext())
            {
                String key = (String)keysIterator.next();
                String value = (String)valuesIterator.next();
                properties.put(key, value);
            }

            envItem.setProperties(properties);
        }
        return envItem;
    }
}
