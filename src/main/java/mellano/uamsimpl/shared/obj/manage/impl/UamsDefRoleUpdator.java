/*
 * Applies a hashtable-based spec to a role. A single "role" entry and each element of a "roles"
 * array are added as roles. The remaining data is merged into the role's properties, which are
 * created if missing. The nested "properties" map is merged before the individual keys, so a
 * top-level key replaces the same key from the map.
 */
package mellano.uamsimpl.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;

import java.util.Iterator;
import java.util.Vector;

public class UamsDefRoleUpdator implements UamsObjectCallbackHandler {

	/**
	 * Keys consumed by update itself, and therefore excluded from the properties.
	 */
	private static final Vector classAttributes=new Vector();
	static{
		classAttributes.addElement("role");
		classAttributes.addElement("roles");
		classAttributes.addElement("name");
		classAttributes.addElement("properties");
	}

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		UamsRole urole=(UamsRole)obj;
		UamsProperties objectProps=urole.getProperties();
		if (objectProps==null){
			objectProps=new UamsProperties();
			urole.setProperties(objectProps);
		}
		//update roles from given spec
		UamsObjectHashtableSpec hash=(UamsObjectHashtableSpec)spec;
		String role=(String)hash.get("role");
		if (role!=null){
			// The single role is added as given, while array elements are trimmed first, so "
			// admin" becomes "admin".
			urole.addRole(role);
		}
		// The entry must be a String array; a plain comma-separated string fails the cast.
		String[] roles=(String[])hash.get("roles");
		if (roles!=null){
			for (int i=0;i<roles.length;i++){
				urole.addRole(roles[i].trim());
			}
		}
		//update role dynamic properties
		UamsProperties roleProps=(UamsProperties)hash.get("properties");
		if (roleProps!=null){
			objectProps.putAll(roleProps);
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
