/*
 * Merges a hashtable-based spec into a namespace's properties, creating the properties object if
 * the namespace has none. The nested "properties" map is merged first, and then each other key not
 * in classAttributes is put individually. A top-level key therefore wins over the same key inside
 * the nested map.
 */
package mellano.uamsimpl.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;

import java.util.Iterator;
import java.util.Vector;

public class UamsDefNamespaceUpdator implements UamsObjectCallbackHandler {

	/**
	 * Keys the loop below skips: "properties" is merged as a whole, and "name" is never stored as
	 * a property.
	 */
	private static final Vector classAttributes = new Vector();
	static{
		classAttributes.addElement("properties");
		classAttributes.addElement("name");
	}

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		UamsNamespace nmsp=(UamsNamespace)obj;
		UamsProperties objectProps=nmsp.getProperties();
		// The properties must exist before either merge writes into them.
		if (objectProps==null){
			objectProps=new UamsProperties();
			nmsp.setProperties(objectProps);
		}						
		UamsObjectHashtableSpec hash=(UamsObjectHashtableSpec)spec;
		UamsProperties props=(UamsProperties)hash.get("properties");
		if (props!=null){
			objectProps.putAll(props);
		}
		if (hash.size()>0){
	        	Iterator keysIt=hash.keySet().iterator();
	        	while (keysIt.hasNext()){
	        		String key=(String)keysIt.next();
	        		if (!classAttributes.contains(key)){
	        			Object value=hash.get(key);
     				objectProps.put(key,value);
	        		}
	        	}
		}
		return true;
	}
	
}
