// Stand-in for WebLogic's weblogic.security.spi.DeployableRoleProvider (role mapping provider with role deployment); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface DeployableRoleProvider extends SecurityProvider {
	RoleMapper getRoleMapper();

	void deployRole(Resource resource, String roleName, String[] principalNames) throws RoleCreationException;

	void undeployRole(Resource resource, String roleName) throws RoleRemovalException;
}
