// Stand-in for WebLogic's weblogic.security.spi.DeployableAuthorizationProvider (authorization provider with policy deployment, WebLogic 7/8); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface DeployableAuthorizationProvider extends SecurityProvider {
	AccessDecision getAccessDecision();

	void deployPolicy(Resource resource, String[] roleNames) throws ResourceCreationException;

	void undeployPolicy(Resource resource) throws ResourceRemovalException;
}
