package mellano.uamsx.acm.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsx.acm.shared.obj.ACMRole;

import java.util.Iterator;
import java.util.Vector;

/**
 * CallbackHandler that updates a <code> ACMRole </CODE> object with
 * supplied data.
 */

public class ACMUamsDefRoleUpdator implements UamsObjectCallbackHandler {

	private static final Vector classAttributes = new Vector();

	static {
		classAttributes.addElement("roles");
		classAttributes.addElement("role");
		classAttributes.addElement("type");
		classAttributes.addElement("scope");
		classAttributes.addElement("SECURITY_ITEMS");
		classAttributes.addElement("properties");
		classAttributes.addElement("name");
	}

	public boolean update( UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		// check that object is indeed an UamsHashtable.....
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		ACMRole role = (ACMRole) obj;
		// get the properties from the object
		UamsProperties objectProps = role.getProperties();
		if (objectProps == null) {
			objectProps = new UamsProperties();
			role.setProperties(objectProps);
		}

		// extract data from hashtable
		UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec) spec;
		// role and roles
		String[] roles = (String[]) hash.get("roles");
		// Names from "roles" are added first, then the single "role" name; both may be present.
		if (roles != null) {
			for (int i = 0; i < roles.length; i++) {
				role.addRole(roles[i]);
			}
		}
		String roleName = (String) hash.get("role");
		if (roleName != null) {
			role.addRole(roleName);
		}

		// scope
		String scope = (String) hash.get("scope");
		if (scope != null) {
			role.setScope(scope);
		}

		// type
		String type = (String) hash.get("type");
		if (type != null) {
			// A non-numeric type throws NumberFormatException after the roles and scope are
			// already applied.
			role.setType(Integer.parseInt(type));
		}
		
		if (role.getProperties() == null)
			role.setProperties(new UamsProperties());

		// extract properties from hashtable
		UamsProperties roleProps = (UamsProperties) hash.get("properties");
		// Merged before the security items are set, so the raw entry does not replace them.
		if (roleProps != null)
			objectProps.putAll(roleProps);
		
		//first try to get security items from global properties
		UamsProperties secItems = (UamsProperties) hash.get("SECURITY_ITEMS");
		// A top-level SECURITY_ITEMS entry takes precedence. The one inside "properties" is used
		// only when it is absent, and is parsed from text unless it is already a UamsProperties.
		if (secItems != null) {
			role.setProperty("SECURITY_ITEMS", secItems);
		}
		//only if global security items were not found, try to extract them from properties
		else if (roleProps != null)
		{
			Object tempObj = roleProps.get("SECURITY_ITEMS");
			if (tempObj != null)
			{
				if (tempObj instanceof UamsProperties) {
					role.setProperty("SECURITY_ITEMS", tempObj);
				}
				else {
					role.setProperty("SECURITY_ITEMS", parseSecItems(tempObj));
				}
			}
		}
		
		// The unlisted spec keys below are copied last and override values of the same name.
		// extract all unhandles properties from the hashtable into object
		// props
		if (hash.size() > 0) {
			Iterator keysIt = hash.keySet().iterator();
			while (keysIt.hasNext()) {
				String key = (String) keysIt.next();
				if (!classAttributes.contains(key)) {
					Object value = hash.get(key);
					objectProps.put(key, value);
				}
			}
		}
		return true;
	}

	// parses "key=value" lines into properties, skipping malformed lines
	private UamsProperties parseSecItems(Object tempObj) {
		UamsProperties up = new UamsProperties();
		// Example: "a = 1\nb=2\nc" gives {a=1, b=2}. "c" and a line like "x=y=z" are dropped
		// because they do not split into exactly two parts. Any object is read through its string
		// form.
		String[] itemPairs = (tempObj +"").split("\n");
		for (int i=0; i < itemPairs.length; i++)
		{
			String[] itemPair = itemPairs[i].split("=");
			if (itemPair.length ==2)
				up.put(itemPair[0].trim(),itemPair[1].trim());
		}
		return up;
	}

}
