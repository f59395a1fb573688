/*
 * Sets the business entity and environment of a logic environment from a hashtable spec, and
 * returns false for any other spec type.
 */
package mellano.uamsx.acm.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

public class ACMUamsDefLogicEnvUpdator implements UamsObjectCallbackHandler {

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		// check that object is indeed an UamsHashtable.....
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		ACMLogicEnvironment lenv = (ACMLogicEnvironment) obj;
		// extract data from hashtable
		UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec) spec;
		String be = (String) hash.get("businessEntity");
		// Unlike the other updaters, this one does not check for null. A missing key passes null
		// straight to the setter.
		lenv.setBusinessEntity(be);
		String env = (String) hash.get("environment");
		lenv.setEnvironment(env);
		return true;
	}

}
