/*
 * Reads attributes of a role. "role" lists its inner roles followed by its own name, and a
 * "property"-prefixed name gives that property or an empty enumeration. "name" gives the role
 * name, and anything else raises UamsOperationException.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;

import java.util.Enumeration;
import java.util.Vector;

public class UamsRoleAccessAdapter implements UamsObjectAccessAdapter {
	public static final String ROLE_PROPERTY_NAME="name";
	public static final String ROLES_PROPERTY_NAME="role";
	public static final String PROPERTIES_PROPERTY_NAME="property";
	
	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException{
		Enumeration result=null;
		// Objects of other types fail this cast with ClassCastException.
		UamsRole adaptedRole=(UamsRole)adaptedObj;
		// For a role R with inner roles A and B, "role" yields A, B, R.
		if (name.equals(ROLES_PROPERTY_NAME)){
			Enumeration innerRoles=adaptedRole.getRoles();
			Vector rv=new Vector();
			while (innerRoles.hasMoreElements()) rv.addElement(innerRoles.nextElement());
			rv.addElement(adaptedRole.getName());
			result=rv.elements();
		}
		else
		if (name.startsWith(PROPERTIES_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			// The +1 skips one character after the prefix, so "property.color" looks up "color". A
			// missing property gives an empty enumeration.
			String propName=name.substring(1+PROPERTIES_PROPERTY_NAME.length(),name.length());
			Object propObj=adaptedRole.getProperty(propName);
			if (propObj!=null) resV.addElement(propObj);
			result=resV.elements();
		}
		else
		if (name.equals(ROLE_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			resV.addElement(adaptedRole.getName());
			result = resV.elements();
		}else 
			throw new UamsOperationException("Irrelevant query :: "+name+":: for adapted class "+adaptedRole.getClass().getName());
			
		return result;
	}
}
