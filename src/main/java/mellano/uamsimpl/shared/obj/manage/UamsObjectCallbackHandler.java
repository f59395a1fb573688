package mellano.uamsimpl.shared.obj.manage;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;

/**
 * Applies a spec to an object; returns false when it does not handle that kind of spec.
 */
public interface UamsObjectCallbackHandler {
	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException;
}
