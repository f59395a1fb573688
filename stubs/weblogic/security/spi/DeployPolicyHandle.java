// Stand-in for WebLogic's weblogic.security.spi.DeployPolicyHandle (a policy deployment in progress); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface DeployPolicyHandle {
}
