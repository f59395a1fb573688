/*
 * Adds single-key and batch lookup to UamsContext; the batch form returns UamsContextEntry
 * objects.
 */
package mellano.uams.authz.pdp;

import mellano.uams.obj.UamsContext;
import mellano.uams.obj.UamsContextEntry;

public interface UamsAccessContext extends UamsContext {
	Object getValue(String key);
	UamsContextEntry[] getValues(String[] keys);
}
