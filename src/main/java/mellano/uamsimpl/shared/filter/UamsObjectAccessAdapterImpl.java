/*
 * Reads attributes of users and roles for filter evaluation, dispatching on the object's runtime
 * type to one overload per type. Users answer "user", "role", "expiration" and "property"-prefixed
 * names, while roles answer "role" and "property"-prefixed names. Results are Enumerations, with
 * single values wrapped in a one-element Vector. Any other name or object type raises
 * UamsOperationException.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsUser;

import java.util.Enumeration;
import java.util.Vector;

public class UamsObjectAccessAdapterImpl implements Cloneable,UamsObjectAccessAdapter{
	public static final String ROLES_PROPERTY_NAME="role";
	public static final String PROPERTIES_PROPERTY_NAME="property";
	public static final String USER_PROPERTY_NAME="user";
	public static final String EXPIRATION_PROPERTY_NAME="expiration";

	
	public UamsObjectAccessAdapterImpl(){
		
	}
	
	/**
	 * Object.clone gives a field-by-field copy; this class holds no instance fields.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	
	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException{
		// Tested before UamsRole, so an object implementing both is treated as a user.
		if (adaptedObj instanceof UamsUser){
			return this.getAttributeByName((UamsUser)adaptedObj,name);
		}
		if (adaptedObj instanceof UamsRole){
			return this.getAttributeByName((UamsRole)adaptedObj,name);
		}			
		throw new UamsOperationException("UamsObject class "+adaptedObj.getClass().getName()+" is not supported by adaptor "+this.getClass().getName());
	}
	
	protected Enumeration getAttributeByName(UamsUser adaptedUser, String name) throws UamsException{
		Enumeration result=null;
		
		/*Returning user name*/
		if (name.equals(USER_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			resV.addElement(adaptedUser.getName());
			result = resV.elements();
		} else
		
		/*get inner object*/
			if (name.equals(ROLES_PROPERTY_NAME)){
			// Passes on the enumeration getRoles returns.
			result = adaptedUser.getRoles();
		}else
		
		/*Get property "expiration"*/
			if (name.equals(EXPIRATION_PROPERTY_NAME)){
				// The expiration is boxed as a Long so it fits the Enumeration result.
				Long expL = new Long(adaptedUser.getExpiration());
				Vector resV = new Vector(1,1);
				resV.addElement(expL);
				result = resV.elements();
			}
		else
			
		/*Get property of object*/
			if (name.startsWith(PROPERTIES_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			String propName = name.substring(1+PROPERTIES_PROPERTY_NAME.length());
			Object propObj=adaptedUser.getProperty(propName);
			if (propObj!=null) resV.addElement(propObj);
			result=resV.elements();
		}
		else
			throw new UamsOperationException("Irrelevant query :: "+name+":: for adapted class "+adaptedUser.getClass().getName());
			
		return result;		
	}
	
	protected Enumeration getAttributeByName(UamsRole adaptedRole, String name) throws UamsException{
		Enumeration result=null;
		
		/*get inner role*/
		if (name.equals(ROLES_PROPERTY_NAME)){
			// Lists the inner roles first and the role's own name last; a role R with inner roles
			// A and B gives A, B, R.
			Enumeration innerRoles=adaptedRole.getRoles();
			Vector rv=new Vector();
			while (innerRoles.hasMoreElements()) rv.addElement(innerRoles.nextElement());
			rv.addElement(adaptedRole.getName());
			result=rv.elements();
		}
		else
			
		/*Get property of object*/
		if (name.startsWith(PROPERTIES_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			// As for users, the +1 skips one character after the prefix, so "property.color" looks up "color".
			String propName=name.substring(1+PROPERTIES_PROPERTY_NAME.length(),name.length());
			Object propObj=adaptedRole.getProperty(propName);
			if (propObj!=null) resV.addElement(propObj);
			result=resV.elements();
		}
		else
			throw new UamsOperationException("Irrelevant query :: "+name+":: for adapted class "+adaptedRole.getClass().getName());
			
		return result;		
	}
}
