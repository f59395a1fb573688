/*
 * Copies values from a hashtable spec onto an environment. update returns false for other spec
 * types and makes sure a properties object exists. It merges the nested "properties" map first,
 * then stores description, multi-session and time-restriction under fixed property names. After
 * that it adds the numbered environment item references in order. Last, it copies any leftover
 * spec entries into the properties.
 */
package mellano.uamsx.acm.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMUamsDefEnvironmentConstructor;

import java.util.Iterator;
import java.util.Vector;

/**
 * CallbackHandler that updates a <code> ACMEnvitonment </CODE> object with
 * supplied data.
 */

public class ACMUamsDefEnvironmentUpdator implements UamsObjectCallbackHandler {

	
	/**
	 * Keys that the final catch-all copy skips. Item keys are skipped separately by their prefix.
	 */
	private static final Vector classAttributes = new Vector();
	static {
		classAttributes.addElement("properties");
		classAttributes.addElement(ACMUamsDefEnvironmentConstructor.DESCRIPTION_KEY);
		classAttributes.addElement(ACMUamsDefEnvironmentConstructor.MULTI_SESSION_KEY);
		classAttributes.addElement(ACMUamsDefEnvironmentConstructor.TIME_RESTRICTION_KEY);
	}

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		// check that object is indeed an UamsHashtable.....
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		ACMEnvironment env = (ACMEnvironment) obj;
		// get the properties from the object
		UamsProperties objectProps = env.getProperties();
		if (objectProps == null) {
			objectProps = new UamsProperties();
			env.setProperties(objectProps);
		}

		// extract data from hashtable
		UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec) spec;
		// extract properties from hashtable
		UamsProperties hashProps = (UamsProperties) hash.get("properties");
		// The nested map is merged first, so the three explicit values below replace any entries
		// of the same name inside it.
		if (hashProps != null) {
			objectProps.putAll(hashProps);
		}

		String description = (String) hash.get(ACMUamsDefEnvironmentConstructor.DESCRIPTION_KEY);
		if( description != null){
			// The value is stored under "Description", not under the spec key. The same applies to
			// "MultiSession" and "TimeRestricted" below.
			objectProps.put("Description",description);
		}
		String multiSession = (String) hash.get(ACMUamsDefEnvironmentConstructor.MULTI_SESSION_KEY);
		if (multiSession != null) {
			objectProps.put("MultiSession", multiSession);
		}
		String timeRestriction = (String) hash.get(ACMUamsDefEnvironmentConstructor.TIME_RESTRICTION_KEY);
		if (timeRestriction != null) {
			objectProps.put("TimeRestricted", timeRestriction);
		}
		
		// extract environment items from hashtable
		int idx = 1;
		// Items are numbered from 1 and must be contiguous, because the loop stops at the first
		// missing index. With prefix+1, prefix+2 and prefix+4 present, only the first two are
		// added.
		String envItemTag = ACMUamsDefEnvironmentConstructor.ENVIRONMENT_ITEM_PREFIX + idx;
		String envItem = (String) hash.get(envItemTag);
		while (envItem != null) {
			env.addEnvItem(envItem);
			envItemTag = ACMUamsDefEnvironmentConstructor.ENVIRONMENT_ITEM_PREFIX + (++idx);
			envItem = (String) hash.get(envItemTag);
		}
		// extract all unhandles properties from the hashtable into object
		// props
		if (hash.size() > 0) {
			Iterator keysIt = hash.keySet().iterator();
			while (keysIt.hasNext()) {
				String key = (String) keysIt.next();
				// The prefix test also skips item keys beyond a gap, such as prefix+4 above, so
				// those entries are dropped entirely.
				if (!classAttributes.contains(key) && !key.startsWith(ACMUamsDefEnvironmentConstructor.ENVIRONMENT_ITEM_PREFIX)) {
					Object value = hash.get(key);
					// Leftover keys are copied last, so they override values of the same name set
					// earlier.
					objectProps.put(key, value);
				}
			}
		}
		return true;

	}

}
