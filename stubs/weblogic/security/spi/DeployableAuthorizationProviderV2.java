// Stand-in for WebLogic's weblogic.security.spi.DeployableAuthorizationProviderV2 (authorization provider with policy deployment, WebLogic 9+); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

/**
 * Unlike WebLogic's interface, which extends AuthorizationProvider, this one extends
 * SecurityProvider directly and declares getAccessDecision itself.
 */
public interface DeployableAuthorizationProviderV2 extends SecurityProvider {
	AccessDecision getAccessDecision();

	DeployPolicyHandle startDeployPolicies(ApplicationInfo application) throws DeployHandleCreationException;

	void deployPolicy(DeployPolicyHandle handle, Resource resource, String[] roleNames) throws ResourceCreationException;

	void deployUncheckedPolicy(DeployPolicyHandle handle, Resource resource) throws ResourceCreationException;

	void deployExcludedPolicy(DeployPolicyHandle handle, Resource resource) throws ResourceCreationException;

	void endDeployPolicies(DeployPolicyHandle handle) throws ResourceCreationException;

	void undeployAllPolicies(DeployPolicyHandle handle) throws ResourceRemovalException;

	void deleteApplicationPolicies(ApplicationInfo application) throws ResourceRemovalException;
}
