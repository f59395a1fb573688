/*
 * Answers attribute queries against a UamsUser by name, returning every result as an Enumeration.
 * The user name and expiration come back as one-element enumerations, roles come straight from the
 * user, and named properties are looked up after a "property" prefix. Any other name raises
 * UamsOperationException.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsUser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The purpose of class is to access User attributes
 */
public class UamsUserAccessAdapter implements UamsObjectAccessAdapter{

	/**
	 * Special cases of User`s property
	 */
	public static final String ROLES_PROPERTY_NAME = "role";
	public static final String PROPERTIES_PROPERTY_NAME = "property";
	public static final String USER_PROPERTY_NAME = "name";
	public static final String EXPIRATION_PROPERTY_NAME = "expiration";

	/**
	 * @see mellano.uamsimpl.shared.filter.UamsObjectAccessAdapter#getAttributeByName(mellano.uams.UamsObject,
	 *      java.lang.String)
	 */
	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException {
		Enumeration result = null;

		// Any other UamsObject fails here with ClassCastException before the name is examined.
		UamsUser adaptedUser = (UamsUser) adaptedObj;

		if (name.equals(USER_PROPERTY_NAME)) {
			Vector resV = new Vector(1, 1);
			resV.addElement(adaptedUser.getName());

			result = resV.elements();
		} else if (name.equals(ROLES_PROPERTY_NAME)) {
			result = adaptedUser.getRoles();
		} else if (name.equals(EXPIRATION_PROPERTY_NAME)) {
			// The long expiration is boxed so it can sit in the Vector that backs the returned
			// enumeration.
			Long expL = new Long(adaptedUser.getExpiration());
			Vector resV = new Vector(1, 1);
			resV.addElement(expL);

			result = resV.elements();
		} else {
			// "property" or irelvant string
			if (name.startsWith(PROPERTIES_PROPERTY_NAME)) {
				Vector resV = new Vector(1,1);
				
				// Skips the prefix plus one separator character, so "property.color" looks up
				// "color".
				String propName = name.substring(1 + PROPERTIES_PROPERTY_NAME.length());
				
				Object propObj = adaptedUser.getProperty(propName);
				
				// A missing property yields an empty enumeration, not null.
				if (propObj != null){
					resV.addElement(propObj);
				}
				
				result = resV.elements();
			} else {
				throw new UamsOperationException("Irrelevant query :: " + name + ":: for adapted class "
						+ adaptedUser.getClass().getName());
			}
		}

		return result;
	}

}
