// Stand-in for WebLogic's weblogic.security.spi.AccessDecision (the access decision of an authorization provider); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

import java.util.Map;

import javax.security.auth.Subject;

import weblogic.security.service.ContextHandler;

public interface AccessDecision {
	Result isAccessAllowed(Subject subject, Map roles, Resource resource, ContextHandler handler, Direction direction)
			throws InvalidPrincipalException;

	boolean isProtectedResource(Subject subject, Resource resource) throws InvalidPrincipalException;
}
