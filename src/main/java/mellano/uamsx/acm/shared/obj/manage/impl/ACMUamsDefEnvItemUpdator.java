/*
 * Copies values from a hashtable spec onto an environment item. update returns false for any other
 * spec type. It makes sure the item has a properties object, then sets scope and type from the
 * spec and stores "key" as a property. Next it merges the nested "properties" map. Last, it copies
 * every remaining spec entry whose key is not listed in classAttributes into the item's
 * properties.
 */
package mellano.uamsx.acm.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;

import java.util.Iterator;
import java.util.Vector;

/**
 * CallbackHandler that updates a <code> ACMEnvitonmentItem </CODE> object with
 * supplied data.
 */

public class ACMUamsDefEnvItemUpdator implements UamsObjectCallbackHandler {

	/**
	 * Spec keys that the catch-all copy at the end skips. "name" is listed but never read here, so
	 * a name in the spec never reaches the properties.
	 */
	private static final Vector classAttributes = new Vector();
	static {
		classAttributes.addElement("scope");
		classAttributes.addElement("type");
		classAttributes.addElement("key");
		classAttributes.addElement("properties");
		classAttributes.addElement("name");
	}

	public boolean update( UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		// check that object is indeed an UamsHashtable.....
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		ACMEnvironmentItem envItem = (ACMEnvironmentItem) obj;
		// get the properties from the object
		UamsProperties objectProps = envItem.getProperties();
		// A new properties object is created and attached before any put, so all of the puts below
		// land on the item itself.
		if (objectProps == null) {
			objectProps = new UamsProperties();
			envItem.setProperties(objectProps);
		}

		// extract data from hashtable
		UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec) spec;
		String application = (String) hash.get("scope");
		if (application != null) {
			envItem.setScope(application);
		}
		String type = (String) hash.get("type");
		if (type != null) {
			envItem.setType(type);
		}
		String connection = (String) hash.get("key");
		if (connection != null) {
			// The nested properties are merged after this put, so they win. With key "A" and
			// properties {key: "B"}, the stored key is "B".
			objectProps.put("key", connection);
		}

		// extract properties from hashtable
		UamsProperties hashProps = (UamsProperties) hash.get("properties");
		if (hashProps != null) {
			objectProps.putAll(hashProps);
		}
		// extract all unhandles attributes from the hashtable into the object
		// props
		if (hash.size() > 0) {
			Iterator keysIt = hash.keySet().iterator();
			while (keysIt.hasNext()) {
				String key = (String) keysIt.next();
				// Vector.contains does an exact string match. Keys that are not listed are copied
				// after the nested merge, so they override nested values that have the same name.
				if (!classAttributes.contains(key)) {
					Object value = hash.get(key);
					objectProps.put(key, value);
				}
			}
		}
		return true;
	}

}
