/*
 * Answers attribute lookups on a namespace. "name" yields its name, a name starting with
 * "property" yields the matching property or nothing, and any other name raises
 * UamsOperationException. Each result is an Enumeration over a Vector holding at most one value.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.obj.UamsNamespace;

import java.util.Enumeration;
import java.util.Vector;

public class UamsNamespaceAccessAdapter implements UamsObjectAccessAdapter {
	public static final String NAMESPACE_PROPERTY_NAME="name";
	public static final String PROPERTIES_PROPERTY_NAME="property";
	
	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException{
		Enumeration result=null;
		// The object must be a UamsNamespace; any other type fails this cast with
		// ClassCastException.
		UamsNamespace adaptedNamesp=(UamsNamespace)adaptedObj;
		if (name.startsWith(PROPERTIES_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			// The +1 skips one character after the "property" prefix, so "property.color" looks up
			// "color". A missing property gives an empty enumeration, not null.
			String propName=name.substring(1+PROPERTIES_PROPERTY_NAME.length(),name.length());
			Object propObj=adaptedNamesp.getProperty(propName);
			if (propObj!=null) resV.addElement(propObj);
			result=resV.elements();
		}
		else
		if (name.equals(NAMESPACE_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			resV.addElement(adaptedNamesp.getName());
			result = resV.elements();
		}else 
			throw new UamsOperationException("Irrelevant query :: "+name+":: for adapted class "+adaptedNamesp.getClass().getName());
			
		return result;
	}
}
