/*
 * Maps filter attribute names onto a session's getters, returning each value as an Enumeration.
 * Branches are tried in order, and some names must match exactly while others ignore case.
 * Anything unmatched raises UamsOperationException.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.sessionctrl.UamsSession;

import java.util.Enumeration;
import java.util.Vector;

public class UamsSessionAccessAdapter implements UamsObjectAccessAdapter {
	public static final String OBJECT_NAME="name";
	public static final String ROLES_PROPERTY_NAME="role";
	public static final String PROPERTIES_PROPERTY_NAME="property";
	public static final String USER_PROPERTY_NAME="username";
	
	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException{
		Enumeration result=null;
		UamsSession adaptedSess=(UamsSession)adaptedObj;
		// "name" and "sid" both give the session name and must match exactly.
		if ((name.equals(OBJECT_NAME))||(name.equals("sid"))){
			Vector resV=new Vector(1,1);
			resV.addElement(adaptedSess.getName());
			result = resV.elements();
		}else
		if ((name.equals("uid"))||(name.equalsIgnoreCase(USER_PROPERTY_NAME))){
			Vector resV=new Vector(1,1);
			resV.addElement(adaptedSess.getUserName());
			result = resV.elements();
		}else
		if (name.equalsIgnoreCase(ROLES_PROPERTY_NAME)){
			// Passes on the enumeration getRoles returns; "role" matches in any case.
			result=adaptedSess.getRoles();
	    }else
		if (name.equalsIgnoreCase("expiration")){
			// Expiration and idle time are boxed as Long values.
			Long expL = new Long(adaptedSess.getExpiration());
			Vector resV = new Vector(1,1);
			resV.addElement(expL);
			result = resV.elements();
		}else
		if (name.equalsIgnoreCase("idle")){
			Long expL = new Long(adaptedSess.getIdleTime());
			Vector resV = new Vector(1,1);
			resV.addElement(expL);
			result = resV.elements();
		}else
		if (name.startsWith(PROPERTIES_PROPERTY_NAME)){
			Vector resV=new Vector(1,1);
			String propName = name.substring(1+PROPERTIES_PROPERTY_NAME.length());
			Object propObj=adaptedSess.getProperty(propName);
			if (propObj!=null) resV.addElement(propObj);
			result=resV.elements();
		} else   
			
		/*clientHost*/	
			if (name.equals("clientHost")){
				// Unlike a general property, an unset host yields one empty string rather than no
				// element; the stored value must be a String or the cast fails.
				String clientHost = (String)adaptedSess.getProperty("clientHost");
				if (clientHost == null)
					clientHost = "";
				Vector resV = new Vector(1,1);
				resV.addElement(clientHost);
				result = resV.elements();
			}else
				
		/*accessHost*/	
			if (name.equals("accessHost")){
				String accessHost = (String)adaptedSess.getProperty("accessHost");
				if (accessHost == null)
					accessHost = "";
				Vector resV = new Vector(1,1);
				resV.addElement(accessHost);
				result = resV.elements();
			}else
			
		/*LOG SID return state in ENABLED or DISABLED*/
		if (name.equalsIgnoreCase("log_sid")){
			Vector resV = new Vector(1,1);
			// flag 4 marks internal logging as disabled
			boolean disabled = adaptedSess.getFlags(4L);
			if (disabled)
				resV.addElement("DISABLED");
			else
				resV.addElement("ENABLED");
			result = resV.elements();
		}else
			throw new UamsOperationException("Irrelevant query :: "+name+":: for adapted class "+adaptedSess.getClass().getName());
			
		return result;
	}
}
