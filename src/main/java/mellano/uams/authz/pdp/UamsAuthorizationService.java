/*
 * Declares the decision point: checkAccess turns a UamsAuthorizationContext into a
 * UamsAuthorizationResult, and two session-based helpers test or build UamsResource objects.
 */
package mellano.uams.authz.pdp;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;

public interface UamsAuthorizationService extends UamsService {
	UamsAuthorizationResult checkAccess(UamsAuthorizationContext authzCtx) throws UamsSecurityException, UamsException;
	boolean isProtectedResource(Object session, UamsResource resource) throws UamsSecurityException, UamsException;
	/**
	 * Creates a UamsResource from a UamsObjectSpec within the given session.
	 */
	UamsResource newResourceInstance(Object session, UamsObjectSpec spec) throws UamsSecurityException, UamsException;
}
